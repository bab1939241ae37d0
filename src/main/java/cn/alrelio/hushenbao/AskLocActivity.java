/*
 * Lets the user pick another member, request that member's location, and see a returned position
 * on a Baidu map. On start, and whenever the list is shown again, it posts the user id to a
 * service whose XML reply names a server file. A worker thread then loads member rows from that
 * file, fills the list, and asks the server to delete the file. Tapping a row sets the target, and
 * askloc posts an ask record whose returned id is passed to ShowAskLocResult. RefreshTask,
 * GetDataNetWorkHandler_get_re and its handler form a result path that parses a "lat;lon;radius"
 * reply and calls ShowOnMap. Network work runs on plain threads and reports to main-thread
 * Handlers, all sharing the sreturn field.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.example.listview_net.Item;
import com.example.listview_net.NetAdapter;
import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AskLocActivity  extends Activity{
	
	/**
	 * Address text shown when the marker is tapped; ShowOnMap sets it from its last argument.
	 */
	private String 		sweizhi;
	/**
	 * Marker icon, loaded once in onCreate and reused on every ShowOnMap redraw.
	 */
	private BitmapDescriptor	bitmap; 
	
	private MapView 	mMapView;
	private BaiduMap 	mBaiduMap;
	private Marker 		marker;
	/**
	 * ShowOnMap sets all three to the same position, used as marker, circle center and camera
	 * target.
	 */
	LatLng 				point,p1,p2;
	
	private ImageView   ivshowon,ivshowoff;

	private ListView    listNet;
	private NetAdapter  adapter;
	private Item 		item;

	private ProgressDialog 	pd_getusers,pd_insert;// 进度条对话框
	private TextView 	sselected,tvtip;

	private String  	sreturn;
	
	/**
	 * iflag counts result requests started; ir is the circle radius in meters, set to 30 in
	 * ShowOnMap.
	 */
	private int			iflag,ir;
	/**
	 * An sstate of "2" blocks askloc. s_target_userid stays empty until a row is tapped. sifdoing
	 * is "DOING" while a result request runs and "DONE" otherwise. saskid is the ask record id
	 * returned by the server.
	 */
	private String 		s_userid,s_target_userid,sstate,sflag,sifdoing,saskid,snettype;
	
	/**
	 * Cancelled by GetDataHandler_get_re once a position or an error reply arrives.
	 */
	private Timer 		timer ;	 	  
	
	private ImageView  	iv_askloc;
	private static final String FILE_NAME = "saveUserNamePwd";
	
	/**
	 * sla, slo and sr hold latitude, longitude and radius text from the last result;
	 * sdeletefilename is the server file to delete once the list has loaded.
	 */
	private String 		sla,slo,sr,sdeletefilename;
	
	/**
	 * Cleared on every redraw together with the map overlays.
	 */
	List<LatLng> pointstwo = new ArrayList<LatLng>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		//初始化百度地图 SDK
        SDKInitializer.initialize(getApplicationContext());
        // The map SDK is initialised on the line above, before setContentView, because the layout
        // inflates a MapView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asklocnew);
        SharedPreferences sp = this.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        
        tvtip=(TextView)findViewById(R.id.tip);
        sstate=sp.getString("state", "");	
        // The launching intent must carry "userid"; it is the asking user sent to both the list
        // service and the ask service.
        s_userid=getIntent().getExtras().getString("userid");

		bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_arrows_new);
		 
    	listNet    =(ListView)findViewById(R.id.adviceListView);
        listNet.setVisibility( View.VISIBLE );
        ivshowon    =(ImageView)findViewById(R.id.showon);
        ivshowoff    =(ImageView)findViewById(R.id.showoff);
        mMapView=(MapView)findViewById(R.id.mapView);
    	iv_askloc   =(ImageView)findViewById(R.id.iv_askloc);
    	sselected   =(TextView)findViewById(R.id.tip);
        s_target_userid="";
        
        // lists is created before the adapter is built from it and before any loading thread can
        // add rows.
        lists = new ArrayList<Item>();
		sflag="N";
		iflag=0;
		sifdoing="DONE";
    	adapter = new NetAdapter(AskLocActivity.this, lists);		
        ivshowon.setVisibility(View.VISIBLE);
        ivshowoff.setVisibility(View.GONE);
        listNet.setVisibility( View.VISIBLE );
        
        IfHasNet ifhasnet=new IfHasNet();
    	snettype=ifhasnet.getCurrentNetType(getApplicationContext());
    	if(snettype.equals("null"))
        {
        	Toast.makeText(AskLocActivity.this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
        }
        else
        {	      
        	// This dialog is dismissed in myHandler after a load, or in networkTask_init's error
        	// path.
        	pd_getusers=new ProgressDialog(this);
        	pd_getusers.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	pd_getusers.setCancelable(true);
        	pd_getusers.setMessage("加载中……");
        	pd_getusers.show();
        	
        	Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
        	getdataThread_u.start(); 
        }
        
        // The row's name view holds the member's phone number (Item.name), which becomes the
        // target for askloc.
        listNet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	TextView textview=(TextView)view.findViewById(R.id.name);
            	s_target_userid=textview.getText().toString(); 			
            	sselected.setText(s_target_userid);
            }
        });
    }
    
    /**
     * Called from the layout. State "2" refuses the request and an empty target asks the user to
     * pick one. Otherwise the ask record is posted on a new thread, and GetDataHandler_insert
     * handles the reply.
     */
    public void askloc(View v)
    { 
    	if(sstate.trim().equals("2")) 
		{
			Toast.makeText(AskLocActivity.this, "亲，鹿费不足15元了，请充值。", Toast.LENGTH_LONG).show();        
		}
		else 
		{
			if(s_target_userid.length()>0)
			{
				pd_insert=new ProgressDialog(this);
				pd_insert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd_insert.setCancelable(true);
				pd_insert.setMessage("加载中……");
				pd_insert.show();
				tvtip.setVisibility(View.GONE);
				Thread getdataThread_insert = new Thread(new GetDataNetWorkHandler_insert());
	        	getdataThread_insert.start(); 	
			}
			else
			{
				Toast.makeText(AskLocActivity.this, "亲，请先选择一位平安鹿成员，然后再进行定位.", Toast.LENGTH_LONG).show();  
			}
		}
    }
    
    /**
     * Shows the list and reloads it; the rows are cleared first so the fresh load in myHandler
     * does not append to old ones.
     */
    public void ShowOnListView(View v)
    { 
        ivshowon.setVisibility(View.VISIBLE);
        ivshowoff.setVisibility(View.GONE);
        listNet.setVisibility( View.VISIBLE );
        
      	IfHasNet ifhasnet=new IfHasNet();
    	snettype=ifhasnet.getCurrentNetType(getApplicationContext());
    	if(snettype.equals("null"))
        {
        	Toast.makeText(AskLocActivity.this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
        }
        else
        {	      
        	pd_getusers=new ProgressDialog(this);
        	pd_getusers.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	pd_getusers.setCancelable(true);
        	pd_getusers.setMessage("加载中……");
        	pd_getusers.show();
        	lists.clear();
        	adapter.notifyDataSetChanged();
        	Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
        	getdataThread_u.start(); 
        }   
    }
    /**
     * Only hides the list; the loaded rows stay in lists for the next time it is shown.
     */
    public void ShowOffListView(View v)
    { 
    	ivshowon.setVisibility(View.GONE);
        ivshowoff.setVisibility(View.VISIBLE);
        listNet.setVisibility( View.GONE);
    }
    
	private List<Item> lists;
	private void init() {
		initList();
	}
	
	private void initList() {
		new Thread(networkTask_init).start();
	}
	
	/**
	 * On a worker thread, sreturn here is the file name set by GetDataHandler_u and is copied to
	 * sdeletefilename for the later delete. Each UserinfoObj from that XML becomes an Item holding
	 * the phone number as name, the nickname as time, and a photo URL built from the trimmed phone
	 * number.
	 */
	Runnable networkTask_init = new Runnable() {
		@Override public void run(){
			try {
				sdeletefilename=sreturn;
				List<Item> got = new ArrayList<Item>();
				List<UserinfoObj>	getusers = UserinfoService.getUserinfo("http://pal-server.example/WebService/xmls/"+sreturn+".xml");
	
				for (UserinfoObj infos : getusers) {
					item = new Item();
					item.name = infos.getPhonenumber();
					item.time = infos.getNicheng();
					item.url = "http://pal-server.example/WebService/images/"+infos.getPhonenumber().trim()+".jpg";
					got.add(item);
				}
				// The new rows are handed to myHandler with what 1 instead of being added here, so
				// the adapter's list only changes on the main thread.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = got;
				myHandler.sendMessage(msg);
			}
			catch(final Exception e){
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					@Override public void run() {
						Toast.makeText(AskLocActivity.this, "err is :"+ e.toString(), Toast.LENGTH_SHORT).show();
						pd_getusers.dismiss();
					}
				});
			}
		}		
	};
	/**
	 * Adds the loaded rows and binds the adapter. With no rows it shows the tip text; otherwise it
	 * starts deleting the server file, so the file is only removed after rows were read from it.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:		
					lists.addAll((List<Item>) msg.obj);
					adapter.notifyDataSetChanged();
					listNet.setAdapter(adapter);
					if(lists.size()==0)
					{
						Toast.makeText(AskLocActivity.this, "亲，没有可定位的用户，或你们没有建立位置关系或对方没有打开位置权限。", Toast.LENGTH_LONG).show();  
						tvtip.setVisibility(View.VISIBLE);
						tvtip.setText("亲，没有可定位的用户，或你们没有建立位置关系或对方没有打开位置权限。");
					}
					else
					{
						new Thread(networkTask_delete).start();
					}
					pd_getusers.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/* 解析服务端返回的XML字符串，取出 string 节点的文本 */
	public String GetXmlValue(String xmlStr) {
		// Returns the text of the last element named string, "orignal" for null or blank input, or
		// the exception text on a parse or read error; GetDataHandler_insert checks for "orignal"
		// to detect an empty reply.
		String temp, tempr="orignal";
		ByteArrayInputStream   tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) 
		{
		tInputStringStream = new  ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return tempr;
	    
	    XmlPullParser pullParser = Xml.newPullParser();
	    try {
	    	pullParser.setInput(tInputStringStream, "UTF-8");
	    	int event = pullParser.getEventType();
	    	while (event != XmlPullParser.END_DOCUMENT) {
	    		switch (event) {
	    		case XmlPullParser.START_TAG:
	    			temp=pullParser.getName();
	    			if(temp.equalsIgnoreCase("string"))
	    			{
	    				tempr=pullParser.nextText();
	    			}
	    			break;
	    		}
	    	event = pullParser.next();
	    	}
	    	tInputStringStream.close();
	    } 
	    catch  (XmlPullParserException e) {
	    	tempr=e.toString();
	    }
	    catch  (IOException e) {
	    	tempr=e.toString();
	    }
	    return  tempr;
	}
	
	/*反地理编码*/
	private void reverseGeoCode(LatLng ptCenter) {
		// Looks up the address of a point; the listener shows it as a toast when the lookup
		// finishes, and without a network only a warning appears.
		IfHasNet ifhasnet=new IfHasNet();
    	snettype=ifhasnet.getCurrentNetType(getApplicationContext());
    	if(snettype.equals("null"))
        {
        	Toast.makeText(AskLocActivity.this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
        }
        else
        {	   
	    	// 创建地理编码检索实例
	    	GeoCoder geoCoder = GeoCoder.newInstance();
	    	OnGetGeoCoderResultListener listener = new  OnGetGeoCoderResultListener() {
	    		@Override
	    		public void onGetGeoCodeResult(GeoCodeResult result) {
	    			if  (result !=  null  &&  result.error == SearchResult.ERRORNO.NO_ERROR) {
	    			}
	    		}	
	    		@Override
	    		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	    			if  (result !=  null  &&  result.error == SearchResult.ERRORNO.NO_ERROR) {
	    			}
	    			Toast.makeText(getApplicationContext(), "所示位置：" + result.getAddress(),  Toast.LENGTH_LONG).show();
	    		}
	    	};
	    	geoCoder.setOnGetGeoCodeResultListener(listener);
	    	geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
        }
	}
	
	/**
	 * Redraws the map for one result. Latitude and longitude text is parsed with Double.valueOf,
	 * so non-numeric text throws NumberFormatException. The circle uses the fixed ir radius of 30
	 * meters.
	 */
	private void ShowOnMap(String get_sla,String get_slo,String get_sdt,String get_r,String get_slocation)
	{
        sweizhi=get_slocation;	
        
    	mBaiduMap = mMapView.getMap();  
        marker = null;  
          
        String  slgetlo=get_slo;
        String  slgetla=get_sla;
        
        ir=30;
        
        // Example: a reply of "31.2;121.5;30" is split in GetDataHandler_get_re and arrives here
        // as latitude 31.2 and longitude 121.5.
        Double mLat1 = Double.valueOf(slgetla); // 纬度
        Double mLon1 = Double.valueOf(slgetlo); // 经度     
        point = new LatLng(mLat1, mLon1);
        p1 = point;
        p2 = p1;
        
        //清空绘制层，如果不清空，那么将留下每次绘制的图案而无法清除。
        pointstwo.clear();
        // The map, its overlays and the point list are all cleared so that only the newest marker
        // and circle remain.
        mBaiduMap.clear();
        mMapView.getOverlay().clear();
        mMapView.invalidate();
        // 添加圈，半径单位是米
        //圈圈的颜色值采用 ARGB 编码，最高 8 位是 Alpha 透明度
		OverlayOptions ooCircle = new CircleOptions().center(p2).radius(ir)
				.fillColor(0xAAFFFFE0);
		// The fill color 0xAAFFFFE0 has alpha 0xAA, 170 of 255, so the circle is partly
		// transparent over the map.
		mBaiduMap.addOverlay(ooCircle);
		// 添加位置图标
		OverlayOptions option1 = new MarkerOptions().position(p1).icon(bitmap);
		marker = (Marker) mBaiduMap.addOverlay(option1);
		// The listener is replaced on each redraw. A tap starts a reverse lookup of p2 and also
		// shows the stored sweizhi text, and returning false lets the map keep its default marker
		// handling.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				reverseGeoCode(p2);    //反地理编码
				Toast.makeText(getApplicationContext(), "所示位置地址:"+sweizhi, Toast.LENGTH_SHORT).show();  
				return false;
			}
		});
		
		// 将地图移到到该经纬度位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
		//地图更新到坐标
		mBaiduMap.animateMapStatus(u);
        
		//显示我的位置
		mBaiduMap.setMyLocationEnabled(true);
        //设置地图层
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        
        // 地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18).build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		// This jumps straight to zoom 18 centred on the point, after the animated move started
		// above.
		mBaiduMap.setMapStatus(mMapStatusUpdate);	
	}
		
	/**
	 * Marks a request in progress so RefreshTask starts no other, then posts saskid; the reply, or
	 * the previous sreturn on a non-200 status, goes to GetDataHandler_get_re.
	 */
	private class GetDataNetWorkHandler_get_re implements Runnable{  
		@Override public void run(){  
    		try {
    			sifdoing="DOING";
        		iflag+=1;
        		String url = "http://pal-server.example/WebService/pal_getre_askloc.asmx/getre_askloc";
        			
        		HttpPost request = new HttpPost(url);
                // 把参数封装成 NameValuePair 类型的数组
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("askid", saskid));
                // 设置请求参数：
    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
                // 创建 HttpClient 实例
                HttpClient client = new DefaultHttpClient();
                // 发送请求
                HttpResponse response = client.execute(request);
                if(response.getStatusLine().getStatusCode() == 200){
                	sreturn = EntityUtils.toString(response.getEntity());
                	// 读取返回的数据：
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", sreturn);
                	msg.setData(data);
                	GetDataHandler_get_re.sendMessage(msg);
                }
                else
                {
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", sreturn);
                	msg.setData(data);
                	GetDataHandler_get_re.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		} 
   	};  
   	
   	/**
   	 * A reply of "1" means no position yet, so the request is marked done and the next RefreshTask
   	 * tick asks again. A reply with ";" after its first character is split into latitude,
   	 * longitude and radius, stops the timer, and draws the map. Anything else stops the timer and
   	 * shows the reply as an error.
   	 */
   	Handler GetDataHandler_get_re = new Handler(){
   		@Override public void handleMessage(Message msg) {
   			AskLocActivity.this.sreturn = msg.getData().getString("sreturn");
			AskLocActivity.this.sreturn =AskLocActivity.this.GetXmlValue(AskLocActivity.this.sreturn);
   			if(sreturn.trim().equals("1"))
			{
				sifdoing="DONE";
    		}
			else if(sreturn.indexOf(";")>0)
			{
				sifdoing="DONE";
				timer.cancel();
				sflag="Y";
				String[] ss = AskLocActivity.this.sreturn.split(";");
				sla=ss[0].toString();
				slo=ss[1].toString();
				sr= ss[2].toString();
				AskLocActivity.this.ShowOnMap(sla,slo,"dt",sr,"get_slocation");
				pd_insert.dismiss();
			}
			else
			{				
				sifdoing="DONE";
				timer.cancel();
				Toast.makeText(AskLocActivity.this, "请求失败。"+AskLocActivity.this.sreturn, Toast.LENGTH_SHORT).show();
				pd_insert.dismiss();
			}
   		}
    };
	
	/**
	 * Posts the asking and target user ids; on a non-200 status it sends null, which GetXmlValue
	 * maps to "orignal" and the handler treats as a failure.
	 */
	private class GetDataNetWorkHandler_insert implements Runnable{  
		@Override public void run(){  
    		try {
        		String url = "http://pal-server.example/WebService/pal_insert_askloc.asmx/insert_askloc";
        			
        		HttpPost request = new HttpPost(url);
                // 把参数封装成 NameValuePair 类型的数组
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("askfrom", s_userid));
                params.add(new BasicNameValuePair("askto", s_target_userid));
                // 设置请求参数：
    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
                // 创建 HttpClient 实例
                HttpClient client = new DefaultHttpClient();
                // 发送请求
                HttpResponse response = client.execute(request);
                if(response.getStatusLine().getStatusCode() == 200){
                	sreturn = EntityUtils.toString(response.getEntity());
                	// 读取返回的数据：
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", sreturn);
                	msg.setData(data);
                	GetDataHandler_insert.sendMessage(msg);
                }
                else
                {
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", null);
                	msg.setData(data);
                	GetDataHandler_insert.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		} 
   	};  
   	
   	Handler GetDataHandler_insert = new Handler(){
   		@Override public void handleMessage(Message msg) {
   			AskLocActivity.this.sreturn = msg.getData().getString("sreturn");
			AskLocActivity.this.sreturn =AskLocActivity.this.GetXmlValue(AskLocActivity.this.sreturn);
   			// A non-empty reply other than "orignal" is taken as the new ask id and passed to
   			// ShowAskLocResult under the key "askid".
   			if(sreturn.length()>0 && !sreturn.equals("orignal"))
			{
   				AskLocActivity.this.pd_insert.dismiss();
   				saskid=AskLocActivity.this.sreturn;
				Intent intent = new Intent(AskLocActivity.this,ShowAskLocResult.class); 
				Bundle bundle = new Bundle(); 
				bundle.putString("askid", saskid);		
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else
			{
				AskLocActivity.this.pd_insert.dismiss();
				Toast.makeText(AskLocActivity.this, "请求失败。", Toast.LENGTH_SHORT).show();
			}
   		}
    };
	
	/**
	 * Posts the user id to the service that prepares the member file; the XML reply names that
	 * file for networkTask_init.
	 */
	private class GetDataNetWorkHandler_u implements Runnable{  
		@Override public void run(){  
    		try {
        		String url = "http://pal-server.example/WebService/pal_get_askloc_users.asmx/get_askloc_users";
        			
        		HttpPost request = new HttpPost(url);
                // 把参数封装成 NameValuePair 类型的数组
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("suserid", s_userid));
                // 设置请求参数：
    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
                // 创建 HttpClient 实例
                HttpClient client = new DefaultHttpClient();
                // 发送请求
                HttpResponse response = client.execute(request);
                if(response.getStatusLine().getStatusCode() == 200){
                	sreturn = EntityUtils.toString(response.getEntity());
                	// 读取返回的数据：
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", sreturn);
                	msg.setData(data);
                	GetDataHandler_u.sendMessage(msg);
                }
                else
                {
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	data.putString("sreturn", null);
                	msg.setData(data);
                	GetDataHandler_u.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		} 
   	};  
   	
   	Handler GetDataHandler_u = new Handler(){
   		@Override public void handleMessage(Message msg) {
   			AskLocActivity.this.sreturn = msg.getData().getString("sreturn");
			AskLocActivity.this.sreturn =AskLocActivity.this.GetXmlValue(AskLocActivity.this.sreturn);
   			// A non-empty parsed reply starts the list load. init reads the file name from
   			// sreturn, so sreturn must not change before networkTask_init copies it.
   			if(sreturn.length()>0)
					{
						init();
					}
   		}
    };
    	
    /**
     * Asks the server to delete the file in sdeletefilename once its rows are loaded; on a non-200
     * status no message is sent.
     */
    Runnable networkTask_delete = new Runnable() {  
        @Override public void run() {  
            try {  
	            String url = "http://pal-server.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";  
	              
	            HttpPost      request = new HttpPost(url);  
	            // 把参数封装成 NameValuePair 类型的数组  
	            List<NameValuePair> params = new ArrayList<NameValuePair>();  
	            params.add(new BasicNameValuePair("xmlfilename", sdeletefilename));	
	            // 设置请求参数：  
	            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));     
	            // 创建 HttpClient 实例  
	            HttpClient client = new DefaultHttpClient();  
	            // 发送请求  
	            HttpResponse response = client.execute(request);  
	            if(response.getStatusLine().getStatusCode() == 200){  
	                // 读取返回的数据：  
	            	sreturn = EntityUtils.toString(response.getEntity());             
	                Message msg = new Message();  
                    Bundle  data = new  Bundle();  
                    data.putString("sreturn", sreturn);  
                    msg.setData(data);  
                    myHandler_delete.sendMessage(msg);  
	            } 
            } catch (Exception e) {  
            e.printStackTrace();  
        	}  
       } 
    }; 
    
    /**
     * Parses the delete reply into sreturn; the list already shown does not depend on the outcome.
     */
    Handler myHandler_delete = new Handler() {  
        @Override
        public void handleMessage(Message msg) {    
            sreturn = msg.getData().getString("sreturn");  
            sreturn =GetXmlValue(sreturn);
            if(sreturn.equals("0"))
            {
            }
            else
            {
            }
            super.handleMessage(msg);  
        }  
    };  

	/**
	 * Each timer tick starts a result request only when sifdoing is "DONE"; a tick that finds
	 * "DOING" starts nothing.
	 */
	class RefreshTask extends TimerTask {  
       @Override
       public void run() {  
			if(sifdoing.equals("DONE"))
			{
				Thread getdataThread_get_re = new Thread(new GetDataNetWorkHandler_get_re());
				getdataThread_get_re.start();
			}
       }  
	}
}
