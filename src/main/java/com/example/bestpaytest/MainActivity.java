/*
 * Collects a recharge payment through a payment plugin and then records it with two web-service
 * calls. onCreate takes the amount, the target phone number and a code from the launching intent,
 * plus a saved user name. pay assembles signed order parameters, places the order on a worker
 * thread and hands the parameters to Plugin.pay through mHandler. When the plugin reports success,
 * a recharge record is posted, and an SMS notice is posted only if that service answers "0". Each
 * network step runs on its own thread and reports back through its own Handler, with the shared
 * fields sreturn and pd_insert carrying state along the chain.
 */
package com.example.bestpaytest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.alrelio.hushenbao.PalData;
import cn.alrelio.hushenbao.R;

import com.bestpay.plugin.Plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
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

public class MainActivity extends Activity {
	/**
	 * Name of the private preferences file whose "username" entry becomes suserid, the payer used
	 * in the recharge record and the SMS text.
	 */
	private static final String FILE_NAME = "saveUserNamePwd";

	private final boolean mNeedOrder = true;
	TextView mAmmount;
	EditText mAccount, mGoodsNum, mGoodsCode;
	EditText merchantbank, payType, mGoodsName, mMerchantId, mMerchantPwd, mMerchantPhone;
	EditText mBillType, mBillAcount;

	ViewGroup mBillPayLayout;

