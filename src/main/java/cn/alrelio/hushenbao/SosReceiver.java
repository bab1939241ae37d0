/*
 * Dispatches broadcast actions to two services: "SOS" and "ASK" start SosLocationService and
 * Askloc_lunxun_SERVICE, while "SOS_STOP" and "ASKSTOP" stop them. Both intents are rebuilt on
 * every broadcast, so no state carries over between calls.
 */
package cn.alrelio.hushenbao;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SosReceiver extends BroadcastReceiver {
	private Intent IntentSosService;
	private Intent IntentAskService;
	private Intent Intentservice;
    private AlarmManager am;
    private AlarmManager am2;
    private String suserid;
    private String sroutineid;
	@Override
	public void onReceive(Context context, Intent intent) {
		IntentSosService = new Intent(context, SosLocationService.class);
		IntentAskService = new Intent(context, Askloc_lunxun_SERVICE.class);
		
		// Actions are matched exactly and case-sensitively, and any other action does nothing.
		if(intent.getAction().equals("SOS")) {
			IntentSosService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(IntentSosService);
		}

		if(intent.getAction().equals("ASK")) {
			IntentAskService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(IntentAskService);
		}
		
		if(intent.getAction().equals("SOS_STOP")) {
			context.stopService(IntentSosService);
		}

		if(intent.getAction().equals("ASKSTOP")) {
			context.stopService(IntentAskService);
		}

	}

}
