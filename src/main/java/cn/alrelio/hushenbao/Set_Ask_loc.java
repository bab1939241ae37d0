/*
 * Lets the user switch the ask-location setting on or off and keeps the server and PalData in
 * step. Set_Open and Set_Close first check the network, show a progress dialog and record the
 * chosen state in sopenorclose. They then start a worker thread that posts userid and that state
 * to the web service, and at once flip the icons and start or stop the location services. The
 * worker passes the response body to GetDataHandler_setaskloc on the main thread under the Bundle
 * key "sreturn". The handler pulls out the text of the string element with GetXmlValue and stores
 * the new state in PalData only when that text is "0".
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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

/*
 *   这个是位置开放权限的设置
 *   当打开的时候，有如下的任务
 *   1.开启Askloc_lunxun_SERVICE服务
 *   2.上传服务器设置状态为OPEN
 *   3.服务器返回成功后，将PalData中的设置状态存为OPEN
*/
public class Set_Ask_loc extends Activity
{
	private ImageView ivoff, ivon;   //选择状态的两个图标
	private ProgressDialog pd;   //加载中的进度条
	private String snettype;
	/**
	 * Written before the worker thread starts and read twice: the worker posts it, and the handler
	 * uses it to choose which state to store. It must therefore be set before start().
	 */
	private String sopenorclose;   //判断是打开还是关闭
	private AlarmManager am, am2;   //alermmanger
	PendingIntent sender, sender2, sendersos;   //intent
	/**
	 * Shared by the worker threads and the handlers; each handler overwrites the raw body with the
	 * parsed value.
	 */
	private String sreturn;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_ask_loc);
        
        ivoff = (ImageView) findViewById(R.id.setoff);
		ivon = (ImageView) findViewById(R.id.seton);
		
		// The icons show PalData's stored state, which only a successful server reply in the
		// handler changes.
		if (PalData.GET_Ask_loc().equals("OPEN")) 
		{
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);
		} 
		else 
		{
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);
		}
    }
    
    
    
    
    public void Set_Open(View v)
    {
    	IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		
		// No connection is detected by comparing the network type with the text "null".
		if(snettype.equals("null"))
		{
			Toast.makeText(Set_Ask_loc.this, "\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();
		}
		else
		{
			//加一个进度条
			pd = ProgressDialog.show(Set_Ask_loc.this, "\u6253\u5f00\u4f4d\u7f6e\u5f00\u653e\u6743\u9650", "\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e\u2026\u2026");
			
			//上传求救定位状态
			sopenorclose = "OPEN";
			
			//吧数据上传到服务器
			 Thread getdataThread_setaskloc = new  Thread(new GetDataNetWorkHandler_setaskloc());
			 // The icon and service changes below do not wait for the server; PalData's Ask_loc
			 // value is written only later, by the handler.
			 getdataThread_setaskloc.start();	
			
		   //把图标给他弄过来
		   ivon.setVisibility(View.VISIBLE);
		   ivoff.setVisibility(View.GONE);
		   
		   //将此服务开启
		   Intent serviceIntent_ask = new Intent();   //Intent类，新建Intent对象，在这里是为跳转作准备
		   serviceIntent_ask.setClass(Set_Ask_loc.this, cn.alrelio.hushenbao.Askloc_lunxun_SERVICE.class);
		   startService(serviceIntent_ask);
		   
		   //记录定位服务已开启，开启者为求救定位
		   PalData.SET_LocServiceState("OPEN");
		   PalData.SET_LocServiceOpener("ASKLOC");

		   
		   // Closes the dialog once the local steps are done; the server reply is handled
		   // separately in GetDataHandler_setaskloc.
		   pd.dismiss();
		}
    }
    
    
    /**
     * Rereads PalData so that returning to this screen shows the last state confirmed by the
     * server, not the icon flipped by a click.
     */
    protected void onResume()
	{
		if (PalData.GET_Ask_loc().equals("OPEN"))
		{
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);
		}
		else 
		{
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);
		}

		super.onResume();
	}
    
    public void onDestroy()
	{
		super.onDestroy();
	}
    
    public void Set_Close(View v)
    {
    	IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		
		if(snettype.equals("null"))
		{
			Toast.makeText(Set_Ask_loc.this, "\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();
		}
		else
		{
			//加一个进度条
			pd = ProgressDialog.show(Set_Ask_loc.this, "\u5173\u95ed\u4f4d\u7f6e\u5f00\u653e\u6743\u9650", "\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e\u2026\u2026");
			
			//广播的时候用到的，等于stop表示关闭服务，停止广播
			PalData.SET_Sifstopservice("STOP");
			
			//把关闭的字眼告诉post方式的请求
			sopenorclose = "CLOSE";
			
			//吧数据上传到服务器
			 Thread getdataThread_setaskloc = new  Thread(new GetDataNetWorkHandler_setaskloc());
			 getdataThread_setaskloc.start();
			 
			 //把图标给他弄过来
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);	

         
            //将此Service关闭
            Intent serviceIntent = new Intent();
    	    // Closing stops both SosLocationService and Askloc_lunxun_SERVICE, while Set_Open
    	    // starts only Askloc_lunxun_SERVICE.
    	    serviceIntent.setClass(Set_Ask_loc.this, SosLocationService.class);
    	    stopService(serviceIntent);
    	    
    	  //将此Service关闭
            Intent serviceIntent_ask = new Intent();
    	    serviceIntent_ask.setClass(Set_Ask_loc.this, Askloc_lunxun_SERVICE.class);
    	    stopService(serviceIntent_ask);
		}
    }
    
    
    
    /*
     *   这个Handler用来处理在post时的请求数据
     */
    Handler GetDataHandler_setaskloc = new Handler()
	{
		// Runs on the thread that created the activity, so it may touch views and toasts. For
		// example, a body of <string>0</string> parses to "0", so the success toast shows and
		// sopenorclose is stored. A non-200 reply or an empty message gives null, GetXmlValue
		// returns "orignal", and the failure toast shows that text.
		public void handleMessage(Message msg)
		{
			sreturn = msg.getData().getString("sreturn");
			
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0")) 
			{
				Toast.makeText(Set_Ask_loc.this, "\u8bbe\u7f6e\u6210\u529f.", Toast.LENGTH_LONG).show();
		
				// Any value other than "CLOSE" stores OPEN.
				if (sopenorclose.equals("CLOSE")) 
				{	
					PalData.SET_Ask_loc("CLOSE");
				} 
				else 
				{	
					PalData.SET_Ask_loc("OPEN");
				}

			} 
			else 
			{
				Toast.makeText(Set_Ask_loc.this, "\u8bbe\u7f6e\u5931\u8d25:" + sreturn, Toast.LENGTH_LONG).show();
			}
			
			pd.dismiss();
		}
	};
	
	
	//开启线程post记录的设置
	private class GetDataNetWorkHandler_setaskloc implements Runnable
	{
		public void run() 
	    {
			try 
			{    
				 	//利用post方式请求数据，本地URL为web上求救设置的URL	    
				    String url="http://service.example/WebService/pal_update_askloc.asmx/update_askloc";
					HttpPost request = new HttpPost(url);
					
					//参数1，userid
					List<NameValuePair> params = new ArrayList<NameValuePair>();	
					params.add(new BasicNameValuePair("userid", PalData.getUserid()));
					params.add(new BasicNameValuePair("sopenorclose", sopenorclose));
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
					
					final HttpResponse response = new DefaultHttpClient().execute(request);				
					// Only status 200 forwards the body; any other status sends null, which the
					// handler reports as a failure.
					if (response.getStatusLine().getStatusCode() == 200)  //假如状态码正确
					{
						//利用xml方式解析得到的数据。
						sreturn = EntityUtils.toString(response.getEntity());
						Message message = new Message();
			            Bundle bundle = new Bundle();
			            bundle.putString("sreturn", sreturn);
			            message.setData(bundle);
			            GetDataHandler_setaskloc.sendMessage(message);
					}
					else
					{
						Message message = new Message();
			            Bundle bundle = new Bundle();
			            bundle.putString("sreturn", null);
			            message.setData(bundle);
			            GetDataHandler_setaskloc.sendMessage(message);
					}
		    }
			catch  (Exception e) 
		    {
		    	e.printStackTrace();
		    	// The empty message carries no "sreturn", so the handler reads null and still
		    	// runs, showing the failure toast and dismissing pd.
		    	GetDataHandler_setaskloc.sendEmptyMessage(0);
		    }
		}
	}
	
	
	
	
	/*
     *   这个Handler用来处理在post时的请求数据
     */
    Handler GetDataHandler_getaskloc = new Handler()
	{
		// Reads the server's stored state: "CLOSE" or "OPEN" is copied into PalData. Anything
		// else, including "orignal" or an exception text from GetXmlValue, shows a failure toast.
		public void handleMessage(Message msg)
		{
			sreturn = msg.getData().getString("sreturn");
			
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("CLOSE")) 
			{
				PalData.SET_Ask_loc("CLOSE");
			} 
			
			else if (sreturn.equals("OPEN")) 
			{	
				PalData.SET_Ask_loc("OPEN");
			} 
			
			else 
			{
				Toast.makeText(Set_Ask_loc.this, "\u8bfb\u53d6\u72b6\u6001\u5931\u8d25:" + sreturn, Toast.LENGTH_LONG).show();
			}
			
			pd.dismiss();
		}
	};
	
	
	
	
	
	
	/**
	 * Posts only userid. A non-200 reply forwards the current value of the shared sreturn field
	 * rather than null. An exception is only printed, and no message reaches the handler.
	 */
	private class GetDataNetWorkHandler_getaskloc implements Runnable
	{
		public void run() 
	    {
			try 
			{    
					String url="http://service.example/WebService/pal_get_askloc.asmx/get_askloc";
					HttpPost request = new HttpPost(url);
					//参数1，userid
					List<NameValuePair> params = new ArrayList<NameValuePair>();	
					params.add(new BasicNameValuePair("userid", PalData.getUserid()));
							
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));         	      
					final HttpResponse response = new DefaultHttpClient().execute(request);
					
					if (response.getStatusLine().getStatusCode() == 200) 
					{
						//利用xml方式解析得到的数据。
						sreturn = EntityUtils.toString(response.getEntity());
						Message message = new Message();
			            Bundle bundle = new Bundle();
			            bundle.putString("sreturn", sreturn);
			            message.setData(bundle);
			            GetDataHandler_getaskloc.sendMessage(message);
					}
					else
					{ 
						Message message = new Message();
			            Bundle bundle = new Bundle();
			            bundle.putString("sreturn", sreturn);
			            message.setData(bundle);
			            GetDataHandler_getaskloc.sendMessage(message);
					}
		    }
			catch  (Exception e) 
		    {
		    	e.printStackTrace();
		    }
		}
	}
	
	
	/*
	 *  这个方法专门用来解析xml结构文件，
	 *  返回想要的文本值
	 */
	public static String GetXmlValue(String xmlStr) 
	{
		
		// Returned unchanged when the input is null or blank, or when no string element is found.
		String Name="orignal";

		//将字符串转换成inputstream型，这个东西，是用来解析xml的
		ByteArrayInputStream tInputStringStream = null;
	    // Blank input, for example "  ", skips parsing and yields "orignal".
	    if (xmlStr != null && !xmlStr.trim().equals("")) 
	    { 
	            tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());  
	    }
	    // 没有内容可解析
	    if (tInputStringStream == null)
	    	return Name;
	        
	    XmlPullParser tParser = Xml.newPullParser();
	    
	    try 
	    {
				tParser.setInput(tInputStringStream, "UTF-8");
				
				//第一步，得到item的事件类型，然后进入循环
				int tEventType = tParser.getEventType();
				// Walks every event to the end of the document; each string start tag overwrites
				// Name, so the last one read wins.
				while (tEventType != XmlPullParser.END_DOCUMENT) 
				{
					switch (tEventType) 
					{	
						case XmlPullParser.START_TAG:
							//取出string节点的文本
							if (tParser.getName().equalsIgnoreCase("string")) 
							{
								// nextText reads the element's text and leaves the parser on its
								// end tag; the next() below then moves past it.
								Name = tParser.nextText();
							} 		     
							break;
						default:
						    break;
					  }
		            //第N步，下一个事件类型
		            tEventType = tParser.next();
		           }
		           tInputStringStream.close();
			}
	    catch (XmlPullParserException e) 
			{
		    	  // Parse and read errors are returned as the exception's text instead of being
		    	  // thrown, so callers see a value that matches no expected reply.
		    	  Name=e.toString();
			} 
	    catch (IOException e) 
			{
		        Name=e.toString();
			}         
	    return Name;  	
	}
    
}
