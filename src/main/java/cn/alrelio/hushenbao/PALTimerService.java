/*
 * A started service locates the device once per start, uploads the fix as a form POST and
 * broadcasts it to receivers of the cn.alrelio.hushenbao.RECEIVER action. onStartCommand posts
 * START to a private worker thread, whose handler calls getLoc to build and start a
 * LocationClient. Fixes arrive in MyLocationListener. It fills the shared string fields (sla, slo,
 * sr, SLocation) that WriteData reads. A satellite fix first goes through reverseGeoCode, whose
 * callback does the upload and broadcast. Every other fix is uploaded and broadcast at once.
 * onDestroy posts STOP, so teardown runs on the same thread after any pending START.
 */
package cn.alrelio.hushenbao;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PALTimerService extends Service {


    private static final String FILE_NAME = "saveUserNamePwd";
    public SimpleDateFormat format;
    /**
     * sla, slo, sr, snowdt, SLocation and suserid are written by onStartCommand and the location
     * listener and read later by WriteData. Each upload therefore sends whatever they hold at that
     * moment.
     */
    public String sreturn;
    public String sroutineid;
    public String sdt;

    public static final int MAX_PROGRESS = 100;
    private NotificationManager nMgr;
    public int iCount;

    public String suserid;

    public NotificationManager PALnotificationManager;


    public int ir;
    private float fr;
    public String sr;
    public String sla;
    public String slo;
    public String snowdt;
    public String s_weixing_address;
    private String sgetadd;
    private String slocation;
    public String s_get_routineid;
    public String SLocation;
    public Double dla;
    public Double dlo;

    public Date dt;

    public Double La;  //纬度
    public Double Lo;  //经度

    public String pla;
    public String plo;


    /**
     * Message codes for ServiceHandler.
     */
    private static final int START = 0;
    private static final int STOP = 1;
    private int progress = 0;

    public String str;

    private long mtime;
    public MapView mapView = null;
    /**
     * The handler is bound to the HandlerThread looper built in onCreate, so START and STOP
     * messages run one at a time, in posting order, off the main thread.
     */
    private Handler handler;
    private Looper looper;
    MyLocationData locData;


    private Double mLat1 = 0.0;
    private Double mLon1 = 0.0;


    LatLng point;


    public  GeofenceClient  mGeofenceClient;

    public TextView mLocationResult,logMsg;

    public TextView trigger, Slat, Slot,exit;


    private BDLocation location;


    /**
     * One Intent object is reused for every broadcast, so extras from earlier fixes stay on it
     * unless a later put overwrites the same key.
     */
    private Intent intent1 = new Intent("cn.alrelio.hushenbao.RECEIVER");


    public Vibrator mVibrator;


    // 定位相关
    private LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;


    public boolean isNETOK;


    @Override
    public void onCreate() {
        super.onCreate();

        suserid = "sys-userid";   //system
        sroutineid = "sys-routineid";
        PALnotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // A fresh thread and looper per service instance; stop quits this looper, and the next
        // service creation builds a new one.
        HandlerThread thread = new HandlerThread("PALTimerService", 5);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    public void getLoc() throws ClientProtocolException, IOException {

        // 定位初始化
        SDKInitializer.initialize(getApplicationContext());

        if (mLocationClient != null) mLocationClient.stop(); // 再次开始时先停掉上一个定位客户端
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener); //注册监听函数
        InitLocation();

        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }

        if (mLocationClient != null && mLocationClient.isStarted())
            mLocationClient.requestLocation();

    }


    /**
     * Uploads the current fields as UTF-8 form data. The routine id comes from PalData at call
     * time, not from the sroutineid field. The response is not read. Only
     * UnsupportedEncodingException is caught here; other IOExceptions, including
     * ClientProtocolException, go back to the caller, and every caller in this class catches and
     * logs them.
     */
    public void WriteData() throws ClientProtocolException, IOException {

        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        String url = "http://api.example/WebService/writedata.asmx/WriteLocation";


        HttpPost request = new HttpPost(url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();


        params.add(new BasicNameValuePair("sla", this.sla));
        params.add(new BasicNameValuePair("slo", this.slo));
        params.add(new BasicNameValuePair("sdt", this.snowdt));
        params.add(new BasicNameValuePair("slocation", this.SLocation));
        params.add(new BasicNameValuePair("suserid", this.suserid));
        params.add(new BasicNameValuePair("sroutineid", PalData.getRoutineId()));
        params.add(new BasicNameValuePair("sr", this.sr));


        try {

            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            new DefaultHttpClient().execute(request);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Zero maps to the literal "0"; any other epoch-millisecond value is formatted in the device's
     * local time zone.
     */
    public String gettimest(long mtime) {

        String st;
        st = "0";


        if (mtime != 0) {
            st = DateFormat.format("yyyy-MM-dd kk:mm:ss", mtime).toString();
        }

        return st;


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @SuppressWarnings("static-access")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The service only locates when the shared start flag is exactly "1"; any other value ends
        // the service right away.
        if (PalData.GET_StartByUser().equals("1"))
        {


            // The timestamp marks when the command arrived, not when a fix is obtained, and it is
            // what WriteData sends as sdt.
            long mtime = System.currentTimeMillis();
            this.snowdt = gettimest(mtime);

            // Requires the start intent to carry extras with a "userid" string; that value
            // replaces the default set in onCreate.
            suserid = intent.getExtras().getString("userid");
            handler.sendEmptyMessage(START);

        } else {
            stopSelf(); // onDestroy 里的 STOP 结束线程，下次开始时重新创建
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until someone starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Cancels notification id 0, detaches the listener before stopping the client, then quits the
     * looper. After this no further handler messages are processed on this thread.
     */
    public void stop() {

        PALnotificationManager.cancel(0);
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mMyLocationListener);
            mLocationClient.stop();
        }
        looper.quit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
                    try {
                        getLoc();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                case STOP:
                    stop();
                    break;
            }
        }
    }

    /**
     * A new GeoCoder and listener are made for each satellite fix, and the address arrives
     * asynchronously. Clearing s_weixing_address first means a failed lookup cannot reuse the
     * previous address.
     */
    private void reverseGeoCode(LatLng ptCenter) {
        s_weixing_address = "";
        GeoCoder geoCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener;
        listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetReverseGeoCodeResult(
                    ReverseGeoCodeResult result) {
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    s_weixing_address = "没有获取到位置描述";
                } else {
                    s_weixing_address = result.getAddress();
                }

                // The satellite prefix is added only here. Network fixes get their own prefix in
                // the location listener, so receivers and the server can tell the sources apart.
                SLocation = "卫星定位:" + s_weixing_address;

                // 卫星定位的位置描述到了才上传和广播
                try {
                    WriteData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                intent1.putExtra("sb", SLocation);
                sendBroadcast(intent1);

            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                // forward geocoding is not used
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
    }

    /**
     * Called by the location client for each fix. The radius is truncated to an int for sr and the
     * broadcast; for example, 35.7 becomes 35 and is sent as "35". Latitude and longitude are
     * stored both as Doubles and as their toString text, e.g. 31.2304 becomes "31.2304".
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            fr = location.getRadius();
             ir = (int)location.getRadius();
             sr = String.valueOf(ir);


            StringBuffer sb = new StringBuffer(256);
            sb.append("BdiDu time : ");
            sb.append(location.getTime());

            sb.append("||MobileRquestTime:"+snowdt);

            sb.append("|| error code : ");
            sb.append(location.getLocType());
            sb.append("||latitude : ");

            La = location.getLatitude();
            pla = La.toString();
            sla = pla;


            sb.append(sla);
            sb.append("||lontitude : ");

            Lo = location.getLongitude();
            plo = Lo.toString();
            slo = plo;

            sb.append(slo);
            sb.append("||radius : ");
            sb.append(location.getRadius());

            // A satellite fix hands the address lookup, upload and broadcast to reverseGeoCode. A
            // network fix sets SLocation from the address string with a prefix. For any other
            // type, SLocation keeps whatever it held from an earlier fix.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {

                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\ndirection : ");
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());

                mLat1 = La;
                mLon1 = Lo;
                point = new LatLng(mLat1, mLon1);

                reverseGeoCode(point);


            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());

                // Overwritten four lines below by the prefixed form; only the prefixed string is
                // uploaded.
                SLocation = location.getAddrStr();

                sb.append("\noperationers : ");
                sb.append("基站定位" + location.getOperators());
                SLocation = "基站定位" + location.getAddrStr();

            }


            if (location.getLocType() != BDLocation.TypeGpsLocation) { // 卫星定位在反地理编码回调里上传
                try {
                    WriteData();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }





                // The bundle is attached for every fix type, but the broadcast is skipped for
                // satellite fixes. For those, reverseGeoCode sends the same intent after adding
                // "sb".
                Bundle bundle = new Bundle();
                bundle.putString("sb", SLocation);
                bundle.putString("lo", plo);
                bundle.putString("la", pla);
                bundle.putDouble("dla", La);
                bundle.putDouble("dlo", Lo);
                bundle.putInt("ir", ir);


                intent1.putExtras(bundle);
                if (location.getLocType() != BDLocation.TypeGpsLocation)
                    sendBroadcast(intent1);

            Log.i("BaiduLocationApiDem", sb.toString());


        }


    }



    /**
     * Builds a second option that replaces the one from getLoc: high-accuracy mode, bd09ll
     * coordinates, address lookup, and a scan span. The span starts at 1000 and becomes 500 when
     * the string parses, so requests repeat every 500 ms; 1000 is kept only if parsing throws.
     */
    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setProdName("爬山虎护身宝");
        int span;
        span = 1000;
        try {
            span = Integer.valueOf("500");
        } catch (Exception e) {
            // keep the default span
        }
        option.setScanSpan(span);//设置发起定位请求的间隔时间
        option.setIsNeedAddress(true);




        mLocationClient.setLocOption(option);
    }

}
