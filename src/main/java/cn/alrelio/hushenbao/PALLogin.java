/*
 * Login screen that reads a user name and password, posts them to a login web service on a
 * background thread, and handles the reply through Handlers on the UI thread. The reply is XML,
 * and GetXmlValue pulls out the text of its string element. A successful, semicolon-separated
 * reply is saved to the FILE_NAME preferences, may start a polling service, and triggers a second
 * request whose answer picks the next screen. Worker threads read usernameContent and
 * passwordContent, so onSaveContent must fill them before any thread starts.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.myloading.ViewHandler;
import com.example.test.IfHasNet;
import com.tutor.update.UpdateManager;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PALLogin extends Activity {

	/**
	 * Filled by onSaveContent from the two text fields. Both worker threads send these values, and
	 * the success branch saves them.
	 */
	private String usernameContent = "";
	private String passwordContent = "";

	/**
	 * Shared by the worker threads and the handlers. Threads store the raw response body here, and
	 * handlers overwrite it with the value GetXmlValue extracts.
	 */
	private String sreturn;
	/**
	 * Preferences file read by onCreate for auto-login (username, password, autologin) and written
	 * after a successful login.
	 */
	private static final String FILE_NAME = "saveUserNamePwd";// 保存用户名密码进文件

	private static final String PAL_LOGIN_TOKEN="savePALTOKEN";//保存平安鹿登录成功的

	private EditText et;
	private EditText edt_userpass;
	private String sautologin;
	private String suserid;
	private String spassword;
	private String snettype;

	private ProgressDialog pd;
	private ProgressDialog pd_ifhasroutine;

	private TextView tvversion;
	/**
	 * Shown in the version label and sent as the version form field on every login request.
	 */
	private final String THISVERSION="1.0";
	
	/**
	 * These are filled by position from a successful login reply: part 0 is the token, 1 the
	 * nickname, 2 yue, 3 the location-query switch, 4 the state.
	 */
	private String s_login_return_token;
	private String s_return_nicheng;
	private String saskloc;
	private String sstate;
	private String syue;
	private Double dbyue;
	
	private ImageView iv_logo;
	private ImageView iv_word;
   private  LinearLayout ll;
    private RelativeLayout rl;
    private  RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rtop;
    
	private AlarmManager am;
	private AlarmManager am_sos;
	PendingIntent sender;
	PendingIntent sender_sos;
	private UpdateManager mUpdateManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 消除标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.loginnew);

		tvversion = (TextView)findViewById(R.id.version);
		tvversion.setText(THISVERSION);
		ll=(LinearLayout)findViewById(R.id.linearl);
		rl=(RelativeLayout)findViewById(R.id.rl);
		et = (EditText) findViewById(R.id.login_user_edit);
		edt_userpass = (EditText) findViewById(R.id.login_passwd_edit);
		iv_logo=(ImageView)findViewById(R.id.iv_logo);
		iv_word=(ImageView)findViewById(R.id.iv_palword);
	    rl1=(RelativeLayout)findViewById(R.id.relativeLayout1);
	    rl2=(RelativeLayout)findViewById(R.id.relativeLayout2);
		//判断程序是否在内存中
		sautologin = "";
		// Auto-login runs only when PalData reports RUNNING and the saved autologin value is YES.
		// Otherwise the form stays visible and waits for login(View).
		if (PalData.GET_isrunning().trim().equals("RUNNING")) {
			
			SharedPreferences sharedPreferences = getSharedPreferences(
					PALLogin.FILE_NAME, Context.MODE_PRIVATE);
			suserid = sharedPreferences.getString("username", "");
			spassword = sharedPreferences.getString("password", "");
			sautologin = sharedPreferences.getString("autologin", "");
			//如果设置了自动登录,执行自动登录
			if (sautologin.equals("YES")) {
				
				rl.setBackgroundResource(R.drawable.palfirst);
				// Saved credentials go into the fields first because AutoLogin validates and sends
				// through onSaveContent, which reads the fields, not the preferences.
				et.setText(suserid);
				edt_userpass.setText(spassword);
				ll.setVisibility(View.GONE); 
				
				AutoLogin();
			} 
		} 
		
	}
	
	// 自动登录
	public void AutoLogin() {
		// Nothing is sent unless both fields are non-empty and a connection type other than the
		// text "null" is reported. On success a cancelable spinner is shown at the bottom and the
		// login thread starts.
		if (onSaveContent()) {
			IfHasNet ifhasnet = new IfHasNet();
			snettype = ifhasnet.getCurrentNetType(this.getApplicationContext());
			if (snettype.equals("null")) {
				Toast.makeText(PALLogin.this, "亲，没联网哟.", Toast.LENGTH_LONG)
						.show();
			} else {
				pd = new ProgressDialog(
						PALLogin.this, R.style.dialog);// 可以去掉对话框边框颜色
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setCancelable(true);
				pd.setMessage("加载中……");
				pd.getWindow().setGravity(Gravity.BOTTOM);// 底部显示
				pd.show();

				
				// The request runs off the UI thread. Its result comes back through
				// GetDataHandler_login, which dismisses pd.
				Thread getdataThread_login = new Thread(
						new GetDataNetWorkHandler_login());
				getdataThread_login.start();

			}
		}
	}

	/**
	 * Click handler for the login button, with the same steps as AutoLogin: validate, check the
	 * network, show the spinner, start the login thread.
	 */
	public void login(View v) {
		if (onSaveContent()) {
			IfHasNet ifhasnet = new IfHasNet();
			snettype = ifhasnet.getCurrentNetType(this.getApplicationContext());
			if (snettype.equals("null")) {
				Toast.makeText(PALLogin.this, "亲，没联网哟.", Toast.LENGTH_LONG)
						.show();
			} else {
				pd = new ProgressDialog(
						PALLogin.this, R.style.dialog);// 可以去掉对话框边框颜色
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setCancelable(true);
				pd.setMessage("加载中……");
				pd.getWindow().setGravity(Gravity.BOTTOM);// 底部显示
				pd.show();

				
				Thread getdataThread_login = new Thread(
						new GetDataNetWorkHandler_login());
				getdataThread_login.start();

			}
		}

	}

	private void spandTimeMethod() {
		try {

			Thread.sleep(1 * 1000);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	 public void test(View v){
		 ViewHandler.creteProgressDialog(this,"请稍后...");	
	 }
	 
	/**
	 * 忘记密码
	 * 
	 * @param v
	 */
	public void login_forgetpassword(View v) {
	    Intent intent=new Intent(this, WangJiMiMa.class);
	    startActivity(intent);	   
	}

	/**
	 * 返回公众版
	 * 
	 * @param v
	 */
	public void login_back(View v) {
		Intent intent=new Intent(this, MyMainActivity.class);
	     startActivity(intent);		   
	}

	/**
	 * 读取输入的用户名密码并验证是否为空
	 */
	boolean onSaveContent() {

		boolean returnstring = true;
		
		super.onStop();

		// 获取用户名密码
		usernameContent = et.getText().toString();
		passwordContent = edt_userpass.getText().toString();
		

		// Only exact empty strings are rejected. Whitespace-only input passes and is sent as
		// typed.
		if (usernameContent.equals("") || passwordContent.equals("")) {
			Toast.makeText(PALLogin.this, "亲，请输入用户名或密码.", Toast.LENGTH_LONG).show();
			returnstring = false;
		}
		return returnstring;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 用户登录结束
			pd.dismiss();
		}
	};
	
	/**
	 * Runs on the UI thread with the routine-check reply. A value of 0 opens PALMainActivity. Any
	 * other value opens IsHasRoutine, including orignal, which GetXmlValue returns for a null
	 * body. Either way this activity finishes.
	 */
	Handler GetDataHandler_ifhasroutine = new Handler(){

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			
			sreturn = msg.getData().getString("sreturn");
			
			sreturn =  GetXmlValue(sreturn);
			
			if(sreturn.equals("0"))//没有周计划，去主界面
			{
				Intent intent_next=new Intent(PALLogin.this, PALMainActivity.class);
			 startActivity(intent_next);			
			 PALLogin.this.finish();
			}
			else//计划，跳转计划提示界面
			{ 
			Intent intent=new Intent(PALLogin.this, IsHasRoutine.class);
			startActivity(intent);			
			PALLogin.this.finish();
			}
			
			// This dialog was shown by the login success branch before the routine request
			// started.
			pd_ifhasroutine.dismiss();
		}
		
	};
	
	Handler GetDataHandler_login = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(android.os.Message msg) {
			// The handler reads the value from the message bundle, not from the field the worker
			// wrote.
			sreturn = msg.getData().getString("sreturn");

			sreturn = GetXmlValue(sreturn);

			// Dismissed before branching, so the spinner closes on every outcome.
			pd.dismiss();

			 
			// Reply codes: 0 means the number is not registered, 1 means a wrong password.
			// Anything else with fewer than five parts is a failure. A failed request yields
			// orignal, which splits into one part and lands in that branch.
			if (sreturn.equals("0"))// 该手机号码未注册
			{
				Toast.makeText(PALLogin.this, "亲，这个手机号码还不是平安鹿成员，请先注册.",
						Toast.LENGTH_LONG).show();
			} else if (sreturn.equals("1"))// 密码错误
			{
				Toast.makeText(PALLogin.this, "亲，密码写错了.", Toast.LENGTH_LONG)
						.show();

			} else if (sreturn.split(";").length < 5)// 没有得到登录结果
			{
				Toast.makeText(PALLogin.this, "亲，登录失败，请稍后再试.", Toast.LENGTH_LONG)
						.show();
			} else// 登录成功
			{				
				// Example: token;nick;yue;OPEN;state splits into five parts, mapped by position.
				// Parts beyond the fifth are ignored.
				String sreturnNew[]=sreturn.split(";");	
				                 s_login_return_token=sreturnNew[0].toString();//登录令牌
				                 s_return_nicheng=sreturnNew[1].toString();
				                 syue=sreturnNew[2].toString();
				                 saskloc=sreturnNew[3].toString();				                
				                 sstate=sreturnNew[4].toString();
				                 				                
				                 // Credentials are written only after a successful login, so a
				                 // later auto-login replays values the server accepted.
				                 SharedPreferences sharedPreferences = getSharedPreferences(
											PALLogin.FILE_NAME,
											Context.MODE_PRIVATE);
					   			
								// MODE_PRIVATE只本应用可读

								Editor editor = sharedPreferences.edit();
								editor.putString("username", usernameContent);
								editor.putString("password", passwordContent);
								editor.putString("token", s_login_return_token);//登录成功
								editor.putString("nicheng", s_return_nicheng);
								editor.putString("yue", syue);
								editor.putString("state", sstate);
								editor.commit();// 提交数据

								PalData.SET_NICHENG(s_return_nicheng);
							
								
								//检查要不要查询用户
								if (saskloc.equals("CLOSE")) {
									PalData.SET_Ask_loc("CLOSE");
								}
								else if(saskloc.equals("OPEN")) {
										Intent serviceintent = new Intent();
										serviceintent.setClass(PALLogin.this,
												Askloc_lunxun_SERVICE.class);
										startService(serviceintent);
										PalData.SET_Ask_loc("OPEN");
									}
								// The second request follows. GetDataHandler_ifhasroutine
								// dismisses this dialog and chooses the next screen.
								pd_ifhasroutine = new ProgressDialog(
										PALLogin.this, R.style.dialog);// 可以去掉对话框边框颜色
								pd_ifhasroutine.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd_ifhasroutine.setCancelable(true);
								pd_ifhasroutine.setMessage("加载中……");
								pd_ifhasroutine.getWindow().setGravity(Gravity.BOTTOM);// 底部显示
								pd_ifhasroutine.show();
								
								Thread getdataThread_ifhasroutine = new Thread(
										new GetDataNetWorkHandler_ifhasroutine());
								getdataThread_ifhasroutine.start();
			}
		}
	};

	/**
	 * 登录状态判断
	 * 
	 * @return
	 */
	public boolean LoginStatus() {
		boolean returnstatus = false;
		
		return returnstatus;
	}

	/**
	 * Returns the text of the last element named string, matched case-insensitively. Null or blank
	 * input returns orignal. A parse or IO error returns the exception's text, which callers treat
	 * like any other non-matching reply.
	 */
	public String GetXmlValue(String xmlStr) {
		String result = "orignal";

		ByteArrayInputStream tInputStringStream = null;

		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return result;

		XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例

		try {
			pullParser.setInput(tInputStringStream, "UTF-8"); // 设置输入流
			int event = pullParser.getEventType(); // 产生第一个事件
			// Each string tag overwrites result, so with several such elements the last one wins.
			// Other events are stepped past.
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT: // 判断当前事件是否为文档开始事件

					break;
				case XmlPullParser.START_TAG: // 判断当前事件是否为标签元素开始事件
					if (pullParser.getName().equalsIgnoreCase("string")) { // 判断开始标签元素是否是string
						result = pullParser.nextText();
					}

					break;
				case XmlPullParser.END_TAG: // 判断当前事件是否为标签元素结束事件

					break;
				}
				event = pullParser.next(); // 进入下一个元素并触发相应事件
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e1) {
			result = e1.toString();
		} catch (IOException e1) {
			result = e1.toString();
		}

		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back finishes the screen on its first press. Repeats and other keys return false, so
		 // default handling still applies.
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			 this.finish(); 
			 return true; 
			 } else { 
				 return false; 
			 } 
	}
		
	//判断是否有轨迹的线程
	private class GetDataNetWorkHandler_ifhasroutine implements Runnable {

		@Override
		public void run() {
			// Posts suserid as a UTF-8 form field. A 200 body is passed to
			// GetDataHandler_ifhasroutine. Any other status or an exception sends a message with
			// no sreturn, which the handler maps through orignal to IsHasRoutine.
			try {
				// 从网络上获取数据
				String url = "http://app.example/WebService/Ifhasroutine.asmx/ifhasroutine";
				HttpPost httpRequest = new HttpPost(url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid",usernameContent));
				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// Written from this worker thread, but the handler reads its copy from the
					// bundle.
					sreturn = EntityUtils.toString(httpResponse.getEntity());

					Message msg = new Message();
					Bundle b_ifhasroutine = new Bundle();
					b_ifhasroutine.putString("sreturn", sreturn);
					msg.setData(b_ifhasroutine);
					GetDataHandler_ifhasroutine.sendMessage(msg);

				} else {
					Message msg_error = new Message();
					Bundle b_ifhasroutine_error = new Bundle();
					b_ifhasroutine_error.putString("sreturn", null);
					msg_error.setData(b_ifhasroutine_error);
					GetDataHandler_ifhasroutine.sendMessage(msg_error);

				}

			} catch (Exception e) {
				e.printStackTrace();
				GetDataHandler_ifhasroutine.sendEmptyMessage(0);
			}

		}
	}
	
	//登录网络
	private class GetDataNetWorkHandler_login implements Runnable {

		@Override
		public void run() {
			// Posts userid, password and version as a UTF-8 form. A non-200 status and an
			// exception both reach GetDataHandler_login with no sreturn. GetXmlValue turns that
			// into orignal, so the user sees the generic failure toast.
			try {
				// 从网络上获取数据
				String url = "http://app.example/WebService/pal_login.asmx/login";
				HttpPost httpRequest = new HttpPost(url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid",usernameContent));
				params.add(new BasicNameValuePair("password", passwordContent));
				params.add(new BasicNameValuePair("version", THISVERSION));
	        	
	        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(httpResponse.getEntity());

					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("sreturn", sreturn);
					msg.setData(b);
					GetDataHandler_login.sendMessage(msg);

				} else {
					Message msg_error = new Message();
					Bundle b_error = new Bundle();
					b_error.putString("sreturn", null);
					msg_error.setData(b_error);
					GetDataHandler_login.sendMessage(msg_error);

				}

			} catch (Exception e) {
				e.printStackTrace();
				// sendEmptyMessage gives a message with an empty bundle, so getString returns null
				// there just as in the non-200 case.
				GetDataHandler_login.sendEmptyMessage(0);
			}

		}
	}
}
