/*
 * Runs a phone-number registration screen whose steps each post a form to a web service on a
 * background thread, then hand the reply to a Handler on the main thread. The "get code" action
 * first asks whether the number is already registered. If the reply parses to "0", it starts a
 * 60-second button countdown, builds a six-digit code and posts it with the number and a
 * timestamp. The "next" action posts the typed code, and on "0" opens the password screen. The
 * fields holding the number, code and last reply are shared between the main thread and these
 * worker threads.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class ZhuceActivity extends Activity{
	private EditText et1;
	private EditText et2;
	private Button bt_get_yzm;
	private Button bt_next;
	
	/**
	 * One progress dialog is created per request and dismissed by the ifhas and submit handlers on
	 * both outcomes.
	 */
	private ProgressDialog pd;
	private String sphonenumber;
	/**
	 * Raw reply body, written by worker threads, then overwritten on the main thread with the
	 * value parsed from it.
	 */
	private String sreturn;
	private String sverycode;
	private String snowdt;
	private String sinputverycode;
	// 倒计时
	private Timer timer;
	private Handler handler;
	/**
	 * Seconds left in the countdown, read and decremented on the timer thread.
	 */
	private int i;
	public Boolean bl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myzhucenew);
		
		et1 = (EditText)this.findViewById(R.id.editText1);		
		et2 = (EditText)this.findViewById(R.id.editText2);
		bt_get_yzm = (Button) this.findViewById(R.id.get_yzm_bt);
		bl = false;
		bt_next = (Button) this.findViewById(R.id.btn_next);
		// Pressing "next" sends the phone number and the typed code for checking.
		bt_next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				submit_zhuceinfo();
				}
			
			});
	}
	
	//点击显示产品服务协议
	public void showSeriviceDialog(View v) {
		// The agreement text goes inside a ScrollView so that long text can be scrolled within the
		// dialog.
		ScrollView sc = new ScrollView(this);
		sc.setBackgroundColor(getResources().getColor(R.color.white));// 背景颜色

		TextView tv = new TextView(this);
		tv.setTextSize(12);
		tv.setText(R.string.jiaose_updata_str);

		sc.addView(tv);

		new AlertDialog.Builder(this).setTitle("平安鹿注册用户协议").setView(sc)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}

				}).create().show();
	}

	
	// 这是解析xml的函数
		public String GetXmlValue(String xmlStr) {
			// Returned unchanged when the input is null or blank, so callers comparing the result
			// with "0" treat that case as a failure.
			String s = "orignal";
			ByteArrayInputStream tInputStringStream = null;

			if (xmlStr != null && !xmlStr.trim().equals("")) {
				tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
			}
			// 没有内容可解析
			if (tInputStringStream == null)
				return s;
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			try {
				parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式
				int eventType = parser.getEventType();
				// Walks every event, so if several string elements appear, the text of the last
				// one wins. For example, a body of <string>0</string> yields "0".
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase("string")) {
							s = parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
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
	//这是把日期转换成字符串的函数
	public String gettimest(long time){
		
		String ts;
		// A zero time maps to "0" rather than a formatted date; otherwise the pattern uses kk,
		// which in this Android formatter is the hour in the range 1 to 24.
		if(time!=0){
			ts = DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
		}else{
			ts="0";
		}		
		return ts;
	}	
	
	/**
	 * Reads the number at click time, so later edits to the field do not affect the request
	 * already sent.
	 */
	public void ifhas(){
		sphonenumber = et1.getText().toString();	
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(true);// 设置是否可以通过点击Back键取消
		pd.setMessage("加载中……");
		pd.show();
		
		Thread getdataThread_ifhas = new Thread(new GetDataNetWorkHandler_ifhas());
		getdataThread_ifhas.start();
	}
	
	public void Daojishi(){
		// 倒计时
				i=60;
				// Created here on the main thread, so messages from the timer thread update the
				// button on the UI thread.
				handler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// The timer sends 60, 59, ... 0 at one-second steps after an initial
						// one-second delay; the tick carrying -1 stops the timer and re-enables
						// the button.
						if (msg.what < 0) {
							timer.cancel();
							bt_get_yzm.setText("点击获取验证码");//重新获取验证码
							bt_get_yzm.setEnabled(true);
						} else {
							bt_get_yzm.setText(msg.what + "秒后再次获取验证码");
							bt_get_yzm.setEnabled(false);// 设置按钮不可用
						}
					}
				};

				timer = new Timer(); // 实例化定时器
				timer.schedule(new TimerTask() { // 创建任务任TimerTask
							@Override
							public void run() {
								// Only the integer is sent as the message's what, so the button
								// label follows the value of i at that moment.
								Message msg = handler.obtainMessage();
								msg.what = i;
								handler.sendEmptyMessage(msg.what);
								i--;
							}
						}, 1000, 1000); // 每一秒发送
	}
	
		public void Sendyzm(){
			//产生6位字符串
			SecureRandom random = new SecureRandom();
			String s1 = String.valueOf(random.nextInt(10));
			String s2 = String.valueOf(random.nextInt(10));
			String s3 = String.valueOf(random.nextInt(10));
			String s4 = String.valueOf(random.nextInt(10));
			String s5 = String.valueOf(random.nextInt(10));
			String s6 = String.valueOf(random.nextInt(10));
			sverycode = s1+s2+s3+s4+s5+s6;
		
			//时间
			long mtime = System.currentTimeMillis();
			// The code and timestamp must be stored before the thread starts, because the worker
			// reads these fields when it builds the request.
			snowdt = gettimest(mtime);
			
			Thread getdataThread = new Thread(new GetDataNetWorkHandler());
			getdataThread.start();
	}
	
	//发送验证码
	public void sendyzm(View v){
		// Only the registration check is started here; the code is sent later by that check's
		// handler, and only when the reply is "0".
		ifhas();	
	}
	
	public void submit_zhuceinfo(){
		sphonenumber = et1.getText().toString();	
		// The typed code is trimmed, but the phone number is sent exactly as entered.
		sinputverycode = et2.getText().toString().trim();
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(true);// 设置是否可以通过点击Back键取消
		pd.setMessage("加载中……");
		pd.show();
		
		Thread getdataThread_submit = new Thread(new GetDataNetWorkHandler_submit());
		getdataThread_submit.start();
	}
	
	//======================Handler======================
	//异步方法，自定义的Runnable
	private class GetDataNetWorkHandler_ifhas implements Runnable {

		@Override
		public void run() {
			try {
				String url="http://service.example/WebService/pal_phonenumber_ifhas.asmx/phonenumber_ifhas";
				HttpPost request=new HttpPost(url);
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid",sphonenumber));
				request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
				HttpResponse response=new DefaultHttpClient().execute(request);
				// Any status other than 200 sends a null body, which the handler parses to
				// "orignal" and treats as not "0".
				if(response.getStatusLine().getStatusCode()==200){
					sreturn=EntityUtils.toString(response.getEntity());					
					Message message=new Message();
					Bundle data=new Bundle();
					data.putString("sreturn", sreturn);
					message.setData(data);
					GetDataHandler_ifhas.sendMessage(message);
				}else{
					Message message=new Message();
					Bundle data=new Bundle();
					data.putString("sreturn", null);
					message.setData(data);
					GetDataHandler_ifhas.sendMessage(message);
					}
			} catch (Exception e) {
				e.printStackTrace();
				// An empty message carries no "sreturn" key, so the handler also reads null and
				// takes the not-"0" branch.
				GetDataHandler_ifhas.sendEmptyMessage(0);
			}
		}

	}

	//Handler消息
	Handler GetDataHandler_ifhas = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
			sreturn = msg.getData().getString("sreturn");
								
			// The reply is XML, and only the text of its string element is compared with "0".
			sreturn = GetXmlValue(sreturn);
			if(sreturn.equals("0")){//未注册过，可以发送验证码
				// The countdown starts before the code request is even sent, so the button is
				// locked whether or not that send succeeds.
				Daojishi();
				Sendyzm();			
			}else{
				Toast.makeText(ZhuceActivity.this, "亲，此号码已经注册，请登录。", Toast.LENGTH_LONG).show();
			}	
			pd.dismiss();
		}

	};

	
		//异步方法，自定义的Runnable
		private class GetDataNetWorkHandler implements Runnable {

			@Override
			public void run() {
				try {
					String url="http://service.example/WebService/YzmSms.asmx/ReceiveSmsReq";
					HttpPost request=new HttpPost(url);
					List<NameValuePair> params=new ArrayList<NameValuePair>();
					// The field names sphonenumber, sverycode and indt are the form keys this
					// service endpoint receives.
					params.add(new BasicNameValuePair("sphonenumber",sphonenumber));
					params.add(new BasicNameValuePair("sverycode",sverycode));
					params.add(new BasicNameValuePair("indt",snowdt));
					request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
					HttpResponse response=new DefaultHttpClient().execute(request);
					if(response.getStatusLine().getStatusCode()==200){
						sreturn=EntityUtils.toString(response.getEntity());					
						Message message=new Message();
						Bundle data=new Bundle();
						data.putString("sreturn", sreturn);
						message.setData(data);
						GetDataHandler.sendMessage(message);
					}else{
						Message message=new Message();
						Bundle data=new Bundle();
						data.putString("sreturn", null);
						message.setData(data);
						GetDataHandler.sendMessage(message);
						}
				} catch (Exception e) {
					e.printStackTrace();
					GetDataHandler.sendEmptyMessage(0);
				}
			}

		}
			
			//Handler消息
			Handler GetDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
				
					sreturn = msg.getData().getString("sreturn");									
					sreturn = GetXmlValue(sreturn);					
					// A "0" reply means the send succeeded, and nothing more is shown; any other
					// value, including parse-error text, is appended to the failure toast.
					if(sreturn.equals("0")){
						
					}else{
						Toast.makeText(ZhuceActivity.this, "亲，验证码发送失败"+sreturn, Toast.LENGTH_LONG).show();
					}	
				}

			};
			
			//=====================提交注册信息============================
			
			//异步方法，自定义的Runnable
						private class GetDataNetWorkHandler_submit implements Runnable {

							@Override
							public void run() {
								try {
									String url="http://service.example/WebService/YzmSubmit.asmx/YzmSubmit_f";
									HttpPost request=new HttpPost(url);
									List<NameValuePair> params=new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("sphonenumber",sphonenumber));
									// The code sent here is the one the user typed, not the
									// generated sverycode; the check happens on the server side.
									params.add(new BasicNameValuePair("sverycode",sinputverycode));
									request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
									HttpResponse response=new DefaultHttpClient().execute(request);
									if(response.getStatusLine().getStatusCode()==200){
										sreturn=EntityUtils.toString(response.getEntity());					
										Message message=new Message();
										Bundle data=new Bundle();
										data.putString("sreturn", sreturn);
										message.setData(data);
										GetDataHandler_submit.sendMessage(message);
									}else{
										Message message=new Message();
										Bundle data=new Bundle();
										data.putString("sreturn", null);
										message.setData(data);
										GetDataHandler_submit.sendMessage(message);
										}
								} catch (Exception e) {
									e.printStackTrace();
									GetDataHandler_submit.sendEmptyMessage(0);
								}
							}

						}
							
						//Handler消息
						Handler GetDataHandler_submit = new Handler() {
							@Override
							public void handleMessage(Message msg) {
							
								sreturn = msg.getData().getString("sreturn");									
								sreturn = GetXmlValue(sreturn);					
								// On "0", the phone number is passed to the password screen under
								// the key "phonenumber", and this screen finishes so that Back
								// does not return to it.
								if(sreturn.equals("0")){
									//验证信息正确，进入下一页面：设置密码页面
									Intent intent = new Intent(ZhuceActivity.this, ZhucePasswordActivity.class);
									Bundle extras = new Bundle();
									extras.putString("phonenumber", sphonenumber);
									intent.putExtras(extras);
									startActivity(intent);
									ZhuceActivity.this.finish();
								}else{
									Toast.makeText(ZhuceActivity.this, "亲，验证码不正确.", Toast.LENGTH_LONG).show();
								}	
								// Dismissing after both branches closes the spinner opened in
								// submit_zhuceinfo on either outcome.
								pd.dismiss();
							}

						};
		
		
}
