/*
 * Shows a list of messages for the user id passed in the starting intent and lets the user send an
 * ok or no verdict on one. Loading runs as a chain of worker threads and main-thread handlers.
 * GetDataNetWorkHandler_u POSTs the user id, and GetDataHandler_u extracts a file name from the
 * XML reply. networkTask_init then downloads that file into MessageItems, and myHandler_u shows
 * them before starting networkTask_delete to remove the file on the server. Tapping a row stores
 * its sid, and bt_ok or bt_no send it through GetDataNetWorkHandler_update, where a reply of 0
 * restarts the load.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.example.listview_net.MessageAdapter;
import com.example.listview_net.MessageItem;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class DealMessage extends Activity {

	private ImageButton ibtn;
	private TextView tv, tv2, tvtip, tv_location_wjk;
	private Button bt, bt_refresh, bt_ok, bt_no;
	private ImageView iv, iv_duigou, iv_duigou_number, iv_jiange;
	private ProgressBar pb, pb_run;
	private ProgressDialog pd_jkw, pd_u;
	private ListView lv, lv_routine;
	private CheckBox ck_all;
	private LinearLayout layout_kankan, layout_settime, layout_select_user,layout_jkw,layout_wjk,layout_number;
	private ImageButton bt_set_routine;
	private Double dr;
	private int ir;
	private String sreback;
	private String sxmlfilename;
	public String s_selected_routineid;
	private String snettype;
	public String sr, s_return_location;
	public List<LocationObj> getlocations;
	public Boolean bl;
	private static SimpleAdapter adapter_routine;
	private Handler handler;
	private Handler handler_routine;
	LatLng p1;
	LatLng p2;
	LatLng point;

	private BitmapDescriptor bitmap;
	private MapView mMapView;
	// 地图相关，使用LocationClient实现相关业务
	private LocationClient mLocationClient;
	private Marker marker;
	private BaiduMap mBaiduMap;
	// 是否首次定位
	private boolean isFirstLoc = true;
	private List<LatLng> pointstwo = new ArrayList<LatLng>();

	private ListView listNet;
	private List<MessageItem> lists;
	private MessageItem item;
	private MessageAdapter adapter;
	public String AllFiles;
	/**
	 * Static, so these values are shared by every instance of this activity and outlive it;
	 * onCreate resets s_target_userid to empty.
	 */
	private static String s_userid;
	private static String s_target_userid;
	private int ifirst = 0;
	/**
	 * Reused along the chain: first the raw reply body, then the extracted string value, which
	 * networkTask_init uses as the XML file name.
	 */
	private static String sreturn;
	private static String sreturn_userinfo;
	private static String sreturn_location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		// 注意该方法要再setContentView方法之前实现
		SDKInitializer.initialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maindealmessage);

		listNet = (ListView) findViewById(R.id.adviceListView);
		s_target_userid="";
		// 获取id
		layout_select_user=(LinearLayout) findViewById(R.id.select_user);
		// Throws if the intent carries no extras; this id is what every get_messageusers request
		// sends.
		s_userid = this.getIntent().getExtras().getString("userid");
		tvtip = (TextView) findViewById(R.id.tip);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_no = (Button) findViewById(R.id.bt_no);

		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		// IfHasNet reports no connection as the text null, not a null reference; then only a toast
		// is shown and nothing loads.
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟", Toast.LENGTH_LONG).show();
		} else {
			pd_jkw = new ProgressDialog(this);
			pd_jkw.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_jkw.setCancelable(true);
			pd_jkw.setMessage("加载中……");
			pd_jkw.show();

			Thread getdataThread_u = new Thread(
					new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}

		lists = new ArrayList<MessageItem>();
		adapter = new MessageAdapter(this, lists);

		// Each row carries its id in the R.id.sid view, and the stored value is what bt_ok and
		// bt_no send as sid.
		listNet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView textview = (TextView) view.findViewById(R.id.sid);
				s_target_userid = textview.getText().toString();
			}
		});
	}

	// 刷新用户表
	public void bt_refresh(View v) {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟", Toast.LENGTH_LONG).show();
		} else {
			pd_jkw = new ProgressDialog(this);
			pd_jkw.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_jkw.setCancelable(true);
			pd_jkw.setMessage("加载中……");
			pd_jkw.show();

			Thread getdataThread_u = new Thread(
					new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}
	}

	// 通过
	public void bt_ok(View v) {
          // Nothing is sent until a row has been tapped, because onCreate starts s_target_userid
          // as empty.
          if(s_target_userid.length()==0)
          {
        	  Toast.makeText(getApplicationContext(), "亲，请先选择要处理的信息。", Toast.LENGTH_SHORT).show();
          }
			else
				{
			// Set before the thread starts, since GetDataNetWorkHandler_update reads this field as
			// the verdict it sends.
			sreback = "ok";
			
			IfHasNet ifhasnet = new IfHasNet();
			snettype = ifhasnet.getCurrentNetType(getApplicationContext());
			if (snettype.equals("null")) {
				Toast.makeText(this, "亲，没联网哟", Toast.LENGTH_LONG).show();
			} else {
				pd_jkw = new ProgressDialog(this);
				pd_jkw.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd_jkw.setCancelable(true);
				pd_jkw.setMessage("加载中……");
				pd_jkw.show();

				Thread getdataThread_update = new Thread(
						new GetDataNetWorkHandler_update());
				getdataThread_update.start();
			}
		}
	}

	// 不通过
	public void bt_no(View v) {
		if(s_target_userid.length()==0)
        {
      
      Toast.makeText(getApplicationContext(), "亲，请先选择要处理的信息。", Toast.LENGTH_SHORT).show();
        }
      
		else
		{
		sreback = "no";
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟", Toast.LENGTH_LONG).show();
		} else {

			Thread getdataThread_update = new Thread(
					new GetDataNetWorkHandler_update());
			getdataThread_update.start();

		}
		}
	}

	private void init() {
	}

	// 查找用户表
	private void initList() {

		
			// Runs networkTask_init on a new thread because it does network I/O.
			new Thread(networkTask_init).start();

	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Encodes each char as one ISO-8859-1 byte; chars outside that range become replacement bytes.
	 */
	public static InputStream StringTOInputStream(String in) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(
				in.getBytes("ISO-8859-1"));
		return is;
	}

	// 获取webservice值
	private class GetDataNetWorkHandler_u implements Runnable {

		public void run() {
			try {
				String url = "http://service.example/WebService/pal_get_messageusers.asmx/get_messageusers";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", s_userid));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				// On a non-200 status a null body is posted, which GetXmlValue turns into the text
				// orignal.
				if (response.getStatusLine().getStatusCode() == 200) {

					sreturn = EntityUtils.toString(response.getEntity());

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_u.sendMessage(message);
				} else {
					Message message = new Message();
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

	/**
	 * Runs on the main thread because it is created while the activity is constructed; a non-empty
	 * extracted value goes on to initList as the XML file name.
	 */
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_u = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if(sreturn.length()>0)
			{
			initList();
			}

			}
	};
	
	// 获取XMLstring
	public String GetXmlValue(String xmlStr) {
		String s = "orignal";
		ByteArrayInputStream tInputStringStream = null;

		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return s;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					if (parser.getName().equalsIgnoreCase("string")) {
						s = parser.nextText();
					}

					break;

				default:
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			s = e.toString();
		} catch (IOException e) {
			s = e.toString();
		}
		return s;
	}

	@SuppressLint("HandlerLeak")
	Handler myHandler_u = new Handler() {
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {
			// Expects msg.obj to be the MessageItem list built by networkTask_init; lists is
			// cleared and refilled in place rather than reassigned.
			switch (msg.what) {
			case 1:
				lists.clear();
				lists.addAll((List<MessageItem>) msg.obj);
				adapter.notifyDataSetChanged();
				listNet.setAdapter(adapter);

				if (lists.size() == 0) {
					Toast.makeText(DealMessage.this, "没有新消息。",
							Toast.LENGTH_SHORT).show();
					tvtip.setText("没有新消息.");
					pd_jkw.dismiss();
				}

				pd_jkw.dismiss();

				// Deletion is started only after the items have reached the list, so the server
				// file is not removed before networkTask_init has read it.
				Thread getdataThread = new Thread(
						networkTask_delete);
				getdataThread.start();

				break;
			}
			super.handleMessage(msg);
		}
	};
	Runnable networkTask_init = new Runnable() {

		@Override
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				// Kept for networkTask_delete, because sreturn is overwritten by later replies.
				sxmlfilename = sreturn;
				List<MessageItem> got = new ArrayList<MessageItem>();
				List<MessageObject> getmessage = MessageService
						.getMessage("http://service.example/WebService/xmls/"
								+ sreturn + ".xml");
				for (MessageObject infos : getmessage) {
					item = new MessageItem();
					item.name = infos.getUserid_from();
					item.message = infos.getMessage();
					item.sid = infos.getId();
					item.time = infos.getCreattime();
					item.url = "http://service.example/WebService/images/"
							+ infos.getUserid_from() + ".jpg";
					got.add(item);
				}

				Message msg_init = new Message();
				msg_init.what = 1;
				msg_init.obj = got;
				myHandler_u.sendMessage(msg_init);
			} catch (final Exception e) {
				// Toast 只能在主线程中显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DealMessage.this, "err is :" + e.toString(),
								Toast.LENGTH_SHORT).show();
						pd_jkw.dismiss();
					}
				});
			}
		}
	};

	Runnable networkTask_delete = new Runnable() {

		@Override
		public void run() {
			try {
				String url = "http://service.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("xmlfilename", sxmlfilename));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {

					sreturn = EntityUtils.toString(response.getEntity());

					// A new Message leaves what at 0, the only case myHandler_delete acts on,
					// where it dismisses the progress dialog.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					myHandler_delete.sendMessage(message);
				} else {
					Message message = new Message();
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

	Handler myHandler_delete = new Handler() {
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				pd_jkw.dismiss();
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On what 1 it refreshes the list view and starts the server-side file deletion.
	 */
	Handler myHandler = new Handler() {
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				adapter.notifyDataSetChanged();
				listNet.setAdapter(adapter);

				Thread getdataThread = new Thread(
						networkTask_delete);
				getdataThread.start();

				break;

			}
			super.handleMessage(msg);
		}
	};

	// 上传消息处理结果
	private class GetDataNetWorkHandler_update implements Runnable {

		public void run() {
			try {
				String url = "http://service.example/WebService/pal_update_message.asmx/update_message";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The sid sent is the row value stored by the item click listener, and sreback is
				// ok or no.
				params.add(new BasicNameValuePair("sid", s_target_userid));
				params.add(new BasicNameValuePair("sreback", sreback));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {

					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_update.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_update.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A reply value of 0 reloads the list from get_messageusers and confirms with a toast. Any
	 * other value, including orignal or exception text from GetXmlValue, is itself shown as a
	 * toast.
	 */
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_update = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
            if(sreturn.equals("0"))
            {
            	Thread getdataThread_u = new Thread(
						new GetDataNetWorkHandler_u());
            	getdataThread_u.start();  
				Toast.makeText(getApplicationContext(),"亲，该条消息已处理好。",Toast.LENGTH_SHORT).show();
			}
            else
            {
            	Toast.makeText(getApplicationContext(),sreturn,Toast.LENGTH_SHORT).show();
            }}};
}
