/*
 * Fetches user data from a web service in two ways: a static GET whose XML list is parsed into
 * UserinfoObj records, and a blocking form POST whose raw reply comes back as a string.
 * GetWebservice copies its arguments into public fields, then runs GetDataNetWorkHandler on a new
 * thread and joins it. Because of the join, the caller receives the value the worker wrote to
 * sreturn. GetXmlValue can then pull the text of a string element out of such a reply.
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserinfoService {
 
	public String s_p_userid;
	public String s_p_target_userid;
	public String si;
	/**
	 * Bound to the looper of the thread that creates this object, so it runs only after that
	 * thread returns to its loop. By then the worker has already set sreturn, and the message
	 * carries that same value.
	 */
	Handler GetDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
		}
	};
	public String sreturn;

	  /**
	   * Walks the pull events once. A wjkid start tag opens a new record holding its text as the
	   * phone number, a nicheng tag fills that record, and a t_wjk end tag appends it and clears
	   * it. Example: <t_wjk><wjkid>a</wjkid><nicheng>b</nicheng></t_wjk> yields one record with
	   * phone "a" and nicheng "b". A t_wjk that closes with no wjkid inside appends null.
	   */
	  private static List<UserinfoObj> parseXML(InputStream ins) throws Exception {  
	      List<UserinfoObj> list = new ArrayList<UserinfoObj>();  
	      UserinfoObj obj = null;  
	      XmlPullParser parser = Xml.newPullParser();  
	      parser.setInput(ins, "UTF-8");  
	      int eventType = parser.getEventType();  
	      while (eventType != XmlPullParser.END_DOCUMENT) {  
	          switch (eventType) {  
	          case XmlPullParser.START_TAG:  
	              if ("wjkid".equals(parser.getName())) {  
	                  obj = new UserinfoObj();  
	                  obj.setPhonenumber(parser.nextText());  
	              } else if ("nicheng".equals(parser.getName())) {  
	            	  obj.setNicheng(parser.nextText());  
	              } 
	        
	              break;  
	          case XmlPullParser.END_TAG:  
	              if ("t_wjk".equals(parser.getName())) {  
	                  list.add(obj);  
	                  obj = null;  
	              }  
	              break;  
	          default:  
	              break;  
	          }  
	          eventType = parser.next();  
	      }  
	      return list;  
	  } 
	  /**
	   * Returns null, not an empty list, when the response code is anything but 200; connection
	   * and parse errors propagate to the caller. Only the connect timeout is set here (5000 ms),
	   * so reads keep the connection's default.
	   */
	  public static List<UserinfoObj> getUserinfo(String Urlpath) throws Exception {  
	      List<UserinfoObj> list = null;  
	      URL url = new URL(Urlpath);  
	      HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	      conn.setConnectTimeout(5000);  
	      conn.setRequestMethod("GET");  
	      if (conn.getResponseCode() == 200) {  
	          InputStream ins = conn.getInputStream();  
	          list = parseXML(ins);  
	      }  
	      return list;  
	  }
	  /**
	   * Blocks the calling thread until the POST finishes; sijiaose is sent as the ijiaose
	   * parameter. Clearing sreturn first means a failed request returns null rather than the
	   * previous call's reply.
	   */
	  public String  GetWebservice(String suserid, String sijiaose, String s_target_userid) {
		  s_p_userid = suserid;
		  s_p_target_userid = s_target_userid;
		  si = sijiaose;
		  sreturn = null;
			Thread getdataThread = new Thread(new GetDataNetWorkHandler());
			getdataThread.start();
			try {
				// If interrupted, the wait is abandoned and whatever sreturn holds at that moment
				// is returned.
				getdataThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 return sreturn;
	
	  }
	  /**
	   * Reads the three fields set by GetWebservice and writes the body text to sreturn only on
	   * HTTP 200. Any other status, or an exception (which is only printed), leaves sreturn null.
	   */
	  private class GetDataNetWorkHandler implements Runnable {
			public void run() {
				try {
					String url = "http://api.example/WebService/pal_get_users.asmx/get_users";

					HttpPost request = new HttpPost(url);
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("suserid",s_p_userid ));
					params.add(new BasicNameValuePair("s_target_userid", s_p_target_userid));
					params.add(new BasicNameValuePair("ijiaose", si ));
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					
					HttpResponse response = new DefaultHttpClient()
							.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						sreturn = EntityUtils.toString(response.getEntity());
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("sreturn",sreturn);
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
	   * Returns the text of the last element named string in any letter case. It returns "orignal"
	   * when the input is null or blank or holds no such element, and the exception text when
	   * parsing fails. Example: <string>5</string> gives "5".
	   */
	  public String GetXmlValue(String xmlStr){
	        String orignalText="orignal";
	        InputStream tInputStringStream = null;

	        if (xmlStr != null && !xmlStr.trim().equals("")) {
	                tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
	        }
	        // 没有内容可解析
	        if (tInputStringStream == null)
	        	return orignalText;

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
	                orignalText = parser.nextText();
	              }
	              break;
	            default:
	                   break;
	           }
	                     eventType = parser.next();            
	        } 
	                tInputStringStream.close();
	      } catch (XmlPullParserException e) {
	                   orignalText=e.toString();
	      } catch (IOException e) {
	                   orignalText=e.toString();
	      }
	            return orignalText;
	        }
}
