/*
 * Sends an emergency SMS with the current position each time the service is started.
 * onStartCommand arms isWaiting and requests a fix through a location client that is created on
 * first use. The listener takes the first usable fix, clears isWaiting, and either uses the
 * network fix's address or reverse-geocodes the coordinates. Both paths end in SendSos, which
 * stores the address in PalData, texts every valid number from PalData.getJkwnumbers() and stops
 * the service; onDestroy then stops the client.
 */
package cn.alrelio.hushenbao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * 一键求救：定位一次，把位置记入 PalData，再给每个监护我的人（PalData.getJkwnumbers()，
 * 以";"分隔）发求救短信，然后结束。
 */
public class SosLocationService extends Service {

	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	/**
	 * Set on each start and cleared by the first accepted fix, so fixes that arrive later are
	 * ignored until the next start.
	 */
	private boolean isWaiting = false; // 正在等待定位结果

	/**
	 * Coordinates of the accepted fix as strings; SendSos reads them for the message text, so they
	 * must be set before it runs.
	 */
	public String sla;
	public String slo;
	public String SLocation;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// 每次启动（求救按钮、定时广播）都求救一次；未送达的定位请求会合并
		isWaiting = true;
		getLoc();
		// START_NOT_STICKY means a killed service is not restarted, so the system does not retry
		// an interrupted request.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		isWaiting = false;
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mMyLocationListener);
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	public void getLoc() {
		// The client is built and configured only on the first start; later starts reuse it and
		// just request a new fix.
		if (mLocationClient == null) {
			// 定位初始化
			SDKInitializer.initialize(getApplicationContext());
			mLocationClient = new LocationClient(getApplicationContext());
			mMyLocationListener = new MyLocationListener();
			mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setProdName("爬山虎护身宝");
			option.setOpenGps(true);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
		}
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || !isWaiting) {
				return;
			}
			if (location.getLocType() != BDLocation.TypeGpsLocation
					&& location.getLocType() != BDLocation.TypeNetWorkLocation) {
				Log.i("SosLocationService", "no fix, type " + location.getLocType());
				return;
			}
			// Cleared before any asynchronous step, so fixes arriving during reverse geocoding are
			// ignored.
			isWaiting = false;
			sla = String.valueOf(location.getLatitude());
			slo = String.valueOf(location.getLongitude());
			String saddr = location.getAddrStr();
			// Only a network fix with a non-empty address skips geocoding. A GPS fix, or a network
			// fix without an address, goes through reverseGeoCode.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation && saddr != null
					&& saddr.length() > 0) {
				// 基站定位带地址
				SendSos(saddr);
			} else {
				// 卫星定位：反查地址后再发
				reverseGeoCode(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		}
	}

	private void reverseGeoCode(LatLng ptCenter) {
		// A new GeoCoder is created for each lookup, and its listener is the only path to SendSos
		// for this case.
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				String s_weixing_address;
				// A failed or empty lookup still sends the SMS, using a fixed placeholder instead
				// of the address.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR
						|| result.getAddress() == null) {
					s_weixing_address = "没有获取到位置描述";
				} else {
					s_weixing_address = result.getAddress();
				}
				SendSos(s_weixing_address);
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// 不用正向地理编码
			}
		};
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}

	// 记下位置，给每个监护人发求救短信，然后结束服务
	private void SendSos(String saddr) {
		SLocation = saddr;
		// Stored before sending, so the SOS location is recorded in PalData even if every message
		// fails.
		PalData.setSosLocation(SLocation);

		String smessage = "【平安鹿】紧急求救！我在" + SLocation + "（纬度" + sla + ",经度" + slo
				+ "），请尽快联系我。";
		String snumbers = PalData.getJkwnumbers();
		if (snumbers != null) {
			SmsManager smsManager = SmsManager.getDefault();
			// Numbers are split on semicolons. For "+123; 456;;x" the result is +123 and 456; the
			// check below skips the empty entry and x.
			String[] numbers = snumbers.split(";");
			for (String number : numbers) {
				String sphonenumber = number.trim();
				// 跳过空项（以及出错时的非号码文字）
				if (sphonenumber.length() == 0 || !sphonenumber.matches("\\+?[0-9]+")) {
					continue;
				}
				try {
					// Each number is sent separately, so one failing number does not stop the
					// rest; the null intents mean no sent or delivery reports.
					smsManager.sendTextMessage(sphonenumber, null, smessage, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Stopping here triggers onDestroy, which stops location updates; if no usable fix ever
		// arrives, the service keeps running.
		stopSelf();
	}
}
