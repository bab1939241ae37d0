/*
 * Turns the one-tap SOS feature on and off. Set_To_Desk_On shows a progress dialog, creates the
 * small floating window and starts a worker that posts suserid to the guardian web service.
 * bt_start_service does the same fetch and also schedules a repeating SOS broadcast. The worker
 * hands the response body to GetDataHandler_get_jkwnumbers, which pulls out the string element's
 * text. Only if that text looks like a number list does it store it in PalData, start
 * MySosGetLocationService and set ifshowsos to "YES". Set_To_Desk_Off removes the windows, stops
 * the services and sets ifshowsos to "NO", which onCreate reads to choose the icon.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.demo.floatwindowdemo.FloatWindowService;
import com.demo.floatwindowdemo.MyWindowManager;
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

//这个是一键求救的功能
public class Set_Desk_Sos extends Activity {
	private ImageView ivoff, ivon; // 选择状态的两个图标
	private ProgressDialog pd; // 加载中的进度条
	/**
	 * Shown by bt_start_service and Set_To_Desk_On, and dismissed only in the handler, on both its
	 * success and failure paths.
	 */
	private ProgressDialog pd_getnumbers; // 加载中的进度条——你的监护申
	private String snettype;
	private AlarmManager am, am2; // alermmanger

	PendingIntent sender, sender2, sendersos; // intent
 
	private String sreturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sos_sending);

		ivoff = (ImageView) findViewById(R.id.setoff);
		ivon = (ImageView) findViewById(R.id.seton);

		if (PalData.GET_ifshowsos().equals("YES"))
		{
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);
		} else {
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);
		}
	}

	
	/*
	 *  检查网络，有网络时显示进度条
	 */
	public void StartGetLocService(){
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());

		if (snettype.equals("null")) {
			Toast.makeText(Set_Desk_Sos.this, "\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();
		} else {
			// 加一个进度条
			pd = ProgressDialog.show(Set_Desk_Sos.this, "", "\u52a0\u8f7d\u4e2d\u2026\u2026");
		}
	}
	
	
	// 这是一个设置按钮，主要是开启获取监护人的线程和alarm定时器
	public void bt_start_service(View v) {
		// 加一个进度条，获取监护人的Handler完成后关闭
		pd_getnumbers = ProgressDialog.show(Set_Desk_Sos.this, "", "\u52a0\u8f7d\u4e2d\u2026\u2026");
		
		/************************************************************/
		//下面开始获取监护人号码
		Thread getdataThread_getnumbers = new Thread(new GetDataNetWorkHandler_get_jkwnumbers());
		getdataThread_getnumbers.start();
		/************************************************************/

		// 发送求救定位广播
		Intent intent = new Intent("SOS"); // 方法一，用Intent的对象来调用广播
		intent.setClass(Set_Desk_Sos.this, SosReceiver.class);
		intent.setAction("SOS");
		sender = PendingIntent.getBroadcast(Set_Desk_Sos.this, 0, intent, 0);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first broadcast fires right away and then every 10000 ms (10 s), waking the device.
		// It is scheduled without waiting for the guardian fetch.
		am.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), 10000, sender);
	}

	// 关闭悬浮窗，关闭获取位置的service
	public void Set_To_Desk_Off(View v) {
		// 关闭桌面
		MyWindowManager.removeSmallWindow(getApplicationContext());
		MyWindowManager.removeBigWindow(getApplicationContext());
		Intent intent_start = new Intent(Set_Desk_Sos.this, FloatWindowService.class);
		stopService(intent_start);

		// 关闭GETLOC SERVICE
		Intent serviceIntent2 = new Intent();
		serviceIntent2.setClass(Set_Desk_Sos.this, MySosGetLocationService.class);
		stopService(serviceIntent2);
		
		// 关闭后图标不显示了
		ivon.setVisibility(View.GONE);
		ivoff.setVisibility(View.VISIBLE);
		
		// 显示大头针修改
		PalData.SET_ifshowsos("NO");
	}

	// 触发求救功能
	public void Set_To_Desk_On(View v) {
		
		// 加一个进度条
		pd_getnumbers = ProgressDialog.show(Set_Desk_Sos.this, "", "\u52a0\u8f7d\u4e2d\u2026\u2026");
		
		// 显示桌面
		MyWindowManager.createSmallWindow(getApplicationContext());

		Thread getdataThread_getnumbers = new Thread(new GetDataNetWorkHandler_get_jkwnumbers());
		getdataThread_getnumbers.start();
	}

	// Handler，处理接受监护数的数据
	Handler GetDataHandler_get_jkwnumbers = new Handler() {
		public void handleMessage(Message msg) {

			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			// Accepts digits, '+', ';' and whitespace in any amount. For example, "123;+456"
			// passes, while "orignal" or an exception text fails. An empty string also matches, so
			// an empty list is stored and the service still starts.
			if (!sreturn.matches("[0-9+;\\s]*")) { // 不是号码列表：没有回复或出错
				pd_getnumbers.dismiss();
				Toast.makeText(Set_Desk_Sos.this, "获取监护人失败，请稍后再试", Toast.LENGTH_LONG).show();
				return;
			}
			PalData.setJkwnumbers(sreturn);
			
			// 显示一个大头针
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);
			
			// 开启求救定位的service
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(Set_Desk_Sos.this, MySosGetLocationService.class);
			startService(serviceIntent);
			
			// 一个全局的变量控制是否显示 求救、我的位置等的跳转
			PalData.SET_ifshowsos("YES");
			
			// 完事进度条消失
			pd_getnumbers.dismiss();
		}
	};

	// post新开一个线程获取你的监护人
	private class GetDataNetWorkHandler_get_jkwnumbers implements Runnable {
		/**
		 * Posts the key suserid, unlike the userid key used by the ask-location services.
		 */
		public void run() {
			try {

				String url = "http://service.example/WebService/pal_get_jkw.asmx/get_jkw";
				HttpPost request = new HttpPost(url);
				// 参数1，suserid
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", PalData.getUserid()));

				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				final HttpResponse response = new DefaultHttpClient().execute(request);

				// Only status 200 forwards the body; otherwise null is sent, which parses to
				// "orignal" and fails the number check.
				if (response.getStatusLine().getStatusCode() == 200) {
					// 利用xml方式解析得到的数据。
					sreturn = EntityUtils.toString(response.getEntity());
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_get_jkwnumbers.sendMessage(message);

				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", null);
					message.setData(bundle);
					GetDataHandler_get_jkwnumbers.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The empty message yields null in the handler, so it takes the failure path and
				// dismisses pd_getnumbers.
				GetDataHandler_get_jkwnumbers.sendEmptyMessage(0);
			}
		}
	}

	/*
	 * 这个方法专门用来解析xml结构文件， 返回想要的文本值
	 */
	public static String GetXmlValue(String xmlStr) {

		// Returned when the input is null or blank, or when no string element appears; it fails
		// the handler's number check.
		String Name = "orignal";
		// 将字符串转换成inputstream型，这个东西，是用来解析xml的
		ByteArrayInputStream tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return Name;
		XmlPullParser tParser = Xml.newPullParser();
		try {
			tParser.setInput(tInputStringStream, "UTF-8");

			// 第一步，得到item的事件类型，然后进入循环
			int tEventType = tParser.getEventType();
			// Every string start tag overwrites Name, so the last one read wins.
			while (tEventType != XmlPullParser.END_DOCUMENT) {
				switch (tEventType) {
				case XmlPullParser.START_TAG:
					// 检查是不是第一个XML里的节点标题名字,没有标题名字包着的话，解析不出内容
					if (tParser.getName().equalsIgnoreCase("string")) {
						// 检查是不是我想要的数据,将内容提取出来
						Name = tParser.nextText();
					}
					break;
				default:
					break;
				}
				// 第N步，下一个事件类型
				tEventType = tParser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			// Exception text contains letters, so the handler's number check rejects it.
			Name = e.toString();
		} catch (IOException e) {
			Name = e.toString();
		}
		return Name;
	}

	/*
	 * 带参数的run用来开启一个定时器，广播定位数据
	 */
	private Runnable runa = new Runnable() {
		@Override
		public void run() {
		}

		// Schedules the SOS broadcast every 1000 ms, ignoring its parameter and building its own
		// PendingIntent. It calls Looper.prepare on whatever thread runs it.
		public void run(PendingIntent sender) {
			Looper.prepare();
			Intent intent = new Intent("SOS"); // 方法一，用Intent的对象来调用广播
			intent.setClass(Set_Desk_Sos.this, SosReceiver.class);
			intent.setAction("SOS");
			PendingIntent sendersos = PendingIntent.getBroadcast(
					Set_Desk_Sos.this, 0, intent, 0);
			am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), 1000, sendersos);
		}
	};

}
