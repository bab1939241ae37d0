/*
 * Runs a started background service that, while alive, asks the location client for a fix every
 * ten seconds and uploads each usable fix for the stored user with an empty route id. onCreate
 * reads the user id, configures and starts the client, then posts the polling runnable on the main
 * looper. Each run requests a location and reposts itself. Fixes arrive in MyLocationListener,
 * which filters them and hands a snapshot to a WriteData thread for the HTTP POST. onDestroy
 * clears isRunning and removes pending callbacks, so polling and uploads stop.
 */
package cn.alrelio.hushenbao;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 位置开放（鹿询）时的轮询服务：每10秒定位一次，把位置以空路线号写入服务器
 * （writedata.asmx/WriteLocation），别人询问我的位置时 getre_askloc 就能回答。
 */
public class Askloc_lunxun_SERVICE extends Service {

	private static final String FILE_NAME = "saveUserNamePwd";
	/**
	 * Delay in milliseconds between reposts of lunxun, so 10000 means one location request every
	 * ten seconds.
	 */
	private static final long JIANGE = 10000; // 轮询间隔10秒

	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Shared by the polling runnable and the listener; both stop acting once onDestroy clears it.
	 */
	private boolean isRunning = false;

	/**
	 * Read once in onCreate from the preferences file. It is an empty string if no username was
	 * saved, and it is sent unchanged with every upload.
	 */
	public String suserid;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		suserid = sharedPreferences.getString("username", "");

		// 定位初始化
		SDKInitializer.initialize(getApplicationContext());
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
		InitLocation();
		// Starting only when not already started avoids a second start on the same client.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}

		// 开始轮询
		isRunning = true;
		// The first run happens as soon as the main looper reaches it; later runs are spaced by
		// JIANGE.
		handler.post(lunxun);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and restarts polling.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// Removing the pending post breaks the repost chain, and the cleared isRunning makes any
		// run already queued return at once.
		handler.removeCallbacks(lunxun);
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mMyLocationListener);
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	// 每10秒请求一次定位
	private Runnable lunxun = new Runnable() {
		@Override
		public void run() {
			// Without this check, a run queued before onDestroy would repost itself and keep
			// polling.
			if (!isRunning) {
				return;
			}
			if (mLocationClient != null && mLocationClient.isStarted()) {
				mLocationClient.requestLocation();
			}
			// Reposting happens even when the client is not started, so requests resume once the
			// client reports started.
			handler.postDelayed(this, JIANGE);
		}
	};

	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setProdName("爬山虎护身宝");
		option.setOpenGps(true);
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Callbacks after onDestroy are dropped, so no upload starts for a stopped service.
			if (location == null || !isRunning) {
				return;
			}
			// Only GPS and network fixes are uploaded; any other result type is only logged.
			if (location.getLocType() != BDLocation.TypeGpsLocation
					&& location.getLocType() != BDLocation.TypeNetWorkLocation) {
				Log.i("Askloc_lunxun_SERVICE", "no fix, type " + location.getLocType());
				return;
			}
			String sla = String.valueOf(location.getLatitude());
			String slo = String.valueOf(location.getLongitude());
			// The radius is truncated to whole metres, so 35.8 becomes "35".
			String sr = String.valueOf((int) location.getRadius());
			String slocation = location.getAddrStr();
			// A missing address is sent as an empty string, so the form field is still present.
			if (slocation == null) {
				slocation = "";
			}
			// The timestamp is the device's local time at the callback, formatted as
			// year-month-day hour:minute:second.
			String sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

			// The POST runs on its own thread, which keeps network I/O off the thread that
			// delivers the callback.
			new Thread(new WriteData(sla, slo, sdt, slocation, sr)).start();
		}
	}

	// 上传位置，路线号为空
	private class WriteData implements Runnable {
		/**
		 * These values are captured at fix time, so each upload sends the fix it was created for
		 * even if another fix arrives meanwhile.
		 */
		private String sla, slo, sdt, slocation, sr;

		WriteData(String sla, String slo, String sdt, String slocation, String sr) {
			this.sla = sla;
			this.slo = slo;
			this.sdt = sdt;
			this.slocation = slocation;
			this.sr = sr;
		}

		@Override
		public void run() {
			try {
				String url = "http://api.example/WebService/writedata.asmx/WriteLocation";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("sla", sla));
				params.add(new BasicNameValuePair("slo", slo));
				params.add(new BasicNameValuePair("sdt", sdt));
				params.add(new BasicNameValuePair("slocation", slocation));
				params.add(new BasicNameValuePair("suserid", suserid));
				// This service always sends the route id empty.
				params.add(new BasicNameValuePair("sroutineid", ""));
				params.add(new BasicNameValuePair("sr", sr));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// The response is not read, and failures only print a stack trace; the next fix
				// triggers a fresh upload.
				new DefaultHttpClient().execute(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
