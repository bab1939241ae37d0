package com.mrwujay.cascade.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.alrelio.hushenbao.R;
import cn.alrelio.hushenbao.UserinfoObj;
import cn.alrelio.hushenbao.UserinfoService;

import com.example.listview_net.Item;
import com.example.listview_net.NetAdapter;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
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
 * 路线设置（PALMainActivity 以请求码2启动，传入 userid、fromlocation）
 * 模式1：我的路线，输入目的地和定位间隔，返回 iwhois=1、cityname、sroutineid、jiange
 * 模式2：监控路线，选一位我监护的人及其正在进行的路线，返回 iwhois=2、sroutineid、sroutinejj、getnicheng、sjkid
 * 返回键：iwhois=1、cityname=N（什么也没设置）
 */
public class MainActivity extends Activity {

	/**
	 * Endpoints sit under this base; data files are fetched from xmls/<name>.xml and avatars from
	 * images/<phone>.jpg.
	 */
	private static final String URL_BASE = "http://service.example/WebService/";

	private String s_userid; // 我的号码
	private String sfromlocation; // 出发地
	private String s_target_userid; // 选中的被监护人号码
	private String s_target_nicheng; // 选中的被监护人昵称
	private String snettype;
	/**
	 * Written by worker threads and handed on only through message bundles.
	 */
	private String sreturn, sreturn_r;

	private EditText et_tolocation, et_jiange;
	private Button btn_ok, btn_mode1, btn_mode2;
	private LinearLayout ll_mode1, ll_mode2;
	private TextView tv_fromlocation, tv_users_tip, tv_routines_tip;
	private ListView lv_users, lv_routines;

