/*
 * Loads two lists of linked users for the current user and shows each in its own ListView, with
 * one spinner covering the whole sequence. The steps run as a strict chain: a background POST asks
 * the server for an XML file name, and a main-thread Handler parses the reply. Another thread then
 * downloads that file's users into the first list, and a Handler refreshes the view and starts a
 * request asking the server to delete the file. Only a delete reply of 0 starts the same steps for
 * the second list. Worker threads and Handlers pass results in Message bundles but also write the
 * shared sreturn and sreturn_jhw fields.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.example.listview_net.Item;
import com.example.listview_net.NetAdapter;
import com.example.test.IfHasNet;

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

public class RelationsActivity extends Activity {

	/**
	 * Same preferences file that SetAutoLogin uses; here only the "state" key is read.
	 */
	private static final String FILE_NAME = "saveUserNamePwd";

	/**
	 * Reused by the first chain: first the raw get_users reply, then the parsed file name, then
	 * the delete reply. It is written on both worker and main threads.
	 */
	private String sreturn;

	/**
	 * File name from the first chain, kept so networkTask_delete can ask the server to remove it
	 * after the list is built.
	 */
	private String sxmlfilename;
	private String sreturn_jhw;
	/**
	 * Same role for the second chain, read by networkTask_delete_2.
	 */
	private String sxmlfilename_2;
	
	/**
	 * Spinner shown in onCreate; it stays up through both chains and is closed only by
	 * myHandler_delete_2 or by a download error.
	 */
	private ProgressDialog pd_u;
	private ProgressDialog pd_jkw;

	/**
	 * Account state from preferences; "2" blocks add_new, and the "" default never does.
	 */
	private String sstate;

	private String s_userid;
	private final int SET_RESULT = 4;

	private String snettype;

	private List<Item> lists;
	private NetAdapter adapter;
	private Item item;
	/**
	 * Created only by ShowOnListView, so myHandler checks it for null before dismissing.
	 */
	private ProgressDialog pd;
	private ListView listNet;

	private List<Item> lists_jhw;
	private NetAdapter adapter_jhw;
	private Item item_jhw;
	private ListView listjkw;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relationsnew);

		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
				MODE_PRIVATE);
		sstate = sharedPreferences.getString("state", "");

		s_userid = PalData.getUserid();

		listNet = (ListView) findViewById(R.id.adviceListView);
		listjkw = (ListView) findViewById(R.id.lv_jkw);

		lists = new ArrayList<Item>();
		adapter = new NetAdapter(this, lists);

		lists_jhw = new ArrayList<Item>();
		adapter_jhw = new NetAdapter(this, lists_jhw);

		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());

		// getCurrentNetType reports no connection as the text "null", not a null reference; then
		// nothing loads and no spinner is shown.
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
		} else {
			pd_u = new ProgressDialog(RelationsActivity.this);
			pd_u.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_u.setCancelable(true);
			pd_u.setMessage("加载中……");
			pd_u.show();
			Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}

	}

	/**
	 * Button handler: with state "2" (spaces trimmed) it only shows a top-up warning; any other
	 * state opens AddJianHu.
	 */
	public void add_new(View v) {
		if (sstate.trim().equals("2")) {
			Toast.makeText(this, "亲，鹿费不足15元了，请充值。", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(RelationsActivity.this, AddJianHu.class);
			startActivity(intent);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reruns the first chain with its own spinner pd, which myHandler closes once the first list
	 * is shown.
	 */
	public void ShowOnListView() {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());

		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
		} else {
			pd = new ProgressDialog(RelationsActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(true);
			pd.setMessage("加载中……");
			pd.show();
			Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		}
	}

	/**
	 * Starts the second chain; myHandler_delete calls it only after the first file is deleted.
	 */
	public void ShowOnListView_2() {

		Thread getdataThread_jianhuwo = new Thread(new GetDataNetWorkHandler_jkw());
		getdataThread_jianhuwo.start();

	}

	/**
	 * Sends the user id to get_users and forwards the body to GetDataHandler_u. A non-200 status
	 * sends a null string and an exception sends an empty message, so both reach the handler with
	 * no text.
	 */
	private class GetDataNetWorkHandler_u implements Runnable {
		public void run() {
			try {
				// 定义请求地址
				String url = "http://app-server.example/WebService/pal_get_users.asmx/get_users";
				// 定义请求
				HttpPost request = new HttpPost(url);
				// 发送参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 添加参数
				params.add(new BasicNameValuePair("suserid", s_userid));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 连接请求服务器
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", sreturn);
					msg.setData(bd);
					GetDataHandler_u.sendMessage(msg);
				} else {
					// 请求失败时不沿用上一次的 sreturn
					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", null);
					msg.setData(bd);
					GetDataHandler_u.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GetDataHandler_u.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Because GetXmlValue turns a null or blank reply into "orignal", that text also passes the
	 * length check and init still runs. Only an empty string element stops the chain here.
	 */
	Handler GetDataHandler_u = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.length() > 0) {
				init();
			}

		}
	};

	/**
	 * Returns the text of the last element named string (case ignored); for example,
	 * <string>ab12</string> gives "ab12". Null or blank input, or no such element, yields
	 * "orignal"; a parse or read error yields the exception's text.
	 */
	public String GetXmlValue(String xmlStr) {
		String sReturValue = "orignal";
		String sParseText = "";
		ByteArrayInputStream tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return sReturValue;

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例

		try {
			parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						// 找到 string 标签则取其文本
						sParseText = parser.nextText(); // 获得当前节点的值
						sReturValue = sParseText;
					}
					break;
				}

				eventType = parser.next(); // 读取下一个事件
			}

			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			sReturValue = e.toString();
		} catch (IOException e) {
			sReturValue = e.toString();
		}
		return sReturValue;
	}

	private void init() {
		initList();
	}

	private void initList() {
		new Thread(networkTask_init).start();
	}

	/**
	 * Worker thread: the parsed reply names a server XML file whose users become rows.
	 */
	Runnable networkTask_init = new Runnable() {
		public void run() {
			try {

				// Copied to its own field because sreturn is later overwritten by the delete
				// reply.
				sxmlfilename = sreturn;
				List<UserinfoObj> getusers = UserinfoService
						.getUserinfo("http://app-server.example/WebService/xmls/"
								+ sreturn + ".xml");

				for (UserinfoObj infos : getusers) {
					// The row's name is the phone number and its time is the nickname; the picture
					// URL uses the trimmed phone, so " 138 " gives images/138.jpg.
					item = new Item();
					item.name = infos.getPhonenumber();
					item.time = infos.getNicheng();
					item.url = "http://app-server.example/WebService/images/"
							+ infos.getPhonenumber().trim() + ".jpg";
					// Rows are appended to the list the adapter already holds, which is not
					// cleared first. The view refreshes only when myHandler calls
					// notifyDataSetChanged on the main thread.
					lists.add(item);
				}

				Message message = new Message();
				message.what = 1;
				myHandler.sendMessage(message);

			} catch (final Exception e) {
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RelationsActivity.this, "err is :" + e.toString(),
								Toast.LENGTH_SHORT).show();
						// Any download failure ends the whole sequence, so the main spinner is
						// closed here.
						pd_u.dismiss();
					}
				});
			}

		}
	};

	/**
	 * Message what 1 comes only from networkTask_init. The delete request starts only after the
	 * list is attached.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				listNet.setAdapter(adapter);
				if (pd != null) {
					pd.dismiss();
				}
				new Thread(networkTask_delete).start();

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Asks the server to delete the file just read. Only a 200 reply is forwarded; other statuses
	 * and exceptions send nothing, which stops the chain before the second list and leaves pd_u
	 * shown.
	 */
	Runnable networkTask_delete = new Runnable() {
		public void run() {
			try {
				// 定义请求地址
				String url = "http://app-server.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				// 定义请求
				HttpPost request = new HttpPost(url);
				// 发送参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 添加参数
				params.add(new BasicNameValuePair("xmlfilename", sxmlfilename));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 连接请求服务器
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", sreturn);
					msg.setData(bd);
					myHandler_delete.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A parsed reply of exactly "0" starts the second list. Any other reply, including "orignal"
	 * or an exception text, ends the chain.
	 */
	Handler myHandler_delete = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0")) {
				ShowOnListView_2();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Same as GetDataNetWorkHandler_u but against get_jianhuwo, and a non-200 body is still
	 * forwarded and parsed like a success.
	 */
	private class GetDataNetWorkHandler_jkw implements Runnable {
		public void run() {
			try {
				// 定义请求地址
				String url = "http://app-server.example/WebService/pal_get_jianhuwo.asmx/get_jianhuwo";
				// 定义请求
				HttpPost request = new HttpPost(url);
				// 发送参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 添加参数
				params.add(new BasicNameValuePair("suserid", s_userid));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 连接请求服务器
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn_jhw = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn_jhw", sreturn_jhw);
					msg.setData(bd);
					GetDataHandler_jianhuwo.sendMessage(msg);
				} else {
					sreturn_jhw = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn_jhw", sreturn_jhw);
					msg.setData(bd);
					GetDataHandler_jianhuwo.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GetDataHandler_jianhuwo.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Same length check as GetDataHandler_u, applied to the second chain's file name.
	 */
	Handler GetDataHandler_jianhuwo = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			sreturn_jhw = msg.getData().getString("sreturn_jhw");
			sreturn_jhw = GetXmlValue(sreturn_jhw);

			if (sreturn_jhw.length() > 0) {
				init_jhw();
			}

		}
	};

	private void init_jhw() {
		initList_jhw();
	}

	private void initList_jhw() {
		new Thread(networkTask_init_jhw).start();
	}

	Runnable networkTask_init_jhw = new Runnable() {
		public void run() {
			try {

				sxmlfilename_2 = sreturn_jhw;

				List<UserinfoObj> getusers = UserinfoService
						.getUserinfo("http://app-server.example/WebService/xmls/"
								+ sreturn_jhw + ".xml");

				// Builds rows the same way as networkTask_init, into the second list.
				for (UserinfoObj infos : getusers) {
					item_jhw = new Item();
					item_jhw.name = infos.getPhonenumber();
					item_jhw.time = infos.getNicheng();
					item_jhw.url = "http://app-server.example/WebService/images/"
							+ infos.getPhonenumber().trim() + ".jpg";
					lists_jhw.add(item_jhw);
				}

				Message message = new Message();
				message.what = 1;
				myHandler_jianhu.sendMessage(message);

			} catch (final Exception e) {
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RelationsActivity.this, "err is :" + e.toString(),
								Toast.LENGTH_SHORT).show();
						pd_u.dismiss();
					}
				});
			}

		}
	};

	/**
	 * Unlike myHandler it closes no spinner, so pd_u stays up until the second delete succeeds.
	 */
	Handler myHandler_jianhu = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter_jhw.notifyDataSetChanged();
				listjkw.setAdapter(adapter_jhw);

				new Thread(networkTask_delete_2).start();

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	Runnable networkTask_delete_2 = new Runnable() {
		public void run() {
			try {
				// 定义请求地址
				String url = "http://app-server.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				// 定义请求
				HttpPost request = new HttpPost(url);
				// 发送参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// 添加参数
				params.add(new BasicNameValuePair("xmlfilename", sxmlfilename_2));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 连接请求服务器
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn_jhw = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle bd = new Bundle();
					// Stored under "sreturn", the key myHandler_delete_2 reads, not "sreturn_jhw".
					bd.putString("sreturn", sreturn_jhw);
					msg.setData(bd);
					myHandler_delete_2.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Last step: a trimmed reply of "0" closes pd_u; any other reply leaves it shown.
	 */
	Handler myHandler_delete_2 = new Handler() {
		public void handleMessage(Message msg) {
			sreturn_jhw = msg.getData().getString("sreturn");
			sreturn_jhw = GetXmlValue(sreturn_jhw);

			if (sreturn_jhw.trim().equals("0")) {
				pd_u.dismiss();
			}
			super.handleMessage(msg);
		}
	};

}
