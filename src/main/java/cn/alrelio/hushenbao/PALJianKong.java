/*
 * Shows a tracked user's position on a Baidu map, fed by two paths. The connect button runs one
 * POST on a worker thread and hands the body to GetDataHandler, which unwraps the XML and splits
 * the coordinate string on the UI thread. The other button sets a repeating alarm whose broadcasts
 * start PALJianKongService, and the service's results come back through MsgReceiver. Both paths
 * end in ShowLocation, which adds a marker and recentres the map. When the service reports the end
 * flag, MsgReceiver cancels the alarm and stops the service.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PALJianKong extends Activity {
	private TextView txtview;
	// 显示百度地图
	private MapView mMapView;
	private Double mLat1 = 0.0;
	private Double mLon1 = 0.0;
	private EditText et;
	private Button bt_ljjk;
	private Button bt;
	private Button btpz;
	private Integer i;
	private BaiduMap mBaiduMap;
	private CheckBox cb;
	private String slaa;
	private String sloo;
	private MsgReceiver msgReceiver;
	private String userid;
	private String slocation;
	private String sdt;
	private String sr;
	private String sreturn;
	private String sdtget;
	private String slaget;
	private String sloget;
	private String slocationget;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Baidu SDK has to be initialised with the application context before setContentView
		// inflates the layout's MapView.
		SDKInitializer.initialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showmap);

		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.alrelio.hushenbao.JianKongIntent");
		// Registered here so that service broadcasts with this action reach MsgReceiver while the
		// activity exists; the action must match the one PALJianKongService puts on its intent.
		registerReceiver(msgReceiver, intentFilter);

		txtview = (TextView) findViewById(R.id.tv_locationresult);
		mMapView = (MapView) findViewById(R.id.bmapView);

		et = (EditText) findViewById(R.id.editText1);
		bt_ljjk = (Button) findViewById(R.id.button2);
		bt = (Button) findViewById(R.id.button1);
		cb = (CheckBox) findViewById(R.id.checkBox1);

		mBaiduMap = mMapView.getMap();
		// 开启交通图
		mBaiduMap.setTrafficEnabled(true);

		bt_ljjk.setOnClickListener(new View.OnClickListener() {
			// 连接监控

			@Override
			public void onClick(View v) {
				// 开线程获取数据
				txtview.setText("rightnow_start");
				// The network call runs off the UI thread, and its result reaches the screen only
				// through GetDataHandler.
				Thread getdataThread = new Thread(new GetDataNetWorkHandler());
				getdataThread.start();

			}
		});
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("cn.alrelio.cn.alarm");
				intent.setClass(PALJianKong.this, PALJianKongAutoReceiver.class);
				// setAction replaces the action given to the constructor, so the broadcast carries
				// PALJIANKONG, which is the action PALJianKongAutoReceiver tests for before
				// starting the service.
				intent.setAction("PALJIANKONG");
				// Request code 0, this action and this target class must stay the same as in the
				// intent MsgReceiver builds, or its cancel will not match this alarm.
				PendingIntent sender = PendingIntent.getBroadcast(
						PALJianKong.this, 0, intent, 0);
				// 通过alarmManager设置定时器
				AlarmManager am;
				am = (AlarmManager) getSystemService(ALARM_SERVICE);

				// The first fire is immediate (the current elapsed time), then it repeats every 10
				// * 1000 = 10000 ms and wakes the device if it is asleep; each fire starts the
				// service for one query.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime(), 10 * 1000, sender);
				txtview.setText("start");
			}
		});

	}

	// 查询路线坐标
	public void getLoc() {
		//获取网络数据的一般方法
		String url = "http://service.example/WebService/GetD.asmx/GetLocation";
		
		new HttpPost(url);
		// 使用NameValuePair来保存要传递的Post参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String sTargetId = "target_user";
		String sSourceId = "me";
		params.add(new BasicNameValuePair("stargetuserid", sTargetId));
		params.add(new BasicNameValuePair("ssourceuserid", sSourceId));

	}

	// 以收到的坐标值显示百度地图
	private void ShowLocation(String slaget1, String sloget1) {
		// Throws NumberFormatException if either string is not a number, so callers must pass
		// already split coordinate text.
		Double mLat1 = Double.valueOf(slaget1);
		Double mLon1 = Double.valueOf(sloget1);
		LatLng point = new LatLng(mLat1, mLon1);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.paldunpdtm);
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
		// The checkbox is read on every update, so toggling it takes effect at the next received
		// position.
		if (cb.isChecked()) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		}

		//设置比例尺
		MapStatus mMapStatus = new MapStatus.Builder()
			    .target(point)
			    .zoom(18)
			    .build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		//改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);		

	}

	// 接收PASLIANKONGSERVICE发过来的值并显示在txtview与地图上
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The end branch must be tested first, because an end intent carries the same action
			// and would otherwise fall into the coordinate branch.
			if (intent.getAction().equals("cn.alrelio.hushenbao.JianKongIntent")
					&& intent.getStringExtra("ifend").equals("end")) {
				txtview.setText("亲，我到站了。");
				// Built with the same action, target class and request code 0 as the alarm's
				// PendingIntent, so cancel matches it and removes the repeating alarm.
				Intent intent2 = new Intent("PALJIANKONG");
				intent2.setClass(PALJianKong.this, PALJianKongAutoReceiver.class);
				((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent
						.getBroadcast(PALJianKong.this, 0, intent2, 0));
				// The action is changed only after cancel has used the original one; the explicit
				// broadcast then makes PALJianKongAutoReceiver stop the service.
				intent2.setAction("PALJianKong_STOP");
				sendBroadcast(intent2);
			} else if (intent.getAction().equals("cn.alrelio.hushenbao.JianKongIntent")) {
				slaa = intent.getStringExtra("lao");
				sloo = intent.getStringExtra("loo");
				userid = intent.getStringExtra("userid");
				slocation = intent.getStringExtra("locationadd");
				sdt = intent.getStringExtra("sdt");
				sr = intent.getStringExtra("sr");
				sreturn = intent.getStringExtra("sreturn");
				txtview.setText(slaa + "  " + sloo + "  " + userid + " " + slocation + " " + sdt
						+ "\n" + " sreturn:" + sreturn);
				// The service fills lao with the text before @ and loo with the text between @ and
				// $, matching ShowLocation's latitude, longitude order.
				ShowLocation(slaa, sloo);
			}

		}

	}

	// UI线程,获取服务器数据，并更新
	Handler GetDataHandler = new Handler() {
		// The handler is created as a field while the activity is built on the UI thread, so this
		// runs there and can touch txtview and the map.
		@Override
		public void handleMessage(Message msg) {

			sreturn = msg.getData().getString("sreturn");
			// A null body (sent after a non-200 reply) or a body with no string element becomes
			// "orignal", and a parse failure becomes the exception text; none of these passes the
			// pattern below.
			sreturn=GetXmlValue(sreturn);
			if (!sreturn.matches("(?s).*@.*\\$.*#.*!.*")) { // 结束标记或出错：没有坐标
				txtview.setText(sreturn.equals("end") ? "亲，我到站了。" : "获取位置失败，请稍后再试。");
				return;
			}

			// The text before @ becomes slaget and is passed as latitude, the text between @ and $
			// becomes sloget, the text between $ and # is the time, and the text between # and !
			// is the place; the example above gives 31.2, 121.5, 10:00 and Station.
			sloget = sreturn.substring(sreturn.indexOf("@") + 1,
					sreturn.indexOf("$"));
			slaget = sreturn.substring(0, sreturn.indexOf("@"));
			slocationget = sreturn.substring(sreturn.indexOf("#") + 1,
					sreturn.indexOf("!"));
			sdtget = sreturn.substring(sreturn.indexOf("$") + 1,
					sreturn.indexOf("#"));

			txtview.setText("now ruturn location is :" + slocationget
					+ "\n ruturn time is:" + sdtget);
			ShowLocation(slaget, sloget);

		}
	};

	/**
	 * Sends one POST with the fixed target and source ids and forwards the raw body to
	 * GetDataHandler; a non-200 status sends null instead.
	 */
	private class GetDataNetWorkHandler implements Runnable {

		public void run() {
			try {
				String sTargetId = "target_user";
				String sSourceId = "me";

				// 创建http Post请求
				String url = "http://service.example/WebService/GetD.asmx/GetLocation";
				HttpPost request = new HttpPost(url);

				// 使用NameValuePair来保存要传递的Post参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("stargetuserid", sTargetId));
				params.add(new BasicNameValuePair("ssourceuserid", sSourceId));

				// 设置请求参数
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 发送请求并获得响应对象
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);

				// 如果服务器成功地返回响应
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取服务器响应字符串
					sreturn = EntityUtils.toString(httpResponse.getEntity())	;

					// A Message with a Bundle carries the body across threads, and GetDataHandler
					// reads it back under the same sreturn key.
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					msg.setData(bundle);
					GetDataHandler.sendMessage(msg);

				} else {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", null);
					msg.setData(bundle);
					GetDataHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Network and encoding errors are only logged and no message is sent, so the text
				// stays at rightnow_start.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the inner text of the last element named string (in any case), e.g. the coordinate
	 * text inside <string>...</string>. It returns "orignal" for null or blank input or when there
	 * is no such element, and the exception's text if parsing fails. The bytes are parsed as
	 * UTF-8.
	 */
	public String GetXmlValue(String xmlStr){
		ByteArrayInputStream tInputStringStream = null;
		String sss = "orignal";
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return sss;

		org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						// nextText leaves the parser on the matching end tag, so the next() below
						// continues after it; a later string element overwrites sss.
						sss = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			sss = e.toString();
		} catch (IOException e) {
			sss = e.toString();
		}
		return sss;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume (), 实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}
}
