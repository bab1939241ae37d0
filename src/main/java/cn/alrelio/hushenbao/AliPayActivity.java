/*
 * Takes a recharge amount and a target phone number from the launching intent and builds a quoted
 * key=value order string. It signs that string with SHA1withRSA, using a base64 PKCS8 key from
 * PalData, and hands the signed text to the pay SDK's PayTask on a background thread. The result
 * returns through mHandler. On status "9000" it posts a recharge record to a web service, and when
 * that reply's string element holds "0" it posts an SMS notice to a second service, then closes
 * the dialog and finishes. Each network step runs on its own thread and reports to a main-thread
 * Handler through a Bundle under the key "sreturn", and all steps share the activity's order
 * fields and sreturn.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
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

//支付宝充值
public class AliPayActivity extends Activity {
	/**
	 * Private preferences file from which onCreate reads the current user's id under the key
	 * "username".
	 */
	private static final String FILE_NAME = "saveUserNamePwd";
	/**
	 * Message code the payment thread puts in msg.what so mHandler can recognise the pay result.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private TextView tv_to;
	private TextView tv_jine;
	private Button bt_pay;
	/**
	 * Order and notice state is filled by onCreate, pay and Sendyzm and read later by the
	 * background runnables; sreturn holds the latest raw or parsed server reply and each step
	 * overwrites it.
	 */
	private String suserid, snowdt, sreturn, snettype;
	private String smoney, stradeno, sphonenumber, ssmesneirong, sjilima;
	private ProgressDialog pd_insert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipayactivity);

		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		suserid = sharedPreferences.getString("username", "");
		Bundle bundle = this.getIntent().getExtras();

		smoney = bundle.getString("jine");
		sphonenumber = bundle.getString("phonenumber");
		sjilima = bundle.getString("jilima");
		// A missing jilima becomes empty so the record request does not append the text "null" to
		// the pay method.
		if (sjilima == null) {
			sjilima = "";
		}

		tv_to = (TextView) findViewById(R.id.tv_alipay_to);
		tv_to.setText(sphonenumber);
		tv_jine = (TextView) findViewById(R.id.tv_alipay_jine);
		// The unit is added for display only; smoney stays a bare number because it is sent as
		// total_fee and jine.
		tv_jine.setText(smoney + "元");

		bt_pay = (Button) findViewById(R.id.btn_alipay_pay);
		bt_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	// 支付宝支付
	public void pay() {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		// getCurrentNetType is compared with the literal text "null" to detect that there is no
		// connection.
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没有联网哟.", Toast.LENGTH_LONG).show();
			return;
		}

		// 商户网站唯一订单号
		stradeno = String.valueOf(System.currentTimeMillis()) + "ali";
		// The trade number is the current millisecond time followed by "ali", e.g.
		// 1700000000000ali; getOrderInfo reads it from the field, so it must be set before this
		// call.
		String orderInfo = getOrderInfo("平安鹿服务费", "平安鹿鹿费充值：" + sphonenumber, smoney);

		// 对订单做RSA 签名
		String sign = sign(orderInfo);
		// sign returns null when any key or signature step throws, so the payment stops here
		// before the SDK is called.
		if (sign == null) {
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the base64 signature is URL-encoded, since its + / = characters would otherwise
		// break the parameter string; the order fields themselves go unencoded.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ "sign_type=\"RSA\"";

		// 支付中不能再点
		bt_pay.setEnabled(false);
		// PayTask.pay blocks until the user leaves the payment screen, so it runs off the main
		// thread; the raw result, or null if it threw, is posted to mHandler.
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				try {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(AliPayActivity.this);
					// 调用支付接口，获取支付结果
					result = alipay.pay(payInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	// 创建订单信息
	public String getOrderInfo(String subject, String body, String price) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PalData.GET_Alipay_partner() + "\"";
		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + PalData.GET_Alipay_seller() + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + stradeno + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + "http://notify.example/notify.htm" + "\"";
		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// Every value is wrapped in double quotes and joined with &, and this exact text is what
		// sign covers, so it must not change between signing and sending.
		return orderInfo;
	}

	// 用商户私钥（PKCS8，base64）对订单信息做 SHA1withRSA 签名
	public String sign(String content) {
		// The base64 text from PalData is decoded into a PKCS8 RSA private key, and the signature
		// bytes are returned as base64 with NO_WRAP so no line breaks enter the pay string.
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64.decode(PalData.GET_Alipay_private(), Base64.DEFAULT));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			java.security.Signature signature = java.security.Signature
					.getInstance("SHA1WithRSA");
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			byte[] signed = signature.sign();
			return Base64.encodeToString(signed, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 取出 resultStatus={9000} 中的状态码
	public String getResultStatus(String result) {
		// Null means the pay thread caught an exception; the empty result is then treated as a
		// failure by mHandler.
		if (result == null) {
			return "";
		}
		// Splits on semicolons and, for a part like resultStatus={9000}, returns the text between
		// "={" and the last "}", here 9000; parts without braces are skipped and empty is returned
		// if none match.
		String[] resultParams = result.split(";");
		for (String resultParam : resultParams) {
			String s = resultParam.trim();
			if (s.startsWith("resultStatus")) {
				int b = s.indexOf("={");
				int e = s.lastIndexOf("}");
				if (b >= 0 && e > b) {
					return s.substring(b + 2, e);
				}
			}
		}
		return "";
	}

	/**
	 * Runs on the main thread: "9000" shows a progress dialog and starts the record upload, and
	 * any other status re-enables the pay button so the user can retry.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				String resultStatus = getResultStatus((String) msg.obj);
				if (resultStatus.equals("9000")) {
					Toast.makeText(AliPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					pd_insert = ProgressDialog.show(AliPayActivity.this, "", "加载中……");
					// 新线程后台加载.开启线程
					Thread getdataThread_insert = new Thread(new GetDataNetWorkHandler_insert());
					getdataThread_insert.start();
				} else {
					bt_pay.setEnabled(true);
					Toast.makeText(AliPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Pull-parses the reply and returns the text of the last element named string, ignoring case;
	 * null or blank input gives "orignal", and a parse or read error gives the exception's text,
	 * so callers compare against exact expected values.
	 */
	public String GetXmlValue(String tString) {
		String tAction = "orignal", s;
		ByteArrayInputStream tInputStringStream = null;

		if (tString != null && !tString.trim().equals(""))
			tInputStringStream = new ByteArrayInputStream(tString.getBytes());
		// 没有内容可解析
		if (tInputStringStream == null)
			return tAction;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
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
	 * Stores the message text and the current time for the SMS runnable, then starts it on a new
	 * thread; the reply arrives at GetDataHandler.
	 */
	public void Sendyzm(String smes) {
		ssmesneirong = smes;
		long mtime = System.currentTimeMillis();
		snowdt = gettimest(mtime);
		// 新线程后台加载.开启线程
		Thread getdataThread = new Thread(new GetDataNetWorkHandler());
		getdataThread.start();
	}

	/**
	 * Formats epoch milliseconds as date-time text for the indt parameter; zero yields "0".
	 */
	public String gettimest(long time) {
		if (time != 0)
			return DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
		return "0";
	}

	// 给被充值人发短信通知
	private class GetDataNetWorkHandler implements Runnable {
		/**
		 * sreturn is reset first so a non-200 status or an exception sends null, which GetXmlValue
		 * turns into "orignal"; a message is posted in every case, so GetDataHandler always closes
		 * the dialog.
		 */
		public void run() {
			sreturn = null;
			try {
				String url = "http://api.service.example/WebService/pal_insert_sendsms.asmx/insert_sendsms";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("sphonenumber", sphonenumber));
				params.add(new BasicNameValuePair("ssmsneirong", ssmesneirong));
				params.add(new BasicNameValuePair("indt", snowdt));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse httpResp = new DefaultHttpClient().execute(request);
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					sreturn = EntityUtils.toString(httpResp.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message message = new Message();
			Bundle bd = new Bundle();
			bd.putString("sreturn", sreturn);
			message.setData(bd);
			GetDataHandler.sendMessage(message);
		}
	}

	// 充值记录写入后：发短信通知
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_insert = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);

			// The record counts as saved only when its string element holds "0"; only then is the
			// SMS sent, otherwise the dialog closes and the reply text is shown.
			if (sreturn.equals("0")) {
				String snr = ("平安鹿会员" + suserid + " 通过支付宝给您的平安鹿鹿费账户充值"
						+ smoney + "元，请查收。【平安鹿】");
				Sendyzm(snr);
			} else {
				pd_insert.dismiss();
				Toast.makeText(AliPayActivity.this, "亲，充值记录保存失败，请联系客服." + sreturn,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	// 短信通知发出后：结束
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			// The SMS reply is parsed but not checked; whatever it says, the dialog closes and the
			// activity finishes.
			pd_insert.dismiss();
			finish();
		}
	};

	// 写入充值记录
	private class GetDataNetWorkHandler_insert implements Runnable {
		/**
		 * Posts the target number, the amount, the pay method text with jilima appended, and a
		 * trade number made of the user id followed by stradeno; like the SMS runnable it always
		 * posts a message, carrying null on failure.
		 */
		public void run() {
			sreturn = null;
			try {
				String url = "http://api.service.example/WebService/pal_insert_chongzhi.asmx/insert_chongzhi";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tophonenumber", sphonenumber));
				params.add(new BasicNameValuePair("jine", smoney));
				params.add(new BasicNameValuePair("payway", "支付宝" + sjilima));
				params.add(new BasicNameValuePair("tradeno", suserid + stradeno));
				params.add(new BasicNameValuePair("fromphonenumber", suserid));
				params.add(new BasicNameValuePair("jilima", sjilima));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse httpResp = new DefaultHttpClient().execute(request);
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					sreturn = EntityUtils.toString(httpResp.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message message = new Message();
			Bundle bd = new Bundle();
			bd.putString("sreturn", sreturn);
			message.setData(bd);
			GetDataHandler_insert.sendMessage(message);
		}
	}
}
