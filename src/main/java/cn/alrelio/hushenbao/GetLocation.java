/*
 * Tracks location for one positioning session built on the Baidu location SDK. getLoc creates the
 * LocationClient from the application context, and InitLocation configures that client, so getLoc
 * has to run first or InitLocation has no client to configure. MyLocationListener turns each
 * location callback into a prefixed address string in SLocation and passes it to
 * PalData.setSosLocation. reverseGeoCode asks the Baidu geocoder for a point's address and writes
 * the answer into s_weixing_address and SLocation. It does this asynchronously, so SLocation holds
 * whichever callback wrote last.
 */
package cn.alrelio.hushenbao;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class GetLocation {
	private static final String FILE_NAME = "saveUserNamePwd";
	public static final int MAX_PROGRESS = 100;
	private Looper looper;
	public static MyLocationListener mMyLocationListener = null;
	private static final int START = 0;
	private static final int STOP = 1;
	private Handler handler;	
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
	public void getLoc(Context myContex) throws ClientProtocolException, IOException {
		// The application context keeps the client from being tied to the lifetime of the context
		// that was passed in.
		mLocationClient = new LocationClient(myContex.getApplicationContext());
	}
	

	
	private void reverseGeoCode(LatLng ptCenter) {
		// Cleared before the query goes out, so any read before the callback sees an empty address
		// rather than an earlier point's.
		s_weixing_address="";
		// 创建地理编码检索实例
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {	
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// 获取反向地理编码结果
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					// 没有检测到结果
					s_weixing_address = "没有获取到位置描述";
				} else {
					// The listener runs later, on the geocoder's callback, and not inside
					// reverseGeoCode.
					s_weixing_address = result.getAddress();
				}
				// Set on both paths: on failure SLocation carries the fallback text under the same
				// prefix.
				SLocation = "卫星定位:" + s_weixing_address;
			}
	        @Override	
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// Forward geocoding results change nothing here; this class only sends reverse
				// queries.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {

				}
	        }
		};
		// 设置地理编码检索监听者
		geoCoder.setOnGetGeoCodeResultListener(listener);
		// The call returns before the listener runs, so s_weixing_address is still empty right
		// after it.
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}
	
	
	
	
	// 实现BDLocationListener接口
	public class MyLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
		// Only GPS and network fixes update SLocation. Any other location type keeps the previous
		// value, which is null before the first fix, and still passes it to PalData below.
		if (location.getLocType() == BDLocation.TypeGpsLocation) { //GPS定位结果
			SLocation = "a" + location.getAddrStr(); 
		} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
			SLocation = "基站定位" + location.getAddrStr(); 
		} 

		// Runs for every callback, whatever the location type.
		PalData.setSosLocation(SLocation);
		}
	}

	private void InitLocation() {	
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setProdName("爬山虎护身宝");
		// The literal always parses, so span ends at 500 ms; 1000 is used only if the parse
		// throws.
		int span = 1000;
		try {
			span = Integer.valueOf("500");
		} catch (Exception e) {
			span = 1000;
		}
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为500ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		// The options take effect only once applied to the client created in getLoc.
		mLocationClient.setLocOption(option);
	}
	

}
