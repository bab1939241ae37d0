/*
 * Runs as a started, unbound service that polls a PalData flag. On first start, onStartCommand
 * creates a Timer that runs RefreshTask every 100 ms. Whenever the SOS-service flag reads "Y", the
 * task sets it back to "N" and starts SosLocationService, so each "Y" leads to one start.
 * onDestroy cancels the timer.
 */
package cn.alrelio.hushenbao;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MySosGetLocationService extends Service {
	private Timer timer;// 声明一个Timer 

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	private Handler handler=new Handler();  
	@Override
	public void onCreate()
	{
	    super.onCreate();
	}
	
	private static final String FILE_NAME = "saveUserNamePwd";
	public static final int MAX_PROGRESS = 100;
	private Looper looper;
	public SosLocationService.MyLocationListener mMyLocationListener;
	private static final int START = 0;
	private static final int STOP = 1;
	private Handler handler1;	
	private int progress = 0;
	public GeofenceClient mGeofenceClient;
	private String sgetadd;	
	public int ir;
	// 定位相关
	private LocationClient mLocationClient;
	private float fr;
	private BDLocation location;
	private String slocation;	
	public boolean isNETOK;
	public NotificationManager PALnotificationManager;
	public int iCount;
	public String suserid;
	public String sroutineid;	
	public Double La;
	public Double Lo;
	MyLocationData locData;
	// UI相关
	public TextView exit, trigger,Slot,Slat,logMsg, mLocationResult;
	public MapView mapView = null;
	public String str;
	public String sreturn;
	private NotificationManager nMgr;
	private Double mLat1 = 0.0;
	private Double mLon1 = 0.0;
	public String s_weixing_address;
	public String SLocation;
	public Vibrator mVibrator;
	private long mtime;
	public String s_get_routineid;
	private Intent intent1 = new Intent("cn.alrelio.hushenbao.RECEIVER");
	public String pla;
	public String plo;
	public String sla;
	public String slo;
	public SimpleDateFormat format;
	public Date dt;
	public String sdt;
	public String sr;
	public String snowdt;
	public Double dla;
	public Double dlo;	
	LatLng point;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		  // Repeated start commands reuse the running timer instead of adding a second polling
		  // loop.
		  if(timer == null){  
	            timer = new Timer();  
	            // A zero delay makes the first check run at once, and the fixed rate keeps the
	            // checks 100 ms apart.
	            timer.scheduleAtFixedRate(new RefreshTask(), 0, 100);// 每过100毫秒执行一次  
	        }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    // Cancelling stops further checks, and clearing the field lets a later start create a new
	    // timer.
	    timer.cancel();// 退出之前关闭定时器
	    timer = null;  
	}
	class RefreshTask extends TimerTask  {   
	    @Override  
	    public void run() { 
	    	// Runs on the Timer's background thread, not the main thread, and needs
	    	// GET_GETSOSSERVICE to return a non-null value.
	    	if(PalData.GET_GETSOSSERVICE().equals("Y")){
	    		// Cleared before starting the service, so the next tick does not start it again.
	    		PalData.SET_GETSOSSERVICE("N");
	    		Intent serviceIntent = new Intent();
	    		serviceIntent.setClass(MySosGetLocationService.this,SosLocationService.class);
	    		startService(serviceIntent);
	    	}
	    }  
	    
	}
}
