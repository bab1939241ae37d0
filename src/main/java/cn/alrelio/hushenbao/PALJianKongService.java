/*
 * Runs one location query per start request on its own background thread and broadcasts the result
 * within the app. onCreate starts a HandlerThread with a ServiceHandler on its looper and posts an
 * ongoing notification. Each onStartCommand queues START, which runs getLoc on that thread, and
 * onDestroy queues STOP, which clears the notification and ends the looper. getLoc posts the
 * routine id, unwraps the XML reply with GetXmlValue, splits it into fields, and sends them as
 * extras on a JianKongIntent broadcast that PALJianKong's MsgReceiver reads.
 */
package cn.alrelio.hushenbao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PALJianKongService extends Service {

	public NotificationManager PALnotificationManager;
	private static final int START = 0;
	private static final int STOP = 1;

	private NotificationManager nMgr;
	private Handler handler;
	private Looper looper;
	private String sla;
	private String slo;
	private String sloget;
	private String slaget;
	private String slocationget;
	private String sdtget;
	private String suserid;
	private String suseridget;
	private String sroutineid;
	private String sr;
	private String sifend;
	private CheckBox cb;
	/**
	 * One intent is reused for every broadcast, and each reply overwrites all of its extras.
	 */
	private Intent intent1 = new Intent("cn.alrelio.hushenbao.JianKongIntent");

	public PALJianKongService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void PALshowNotification() {
		PALnotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is shared with stop(), which cancels the notification by the same id.
		Notification notification = new Notification(R.drawable.logolu,
				"平安鹿监控", System.currentTimeMillis());
		// 设置常驻 Flag
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// 设置通知不可被清除 Flag
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// 设置通知“灯光”的效果
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// 点亮灯光所需的参数 颜色，时长
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;

		// 把通知经过NotificationManager的notify利用Handler发送到通知面板
		PALnotificationManager.notify(0, notification);

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// 后台进程
		super.onStartCommand(intent, flags, startId);
		// Queuing START keeps the network request off the main thread; several alarm ticks queue
		// several queries, which run one at a time.
		handler.sendEmptyMessage(START);
		// If the process is killed the system does not restart the service; the next alarm tick
		// starts it again.
		return Service.START_NOT_STICKY;
	}

	public void stop() {
		 PALnotificationManager.cancel(0);
		 // Quitting the looper ends the HandlerThread and drops any messages still queued.
		 looper.quit();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		HandlerThread handlerThread = new HandlerThread("PALJianKongService",
				5);
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new ServiceHandler(looper);
		PALshowNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping goes through the worker queue, so a getLoc already queued ahead of STOP still
		// completes first.
		handler.sendEmptyMessage(STOP);
	}

	private class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case START:
				getLoc();
				break;

			case STOP:
				stop();
				break;
			}

		}

	}

	/**
	 * Behaves like PALJianKong.GetXmlValue: it returns the text of the last string element,
	 * "orignal" for empty input or no match, and the exception text on a parse failure.
	 */
	public String GetXmlValue(String xmlStr) {
		ByteArrayInputStream tInputStringStream = null;
		String sss = "orignal";
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return sss;

		org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						sss = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			sss = e.toString();
		} catch (IOException e) {
			sss = e.toString();
		}
		return sss;
	}

	// 查询路线坐标
	public void getLoc() {
		// 获取网络资源
		String url = "http://service.example/WebService/GetD.asmx/GetLocation";
		// 发送POST请求
		HttpPost request = new HttpPost(url);

		// 使用NameValuePair来保存要传递的Post参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// Unlike the activity's request, this one posts only the routine id taken from PalData.
		params.add(new BasicNameValuePair("routineid", PalData.getRoutineId()));

		String sreturn;
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 发送请求并获得响应对象
			try {
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				// 如果服务器成功地返回响应
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取服务器响应字符串
					sreturn = EntityUtils.toString(httpResponse.getEntity());
					sreturn=GetXmlValue(sreturn);

					// The end reply has no separators, so placeholder strings fill every extra and
					// ifend is set to end, which makes MsgReceiver cancel the alarm and stop this
					// service.
					if (sreturn.equals("end")) {
						sloget = "sloget";
						slaget = "slaget";
						slocationget = "slocationget";
						sdtget = "sdtget";
						sr = "sr";
						suseridget = "suseridget";
						sifend = "end";
					} else {
						sloget = sreturn.substring(sreturn.indexOf("@") + 1,
								sreturn.indexOf("$"));
						slaget = sreturn.substring(0, sreturn.indexOf("@"));
						slocationget = sreturn.substring(
								sreturn.indexOf("#") + 1, sreturn.indexOf("!"));
						sdtget = sreturn.substring(sreturn.indexOf("$") + 1,
								sreturn.indexOf("#"));
						sr = sreturn.substring(sreturn.indexOf("#") + 1,
								sreturn.indexOf("*"));
						suseridget = sreturn.substring(sreturn.indexOf("*") + 1,
								sreturn.length());
						sifend = "running";
					}

					intent1.putExtra("userid", suseridget);
					intent1.putExtra("loo", sloget);
					intent1.putExtra("lao", slaget);
					intent1.putExtra("locationadd", slocationget);
					intent1.putExtra("sdt", sdtget);
					intent1.putExtra("sreturn", sreturn);
					intent1.putExtra("sr", sr);
					intent1.putExtra("ifend", sifend);
					// Limiting delivery to this package keeps the broadcast inside the app, and
					// PALJianKong's receiver matches it by action.
					intent1.setPackage(getPackageName());
					sendBroadcast(intent1);
				}
			} catch (ClientProtocolException e) {
				// Request errors are only logged and nothing is broadcast for this tick, so the
				// activity keeps showing the previous position.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}

}
