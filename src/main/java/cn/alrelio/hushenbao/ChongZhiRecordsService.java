/*
 * Sends form requests to a web service and parses its XML replies. GetWebservice copies its three
 * arguments into fields, starts GetDataNetWorkHandler on a new thread, and joins that thread. The
 * thread POSTs the fields and stores the reply body in sreturn, which GetWebservice then returns.
 * GetXmlValue extracts a string element's text from such a reply. The static getMessage downloads
 * an XML document by GET and turns it into ChongZhiRecordsObject records through parseXML.
 */
package cn.alrelio.hushenbao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class ChongZhiRecordsService {


	/**
	 * Holds the reply body of the latest request; reset to null before each call and written by
	 * the worker thread and by GetDataHandler.
	 */
	public String sreturn;
	public String s_p_userid;
	public String s_p_target_userid;
	public String si;

	public ChongZhiRecordsObject obj = null;

	/**
	 * Builds one record per t_wjk element. A userid start tag opens a new object and its text goes
	 * to setZhifugei. The later chongzhitime, chongzhijine, chongzhiren and payway tags fill that
	 * object. The closing t_wjk tag appends it and clears obj. Other tags are passed over, and a
	 * document with no t_wjk gives an empty list.
	 */
	private static List<ChongZhiRecordsObject> parseXML(InputStream ins)
			throws Exception {
		List<ChongZhiRecordsObject> list = new ArrayList<ChongZhiRecordsObject>();

		ChongZhiRecordsObject obj = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(ins, "UTF-8");

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {

			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:

				if (parser.getName().equals("userid")) {
					obj = new ChongZhiRecordsObject();
					obj.setZhifugei(parser.nextText());
				} else if ("chongzhitime".equals(parser.getName())) {
					obj.setCreattime(parser.nextText());
				} else if (parser.getName().equals("chongzhijine")) {
					obj.setChongZhiJine_from(parser.nextText());
				} else if ("chongzhiren".equals(parser.getName())) {
					obj.setChongZhiRen(parser.nextText());
				} else if ("payway".equals(parser.getName())) {
					obj.setPayway(parser.nextText());
				}

				break;

			case XmlPullParser.END_TAG:
				if ("t_wjk".equals(parser.getName())) {
					list.add(obj);
					obj = null;
				}
				break;
			}
			event = parser.next();

		}

		return list;
	}

	/**
	 * Returns null rather than an empty list for any response code other than 200, and parse
	 * errors from parseXML reach the caller; only the connect timeout, 5000 ms, is set.
	 */
	public static List<ChongZhiRecordsObject> getMessage(String Urlpath)
			throws Exception {

		// 首先得到URL对象，构造函数中可以是个String类型的path
		URL url = new URL(Urlpath);
		// 创建HttpURLConnection连接
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置连接超时时间为5s
		conn.setConnectTimeout(5000);
		// 设置请求的网络方式为GET
		conn.setRequestMethod("GET");
		// 直接判断响应码是否为200（响应码200时网络正常）
		List<ChongZhiRecordsObject> list = null;
		if (conn.getResponseCode() == 200) {
			// 返回值是一个InputStream，所以需要用到parseXML方法。
			InputStream ins = conn.getInputStream();
			list = parseXML(ins);
		}
		return list;
	}

	

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that created this service, copying the posted reply into sreturn again.
	 */
	Handler GetDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
		}
	};

	public String GetWebservice(String suserid,String sijiaose,String s_target_userid) {
		
		s_p_userid=suserid;
		s_p_target_userid=s_target_userid;
		si=sijiaose;
		
		// Cleared first so that a non-200 status or an exception in the worker makes this call
		// return null instead of an earlier reply.
		sreturn = null;
		Thread getdataThread = new Thread(new GetDataNetWorkHandler());
		getdataThread.start();
		// 等取数线程结束，再返回它取得的结果
		try {
			// Blocks the caller until the request ends; the join also makes the worker's write to
			// sreturn visible here.
			getdataThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return sreturn;
	}

	private class GetDataNetWorkHandler implements Runnable {

		public void run() {
			try {
				String url = "http://service.example/WebService/pal_get_users.asmx/get_users";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid",s_p_userid));
				params.add(new BasicNameValuePair("s_target_userid",s_p_target_userid));
				params.add(new BasicNameValuePair("ijiaose",si));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				// Both branches post the current sreturn; on a non-200 status it is still the null
				// set in GetWebservice.
				if (response.getStatusLine().getStatusCode() == 200) {

					sreturn = EntityUtils.toString(response.getEntity());

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Returns the text of the last element named string, matched without case; for example,
	 * <string>0</string> gives 0. Null or blank input returns the literal orignal, and a parse or
	 * read error returns the exception text instead of throwing.
	 */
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
}
