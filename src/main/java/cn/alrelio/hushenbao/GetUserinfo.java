/*
 * Lists the users linked to the signed-in user, lists one user's recorded routes, and replays a
 * route's points on a Baidu map. Each list is fetched in two steps: a worker thread POSTs to an
 * .asmx endpoint, and a main-thread Handler unwraps the reply with GetXmlValue into a file name. A
 * second worker then GETs the XML file of that name and parses it with XmlPullParser, and the same
 * name is POSTed back as xmlfilename. The static sreturn and sreturn_location carry each step's
 * value to the next, so requests that overlap share them. Picking a route only stores its fields,
 * and showguiji hands them to ShowGuiJi.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.example.listview_net.Item;
import com.example.listview_net.NetAdapter;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 用户列表页面
 * 
 */
public class GetUserinfo extends Activity {

	private ListView lv;
	private ListView lv_routine;
	private ListView listNet;
	private ProgressDialog pd_u;
	/**
	 * Backs the NetAdapter built in onCreate: networkTask_init appends to it on a worker thread,
	 * and myHandler then calls notifyDataSetChanged on the main thread.
	 */
	private List<Item> lists;
	/**
	 * One map per route, rebuilt by each SetView_routine call; the route click listener reads it
	 * back through getItemAtPosition.
	 */
	private List<HashMap<String, Object>> data;
	private static SimpleAdapter adapter_routine;
	private NetAdapter adapter;
	private Item item;
	private Handler handler;
	private Handler handler_routine;
	/**
	 * Static, so it outlives this instance; it holds in turn the raw reply, then the unwrapped
	 * file name, and the delete reply also overwrites it.
	 */
	private static String sreturn,sreturn_location;
	/**
	 * s_userid comes from the intent extra "userid"; s_target_userid is the name text of the
	 * tapped user row and is posted with it to fetch routes.
	 */
	private static String s_userid, s_target_userid;
	private String snettype, sstate;
	public Boolean bl;
	private TextView tvtip, tvtipr;
	private static final String FILE_NAME = "saveUserNamePwd"; // 用于存用户名和密码的文件
	/**
	 * File name to remove on the server; it is set from sreturn just before networkTask_delete
	 * starts.
	 */
	private String sdeletename;

	/**
	 * 播放轨迹相关
	 */
	private MapView mMapView;
	private TextView tv2;
	private ImageButton ibtn;
	private Marker marker;
	/**
	 * Points given to the polyline in ShowOnMap; it is cleared on the first point of a replay and
	 * grows by two entries per later point.
	 */
	private List<LatLng> pointstwo = new ArrayList<LatLng>();
	/**
	 * Filled by SetView_location on a worker thread and iterated by BoFang, so it must be loaded
	 * before the replay thread starts.
	 */
	public List<LocationObj> getlocations;

