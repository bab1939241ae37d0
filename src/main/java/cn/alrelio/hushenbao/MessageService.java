/*
 * Talks to a web service in two ways. getMessage makes a blocking GET and turns the XML reply into
 * MessageObject records through parseXML. GetWebservice stores its arguments in instance fields
 * and runs GetDataNetWorkHandler on a new thread, which POSTs them as a UTF-8 form and writes the
 * reply body to sreturn. GetWebservice joins that thread and then returns sreturn. GetXmlValue
 * pulls the text of a string element out of such a reply. Arguments and result live in shared
 * fields, so one instance serves one GetWebservice call at a time.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageService {
	public String s_p_userid;
	public String s_p_target_userid;
	public String si;
	public String sreturn;
	/**
	 * Copies the reply into sreturn a second time, after the worker has already set it. The
	 * no-argument Handler binds to the Looper of the thread that constructs this service, so that
	 * thread needs a Looper.
	 */
	Handler GetDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 处理消息
			sreturn = msg.getData().getString("sreturn");
			}
		};

		/**
		 * 定义一个解析xml的方法
		 */
	
	private static List<MessageObject> parseXML(InputStream ins) throws Exception {
		// 创建一个解析xml的对象
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(ins, "UTF-8");
		// 获取事件的类型
		int eventType = parser.getEventType();
			List<MessageObject> mo = new ArrayList<MessageObject>();
			MessageObject message = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// A userid_from tag starts a new record. Inside each t_message it must
						// come before message, creattime and id; otherwise message is still null
						// when their setters are called.
						if ("userid_from".equals(parser.getName())) {
							message = new MessageObject();
							message.setUserid_from(parser.nextText());
						} else if (parser.getName().equals("message")) {// nextText开始元素名字之后的内容，也就是元素的值
							message.setMessage(parser.nextText());
						} else if ("creattime".equals(parser.getName())) {
							message.setCreattime(parser.nextText());
						} else if ("id".equals(parser.getName())) {
							message.setId(parser.nextText());
						}

						;
						break;
					case XmlPullParser.END_TAG:
						// A closing t_message adds the current record to the list. For example,
						// two t_message blocks yield a list of two.
						if ("t_message".equals(parser.getName())) {
							mo.add(message);
							message = null;
						}

						;
						break;

				}
				eventType = parser.next();
			}
			// A reply with no t_message gives an empty list, which callers can tell apart from the
			// null returned for a non-200 status.
			return mo;
	}

	/**
	 * 访问网络，并且解析xml文档
	 * 
	 * @param Urlpath
	 *            访问的路径
	 * @return 解析得到的消息列表，请求失败时为null
	 * @throws Exception
	 */
	public static List<MessageObject> getMessage(String Urlpath) throws Exception {	
		List<MessageObject> mo;
		URL url = new URL(Urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Only a 5-second connect timeout is set; no read timeout is set.
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == 200) {
			InputStream ins = conn.getInputStream();
			mo = parseXML(ins);
		}else{
			mo = null;
		}
		return mo;
	}
	
	/**
	 * Waits for the thread, so the value returned is this call's reply, or null when it failed.
	 */
	public String GetWebservice(String suserid, String sijiaose,String s_target_userid) {			
			s_p_userid=suserid;
			s_p_target_userid=s_target_userid;	
			si=sijiaose;
			// Reset so that an exception or a non-200 reply returns null rather than the previous
			// call's reply.
			sreturn=null;
			Thread getdataThread = new Thread(new GetDataNetWorkHandler());
			getdataThread.start();
			try {
				// Blocks the calling thread for the whole request, so the return value belongs to
				// this call.
				getdataThread.join();
			} catch (InterruptedException e) {
				// When interrupted, the method returns whatever sreturn holds at that moment,
				// possibly null.
				e.printStackTrace();
			}
			return sreturn;
		}
	
	// 线程中重写的方法，实现联网读取
	private class GetDataNetWorkHandler implements Runnable {
		public void run() {
			try {
				String url = "http://api.example/WebService/pal_get_users.asmx/get_users";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", s_p_userid));
				params.add(new BasicNameValuePair("s_target_userid", s_p_target_userid));
				// The si field goes to the server under the parameter name ijiaose.
				params.add(new BasicNameValuePair("ijiaose", si));
				HttpEntity requesEntity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				request.setEntity(requesEntity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				// 判断是否请求成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					sreturn = EntityUtils
							.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					// The handler repeats the assignment on its own thread; GetWebservice does not
					// rely on it, because the worker has already written sreturn.
					GetDataHandler.sendMessage(msg);
				} else {

					// On a non-200 status sreturn stays null, as GetWebservice left it.
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				// Any request or read failure is printed and swallowed, leaving sreturn null.
				e.printStackTrace();
			}
		}
	}
	
	public String GetXmlValue(String xmlStr)
	{
		// Returned unchanged when the input is null or blank, or when no string element is found.
		String returnValue ="orignal";
		ByteArrayInputStream tInputStringStream =null;
		
		if(xmlStr!=null&&!xmlStr.trim().equals("")){
		tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return returnValue;
		
		XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        try {
                pullParser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式

                int eventType = pullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                        case XmlPullParser.START_TAG:
                                // The match ignores case, and when several string elements appear,
                                // the last one wins.
                                if (pullParser.getName().equalsIgnoreCase("string")) {
                                	returnValue = pullParser.nextText();
                                	
                                }
                                
                                break;

                        }

                        eventType = pullParser.next();

                }
                
                tInputStringStream.close();
        } catch (XmlPullParserException e) {
        	// On a parse or read error, the exception's text becomes the return value.
        	returnValue=e.toString();
                
        } catch (IOException e) {
        	returnValue=e.toString();
        }
        
        return returnValue;
	}
}