	private List<Item> lists; // 我监护的人
	private NetAdapter adapter;
	private List<HashMap<String, Object>> data; // TA的路线
	private SimpleAdapter adapter_routine;
	private ProgressDialog pd;
	/**
	 * Set to true when a fetch starts, so switching modes again does not fetch twice; reset on
	 * failure, so the next entry to mode 2 retries.
	 */
	private boolean users_loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cascade_main);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			s_userid = bundle.getString("userid");
			sfromlocation = bundle.getString("fromlocation");
		}
		// Kept non-null so the routine id and POST parameters never contain null.
		if (s_userid == null) {
			s_userid = "";
		}

		et_tolocation = (EditText) findViewById(R.id.et_tolocation);
		et_jiange = (EditText) findViewById(R.id.et_jiange);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_mode1 = (Button) findViewById(R.id.btn_mode1);
		btn_mode2 = (Button) findViewById(R.id.btn_mode2);
		ll_mode1 = (LinearLayout) findViewById(R.id.ll_mode1);
		ll_mode2 = (LinearLayout) findViewById(R.id.ll_mode2);
		tv_fromlocation = (TextView) findViewById(R.id.tv_fromlocation);
		tv_users_tip = (TextView) findViewById(R.id.tv_users_tip);
		tv_routines_tip = (TextView) findViewById(R.id.tv_routines_tip);
		lv_users = (ListView) findViewById(R.id.lv_users);
		lv_routines = (ListView) findViewById(R.id.lv_routines);

		// The text "null" is treated the same as a missing start location.
		if (sfromlocation != null && sfromlocation.trim().length() > 0
				&& !sfromlocation.equals("null")) {
			tv_fromlocation.setText("从：" + sfromlocation);
		}

		lists = new ArrayList<Item>();
		adapter = new NetAdapter(this, lists);
		lv_users.setAdapter(adapter);
		data = new ArrayList<HashMap<String, Object>>();
		// The SimpleAdapter shows the five display keys; the *_raw keys in the same maps are used
		// only by the click handler.
		adapter_routine = new SimpleAdapter(getApplicationContext(), data,
				R.layout.routinelvitem, new String[] { "fromlocation",
						"tolocation", "creattime", "routineid", "stoptime" },
				new int[] { R.id.fromlocation, R.id.tolocation,
						R.id.creattime, R.id.routineid, R.id.stoptime });
		lv_routines.setAdapter(adapter_routine);

		// 没有选择就离开时，也要给主页面一个“没有设置”的结果
		setBackResult();

		btn_mode1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMode1();
			}
		});
		btn_mode2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMode2();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done_mode1();
			}
		});

		// 点选被监护人，取TA的路线
		lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// As filled in GetUsersFile, name holds the phone number and time holds the
				// nickname.
				Item item = lists.get(position);
				s_target_userid = item.name;
				s_target_nicheng = item.time;
				// The old routes are cleared at once, so they cannot be clicked while the new
				// user's routes load.
				data.clear();
				adapter_routine.notifyDataSetChanged();
				tv_routines_tip.setText(s_target_nicheng + "（" + s_target_userid
						+ "）的路线：");
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null")) {
					Toast.makeText(MainActivity.this, "亲，没联网哟~",
							Toast.LENGTH_LONG).show();
				} else {
					showProgress();
					// The worker reads s_target_userid, and the result handler later checks it, so
					// a quick switch to another user discards stale routes.
					Thread getdataThread_r = new Thread(
							new GetDataNetWorkHandler_r());
					getdataThread_r.start();
				}
			}
		});

		// 点选路线：正在进行的路线才可以监控
		lv_routines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = data.get(position);
				// A non-blank raw stop time means the route has ended; a blank one means it is
				// still running.
				String sstop = (String) map.get("stoptime_raw");
				if (sstop != null && sstop.trim().length() > 0) {
					Toast.makeText(MainActivity.this, "该路线已结束，请选择正在进行的路线。",
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("iwhois", "2");
				b.putString("sroutineid", (String) map.get("routineid"));
				// Uses the raw start location without the display prefix: start "A" and
				// destination "B" give "A->B".
				b.putString("sroutinejj", map.get("fromlocation_raw") + "->"
						+ map.get("tolocation"));
				b.putString("getnicheng", s_target_nicheng);
				b.putString("sjkid", s_target_userid);
				intent.putExtras(b);
				// Replaces the cancelled "not set" result registered in onCreate.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		showMode1();
	}

	// 模式1：我的路线
	private void showMode1() {
		ll_mode1.setVisibility(View.VISIBLE);
		ll_mode2.setVisibility(View.GONE);
		btn_mode1.setEnabled(false);
		btn_mode2.setEnabled(true);
	}

	// 模式2：监控路线，第一次进入时取我监护的人
	private void showMode2() {
		ll_mode1.setVisibility(View.GONE);
		ll_mode2.setVisibility(View.VISIBLE);
		btn_mode1.setEnabled(true);
		btn_mode2.setEnabled(false);
		// Only the first entry that starts a fetch loads the list; later entries just switch the
		// layouts.
		if (users_loaded) {
			return;
		}
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(MainActivity.this, "亲，没联网哟~", Toast.LENGTH_LONG)
					.show();
		} else {
			users_loaded = true;
			showProgress();
			Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}
	}

	// 我的路线：确定
	private void done_mode1() {
		String scityname = et_tolocation.getText().toString().trim();
		String sjiange = et_jiange.getText().toString().trim();
		if (scityname.length() == 0) {
			Toast.makeText(this, "亲，请输入目的地。", Toast.LENGTH_LONG).show();
			return;
		}
		if (scityname.equals("N")) {
			// "N" 在主页面表示没有设置
			Toast.makeText(this, "亲，请输入正确的目的地。", Toast.LENGTH_LONG).show();
			return;
		}
		int ijiange;
		try {
			// Non-numeric input becomes 0 and is rejected with negatives: "30" passes, while
			// "abc", "2.5" and "-5" are refused.
			ijiange = Integer.parseInt(sjiange);
		} catch (NumberFormatException e) {
			ijiange = 0;
		}
		if (ijiange <= 0) {
			Toast.makeText(this, "亲，定位间隔请输入大于0的整数（秒）。", Toast.LENGTH_LONG)
					.show();
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The id is the trimmed user id followed by 14 timestamp digits (yyyyMMddHHmmss), so two
		// ids from the same user within one second are equal.
		String sroutineid = s_userid.trim() + format.format(new Date());
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("iwhois", "1");
		b.putString("cityname", scityname);
		b.putString("sroutineid", sroutineid);
		b.putString("jiange", String.valueOf(ijiange));
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	// 返回时的结果：没有设置
	private void setBackResult() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("iwhois", "1");
		b.putString("cityname", "N");
		intent.putExtras(b);
		// Set in onCreate as well, so leaving the screen in any way without choosing still returns
		// this "not set" result.
		setResult(RESULT_CANCELED, intent);
	}

	@Override
	public void onBackPressed() {
		setBackResult();
		finish();
	}

	private void showProgress() {
		// One dialog is shared by both fetch paths; while it is showing a second request does not
		// open another, and the first handler to finish closes it.
		if (pd != null && pd.isShowing()) {
			return;
		}
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(true);
		pd.setMessage("加载中……");
		pd.show();
	}

	private void closeProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * 取我监护的人：服务器返回一个xml文件名
	 */
	private class GetDataNetWorkHandler_u implements Runnable {
		@Override
		public void run() {
			try {
				// The response body is XML whose <string> element holds the name of a file on the
				// server.
				String url = URL_BASE + "pal_get_users.asmx/get_users";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", s_userid));
				params.add(new BasicNameValuePair("s_target_userid", ""));
				params.add(new BasicNameValuePair("ijiaose", "1"));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Non-200 replies and exceptions both yield null, which GetXmlValue turns into the
				// "orignal" marker that isFileName rejects.
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
				} else {
					sreturn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sreturn = null;
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("sreturn", sreturn);
			message.setData(bundle);
			// The Handlers are created as Activity fields on the main thread, so handleMessage
			// runs there and may touch views.
			GetDataHandler_u.sendMessage(message);
		}
	}

	Handler GetDataHandler_u = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			String sname = msg.getData().getString("sreturn");
			sname = GetXmlValue(sname);
			if (isFileName(sname)) {
				// Fetching the file is network work, so it runs on a separate thread instead of in
				// the handler.
				new Thread(new GetUsersFile(sname)).start();
			} else {
				users_loaded = false;
				closeProgress();
				Toast.makeText(MainActivity.this, "亲，获取监护列表失败，请稍后再试。",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	// 读取用户列表文件，然后删除服务器上的文件
	private class GetUsersFile implements Runnable {
		private String sfile;

		GetUsersFile(String sfile) {
			this.sfile = sfile;
		}

		@Override
		public void run() {
			List<Item> newlists = null;
			try {
				List<UserinfoObj> getusers = UserinfoService
						.getUserinfo(URL_BASE + "xmls/" + sfile + ".xml");
				if (getusers != null) {
					newlists = new ArrayList<Item>();
					for (UserinfoObj infos : getusers) {
						// Entries without a phone number are skipped, since the number is both the
						// row's label and the avatar file name.
						if (infos == null || infos.getPhonenumber() == null) {
							continue;
						}
						Item item = new Item();
						item.name = infos.getPhonenumber().trim();
						item.time = infos.getNicheng();
						item.url = URL_BASE + "images/" + item.name + ".jpg";
						newlists.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				newlists = null;
			}
			// The server file is deleted after every attempt, whether or not parsing succeeded.
			deleteXmlFile(sfile);
			Message message = new Message();
			// null means failure; an empty list means the request worked but there are no users.
			message.obj = newlists;
			myHandler_users.sendMessage(message);
		}
	}

	Handler myHandler_users = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			closeProgress();
			List<Item> newlists = (List<Item>) msg.obj;
			if (newlists == null) {
				users_loaded = false;
				Toast.makeText(MainActivity.this, "亲，获取监护列表失败，请稍后再试。",
						Toast.LENGTH_LONG).show();
				return;
			}
			lists.clear();
			lists.addAll(newlists);
			adapter.notifyDataSetChanged();
			// An empty result replaces the header with instructions for adding a relationship.
			if (lists.size() == 0) {
				tv_users_tip.setText("亲，还没有你监护的人，要先和TA建立位置关系，到'我->位置关系设置->添加新的位置关系。'操作.");
			} else {
				tv_users_tip.setText("我监护的人（点选一位）：");
			}
		}
	};

	/**
	 * 取TA的路线：服务器返回一个xml文件名
	 */
	private class GetDataNetWorkHandler_r implements Runnable {
		@Override
		public void run() {
			try {
				String url = URL_BASE + "pal_get_routine.asmx/get_routine";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", s_userid));
				params.add(new BasicNameValuePair("s_target_userid",
						s_target_userid));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn_r = EntityUtils.toString(response.getEntity());
				} else {
					sreturn_r = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sreturn_r = null;
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("sreturn", sreturn_r);
			message.setData(bundle);
			GetDataHandler_r.sendMessage(message);
		}
	}

	Handler GetDataHandler_r = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			String sname = msg.getData().getString("sreturn");
			sname = GetXmlValue(sname);
			if (isFileName(sname)) {
				// The current target goes with the request so that myHandler_routines can drop the
				// result if the selection has changed.
				new Thread(new GetRoutinesFile(sname, s_target_userid)).start();
			} else {
				closeProgress();
				Toast.makeText(MainActivity.this, "亲，获取路线失败，请稍后再试。",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	// 读取路线列表文件，然后删除服务器上的文件
	private class GetRoutinesFile implements Runnable {
		private String sfile;
		private String starget;

		GetRoutinesFile(String sfile, String starget) {
			this.sfile = sfile;
			this.starget = starget;
		}

		@Override
		public void run() {
			List<HashMap<String, Object>> newdata = null;
			try {
				List<HashMap<String, String>> routines = getRoutine_xmlfile(URL_BASE
						+ "xmls/" + sfile + ".xml");
				if (routines != null) {
					newdata = new ArrayList<HashMap<String, Object>>();
					for (HashMap<String, String> r : routines) {
						String sfrom = nvl(r.get("fromlocation"));
						String sstop = nvl(r.get("stoptime"));
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("fromlocation", "从：" + sfrom);
						item.put("fromlocation_raw", sfrom);
						item.put("tolocation", nvl(r.get("tolocation")));
						item.put("creattime", "开始时间:" + nvl(r.get("creattime")));
						item.put("routineid", nvl(r.get("routineid")));
						// A blank stop time is shown as the in-progress label, while stoptime_raw
						// keeps the blank for the click check.
						item.put("stoptime", "结束时间:"
								+ (sstop.trim().length() == 0 ? "进行中" : sstop));
						item.put("stoptime_raw", sstop);
						newdata.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				newdata = null;
			}
			deleteXmlFile(sfile);
			Message message = new Message();
			message.obj = newdata;
			Bundle bundle = new Bundle();
			bundle.putString("starget", starget);
			message.setData(bundle);
			myHandler_routines.sendMessage(message);
		}
	}

	Handler myHandler_routines = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			closeProgress();
			String starget = msg.getData().getString("starget");
			// Progress is closed above even when a stale result is dropped, so the dialog never
			// stays open.
			if (starget == null || !starget.equals(s_target_userid)) {
				// 已经换了别人，丢掉旧的结果
				return;
			}
			List<HashMap<String, Object>> newdata = (List<HashMap<String, Object>>) msg.obj;
			if (newdata == null) {
				Toast.makeText(MainActivity.this, "亲，获取路线失败，请稍后再试。",
						Toast.LENGTH_LONG).show();
				return;
			}
			data.clear();
			data.addAll(newdata);
			adapter_routine.notifyDataSetChanged();
			// Only the empty case changes the tip; otherwise the header set on click stays.
			if (data.size() == 0) {
				tv_routines_tip.setText(s_target_nicheng + "（" + s_target_userid
						+ "）没有路线。");
			}
		}
	};

	// 删除服务器上用过的xml文件
	private void deleteXmlFile(String sfile) {
		try {
			String url = URL_BASE + "pal_delete_xmlfile.asmx/delete_xmlfile";
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("xmlfilename", sfile));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(request);
			// The body is read only to complete the request; its content is ignored and failures
			// are just logged.
			EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// GET 路线列表文件
	private static List<HashMap<String, String>> getRoutine_xmlfile(String Urlpath)
			throws Exception {
		URL url = new URL(Urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		List<HashMap<String, String>> list = null;
		// Any other status leaves the list null, which surfaces as the routes failure toast.
		if (conn.getResponseCode() == 200) {
			InputStream ins = conn.getInputStream();
			list = parseXML_routine(ins);
			ins.close();
		}
		conn.disconnect();
		return list;
	}

	/**
	 * 读取路线：<routine><fromlocation/><tolocation/><creattime/><routineid/><stoptime/></routine>
	 */
	private static List<HashMap<String, String>> parseXML_routine(InputStream ins)
			throws Exception {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> obj = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(ins, "UTF-8");
		int event = parser.getEventType();
		// A <routine> start tag opens a map, each known child tag stores its text, and the
		// </routine> end tag adds the map. Child tags outside a routine are ignored, and missing
		// children stay absent, later read as "" through nvl.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("routine".equals(name)) {
					obj = new HashMap<String, String>();
				} else if (obj != null
						&& ("fromlocation".equals(name)
								|| "tolocation".equals(name)
								|| "creattime".equals(name)
								|| "routineid".equals(name) || "stoptime"
									.equals(name))) {
					obj.put(name, parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("routine".equals(parser.getName())) {
					if (obj != null) {
						list.add(obj);
					}
					obj = null;
				}
				break;
			}
			event = parser.next();
		}
		return list;
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	// 服务器返回的文件名是否可用
	private static boolean isFileName(String s) {
		// Rejects null, blank text, the "orignal" marker GetXmlValue returns when it finds
		// nothing, and the exception text it returns on parse errors, which always contains
		// "Exception".
		return s != null && s.trim().length() > 0 && !s.equals("orignal")
				&& s.indexOf("Exception") < 0;
	}

	// 解析服务器返回的xml，取<string>的值
	public String GetXmlValue(String xmlStr) {
		// Returned unchanged for blank input or when no <string> tag appears; with several such
		// tags the last one wins.
		String tXmlStr = "orignal";
		ByteArrayInputStream tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		} else {
			return tXmlStr;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						tXmlStr = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			// e.toString() begins with the exception class name, so the returned text contains
			// "Exception" and isFileName rejects it.
			tXmlStr = e.toString();
		} catch (IOException e) {
			tXmlStr = e.toString();
		}
		return tXmlStr;
	}
}
