/*
 * Replays one protected person's recorded route on a Baidu map, one point every two seconds.
 * onCreate checks the network and starts a thread that posts the selected routine id to a web
 * service. The reply names a server-side XML file, which is downloaded and parsed into LocationObj
 * entries, and a second request is sent to delete that file. A playback thread then walks the
 * entries and posts each point to the UI thread for drawing. The shared PalData break flag ("9"
 * while playing, "0" after back or destroy) and isDestroyed() stop the loop early.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class ShowGuiJi extends Activity{
	/**
	 * Holds the delete service's reply; it is static, so it is shared by all instances of this
	 * activity.
	 */
	private static String sreturn;
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	/**
	 * Radius in metres of the circle drawn around the current point; ShowOnMap resets it to 30 on
	 * every call.
	 */
	private int circleRadius;
	private String sreturn_location;
	private String s_to,s_starttime,s_stoptime,s_target_userid,sfromlocation,s_selected_routineid;
	private String snettype;
	private ImageView iv_pinganshifu;
	public String AllFiles, sr,s_return_location;
	public Boolean bl;
	private ProgressBar progressbar_running;
	LatLng previousPoint, currentPoint,point;

	private BitmapDescriptor bitmap;											//定位图标 
	private Marker marker;

	/**
	 * Every drawn point accumulates here, so each redraw can show the whole route so far.
	 */
	private List<LatLng> pointstwo = new ArrayList<LatLng>();
	public String sfilenamedelete;
	/**
	 * Filled by SetView_location on a worker thread and read afterwards by BoFang on another
	 * worker thread.
	 */
	public List<LocationObj> getlocations;
    private TextView tvtip;//回放中提示信息
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. A
	 * null or blank reply makes GetXmlValue return its non-empty default, so the length check
	 * passes in that case too.
	 */
	Handler GetDataHandler_location = new Handler()
	{
		public void handleMessage(Message msg) 
		{		
			sreturn_location = msg.getData().getString("sreturn_location");	
			sreturn_location = GetXmlValue(sreturn_location);
			if(sreturn_location.length()>0)
		    {				
			new Thread(runa_location).start();      //启动线程										
		    }				
		}
	};
    /**
     * Does the slow steps, download and playback, off the UI thread: first the XML download, then
     * a network check, then the playback thread.
     */
    private Runnable runa_location = new Runnable(){		
		@Override
		public void run() {			
	    	// Gives this thread a Looper, which Toast.makeText needs when it is called off the
	    	// main thread.
	    	Looper.prepare();		
	    	SetView_location();
	    	IfHasNet getunet = new IfHasNet();          
        	snettype  = getunet.getCurrentNetType(getApplicationContext());
        	if(snettype.equals("null"))
        	{
        		Toast.makeText(ShowGuiJi.this, "亲，没联网哟~", Toast.LENGTH_LONG).show();    
        	}
	        else
	        {      
		           Thread getdataThread_mapshow = new Thread(new GetDataNetWorkHandler_mapshow());
		           getdataThread_mapshow.start(); 
	        }    
		}};
	/**
	 * Asks the service for the name of the XML file holding the points of s_selected_routineid and
	 * hands the raw reply to GetDataHandler_location.
	 */
	private class GetDataNetWorkHandler_location implements Runnable 
	{
		@Override
		public void run() {			
				try {					
					String webServiceUrl = "http://service.example/WebService/pal_get_location.asmx/get_location";
					HttpPost httpRequest = new HttpPost(webServiceUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();				
                    params.add(new BasicNameValuePair("sroutineid",s_selected_routineid));            		
            		httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            		HttpClient httpclient = new DefaultHttpClient();
            		HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {						
						    sreturn_location = EntityUtils.toString(httpResponse.getEntity());												
							Message msg = new Message();
							Bundle data = new Bundle();		
							data.putString("sreturn_location", sreturn_location);			
							msg.setData(data);
							GetDataHandler_location.sendMessage(msg);						   
					}
					else
					{
						Message msg = new Message();
						Bundle data = new Bundle();		
						// A non-200 status sends null, which GetXmlValue turns into its default
						// string.
						data.putString("sreturn_location", null);			
						msg.setData(data);
						GetDataHandler_location.sendMessage(msg);	
					}
					} catch (Exception e) 
					{
						e.printStackTrace();
						// An empty message carries an empty Bundle, so getString yields null and
						// takes the same path as a failed status.
						GetDataHandler_location.sendEmptyMessage(0);
					}
		}
	}
	/**
	 * Runs playback on its own thread and reports the result as "ok" (BoFang returned 1) or "no"
	 * (0) to GetDataHandler_mapshow.
	 */
	private class GetDataNetWorkHandler_mapshow implements Runnable 
	{
		@Override
		public void run() {	
			int ireturn = BoFang();
	    if(ireturn == 1)
		{
	      Message msg = new Message();
		  Bundle data = new Bundle();		
		  data.putString("sreturn1", "ok");			
		  msg.setData(data);
		  GetDataHandler_mapshow.sendMessage(msg);	
		}
		else
		{
		  Message msg = new Message();
		  Bundle data = new Bundle();		
		  data.putString("sreturn1", "no");			
		  msg.setData(data);
		  GetDataHandler_mapshow.sendMessage(msg);	
		}
		}
   }
	Handler GetDataHandler_mapshow = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) 
		{	
			String sreturn1 = msg.getData().getString("sreturn1");	
			if(sreturn1.equals("ok"))
			{			
				// Appends to the header text set in onCreate rather than replacing it.
				tvtip.setText(tvtip.getText()+"\r\n播放结束.");
				progressbar_running.setVisibility(View.GONE);
				iv_pinganshifu.setVisibility(View.VISIBLE);					
			}
			else
			{
				tvtip.setText(tvtip.getText()+"\r\n获取轨迹失败，请稍后再试.");
				progressbar_running.setVisibility(View.GONE);
			}
		}	
	};
	/**
	 * Downloads the point file named by the service reply and, once it is parsed, starts deleting
	 * that file on the server. It returns null if the download or parse throws, which leaves
	 * getlocations unchanged.
	 */
	private List<LocationObj> SetView_location()//直接显示全部被保护人的轨迹
	{
		try {
    	// Copied before the delete thread starts, because networkTask_delete reads this field
    	// rather than a parameter.
    	sfilenamedelete = sreturn_location;//删除这个生成的临时文件
    	getlocations = getLocation_xmlfile("http://service.example/WebService/xmls/"+sreturn_location+".xml");
    	new Thread(networkTask_delete).start();//删除这个生成的临时文件   		
		return getlocations;} catch (Exception e) {e.printStackTrace();} return null;
	}
	/**
	 * Returns 0 only when no point list exists. Otherwise it returns 1, including after an early
	 * stop, so 10 points take about 20 seconds to replay in full.
	 */
	private int BoFang()//显示这个人的轨迹
	{	
		if (getlocations == null) return 0; //位置文件没有下载到
		for (LocationObj i : getlocations) { 
			// onCreate sets the flag to "9", and onDestroy or the back key set it to "0".
			// isDestroyed() lets a thread left over from an older instance stop on its own.
			if (PalData.getIbreak()=="0" || isDestroyed()) //0意味着退出了；旋转后新屏幕又设为9，旧屏幕的线程看自己是否已销毁
			{
				   break;//适合for 循环
			}
			else
			{
			// The sleep comes before each point is drawn, so the first point also appears only
			// after two seconds.
			try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}//地图和标签的显示速度
			String get_sla,get_slo,get_sdt,get_intime,get_routineid,get_r,get_slocation; 
			get_sla = i.getSla(); get_slo = i.getSlo(); get_sdt = i.getSdt();
			get_intime = i.getIntime(); get_routineid = i.getRoutineid(); get_r = i.getR();get_slocation = i.getSlocation();  
			if(get_sla.equals(null))
		    {
			   	
		    }					     		    
			else
		    {
		     // Map overlays are changed only on the UI thread. isDestroyed() is checked again
		     // because the activity may be finished by the time this Runnable runs.
		     runOnUiThread(new Runnable() { public void run() { //地图只在UI线程上改，已销毁的地图不再画
		     if (!isDestroyed()) ShowOnMap(get_sla,get_slo,get_sdt,get_intime,get_routineid,get_r);//直接显示被保护人的当前的位置				
		     }});
		    }   
		  }
		}			
		return 1;
	}
	 /**
     * 从服务器获取地址信息.
     * @throws Exception
     */
    public static List<LocationObj> getLocation_xmlfile(String Urlpath) throws Exception
    {
         URL url = new URL(Urlpath);
         HttpURLConnection conn = (HttpURLConnection)url.openConnection();
         conn.setConnectTimeout(5 * 1000);
         conn.setRequestMethod("GET");//get 区分大小写
         if(conn.getResponseCode() == 200)
         {
        	 InputStream ins = conn.getInputStream();      	 
         	return parseXML_location(ins);        	 
         }
		return null;        
    }
    /**
     * Builds one RoutineObj for each routine element. The object is created only at the
     * fromlocation tag, so that tag must come before the other fields within each routine.
     */
    private static List<RoutineObj> parseXML_routine(InputStream ins)throws Exception
    {
        List<RoutineObj> list = new ArrayList<RoutineObj>();
        RoutineObj info = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(ins, "UTF-8");
        int eventType = parser.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT)
        {
        	switch(eventType)
        	{
        	case XmlPullParser.START_TAG:
        		if("fromlocation".equals(parser.getName()))
        		{
                info = new RoutineObj();
                info.setFromlocation(parser.nextText());
        		}            		
        		if("tolocation".equals(parser.getName()))
        		{
                 info.setTolocation(parser.nextText());
        		}   
        		if("creattime".equals(parser.getName()))
        		{
                 info.setCreattime(parser.nextText());
        		} 
        		if("routineid".equals(parser.getName()))
        		{
                 info.setRotineid(parser.nextText());
        		} 
        		if("stoptime".equals(parser.getName()))
        		{
                 info.setStoptime(parser.nextText());
        		} 
        		break;
        	case XmlPullParser.END_TAG:
        		if("routine".equals(parser.getName()))
        		{
        			// An entry is added only when its closing routine tag is reached.
        			list.add(info);
        			info=null;
        		}
        		break;
        	}
        		eventType = parser.next();		    	
        }   	 
        return list;
    }
    /**
     * Same scheme as parseXML_routine. A LocationObj starts at each sla tag and is added at the
     * closing location tag, so sla must be the first field of every location.
     */
    private static List<LocationObj> parseXML_location(InputStream ins)throws Exception
    {
        List<LocationObj> list = new ArrayList<LocationObj>();
        LocationObj info = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(ins, "UTF-8");
        int eventType = parser.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT)
        {
        	switch(eventType)
        	{
        	case XmlPullParser.START_TAG:
        		if("sla".equals(parser.getName()))
        		{
                info = new LocationObj();
                info.setSla(parser.nextText());
        		}            		
        		if("slo".equals(parser.getName()))
        		{
                 info.setSlo(parser.nextText());
        		}   
        		if("slocation".equals(parser.getName()))
        		{
                 info.setSlocation(parser.nextText());
        		} 
        		if("sdt".equals(parser.getName()))
        		{
                 info.setSdt(parser.nextText());
        		} 
        		if("intime".equals(parser.getName()))
        		{
                 info.setIntime(parser.nextText());
        		} 
        		if("routineid".equals(parser.getName()))
        		{
                 info.setRoutineid(parser.nextText());
        		} 
        		if("r".equals(parser.getName()))
        		{
                 info.setR(parser.nextText());
        		} 
        		break;
        	case XmlPullParser.END_TAG:
        		if("location".equals(parser.getName()))
        		{
        			list.add(info);
        			info=null;
        		}
        		break;
        	}
        		eventType = parser.next();		    	
        } 	
        return list;
    } 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Baidu SDK is initialized before setContentView, because the layout inflates a
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.showguijihuifang);	
		this.iv_pinganshifu = (ImageView)findViewById(R.id.pinganshifu);
		this.progressbar_running =  (ProgressBar) findViewById(R.id.progressbar_running);
		this.mMapView = (MapView) findViewById(R.id.mapView);
        this.mBaiduMap = mMapView.getMap();
        this.tvtip = (TextView)findViewById(R.id.tvtip);  
        this.tvtip.getBackground().setAlpha(150); 
        this.bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_arrows_new);
        // Marks playback as allowed before any worker thread starts checking the flag.
        PalData.setIbreak("9");
        // The caller must supply these extras; they are shown as a header in tvtip before any
        // download begins.
        final Bundle bundle=getIntent().getExtras();
        s_selected_routineid = bundle.getString("s_selected_routineid");
        s_to = bundle.getString("s_to");
    	s_starttime = bundle.getString("s_starttime");
    	s_stoptime = bundle.getString("s_stoptime");
    	s_target_userid = bundle.getString("s_target_userid");
    	sfromlocation = bundle.getString("sfromlocation");
    	tvtip.setText(s_target_userid+"\r\n"+sfromlocation+"\r\n"+s_to+"\r\n"+s_starttime+"\r\n"+s_stoptime);
	     IfHasNet getunet = new IfHasNet();          
	     snettype  = getunet.getCurrentNetType(getApplicationContext());
	     if(snettype.equals("null"))
		 {
	    	 Toast.makeText(this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();  
		 }
		 else
		 {
			  Thread getdataThread_location = new Thread(new GetDataNetWorkHandler_location());
		      getdataThread_location.start();	//去下载位置信息
			 
		 }		
	  	}
    /**
     * Redraws the whole map for one sample: it clears all overlays, then adds a dot, the full
     * route polyline, a 30 m circle and the arrow marker, and centres the map on the point.
     */
    private void ShowOnMap(String get_sla, String get_slo, String get_sdt,String get_intime, 
    		               String get_routineid,String get_r) 
    {
		marker = null;	
		String slgetlo = get_slo;
		String slgetla = get_sla;		
		// The r value is stored in sr, but the circle size comes from the fixed circleRadius.
		sr = get_r;  //默认的半径	
		circleRadius = 30;		
		// An empty latitude draws nothing and leaves the map as it was.
		if (slgetla.length() > 0)
		{
			Double mLat1 = Double.valueOf(slgetla);
			Double mLon1 = Double.valueOf(slgetlo); 
			point = new LatLng(mLat1, mLon1);
			previousPoint = point;
			currentPoint = previousPoint;
			// Clearing removes the previous marker and circle, so only the newest point keeps them
			// while the polyline is rebuilt from pointstwo.
			mBaiduMap.clear();			
			currentPoint = point;
			// previousPoint and currentPoint are the same point here, so each call appends it
			// twice. After samples A, B, C the list is A,A,B,B,C,C and the line runs A→B→C.
			pointstwo.add(previousPoint);	
			pointstwo.add(currentPoint);	 
	   	 
	   	//创建OverlayOptions属性  
	   	OverlayOptions ooDot = new DotOptions().center(currentPoint).radius(6)   
	   	    .color(0xAAFF0000);  
	   	//在地图上添加该圆点图层  
	   	mBaiduMap.addOverlay(ooDot);  
	   	//创建OverlayOptions属性  
	   	OverlayOptions ooPolyline = new PolylineOptions().width(4)   
	   	    .color(0xAAFF0000).points(pointstwo);  
	   	//在地图上添加该折线图层  
	   	mBaiduMap.addOverlay(ooPolyline); 
	   	LatLng circleCenter = currentPoint;  
	   	// 添加圆  
	   	OverlayOptions ooCircle = new CircleOptions().center(circleCenter)   
	   	    .radius(circleRadius).fillColor(0xAAFFFFE0);
	   	mBaiduMap.addOverlay(ooCircle);
	   	//创建OverlayOptions属性  	   			    
	   	OverlayOptions option = new MarkerOptions().position(currentPoint).icon(bitmap);  
	   	//在地图上添加Marker，并显示  
	   	marker = (Marker) (mBaiduMap.addOverlay(option));	
	   	previousPoint = currentPoint;
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(currentPoint);
		mBaiduMap.animateMapStatus(u);		
		}	
	}
	/**
	 * The MapView lifecycle is forwarded from the activity as the Baidu SDK requires.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	@Override
	protected void onDestroy() {
		// The flag is cleared first so that playback threads stop scheduling more drawing before
		// the map is destroyed.
		PalData.setIbreak("0"); //停止播放线程
		mMapView.onDestroy();
		super.onDestroy();
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			PalData.setIbreak("0");
			finish();
			bRet = true;
			break;		
		} 
		return bRet;
	}
    /**
     * Asks the server to delete the temporary XML file named in sfilenamedelete. On a 200 status
     * the reply goes to myHandler_delete; failures are only logged.
     */
    Runnable networkTask_delete= new Runnable() 
	 {
	   @Override	   
	    public void run() 
	     {      
		    try {		 
		    	String webServiceUrl = "http://service.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
				HttpPost httpRequest = new HttpPost(webServiceUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
	 			params.add(new BasicNameValuePair("xmlfilename", sfilenamedelete  ));//要删除的文件
				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient httpclient = new DefaultHttpClient();
	   						
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					
				sreturn = EntityUtils.toString(httpResponse.getEntity());
								
				Message msg = new Message();
				Bundle data = new Bundle();		
				data.putString("sreturn", sreturn);			
				msg.setData(data);
				myHandler_delete.sendMessage(msg);						   
				}
	 		 }
	 		 catch (Exception e)
	 		 {
	 			 e.printStackTrace();
	 		 }
	   }
		
	 };
	 
		/**
		 * Extracts the string value of the delete reply; neither outcome changes the screen.
		 */
		Handler myHandler_delete = new Handler() {
		 @Override
		 public void handleMessage(Message msg) 
		 {	     	
		 sreturn = msg.getData().getString("sreturn");
		 sreturn = GetXmlValue(sreturn);
		 if(sreturn.equals("0"))
		 {
		 }
		  super.handleMessage(msg);
	   }	
	}; 
	/**
	 * Returns the text of the last element named "string" (matched case-insensitively), so a reply
	 * such as <string>abc</string> gives "abc". Null or blank input, or input with no such
	 * element, gives the initial default, and a parse or IO error gives the exception's text.
	 */
	public String GetXmlValue(String xmlStr)
    {
        String s = "orignal";
                      
        InputStream tInputStringStream = null;

        if (xmlStr != null && !xmlStr.trim().equals(""))
        {
                // getBytes uses the platform charset, while the parser below is told to read
                // UTF-8.
                tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());                
        }
        // 没有内容可解析
        if (tInputStringStream == null)
        	return s;

            XmlPullParser pullParser = Xml.newPullParser(); 
        try{ 
            pullParser.setInput(tInputStringStream, "UTF-8"); //为Pull解释器设置要解析的XML数据   
            int event = pullParser.getEventType();      

            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {               
                        case XmlPullParser.START_TAG: 
                                if(pullParser.getName().equalsIgnoreCase("string")){
                                        s = pullParser.nextText(); 
                          
                                }
                                break;

                 }
                  event = pullParser.next();
            }

            tInputStringStream.close();

        }
        catch (XmlPullParserException ex){
            s = ex.toString();
        }
        catch (IOException ex){
            s = ex.toString();
        }
                
        return s;
    } 
}
