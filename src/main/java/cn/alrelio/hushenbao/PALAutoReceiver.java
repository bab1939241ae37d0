/*
 * Starts PALTimerService on a PALTIMER broadcast, passing the broadcast's userid along, and stops
 * it on PALTIMER_STOP. Neither happens unless PalData.GET_StartByUser() returns "1".
 */
package cn.alrelio.hushenbao;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PALAutoReceiver extends BroadcastReceiver {
	private AlarmManager am;
	private AlarmManager am2;
	private String suserid;
	private String sroutineid;
	private Intent Intentservice;
	private Intent IntentSosService;
	@Override
	public void onReceive(Context context, Intent intent) {
		Intentservice=new Intent(context,PALTimerService.class);
			if(PalData.GET_StartByUser().equals("1")){
				// Both checks need the incoming action to be non-null, and PALTIMER broadcasts
				// must carry extras holding userid.
				if(intent.getAction().equals("PALTIMER")){
					suserid="";
					suserid=intent.getExtras().getString("userid");
					Intentservice.putExtra("userid", suserid);
					Intentservice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(Intentservice);
				}
				if(intent.getAction().equals("PALTIMER_STOP")){
					// Stopping matches the service by its component, so this intent needs no
					// extras.
					context.stopService(Intentservice);
				}				
		}
	}
	
}
