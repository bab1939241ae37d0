/*
 * Shows on a Baidu map where a user was found for one location request, identified by the "askid"
 * extra. onCreate shows a spinner and starts a background thread. That thread waits three seconds,
 * posts the id to a web service, and passes the response body to a main-thread Handler in a
 * Bundle. The Handler unwraps the XML string with GetXmlValue. It then closes the screen on "1",
 * draws a marker and circle through ShowLocMap on a "lat;lon;radius" answer, or shows the raw
 * text. The fields sreturn, sla, slo and sr are written by both the thread and the Handler.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShowAskLocResult extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BitmapDescriptor bitmap;
	
	private LinearLayout layout;
	private ImageView ivshowon;
	private ImageView ivshowoff;
	private ImageView iv_askloc;
	private TextView sselected;
	private ProgressDialog pd_insert;
	
	private Timer timer;

	private String s_target_userid;
	private String s_userid;
	private String sloc;
	private String snettype;
	private String sweizhi;
	private String sla;
	private String slo;
	private String sreturn;
	private String saskid;
	private String sflag;
	private String sifdoing;
	private String sr;
	/**
	 * double_r holds the parsed radius, and ir holds its integer part, which is the metre value
	 * given to CircleOptions.
	 */
	private Double double_r;
	
	private int iflag;
	private int ir;

	private Marker marker;
	private ListView listNet;
	
	private List<Item> lists;
	private Item item;
	private NetAdapter adapter;

	/**
	 * point and p1 are set by ShowOnMap, and p2 is read there as the circle centre and the
	 * animation target.
	 */
	LatLng point;
	LatLng p1;
	LatLng p2;
	List<LatLng> pointstwo = new ArrayList<LatLng>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        	// The SDK must be initialised before setContentView inflates the MapView in the
        	// layout.
        	SDKInitializer.initialize(getApplicationContext()); 	
		setContentView(R.layout.showasklocresult);
		
		// Throws if the intent has no extras; the id becomes the only form parameter of the query.
		saskid = getIntent().getExtras().getString("askid");
		
		mMapView = (MapView) findViewById(R.id.mapView1);
		bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.location_arrows_new);

			pd_insert = new ProgressDialog(ShowAskLocResult.this);
			// 设置圆形进度都
			pd_insert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 设置是否可以使用取消按钮取消这个进度条
			pd_insert.setCancelable(true);
			pd_insert.setMessage("加载中……");
			// 显示圆形进度都
			pd_insert.show();
		
			Thread getdataThread_get_re = new Thread(
					new GetDataNetWorkHandler_get_re());
			getdataThread_get_re.start();
		



	}

	// 初始化反向地理编码
	private void reverseGeoCode(LatLng latLng) {
		// getCurrentNetType signals no connection with the literal string "null", not a null
		// reference.
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null"))
		{
			Toast.makeText(ShowAskLocResult.this,
					"没有网络连接", Toast.LENGTH_LONG)
					.show();
		}
		else
		{	
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// 获取反向地理编码结果
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				}
				// The address toast runs whether or not the error check above passed.
				Toast.makeText(getApplicationContext(),
						"所示位置：" + result.getAddress(), Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				}
			}
		};
		// 设置反地理编码位置坐标
		geoCoder.setOnGetGeoCodeResultListener(listener);
		ReverseGeoCodeOption op = new ReverseGeoCodeOption();
		op.location(latLng);
		// The result arrives asynchronously in the listener above, not as a return value.
		geoCoder.reverseGeoCode(op);
		}
	}

	private void ShowLocMap(String sla,String slo,String sr)
	{

		// Throws NumberFormatException on non-numeric text. For example, "31.2", "121.4", "50.7"
		// give the point (31.2, 121.4).
		Double mLat1 = Double.valueOf(sla);
		Double mLon1 = Double.valueOf(slo);
		mBaiduMap = mMapView.getMap();
		
		double_r = Double.valueOf(sr);
		// The radius is truncated, not rounded: "50.7" becomes a 50 m circle.
		ir = (new Double(double_r.doubleValue())).intValue();
		
		
		LatLng point = new LatLng(mLat1, mLon1);
		
		
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);

		// 构建CircleOptions对象
		OverlayOptions ooCircle = new CircleOptions().center(point)
		    .radius(ir)
		    .fillColor(0xAAFFFFE0);

		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
		// 添加定位圈
		mBaiduMap.addOverlay(ooCircle);
		
		
		// 显示我的位置
		mBaiduMap.setMyLocationEnabled(true);
		// 普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 设置地图中心点以及缩放级别
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		
	}
	
	/**
	 * Unlike ShowLocMap, this uses a fixed 30 m radius; get_r is only stored into sr, and get_sdt
	 * and get_slocation are not read.
	 */
	private void ShowOnMap(String get_sla,String get_slo,String get_sdt,String get_r,String get_slocation) {

		mBaiduMap = mMapView.getMap();
		marker = null;

		final String slgetlo = get_slo;
		final String slgetla = get_sla;

		sr = get_r;
		ir = 30;

		Double mLat1 = Double.valueOf(slgetla);
		Double mLon1 = Double.valueOf(slgetlo);

		point = new LatLng(mLat1, mLon1);
		p1 = point;

		// The circle and the animation below use the field p2, while the marker and the final
		// zoom-18 status use the given point.
		OverlayOptions ooCircle = new CircleOptions().center(p2).radius(ir)
				.fillColor(0xAAFFFFE0);

		// 添加定位圈
		mBaiduMap.addOverlay(ooCircle);

		OverlayOptions option1 = new MarkerOptions().position(p1).icon(bitmap);
		// The returned overlay is cast to Marker and kept in the marker field.
		marker = (Marker) mBaiduMap.addOverlay(option1);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
		mBaiduMap.animateMapStatus(u);

		// 显示我的位置
		mBaiduMap.setMyLocationEnabled(true);
		// 普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 设置地图中心点以及缩放级别
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);

	}

	/**
	 * Returns the text of the last <string> element. For example, "<string>31.2;121.4;50</string>"
	 * yields "31.2;121.4;50". Null or blank input returns "orignal", and a parse failure returns
	 * the exception text instead.
	 */
	public String GetXmlValue(String xmlStr) {
        String value="orignal";
        ByteArrayInputStream tInputStringStream = null;
        if (xmlStr != null && !xmlStr.trim().equals("")) {
            // getBytes uses the platform charset, while the parser below is told UTF-8.
            tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
        }
        // 没有内容可解析
        if (tInputStringStream == null)
        	return value;
        XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        try {
            pullParser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // nextText moves the parser to the matching end tag, so the next() call
                        // below continues after it.
                        if (pullParser.getName().equalsIgnoreCase("string"))
                        {
                            value = pullParser.nextText();
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        break;

                }
                eventType = pullParser.next();
            }
            tInputStringStream.close();
        } catch (XmlPullParserException e) {
            value = e.toString();

        } catch (IOException e) {
            value = e.toString();
        } 
        return value;
    }
	
	/**
	 * Created on the activity's main thread, so handleMessage can touch views and the
	 * ProgressDialog.
	 */
	Handler GetDataHandler_get_re = new Handler() {
		public void handleMessage(Message msg) {
			// A message from sendEmptyMessage has an empty Bundle, so this gives null and
			// GetXmlValue turns it into "orignal".
			sreturn = msg.getData().getString("sreturn");
	   		  sreturn=GetXmlValue(sreturn);
		        // The service answers "1" when the request has expired; the spinner is dismissed
		        // before finish so the dialog is not left attached.
		        if (sreturn.trim().equals("1"))
		        {
		        	Toast.makeText(ShowAskLocResult.this,
		        			"请求超时，请重新定位。", Toast.LENGTH_SHORT).show();
		        	pd_insert.dismiss();
		 		    ShowAskLocResult.this.finish();
		        }
		 		else if(sreturn.indexOf(";")>0)
	        	{
	        	
	        	    // Expects at least three parts, latitude;longitude;radius. A semicolon at
	        	    // index 0 fails the check above and falls to the error branch.
	        	    String[] ss=sreturn.split(";");
	        	    sla=ss[0].toString();
	        	    slo=ss[1].toString();
	        	    sr=ss[2].toString();
	        	    
	        	    ShowLocMap(sla,slo,sr);
	        		pd_insert.dismiss();
	        	}	
		        else
		        {
		        	   // Reached for "orignal", for exception text and for any other service
		        	   // answer.
		        	   sifdoing="DONE";
	        		   Toast.makeText(ShowAskLocResult.this,
				        			"请求超时。"+sreturn, Toast.LENGTH_SHORT).show();
	        		   pd_insert.dismiss();
		        }
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must follow the activity lifecycle, so each callback forwards to it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// The marker icon is released only after the map that used it is destroyed.
		bitmap.recycle();
	}

	private class GetDataNetWorkHandler_get_re implements Runnable {
		public void run() {
			try {
				// Delays the only query by three seconds; there is no retry, so an unfinished
				// answer reaches the else branch of the Handler.
				Thread.sleep(3000);
				// 向服务器查询定位请求的结果
				String url = "http://app.example/WebService/pal_getre_askloc.asmx/getre_askloc";
				HttpPost request = new HttpPost(url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("askid",
						saskid));

				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 发送请求并等待响应
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Only a 200 response updates sreturn; otherwise the previous value, initially
				// null, is sent.
				if (response.getStatusLine().getStatusCode() == 200) {
					// 若状态码为200 ok
					sreturn = EntityUtils.toString(response.getEntity());

					// 设置回调信息
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_get_re.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sreturn", sreturn);
					message.setData(bundle);
					GetDataHandler_get_re.sendMessage(message);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// An empty message makes the Handler take its error branch, so the spinner is
				// still dismissed.
				GetDataHandler_get_re.sendEmptyMessage(0);
			}

		}

	}

	
	
	
}