	final static int ORDER_SUCCESS = 0;
	final static int ORDER_FAIL = -1;
	/**
	 * Created on the thread that builds the activity, so messages posted from the order thread are
	 * handled there, where Toast and Plugin.pay may use the activity. ORDER_SUCCESS carries the
	 * full parameter table in msg.obj.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_SUCCESS:
				@SuppressWarnings("unchecked")
				Hashtable<String, String> orderParams = (Hashtable<String, String>) msg.obj;
				Plugin.pay(MainActivity.this, orderParams);
				break;
			case ORDER_FAIL:
				Toast.makeText(MainActivity.this, "下单失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	/**
	 * Written by onCreate, pay, Sendyzm and the network threads, and read by later steps of the
	 * chain; sreturn is overwritten by both worker threads and both result handlers.
	 */
	private String suserid, snowdt, sreturn;
	private String smoney, stradeno, sphonenumber, ssmesneirong, sjilima;
	/**
	 * Shown when a successful payment result is confirmed, and dismissed only by the record and
	 * SMS result handlers.
	 */
	private ProgressDialog pd_insert;
	private TextView tv_to;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestpay_main);

		// A missing username gives an empty suserid.
		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		suserid = sharedPreferences.getString("username", "");
		Bundle bundle = this.getIntent().getExtras();

		// Extras from the launching intent: jine is the amount used for ORDERAMOUNT, PRODUCTAMOUNT
		// and the record; phonenumber is the account being topped up; jilima is sent with the
		// record.
		smoney = bundle.getString("jine");
		sphonenumber = bundle.getString("phonenumber");
		sjilima = bundle.getString("jilima");

		tv_to = (TextView) findViewById(R.id.to);
		tv_to.setText(sphonenumber);

		// Listeners read mAccount only when clicked, which happens after onCreate has assigned it
		// below, so this order of setup works.
		findViewById(R.id.button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(MainActivity.this);
			}
		});

		findViewById(R.id.client_recharge_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Plugin.yzfClientRecharge(MainActivity.this, mAccount
								.getText().toString());
					}
				});
		findViewById(R.id.user_recharge_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Plugin.userClientRecharge(MainActivity.this, mAccount
								.getText().toString());
					}
				});
		mAccount = (EditText) findViewById(R.id.account_id);
		mAmmount = (TextView) findViewById(R.id.amount);
		// The amount is shown for display only; pay reads smoney, not this view.
		mAmmount.setText(smoney);

	}

	/**
	 * Builds the order table, signs it and places the order off the UI thread; the plugin is
	 * launched only after the order service replies with a result whose first &-separated field is
	 * "00". The validity time adds 24*60*60*1000 = 86,400,000 ms, one day, which fits in int
	 * arithmetic.
	 */
	public void pay(Context context) {
		Hashtable<String, String> paramsHashtable = new Hashtable<String, String>();
		// 在支付中心申请的商户号
		paramsHashtable.put("MERCHANTID", PalData
				.GET_Bestpay_merchantid().toString());
		// 二级商户的商户号
		paramsHashtable.put("SUBMERCHANTID", "");
		// 商户密码
		paramsHashtable.put("MERCHANTPWD", PalData
				.GET_Bestpay_merchantpwd().trim());
		// 订单号
		paramsHashtable.put("ORDERSEQ", String
				.valueOf(System.currentTimeMillis()));
		// 商户网站交易流水号
		 stradeno=String
		.valueOf(System.currentTimeMillis())+"yzf";
		// stradeno is kept in a field because the record posted after payment reuses it, prefixed
		// with suserid; for example, millis 123456789 gives 123456789yzf. It is read from the
		// clock separately from ORDERSEQ, so the two values may differ.
		paramsHashtable.put("ORDERREQTRANSEQ", stradeno);
		// 交易时间yyyyMMddHHmmss
		paramsHashtable.put("ORDERTIME", new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date(System.currentTimeMillis())));
		// 订单生效截止时间
		paramsHashtable
				.put("ORDERVALIDITYTIME", new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date(System.currentTimeMillis()
								+ (1 * 24 * 60 * 60 * 1000))));
		// 产品描述
		paramsHashtable.put("PRODUCTDESC", "平安鹿服务费");
		// 客户详细标识
		paramsHashtable.put("CUSTOMERID", "01");
		// 订单金额
		paramsHashtable.put("ORDERAMOUNT", smoney);
		// 商品费用
		paramsHashtable.put("PRODUCTAMOUNT", smoney);
		// 调整费用
		paramsHashtable.put("ATTACHAMOUNT", "0.00");
		// 币种
		paramsHashtable.put("CURTYPE", "RMB");
		// 商户后台通知URL
		paramsHashtable.put("BACKMERCHANTURL",
				"http://127.0.0.1:8040/wapBgNotice.action");

		// 订单备注
		paramsHashtable.put("ATTACH", "");
		// 商品编号
		paramsHashtable.put("PRODUCTID", "01");
		// 用户ip
		paramsHashtable.put("USERIP", "IP地址");
		// 分账信息
		paramsHashtable.put("DIVDETAILS", "");
		// KEY
		paramsHashtable.put("KEY", PalData.GET_Bestpay_key()
				.trim());

		// ACCOUNTID is taken from the account field as typed; an empty field sends an empty
		// string.
		paramsHashtable.put("ACCOUNTID", mAccount.getText().toString());

		paramsHashtable.put("BUSITYPE", "01");

		// 获取MAC摘要
		String mac = "MERCHANTID="
				+ paramsHashtable.get("MERCHANTID") + "&ORDERSEQ="
				+ paramsHashtable.get("ORDERSEQ") + "&ORDERREQTRNSEQ="
				+ paramsHashtable.get("ORDERREQTRANSEQ") + "&ORDERTIME="
				+ paramsHashtable.get("ORDERTIME") + "&KEY="
				+ PalData.GET_Bestpay_key().trim();

		try {
			mac = CryptTool.md5Digest(mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The MAC covers only the merchant id, order sequence, request sequence, order time and
		// key, so changing any of these values means rebuilding the string above in the same
		// order.
		paramsHashtable.put("MAC", mac);

		/** 需要下单的时候 **/
		final Hashtable<String, String> paramsHashtable2 = paramsHashtable;
		// 日志中不输出密钥和密码
		Hashtable<String, String> loggedParams = new Hashtable<String, String>(paramsHashtable2);
		// Removing entries from the copy leaves paramsHashtable2 complete for Util.order and
		// Plugin.pay.
		loggedParams.remove("KEY");
		loggedParams.remove("MERCHANTPWD");
		loggedParams.remove("MAC");
		Log.i("aaa", "order params" + loggedParams.toString());
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread because it waits on the network. A reply such as
				// "00&..." yields "00" as its first field and counts as success; null or any other
				// first field posts ORDER_FAIL.
				String orderResult = Util.order(paramsHashtable2);
				if (orderResult != null
						&& "00".equals(orderResult.split("&")[0])) {

					Message msg = new Message();
					msg.what = ORDER_SUCCESS;
					msg.obj = paramsHashtable2;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(ORDER_FAIL);
				}

			}
		}).start();
	}

	private String resMsg;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a non-null result intent is reported, with its "result" extra shown in the dialog.
		if (null != data) {
			resMsg = data.getStringExtra("result");

			AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
					.setTitle("支付结果")
					.setMessage(resMsg)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the exact text 支付成功 starts the recording chain; any
									// other result just closes the dialog.
									if(resMsg.equals("支付成功")){
										pd_insert = ProgressDialog.show(
												MainActivity.this, "",
												"加载中……");

										// 新线程后台加载.开启线程
										Thread getdataThread_insert = new Thread(
												new GetDataNetWorkHandler_insert());
										// The progress dialog stays up until GetDataHandler_insert
										// or GetDataHandler dismisses it.
										getdataThread_insert.start();
									}
								}
							}).create();
			dlg.show();
		}
	}

	/**
	 * Returns the text of the last element named string (case-insensitive), the literal "orignal"
	 * for null or blank input or a document without such an element, or the exception text if
	 * parsing or reading fails. For example, <string>0</string> yields "0".
	 */
	public String GetXmlValue(String tString) {
		String tAction = "orignal", s;
		ByteArrayInputStream tInputStringStream = null;

		if (tString != null && !tString.trim().equals(""))
			tInputStringStream = new ByteArrayInputStream(tString.getBytes());
		// 没有内容可解析
		if (tInputStringStream == null)
			return tAction;

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式

			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {

				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						// nextText moves the parser to the element's end tag, so the next() below
						// continues after it.
						s = parser.nextText();
						tAction = s;

					}
					break;
				}
				type = parser.next();

			}
			tInputStringStream.close();
			return tAction;
		} catch (XmlPullParserException e) {
			s = e.toString();
			tAction = s;

		} catch (IOException e) {
			s = e.toString();
			tAction = s;
		}

		return tAction;
	}

	/**
	 * Stores the message and a formatted timestamp in fields before starting the thread, because
	 * GetDataNetWorkHandler reads them from there.
	 */
	public void Sendyzm(String smes) {
		ssmesneirong = smes;
		long mtime = System.currentTimeMillis();
		snowdt = gettimest(mtime);
		// 新线程后台加载.开启线程
		Thread getdataThread = new Thread(new GetDataNetWorkHandler());
		getdataThread.start();

	}

	public String gettimest(long time) {

		// A time of 0 yields "0" instead of a formatted date.
		if (time != 0)
			return DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
		return "0";

	}

	/**
	 * Posts the SMS text, target phone and timestamp as a UTF-8 form. Status 200 forwards the body
	 * and other statuses forward null. An exception sends an empty message whose data bundle has
	 * no sreturn. GetXmlValue turns both of the last two into "orignal", which GetDataHandler
	 * treats as failure.
	 */
	private class GetDataNetWorkHandler implements Runnable {
		public void run() {
			try {

				// 根据url地址创建post请求对象
				String url = "http://api.service.example/WebService/pal_insert_sendsms.asmx/insert_sendsms";
				HttpPost request = new HttpPost(url);
				// 添加post的参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("sphonenumber",
						sphonenumber));
				params.add(new BasicNameValuePair("ssmsneirong", ssmesneirong));

				params.add(new BasicNameValuePair("indt", snowdt));

				UrlEncodedFormEntity urlentity;

				urlentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(urlentity);
				// 获取HttpResponse实例
				HttpResponse httpResp = new DefaultHttpClient().execute(request);
				// 判断是够请求成功
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					sreturn = EntityUtils.toString(httpResp.getEntity());
					Message message = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", sreturn);
					message.setData(bd);
					GetDataHandler.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", null);
					message.setData(bd);
					GetDataHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GetDataHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Handles the result of the recharge record: "0" goes on to the SMS notice and keeps the
	 * progress dialog up. Any other value, including the "orignal" produced by null or failed
	 * replies, dismisses the dialog and reports that saving failed.
	 */
	Handler GetDataHandler_insert = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);

			if (sreturn.equals("0")) {
				String snr = ("平安鹿会员" + suserid + " 通过翼支付给您的平安鹿鹿费账户充值"
						+ smoney + "元，请查收。【平安鹿】");
				Sendyzm(snr);

			} else {
				pd_insert.dismiss();
				Toast.makeText(MainActivity.this, "亲，充值记录保存失败，请联系客服.",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Handles the result of the SMS notice: both branches dismiss the progress dialog and finish
	 * the activity; only a reply other than "0" adds a toast saying the recharge was recorded but
	 * the SMS failed.
	 */
	Handler GetDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);

			if (sreturn.equals("0")) {

				pd_insert.dismiss();
				finish();

			} else {
				pd_insert.dismiss();
				Toast.makeText(MainActivity.this, "亲，充值已记录，短信通知发送失败.",
						Toast.LENGTH_LONG).show();
				finish();
			}

		}
	};

	/**
	 * Posts the recharge record. tradeno is suserid followed by stradeno from pay, so user u1 and
	 * 123456789yzf give u1123456789yzf, and payway prefixes the code with the payment label.
	 * Status and error handling match GetDataNetWorkHandler, but results go to
	 * GetDataHandler_insert.
	 */
	private class GetDataNetWorkHandler_insert implements Runnable {
		public void run() {
			try {

				// 根据url地址创建post请求对象
				String url = "http://api.service.example/WebService/pal_insert_chongzhi.asmx/insert_chongzhi";
				HttpPost request = new HttpPost(url);
				// 添加post的参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tophonenumber",
						sphonenumber));

				params.add(new BasicNameValuePair("jine", smoney));
				params.add(new BasicNameValuePair("payway", "翼支付"
						+ sjilima));
				params.add(new BasicNameValuePair("tradeno", suserid
						+ stradeno));
				params.add(new BasicNameValuePair("fromphonenumber",
						suserid));
				params.add(new BasicNameValuePair("jilima", sjilima));

				UrlEncodedFormEntity urlentity;

				urlentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(urlentity);
				// 获取HttpResponse实例
				HttpResponse httpResp = new DefaultHttpClient().execute(request);
				// 判断是够请求成功
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					sreturn = EntityUtils.toString(httpResp.getEntity());
					Message message = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", sreturn);
					message.setData(bd);
					GetDataHandler_insert.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bd = new Bundle();
					bd.putString("sreturn", null);
					message.setData(bd);
					GetDataHandler_insert.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GetDataHandler_insert.sendEmptyMessage(0);
			}
		}
	}

}