	private BaiduMap mBaiduMap;
	private ProgressBar pb_run;
	private LinearLayout layout_wjk;
	/**
	 * True means the next ShowOnMap call starts a fresh drawing; it is reset after each replay
	 * finishes so a later replay starts clean.
	 */
	private boolean isFirstLoc = true; // 是否首次定位
	private LocationClient mLocationClient;
	/**
	 * lastPoint is the previous drawn point, used as the start of the next polyline segment; point
	 * is the one being drawn now.
	 */
	LatLng nowPoint, lastPoint, point;
	private BitmapDescriptor bitmap;
	private int radius;
	/**
	 * Id of the tapped route; onResume resets it to "" while online, so showguiji asks for a route
	 * again after the screen comes back.
	 */
	public String s_selected_routineid, s_return_location,sr;
	private String sfromlocation;
	public String AllFiles;
	private String s_starttime,s_stoptime,s_to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The map SDK is initialised before setContentView because the layout inflates a MapView.
		SDKInitializer.initialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfolv);

		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE); // 获取SharedPreferences对象
		tvtip = (TextView) findViewById(R.id.tip);// 提示有没有轨迹列表
		tvtipr = (TextView) findViewById(R.id.tipr);//提示所属轨迹系列
		// Account state string read from the "saveUserNamePwd" preferences; showguiji refuses to
		// open a route when it is "2".
		sstate = sharedPreferences.getString("state", "");
		listNet = (ListView) findViewById(R.id.adviceListView);
		listNet.setVisibility(View.VISIBLE);
		lv_routine = (ListView) findViewById(R.id.lv_routine);// 显示轨迹

		mMapView = (MapView) findViewById(R.id.mapView);
		pb_run = (ProgressBar) findViewById(R.id.pb_run);
		ibtn = (ImageButton) findViewById(R.id.ibtn);
		layout_wjk = (LinearLayout) findViewById(R.id.layout_wjk);
		tv2 = (TextView) findViewById(R.id.tv2);
		// Assumes the launching intent carries extras with "userid"; without extras getExtras()
		// returns null and this line throws.
		s_userid = getIntent().getExtras().getString("userid");
		lists = new ArrayList<Item>();

		// The adapter keeps a reference to lists, so later appends show up after
		// notifyDataSetChanged without building a new adapter.
		adapter = new NetAdapter(this, lists);
		isFirstLoc = true;

		mMapView.setVisibility(View.GONE);

		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		// IfHasNet reports no connection as the string "null", not as a null reference, so equals
		// is used here and in every later network check.
		if (snettype.equals("null")) {
			Toast.makeText(GetUserinfo.this, "亲，没联网哟", Toast.LENGTH_LONG)
					.show();
		} else {
			pd_u = new ProgressDialog(GetUserinfo.this);
			pd_u.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_u.setCancelable(true);
			pd_u.setMessage("加载中……");
			pd_u.show();

			// 启动线程用户列表
			Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}

		bl = true;
		// Both Handlers are created on the main thread, so Runnables posted to them, such as
		// setadapter_routine, run on the UI thread.
		handler = new Handler();
		handler_routine = new Handler();

		// 点击用户列表项显示该用户轨迹系列列表，用来存放轨迹的线程
		listNet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped row's R.id.name text is the phone number that networkTask_init put in
				// Item.name, and it becomes the target user for the route request.
				TextView textview = (TextView) view.findViewById(R.id.name);
				s_target_userid = textview.getText().toString();
				tvtipr.setVisibility(View.GONE);
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null")) {
					Toast.makeText(GetUserinfo.this, "亲，没联网哟",
							Toast.LENGTH_LONG).show();
				} else {
					pd_u = new ProgressDialog(GetUserinfo.this);
					pd_u.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd_u.setCancelable(true);
					pd_u.setMessage("加载中……");
					pd_u.show();
					Thread getdataThread_r = new Thread(
							new GetDataNetWorkHandler_r());
					getdataThread_r.start();
				}
			}
		});

		bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.location_arrows_new);
		// 点击轨迹项，获取开始时间，结束时间等值，用来画图
		lv_routine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The rows come from data, whose values are Strings, so the cast reads them back;
				// the creattime and stoptime values still carry the label prefixes added in
				// SetView_routine.
				HashMap<String, String> map = (HashMap<String, String>) lv_routine
						.getItemAtPosition(position);
				 sfromlocation = map.get("fromlocation");
				 s_selected_routineid = map.get("routineid");//选中的轨迹标识
				 s_to = map.get("tolocation");
				 s_starttime = map.get("creattime");
				 s_stoptime = map.get("stoptime");
			}
		});
	}

	/**
	 * 显示轨迹列表 。
	 */
	private void SetView_routine() {

		try {
			// Called on a worker thread after GetDataHandler_r stores the unwrapped file name in
			// sreturn; that name picks the XML file and is also what gets deleted.
			sdeletename = sreturn;
			List<RoutineObj> getusers = getRoutine_xmlfile("http://service.example/WebService/xmls/"
					+ sreturn + ".xml");
			// 列表适配器，将数据库记录转换为适配器
			data = new ArrayList<HashMap<String, Object>>();
			// A non-200 reply makes getRoutine_xmlfile return null, so this loop throws; the catch
			// only prints, and the list and spinner are left as they were.
			for (RoutineObj routines : getusers) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("fromlocation", "从：" + routines.getFromlocation());
				item.put("tolocation", routines.getTolocation());
				item.put("creattime", "开始时间:" + routines.getCreattime());
				item.put("routineid", routines.getRotineid());
				item.put("stoptime", "结束时间:" + routines.getStoptime());

				data.add(item);
			}

			// The from/to/key arrays line up index by index, so each map key fills the view with
			// the same position.
			adapter_routine = new SimpleAdapter(getApplicationContext(), data,
					R.layout.routinelvitem, new String[] { "fromlocation",
							"tolocation", "creattime", "routineid", "stoptime" },
					new int[] { R.id.fromlocation, R.id.tolocation,
							R.id.creattime, R.id.routineid, R.id.stoptime });
			// The adapter is built off the UI thread, but binding it is posted to handler_routine
			// so the ListView is touched only on the main thread.
			handler_routine.post(setadapter_routine);// 返回主线程显示轨迹列表
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		initList();
	}

	// 获取用户名
	private void initList() {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(GetUserinfo.this, "亲，没联网哟", Toast.LENGTH_LONG)
					.show();
		} else {

			// The user list is fetched on a worker thread, because the network call cannot run on
			// the main thread.
			new Thread(networkTask_init).start();
		}
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before super.onDestroy, following the MapView lifecycle calls
		// that onResume and onPause also forward.
		mMapView.onDestroy();
		super.onDestroy();
	}

	// 显示轨迹列表
	private Runnable setadapter_routine = new Runnable() {
		@Override
		public void run() {
			// 为列表绑定适配器
			lv_routine.setAdapter(adapter_routine);
			// An empty route list shows a tip naming the target user; otherwise the server file
			// that was just read is deleted.
			if (data.size() == 0) {
				tvtipr.setText(s_target_userid + "没有可播放轨迹路线。");
				tvtipr.setVisibility(View.VISIBLE);
			} else {
				new Thread(networkTask_delete).start();
			}
			pd_u.dismiss();
		}
	};

	// 绑定用户列表适配器
	private Runnable setadapter = new Runnable() {
		@Override
		public void run() {
			// 为列表绑定适配器
			lv.setAdapter(adapter);
		}
	};

	/**
	 * Loads the user list from the XML file whose name GetDataHandler_u left in sreturn, then
	 * signals myHandler with what = 1.
	 */
	Runnable networkTask_init = new Runnable() {
		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				List<UserinfoObj> getusers = UserinfoService
						.getUserinfo("http://service.example/WebService/xmls/"
								+ sreturn + ".xml");
				// 借助适配器
				for (UserinfoObj infos : getusers) {
					// Each Item uses the phone number as name and the nickname as time, and the
					// avatar URL is built from the trimmed phone number plus ".jpg".
					item = new Item();
					item.name = infos.getPhonenumber();
					item.time = infos.getNicheng();
					item.url = "http://service.example/WebService/images/"
							+ infos.getPhonenumber().trim() + ".jpg";
					lists.add(item);
				}
				// Only the message's what is used; myHandler reads lists directly instead of a
				// payload.
				Message message = new Message();
				message.what = 1;
				myHandler.sendMessage(message);
			} catch (final Exception e) {
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GetUserinfo.this, "err is :" + e.toString(),
								Toast.LENGTH_SHORT).show();
						pd_u.dismiss(); // 关闭ProgressDialog
					}
				});
			}
		}
	};

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Runs on the main thread, so updating the adapter that was filled by
				// networkTask_init is done here.
				adapter.notifyDataSetChanged();
				listNet.setAdapter(adapter);
				if (lists.size() == 0) {
					Toast.makeText(
							GetUserinfo.this,
							"亲，没有可播放轨迹的用户，要先和TA建立位置关系，到'我->位置关系设置->添加新的位置关系。'操作.",
							Toast.LENGTH_SHORT).show();
					tvtip.setText("亲，没有可播放轨迹的用户，要先和TA建立位置关系，到'我->位置关系设置->添加新的位置关系。'操作.");
					tvtip.setVisibility(View.VISIBLE);
				} else {
					// 启动清空线程
					sdeletename = sreturn;
					new Thread(networkTask_delete).start();
				}
				pd_u.dismiss(); // 关闭ProgressDialog
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * POSTs sdeletename as xmlfilename; on HTTP 200 the reply replaces sreturn and is forwarded to
	 * myHandler_delete, while other codes and exceptions end silently.
	 */
	Runnable networkTask_delete = new Runnable() {

		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				String url = "http://service.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				// 用post方法将数据传到服务器端，先实例化对象
				HttpPost request = new HttpPost(url);
				// 设置传递参数的实例
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 开始添加参数
				params.add(new BasicNameValuePair("xmlfilename", sdeletename));

				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// 判断是否请求是否成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					myHandler_delete.sendMessage(message);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Acts only on messages whose what is 1; other messages only reach the base handleMessage.
	 */
	Handler myHandler_delete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(GetUserinfo.this, "delete ok", Toast.LENGTH_SHORT)
						.show();
				pd_u.dismiss(); // 关闭ProgressDialog
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Unwraps a delete reply the same way the other handlers unwrap their replies.
	 */
	Handler GetDataHandler_delete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 显示返回的数据
			sreturn = msg.getData().getString("sreturn");
			// 解析返回的数据
			sreturn = GetXmlValue(sreturn);
			sreturn.length();
		}
	};

	// 轨迹列表内容线程
	private class GetDataNetWorkHandler implements Runnable {
		/**
		 * Requests the route list for s_userid and s_target_userid; on a non-200 status it resends
		 * the current sreturn, and GetDataHandler then unwraps it and starts runa_routine when
		 * online.
		 */
		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				// 包含get传值就直接将它加在url地址后面（此处只用post传递参数）
				String url = "http://service.example/WebService/pal_get_routine.asmx/get_routine";
				// 用post方法将数据传到输出信息给服务器端，先实例化对象
				HttpPost request = new HttpPost(url);
				// 设置传递参数的实例
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 开始添加参数
				params.add(new BasicNameValuePair("suserid", s_userid));
				params.add(new BasicNameValuePair("s_target_userid",
						s_target_userid));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// new了一个HttpClient的实例。
				HttpResponse response = new DefaultHttpClient().execute(request);
				// 判断是否请求是否成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler.sendMessage(message);
				} else {
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs BoFang on this worker thread, because it sleeps between points; it reports "ok" or "no"
	 * to GetDataHandler_mapshow under the key "sreturn1".
	 */
	private class GetDataNetWorkHandler_mapshow implements Runnable {
		@Override
		public void run() {
			// 播放轨迹，结束后通知主线程
			if (BoFang()==1) {
				Message message = new Message();// 将信息返回
				Bundle bundle = new Bundle();
				bundle.putString("sreturn1", "ok");
				message.setData(bundle);
				GetDataHandler_mapshow.sendMessage(message);
			} else {
				Message message = new Message();// 将信息返回
				Bundle bundle = new Bundle();
				bundle.putString("sreturn1", "no");
				message.setData(bundle);
				GetDataHandler_mapshow.sendMessage(message);
			}
		}
	}

	/**
	 * On "ok" it puts back the play controls and resets isFirstLoc, so the next replay clears the
	 * map and starts from its first point.
	 */
	Handler GetDataHandler_mapshow = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 显示返回的数据
			String spd_finish = msg.getData().getString("sreturn1");
			if (spd_finish.equals("ok")) {
				pb_run.setVisibility(View.GONE);//终点出现，隐藏进度显示
				ibtn.setVisibility(View.VISIBLE);//播放按钮重新出现，隐藏结束显示
				tv2.setVisibility(View.VISIBLE);
				tv2.setText("轨迹播放结束");//轨迹播放结束提示显现
				isFirstLoc = true;//用来确定首次点
			}
		}
	};

	/**
	 * A non-empty unwrapped reply starts runa_routine, after a fresh network check.
	 */
	Handler GetDataHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 显示返回的数据
			sreturn = msg.getData().getString("sreturn");
			// 解析返回的数据
			sreturn = GetXmlValue(sreturn);
			if (sreturn.length() > 0) {
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null")) {
					Toast.makeText(GetUserinfo.this, "亲，没联网哟~",
							Toast.LENGTH_LONG).show();
				} else {
					new Thread(runa_routine).start();
				}
			}
		}
	};

	// 获取轨迹线程内容
	private class GetDataNetWorkHandler_location implements Runnable {
		/**
		 * Posts the chosen route id as sroutineid; the reply, or on a non-200 status the previous
		 * sreturn_location, is sent to GetDataHandler_location.
		 */
		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				// 包含get传值就直接将它加在url地址后面（此处只用post传递参数）
				String url = "http://service.example/WebService/pal_get_location.asmx/get_location";
				// 用post方法将数据传到输出信息给服务器端，先实例化对象
				HttpPost request = new HttpPost(url);
				// 设置传递参数的实例
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 开始添加参数
				params.add(new BasicNameValuePair("sroutineid",
						s_selected_routineid));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// new了一个HttpClient的实例。
				HttpResponse response = new DefaultHttpClient().execute(request);
				// 判断是否请求是否成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn_location = EntityUtils.toString(response.getEntity());

					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn_location", sreturn_location);
					message.setData(bundle);
					GetDataHandler_location.sendMessage(message);
				} else {
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn_location", sreturn_location);
					message.setData(bundle);
					GetDataHandler_location.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An unwrapped, non-empty location reply names the points file, and runa_location then loads
	 * and replays it off the main thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_location = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 显示返回的数据
			sreturn_location = msg.getData().getString("sreturn_location");
			// 解析返回的数据
			sreturn_location = GetXmlValue(sreturn_location);
			if (sreturn_location.length() > 0) {
				// 启动轨迹播放用线程
				new Thread(runa_location).start();
			}
		}
	};

	// 解析xml值
	public String GetXmlValue(String xmlStr) {
		// Returns the text of the last <string> element, for example "<string>abc</string>" gives
		// "abc". Null or blank input returns this initial text, and parse errors return the
		// exception text, so only an empty <string> element gives "".
		String tXmlStr = "orignal";
		ByteArrayInputStream tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return tXmlStr;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Each match overwrites tXmlStr, so when there are several <string> elements
					// the last one wins.
					if (parser.getName().equalsIgnoreCase("string")) {
						tXmlStr = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close(); // 关闭
		} catch (XmlPullParserException e) {
			tXmlStr = e.toString();
		} catch (IOException e) {
			tXmlStr = e.toString();
		}
		return tXmlStr;
	}

	// 轨迹列表 
	private Runnable runa_routine = new Runnable() {
		@Override
		public void run() {
			// A Looper is prepared on this worker thread before SetView_routine runs.
			Looper.prepare();
			SetView_routine(); 
		}
	};

	// 轨迹播放
	private Runnable runa_location = new Runnable() {
		@Override
		public void run() {
			// Prepares a Looper because this worker thread may call Toast.makeText when the
			// network is gone.
			Looper.prepare();
			// Fills getlocations before the replay thread starts; BoFang iterates that list.
			SetView_location();
			IfHasNet ifhasnet = new IfHasNet();
			snettype = ifhasnet.getCurrentNetType(getApplicationContext());
			if (snettype.equals("null")) {
				Toast.makeText(GetUserinfo.this, "亲，没联网哟~",
						Toast.LENGTH_LONG).show();
			} else {

				Thread getdataThread_mapshow = new Thread(
						new GetDataNetWorkHandler_mapshow());// 播放轨迹线程
				getdataThread_mapshow.start();
			}
		}
	};

	// 解析轨迹列表
	private List<RoutineObj> getRoutine(String userid, String target_userid) {
		// Stores both ids in the shared static fields, then parses the current sreturn text
		// directly instead of downloading a file.
		s_userid = userid;
		s_target_userid = target_userid;

		List<RoutineObj> list = null;
		try {
			list = parseXML_routine(StringTOInputStream(sreturn));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// 获取列表
	public static List<RoutineObj> getRoutine_xmlfile(String Urlpath)
			throws Exception {
		// 创建URL
		URL url = new URL(Urlpath);
		// 获取connection对象
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置超时时间
		conn.setConnectTimeout(5000);
		// 设置读取的方式
		conn.setRequestMethod("GET");
		// Stays null unless the server answers 200; callers must handle a null list. The connect
		// timeout is 5000 ms.
		List<RoutineObj> list = null;
		// 如果连接成功 返回码：conn.getReponseCode():
		if (conn.getResponseCode() == 200) {
			// 获取服务器返回的资源，并以输出流的方式返回
			InputStream ins = conn.getInputStream();
			// 调用pull解析
			list = parseXML_routine(ins);
		} 
		return list;
	}

	/**
	 * Same GET-and-parse steps as getRoutine_xmlfile, but parsed into LocationObj entries with
	 * parseXML_location.
	 */
	public static List<LocationObj> getLocation_xmlfile(String Urlpath)
			throws Exception {
		// 创建URL
		URL url = new URL(Urlpath);
		// 获取connection对象
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置超时时间
		conn.setConnectTimeout(5000);
		// 设置读取的方式
		conn.setRequestMethod("GET");
		List<LocationObj> list = null;
		// 如果连接成功 返回码：conn.getReponseCode():
		if (conn.getResponseCode() == 200) {
			// 获取服务器返回的资源，并以输出流的方式返回
			InputStream ins = conn.getInputStream();
			// 调用pull解析
			list = parseXML_location(ins);
		} 
		return list;
	}

	/** 
	 * 读取轨迹的几个值 
	 */  
	private static List<RoutineObj> parseXML_routine(InputStream ins)
			throws Exception {
		// 构建集合用来封装读取的值
		List<RoutineObj> list = new ArrayList<RoutineObj>();
		// The object is created on <fromlocation>, so that tag must come first in each routine; a
		// field tag before it finds obj null and throws.
		RoutineObj obj = null;
		// 获取pull包中XmlPullParser类的解析器对象
		XmlPullParser parser = Xml.newPullParser();
		// 设置解析器对象解析反源
		parser.setInput(ins, "UTF-8");
		// 获取事件类型
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// 不为文档且不为结束标记时，判断
			switch (event) {
			case XmlPullParser.START_TAG:// 判断开始标签
				if ("fromlocation".equals(parser.getName())) {// 获取标签
					obj = new RoutineObj();
					obj.setFromlocation(parser.nextText());
				}
				if ("tolocation".equals(parser.getName())) {// 获取标签
					obj.setTolocation(parser.nextText());
				}
				if ("creattime".equals(parser.getName())) {// 获取标签
					obj.setCreattime(parser.nextText());
				}
				if ("routineid".equals(parser.getName())) {// 获取标签
					obj.setRotineid(parser.nextText());
				}
				if ("stoptime".equals(parser.getName())) {// 获取标签
					obj.setStoptime(parser.nextText());
				}
				break;
			// The routine is added only when </routine> closes, and obj is cleared so the next
			// routine starts with a new object.
			case XmlPullParser.END_TAG:// 判断结束标签
				if ("routine".equals(parser.getName())) {
					// 取完标签值后，封装
					list.add(obj);
					obj = null;
				}
				break;
			}
			event = parser.next();
		}
		return list;
	}
	
	/** 
	 * 读取坐标点的几个值 
	 */  
	private static List<LocationObj> parseXML_location(InputStream ins)
			throws Exception {
		// 构建集合用来封装读取的值
		List<LocationObj> list = new ArrayList<LocationObj>();
		// Same rule as parseXML_routine: <sla> creates the object and must come first, and
		// </location> adds it to the list.
		LocationObj obj = null;
		// 获取pull包中XmlPullParser类的解析器对象
		XmlPullParser parser = Xml.newPullParser();
		// 设置解析器对象解析反源
		parser.setInput(ins, "UTF-8");
		// 获取事件类型
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// 不为文档且不为结束标记时，判断
			switch (event) {
			case XmlPullParser.START_TAG:// 判断开始标签
				if ("sla".equals(parser.getName())) {// 获取标签
					obj = new LocationObj();
					obj.setSla(parser.nextText());
				}
				if ("slo".equals(parser.getName())) {// 获取标签
					obj.setSlo(parser.nextText());
				}
				if ("slocation".equals(parser.getName())) {// 获取标签
					obj.setSlocation(parser.nextText());
				}
				if ("sdt".equals(parser.getName())) {// 获取标签
					obj.setSdt(parser.nextText());
				}
				if ("intime".equals(parser.getName())) {// 获取标签
					obj.setIntime(parser.nextText());
				}
				if ("routineid".equals(parser.getName())) {// 获取标签
					obj.setRoutineid(parser.nextText());
				}
				if ("r".equals(parser.getName())) {// 获取标签
					obj.setR(parser.nextText());
				}
				
				break;
			case XmlPullParser.END_TAG:// 判断结束标签
				if ("location".equals(parser.getName())) {
					// 取完标签值后，封装
					list.add(obj);
					obj = null;
				}
				break;
			}
			event = parser.next();
		}
		return list;
	}

	/** 
	 * 将xml形式的字符串转成InputStream形式的Xml文件 的过程
	 */  
	public static InputStream StringTOInputStream(String in) throws Exception {

		// Encodes one byte per char in ISO-8859-1; Java replaces characters outside that set with
		// '?'.
		ByteArrayInputStream is = new ByteArrayInputStream(
				in.getBytes("ISO-8859-1"));
		return is;
	}

	 /** 
	 * 读取坐标值，画图
	 */  
	private List<LocationObj> SetView_location() {
		// Stores the points in getlocations as well as returning them; on failure the list keeps
		// its previous value and null is returned.
		try {
			getlocations = getLocation_xmlfile("http://service.example/WebService/xmls/"
					+ sreturn_location + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return getlocations;
	}

	// 获取坐标点列表
	private List<LocationObj> Get_Location_List() {
		// Same download as SetView_location, but it only returns the list and leaves getlocations
		// untouched.
		List<LocationObj> list = null;
		try {
			list = getLocation_xmlfile("http://service.example/WebService/xmls/"
					+ sreturn_location + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 播放轨迹
	 */
	private int BoFang() {
		//第一个点
		for (LocationObj location : getlocations) {
			// Stops early when PalData's break flag is the "0" string or the activity is
			// destroyed, for example by rotation; bo_fang sets the flag to "999" before a replay.
			if (PalData.getIbreak() == "0" || isDestroyed()) {// 屏幕已销毁（如旋转）就停止播放
				break;
			}
			try {
				// Waits 2 seconds before each point, so a route of 30 points takes about a minute
				// to replay.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Values are copied into locals so the UI Runnable sees this point's data and not a
			// later iteration's.
			String get_sla = location.getSla();
			String get_slo = location.getSlo();
			String get_sdt = location.getSdt();
			String get_intime = location.getIntime();
			String get_routineid = location.getRoutineid();
			String get_r = location.getR();
			String get_slocation = location.getSlocation();
			// The drawing is queued on the UI thread and not awaited, so the loop only spaces out
			// when points are posted.
			runOnUiThread(new Runnable() { public void run() { // 地图只在UI线程上改，已销毁的地图不再画
			if (!isDestroyed()) ShowOnMap(get_sla, get_slo, get_sdt, get_intime, get_routineid,
					get_r);
			}});
		}
		// Returns 1 on every path, including an early stop, so GetDataHandler_mapshow always
		// receives "ok".
		return 1;
	}

	/**
	 * 显示地图
	 */
	private void ShowOnMap(String get_sla, String get_slo, String get_sdt,
			String get_intime, String get_routineid, String get_r) {
		// Each call clears the map and redraws everything from pointstwo. With points A, B, C,
		// pointstwo becomes [A, B] after B and [A, B, B, C] after C; the repeated B keeps the
		// polyline continuous.
		mBaiduMap = mMapView.getMap();
		marker = null;
		// 在这里获取参数
		String slgetlo = get_slo;// 经度
		String slgetla = get_sla;// 纬度
		sr = get_r;
		// The accuracy circle is drawn with a fixed 30 m radius, whatever r the point carries.
		radius = 30;
		// 设置中心点
		Double mLat1 = Double.valueOf(slgetla);
		Double mLon1 = Double.valueOf(slgetlo);
		point = new LatLng(mLat1, mLon1);
		// The first point of a replay draws only a circle and a marker, because a polyline needs
		// at least two points.
		if (isFirstLoc) {
			isFirstLoc = false;
			lastPoint = point;
			nowPoint = lastPoint;// 就是要显示的点
			pointstwo.clear();
			// 地图视图上清除覆盖物
			mBaiduMap.clear();

			OverlayOptions ooCircle = new CircleOptions().center(nowPoint)
					.radius(radius).fillColor(0xAAFFFFE0);
			mBaiduMap.addOverlay(ooCircle);
			OverlayOptions option1 = new MarkerOptions().position(lastPoint)
					.icon(bitmap);
			marker = (Marker) (mBaiduMap.addOverlay(option1));
			// 第一个点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(nowPoint);
			mBaiduMap.animateMapStatus(u);

		} else {
			// 地图视图上清除覆盖物
			mBaiduMap.clear();
			nowPoint = point;// 就是要显示的点
			// Appends the segment from the previous point to this one before drawing the polyline.
			pointstwo.add(lastPoint);
			pointstwo.add(nowPoint);

			OverlayOptions ooDot = new DotOptions().center(nowPoint).radius(6)
					.color(0xAAFF0000);
			mBaiduMap.addOverlay(ooDot);
			// 添加折线覆盖物
			OverlayOptions ooPolyline = new PolylineOptions().width(4)
					.color(0xAAFF0000).points(pointstwo);
			mBaiduMap.addOverlay(ooPolyline);
			OverlayOptions ooCircle = new CircleOptions().center(nowPoint)
					.radius(radius).fillColor(0xAAFFFFE0);
			mBaiduMap.addOverlay(ooCircle);
			OverlayOptions option = new MarkerOptions().position(nowPoint)
					.icon(bitmap);
			marker = (Marker) (mBaiduMap.addOverlay(option));
			// This point becomes the start of the next segment.
			lastPoint = nowPoint;
			// 改变地图中心点到现在的点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(nowPoint);
			mBaiduMap.animateMapStatus(u);
		}

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// Whichever branch ran, the view is then set to the current point at zoom 18, which
		// overrides the animated move started above.
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 普通地图

		// 定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	/**
	 * Sets high-accuracy mode, bd09ll coordinates and addresses on mLocationClient; the client
	 * must be assigned before this is called.
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setProdName("爬山虎护身宝");
		// The 1000 default holds only if parsing fails; "500" always parses, so requests are
		// spaced 500 ms apart.
		int span = 1000;
		try {
			span = Integer.valueOf("500");
		} catch (Exception e) {
		}
		option.setScanSpan(span);// 设置发起定位请求的间隔时间
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	// 开始播放轨迹按钮
	public void showguiji(View v) {
		// A state of "2" only shows a recharge notice and opens nothing.
		if (sstate.trim().equals("2")) {
			Toast.makeText(GetUserinfo.this, "亲，鹿费不足15元了，请充值。",
					Toast.LENGTH_LONG).show();
		} else {
			IfHasNet ifhasnet = new IfHasNet();
			snettype = ifhasnet.getCurrentNetType(getApplicationContext());
			if (snettype.equals("null")) {
				Toast.makeText(GetUserinfo.this, "亲，没联网哟~", Toast.LENGTH_LONG)
						.show();
			} else {
				// The route id is empty until a route row is tapped, because onResume resets it.
				if (s_selected_routineid.length()==0) {
					Toast.makeText(GetUserinfo.this, "亲，请先选择路线。", Toast.LENGTH_LONG)
					.show();
				} else {
						// Passes the tapped route's fields to ShowGuiJi, including the from, start
						// and stop values with their display prefixes.
						Intent intent = new Intent(GetUserinfo.this,
								ShowGuiJi.class);
						Bundle bundle = new Bundle();
						bundle.putString("sfromlocation", sfromlocation);
						bundle.putString("s_selected_routineid", s_selected_routineid);
						bundle.putString("s_to", s_to);
						bundle.putString("s_starttime", s_starttime);
						bundle.putString("s_stoptime", s_stoptime);
						bundle.putString("s_target_userid", s_target_userid);
						intent.putExtras(bundle);
						startActivity(intent);
				}
			}
		}
	}

	public void bo_fang(View v) {
		// Any value other than "0" lets BoFang keep going, so this arms the replay before the
		// points are fetched.
		PalData.setIbreak("999");
		pb_run.setVisibility(View.VISIBLE);
		ibtn.setVisibility(View.GONE);
		layout_wjk.setVisibility(View.GONE);

		// 地图初始化
		mMapView.setVisibility(View.VISIBLE);
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(GetUserinfo.this, "亲，没联网哟~", Toast.LENGTH_LONG)
					.show();
		} else {
			// 获取坐标点集线程
			Thread getdataThread_location = new Thread(
					new GetDataNetWorkHandler_location());
			getdataThread_location.start();
		}
	}
	
	@Override
	protected void onResume() {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(GetUserinfo.this, "亲，没联网哟~", Toast.LENGTH_LONG)
					.show();
		} else {
			// Clears the route choice every time the screen resumes while online.
			s_selected_routineid = "";
		}
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	// 获取用户名
	private class GetDataNetWorkHandler_u implements Runnable {
		/**
		 * First request of the screen: posts s_userid to get the user list. A non-200 status sends
		 * null on, and GetXmlValue turns that into its non-empty fallback text; exceptions are
		 * only printed, and the spinner stays until the user cancels it.
		 */
		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				// 包含get传值就直接将它加在url地址后面（此处只用post传递参数）
				String url = "http://service.example/WebService/pal_get_users.asmx/get_users";
				// 用post方法将数据传到输出信息给服务器端，先实例化对象
				HttpPost request = new HttpPost(url);
				// 设置传递参数的实例
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 开始添加参数
				params.add(new BasicNameValuePair("suserid", s_userid));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// new了一个HttpClient的实例。
				HttpResponse response = new DefaultHttpClient().execute(request);
				// 判断是否请求是否成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_u.sendMessage(message);
				} else {
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", null);
					message.setData(bundle);
					GetDataHandler_u.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	Handler GetDataHandler_u = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 显示返回的数据
			sreturn = msg.getData().getString("sreturn");
			// 解析返回的数据
			sreturn = GetXmlValue(sreturn);
			// The value was unwrapped just above, so any non-empty text starts initList, which
			// fetches the user list file named by sreturn.
			if (sreturn.length() > 0) {
				init();
			}
		}
	};
	// 线程启动时调用
	private Runnable runa = new Runnable() {
		// Only prepares a Looper on the thread that runs it.
		@Override
		public void run() {
			Looper.prepare();
		}
	};

	// 获取轨迹系列列表
	private class GetDataNetWorkHandler_r implements Runnable {
		/**
		 * Started by a tap on a user row; it posts both user ids to get the routes, and a non-200
		 * status resends the current sreturn unchanged.
		 */
		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				// 包含get传值就直接将它加在url地址后面（此处只用post传递参数）
				String url = "http://service.example/WebService/pal_get_routine.asmx/get_routine";
				// 用post方法将数据传到输出信息给服务器端，先实例化对象
				HttpPost request = new HttpPost(url);
				// 设置传递参数的实例
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 开始添加参数
				params.add(new BasicNameValuePair("suserid", s_userid));
				params.add(new BasicNameValuePair("s_target_userid",
						s_target_userid));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// new了一个HttpClient的实例。
				HttpResponse response = new DefaultHttpClient().execute(request);
				// 判断是否请求是否成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_r.sendMessage(message);
				} else {
					Message message = new Message();// 将信息返回
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_r.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	Handler GetDataHandler_r = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 显示返回的数据
			sreturn = msg.getData().getString("sreturn");
			// 解析返回的数据
			sreturn = GetXmlValue(sreturn);
			// A non-empty unwrapped file name starts runa_routine, which downloads that file and
			// fills the route list.
			if (sreturn.length() > 0) {
				new Thread(runa_routine).start();
			}
		}
	};
}
