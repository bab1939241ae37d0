/*
 * Shows the user's recharge records in a list, fetched in three network steps. onCreate checks
 * connectivity, shows a spinner and starts a thread that asks the server for the name of a
 * generated XML file. The reply goes through GetDataHandler_get_chongzhi, which extracts the name
 * with GetXmlValue. A second thread downloads and parses that file into list items and hands them
 * to myHandler, which fills the adapter, shows an empty-list tip when needed and dismisses the
 * spinner. Finally, a third thread asks the server to delete the file named in sxmlfilename.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.listview_net.ChongZhiAdapter;
import com.example.listview_net.ChongZhiRecordsItem;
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

//充值记录：我充值的和给我充值的
public class ChongZhiRecordsActivity extends Activity {

	private ListView lv;
	private TextView tvtip;
	private ProgressDialog pd;
	/**
	 * Network type name from IfHasNet. The string "null" means no connection; in that case nothing
	 * is loaded and pd stays unset.
	 */
	private String snettype;
	private String s_userid;
	/**
	 * Written by the network thread and then by the handler on the main thread. After the handler
	 * runs, it holds the extracted file name that networkTask_init reads.
	 */
	private String sreturn;
	/**
	 * Copy of the file name used by both the download step and the delete step, so the delete
	 * targets the file that was just read.
	 */
	private String sxmlfilename;
	/**
	 * Backing list of the adapter; it is only modified on the main thread inside myHandler.
	 */
	private List<ChongZhiRecordsItem> lists;
	private ChongZhiRecordsItem item;
	private ChongZhiAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhirecordsactivity);

		lv = (ListView) findViewById(R.id.lv_chongzhi);
		tvtip = (TextView) findViewById(R.id.tv_tip);
		tvtip.setVisibility(View.GONE);
		// The starting intent must carry an extras bundle with "userid"; without a bundle,
		// getExtras returns null and this line throws.
		s_userid = this.getIntent().getExtras().getString("userid");

		lists = new ArrayList<ChongZhiRecordsItem>();
		// The adapter holds this same list instance, so the later clear, addAll and
		// notifyDataSetChanged update what it shows.
		adapter = new ChongZhiAdapter(this, lists);

		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟", Toast.LENGTH_LONG).show();
		} else {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(true);
			pd.setMessage("加载中……");
			// pd is created only on this branch, so every later dismiss runs after a network
			// thread was started here.
			pd.show();

			Thread getdataThread = new Thread(new GetDataNetWorkHandler_get_chongzhi());
			getdataThread.start();
		}
	}

	// 取得充值记录文件名
	private class GetDataNetWorkHandler_get_chongzhi implements Runnable {
		public void run() {
			try {
				String url = "http://service.example/WebService/pal_get_chongzhi.asmx/get_chongzhi";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", s_userid));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// On a 200 reply, the raw XML body is forwarded to the main thread for parsing.
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_get_chongzhi.sendMessage(message);
				} else {
					// On any other status, the field's current value is forwarded. Before any
					// earlier success that value is null, which GetXmlValue turns into "orignal"
					// and so into the failure toast.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_get_chongzhi.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception forwards null, which ends the same way as a failed request: the
				// spinner is dismissed and a toast is shown.
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("sreturn", null);
				message.setData(bundle);
				GetDataHandler_get_chongzhi.sendMessage(message);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_get_chongzhi = new Handler() {
		public void handleMessage(Message msg) {
			// GetXmlValue returns the text of the last string element, or "orignal" when there was
			// nothing to parse.
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			// Only a non-empty name other than the sentinel starts the download; an empty string
			// element also counts as a failure.
			if (sreturn.length() > 0 && !sreturn.equals("orignal")) {
				new Thread(networkTask_init).start();
			} else {
				pd.dismiss();
				Toast.makeText(ChongZhiRecordsActivity.this, "亲，读取充值记录失败，请检查网络.",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	// 下载并解析充值记录文件
	Runnable networkTask_init = new Runnable() {
		@Override
		public void run() {
			try {
				sxmlfilename = sreturn;
				List<ChongZhiRecordsItem> newlists = new ArrayList<ChongZhiRecordsItem>();
				// The file is fetched by name from the xmls folder, so a returned name abc becomes
				// .../WebService/xmls/abc.xml.
				List<ChongZhiRecordsObject> getrecords = ChongZhiRecordsService
						.getMessage("http://service.example/WebService/xmls/"
								+ sxmlfilename + ".xml");
				// A null result is treated as having no records, so the empty-list tip is shown
				// instead of an error.
				if (getrecords != null) {
					for (ChongZhiRecordsObject infos : getrecords) {
						// Each record maps its amount, time, payer, recipient and payment method
						// onto the item, and url is left empty.
						item = new ChongZhiRecordsItem();
						item.sjine = infos.getChongZhiJine_from();
						item.stime = infos.getCreattime();
						item.suserid = infos.getChongZhiRen();
						item.szhifugei = infos.getZhifugei();
						item.spayway = infos.getPayway();
						item.url = "";
						newlists.add(item);
					}
				}
				// 列表交给主线程更新
				Message msg_init = new Message();
				msg_init.what = 1;
				msg_init.obj = newlists;
				myHandler.sendMessage(msg_init);
			} catch (final Exception e) {
				// Toast 只能在主线程中显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						Toast.makeText(ChongZhiRecordsActivity.this, "err is :" + e.toString(),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				List<ChongZhiRecordsItem> newlists = (List<ChongZhiRecordsItem>) msg.obj;
				// Replacing the contents in place keeps the adapter's reference to lists valid.
				lists.clear();
				lists.addAll(newlists);
				adapter.notifyDataSetChanged();
				// The adapter is attached here, after the data arrives; a later load would
				// reattach the same adapter.
				lv.setAdapter(adapter);
				if (lists.size() == 0) {
					tvtip.setText("没有充值记录。");
					tvtip.setVisibility(View.VISIBLE);
				} else {
					tvtip.setVisibility(View.GONE);
				}
				pd.dismiss();

				// 删除服务器上的临时文件
				Thread getdataThread = new Thread(networkTask_delete);
				getdataThread.start();
				break;
			}
			super.handleMessage(msg);
		}
	};

	Runnable networkTask_delete = new Runnable() {
		@Override
		public void run() {
			try {
				String url = "http://service.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Uses the name saved by networkTask_init. The response body is read and
				// discarded, and errors are only printed.
				params.add(new BasicNameValuePair("xmlfilename", sxmlfilename));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 获取XMLstring
	public String GetXmlValue(String xmlStr) {
		// Sentinel returned when the input is null or blank; callers compare against it to detect
		// failure.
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
				case XmlPullParser.START_TAG:
					// Tag names match case-insensitively, and each later string element overwrites
					// the value, so the last one wins. For a reply of <string>abc</string>, the
					// result is abc.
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
}
