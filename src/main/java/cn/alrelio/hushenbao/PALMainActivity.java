/*
 * Runs the app's main screen, a three-page pager: the first page holds a new-message badge, the
 * second a Baidu map, and the third the nickname, balance and account state read from shared
 * preferences. A mode string, iwhois, is set from the routine activity's result and decides what
 * the start and stop buttons do. Mode "1" registers a routine with the web service and then
 * schedules a repeating alarm to PALAutoReceiver; mode "2" schedules one to
 * PALJianKongAutoReceiver. Each web call runs on a worker thread and passes the raw XML reply
 * through a Bundle to a main-thread Handler, which unwraps it with GetXmlValue. Broadcasts from
 * the receivers reach MsgReceiver, which redraws the map trail from the shared p1, p2 and
 * pointstwo fields.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Base64;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.example.test.IfHasNet;
import com.mrwujay.cascade.activity.MainActivity;
import com.tutor.update.UpdateManager;
import com.tutor.update.UpdateManagerAutoLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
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

/**
 * Most fields are written by click listeners, broadcast receivers and Handler callbacks on the
 * main thread, and read by the worker Runnables. iwhois takes the values "00" (no routine chosen),
 * "1" or "2", and is reset to "00" after each stop.
 */
public class PALMainActivity extends Activity {
	/**
	 * Set in onCreate, so it always points at the most recently created instance of this activity.
	 */
	public static PALMainActivity instance = null;
	private LinearLayout mCloseBtn;
	private LinearLayout mClose;
	private Context mCon;
	private View layout;
	private PopupWindow menuWindow;
	private NoScrollViewPager mTabPager;
	private ImageView mTabImg;// 动画图片
	private ImageView mTab1, mTab2, mTab3;
	private TextView tv_ivTitleName, tvtip, tvpower;
	private ImageButton startLocation2;
	private ImageButton bt_set_routine1;
	private ImageView mHeadpic, mMeHeadPic;
	private MapView mMapView;
	/**
	 * Static so that the static GetDataHandler_nicheng can write the fetched nickname into it
	 * without an activity reference.
	 */
	private static TextView tv_nc;
	private ProgressDialog pd;
	private FrameLayout fl_showmessage, fl_newmessage;
	private BaiduMap mBaiduMap;
	private Button btfenxiang;
	private MsgReceiver msgReceiver, msgReceiver_jiankong;
	private TextView bt_set_routine, startLocation, tv_tip, tv_title,
			tv_jine,tv_phonenumber, tv_tolocation, tv_newmessage;// 开始位置上报
	private Button bt_cutpicture;
	private ProgressBar pb_run;
	// 页卡指示位置
	private int zero = 0;
	/**
	 * Screen width divided by three, the x offset of the second tab; two is the offset of the
	 * third tab. For a 1080-pixel screen, one is 360 and two is 720.
	 */
	private int one;
	private int two;
	private int notei = 0;
	private int icolor = 0;
	/**
	 * Index of the page currently shown; onPageSelected reads it as the start of the indicator
	 * animation and then updates it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private boolean menu_display = false;
	private Double mLat1 = 0.0;
	private Double mLon1 = 0.0;
	private float fr;// 半径
	/**
	 * isetroutine is 99 once a mode-"2" result has been applied, and onResume then keeps the other
	 * user's nickname in the title. ir is the accuracy radius, in metres, used for the circle
	 * overlays.
	 */
	private int isetroutine, ir;
	private ProgressDialog pd_savepic, pd_token, pd_getyue, pd_ifhasroutine,
			pd_tuijian, pd_getloc;
	private String hasroutine;
	private String slagetfromservice;
	/**
	 * Longitude and latitude strings from the last RECEIVER broadcast, parsed with Double.valueOf
	 * before drawing.
	 */
	public String slgetlo = "1", slgetla = "0";
	private String sr, slocation, sfromlocation, sif1st, sstate, s_get_yue,
			smycity, scityname;
	private String sjiange, smessagecount;
	public String s_weixing_address;
	private String iwhois,
			susername, sweizhi,sloo,slaa,sdt, sroutineid, sroutinejj, sjkid, sifend, sgetnicheng,sgetphonenumber,stolocation,snowdt,SLocation;
	/**
	 * Holds the reply shared between the static nickname Runnable and the static handler.
	 */
	private static String s_re;
	/**
	 * am and sender belong to the mode-"1" upload alarm started in runa; am2 and sender2 belong to
	 * the mode-"2" alarm started from the start button. Both pairs are cancelled by the pb_run
	 * click.
	 */
	private AlarmManager am, am2;
	private PendingIntent sender, sender2;
	public int i_jiange;
	// 地图
	public MyLocationListener mMyLocationListener;
	private LocationClient mLocationClient;
	/**
	 * p1 is the previous trail point and p2 the newest. Each later update appends the pair (p1,
	 * p2) to pointstwo, so the list grows by two per point: after fixes A, B and C it holds A, B,
	 * B, C.
	 */
	LatLng p1;
	LatLng p2;
	private Marker marker;
	LatLng point;
	List<LatLng> pointstwo = new ArrayList<LatLng>();
	BitmapDescriptor mCurrentMarker;
	private OverlayOptions ooPolyline;
	private BitmapDescriptor bitmap;
	/**
	 * When true, the next incoming point starts a new trail instead of extending the old one. The
	 * start and stop buttons set it back to true.
	 */
	boolean isFirstLoc = true;
	MyLocationData locData;
	public String sSourceId, sTargetId;
	private static String snicheng;
	private Handler pic_hdl, pic_hdl_me, pic_hd1_me2;
	private Bitmap myimg;
	public Button btexit;
	private Thread getdataThread_w_r;
	private TextView tvleft;
	/**
	 * Overwritten in onCreate with the stored token; sent to the routine and token web methods.
	 */
	public  String s_token = "default";
	public String slajson, slojson, sreturn, sla, slo, syue;
	/**
	 * Static because the static nickname Runnable posts it.
	 */
	private static String suserid;
	/**
	 * Name of the shared-preferences file holding username, state, token, nicheng and yue. The
	 * new-message handler writes state back to it.
	 */
	private static final String FILE_NAME = "saveUserNamePwd";
	private Bitmap btpic;
	public Double La, Lo, dlotemp, dlatemp, dlo, dla;
	public String la, lo, pla, plo;
	public boolean isJP;
	public String snettype;
	private TextView tvstate;
	private BroadcastReceiver batteryInfoReceiver;// 电量广播接受者
	public boolean isNETOK;
	private String stuijianma;
	private LayoutInflater inflater;
	private UpdateManager mUpdateManager;

	static ByteArrayOutputStream baos = null;
	private String sbundle64string;
	public String uploadBuffer;

	/**
	 * Request codes for startActivityForResult, switched on in onActivityResult. Both the gallery
	 * pick and the crop after a camera shot return under PIC_FROM_LOCALPHOTO, so they share one
	 * decoding branch.
	 */
	private final int PIC_FROM_CAMERA = 1;// 照相
	private final int PIC_FROM_LOCALPHOTO = 0;// 本地相册
	private Uri photoUri;
	private final int SET_RESULT = 2;
	private final int PAY_RESULT = 4;
	protected static final int CODE_REQUEST_CAPTURE_IMAGE = 0;

	private void spandTimeMethod() {
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The map SDK has to be initialised before setContentView inflates the layout that
		// contains the MapView.
		SDKInitializer.initialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		PALMainActivity.instance = this;
		mCon = this;
		setContentView(R.layout.mymainbottom);

		UpdateManagerAutoLogin mUpdateManagerautologin;
		// Runs the auto-login version check as soon as the screen opens; btn_update builds a
		// separate UpdateManager on demand.
		mUpdateManagerautologin = new UpdateManagerAutoLogin(this);
		// 调用UpdateManagerAutoLogin中的checkUpdateInfo（）方法
		mUpdateManagerautologin.checkUpdateInfo();

		// These defaults put the screen in mode "00" with no routine. sif1st "1" makes the first
		// location fix draw without clearing the map. i_jiange 2 is the upload interval in seconds
		// until a routine result replaces it.
		isetroutine = 0;
		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME, 0);
		suserid = sharedPreferences.getString("username", "");
		sstate = sharedPreferences.getString("state", "");
		s_token = sharedPreferences.getString("token", "");
		snicheng = sharedPreferences.getString("nicheng", "");
		PalData.SET_HeadNicheng(snicheng);
		PalData.SET_NICHENG(snicheng);
		syue = sharedPreferences.getString("yue", "");
		sif1st = "1";
		PalData.SET_LocServiceState("CLOSE");
		PalData.SET_StartByUser("0");
		iwhois = "00";
		susername = suserid;
		scityname = "a";
		smycity = "my now city";
		hasroutine = "0";
		i_jiange = 2;
		mCon = this;
		// 底部新消息红点
		fl_newmessage = (FrameLayout) findViewById(R.id.fl_newmessage);
		tv_newmessage = (TextView) findViewById(R.id.tv_mestip_bottom);
		PalData.setIfHasRun("STOP");
		PalData.setUserid(suserid);
		mTabPager = (NoScrollViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new myOnPageChangeListener());

		// 获取屏幕宽度，3分屏
		one = getWindowManager().getDefaultDisplay().getWidth() / 3;// 获取屏幕分辨率宽度
		// The indicator is half a third wide. onPageSelected places it at a quarter of a third
		// into each tab, which centres it: with one = 360 it spans 90 to 270 pixels.
		two = one * 2;
		mTabImg = (ImageView) findViewById(R.id.img_tab_now);
		ViewGroup.LayoutParams params = mTabImg.getLayoutParams();
		params.width = one / 2;
		mTabImg.setLayoutParams(params);
		// 页按钮
		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab2 = (ImageView) findViewById(R.id.img_address);
		mTab3 = (ImageView) findViewById(R.id.img_friends);
		mTab1.setOnClickListener(new myOnClickListener(0));
		mTab2.setOnClickListener(new myOnClickListener(1));
		mTab3.setOnClickListener(new myOnClickListener(2));

		LayoutInflater inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.palfind, null);
		View view2 = inflater.inflate(R.layout.main_tab_weixin, null);
		View view3 = inflater.inflate(R.layout.main_tab_settings, null);

		// The list order is the tab order 0, 1, 2 used by myOnClickListener. It is final because
		// the adapter below captures it.
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);

		tv_tip = (TextView) view1.findViewById(R.id.tv_mestip);
		tv_jine = (TextView) view3.findViewById(R.id.jine);
		tv_phonenumber = (TextView) view3.findViewById(R.id.phonenumber);
		tv_phonenumber.setText(PalData.getUserid());
		tv_jine.setText(syue);
		PalData.SET_YUE(syue);

		tvstate = (TextView) view3.findViewById(R.id.state);// 状态
		// The stored state codes map to status texts: "0" normal, "1" trial, "2" balance too low;
		// any other value shows an error text. The new-message handler can later rewrite both the
		// stored value and this text.
		if (sstate.trim().equals("0")) {
			tvstate.setText("我的鹿况:正常");
		} else if (sstate.trim().equals("1")) {
			tvstate.setText("我的鹿况:试用期");
		} else if (sstate.trim().equals("2")) {
			tvstate.setText("我的鹿况:鹿费不足了");
		} else {
			tvstate.setText("状态:异常，请联系平安鹿客服.");
		}
		tv_nc = (TextView) view3.findViewById(R.id.nicheng);
		tv_nc.setText(snicheng);
		tv_ivTitleName = (TextView) view2.findViewById(R.id.ivTitleName);
		tv_ivTitleName.setText(snicheng);

		// MsgReceiver checks the action itself, so one class serves both registrations. Both
		// receivers are unregistered in onDestroy.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.alrelio.hushenbao.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);

		fl_showmessage = (FrameLayout) view1.findViewById(R.id.newshowmenssage);

		msgReceiver_jiankong = new MsgReceiver();
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("cn.alrelio.hushenbao.JianKongIntent");
		registerReceiver(msgReceiver_jiankong, intentFilter1);

		// Placeholder text for the SOS location until a real position is known.
		PalData.setSosLocation("尚未获得位置信息.");
		startLocation = (TextView) view2.findViewById(R.id.ivTitleBtnRigh);
		tvtip = (TextView) view2.findViewById(R.id.tvtip);
		mHeadpic = (ImageView) view2.findViewById(R.id.iv_pic);
		mHeadpic.setImageResource(R.drawable.ic_launcher);
		mMapView = (MapView) view2.findViewById(R.id.mapView);

		tv_title = (TextView) view2.findViewById(R.id.ivTitleName);
		tv_tolocation = (TextView) view2.findViewById(R.id.tv_tolocation);
		tv_tolocation.setText(suserid);
		mBaiduMap = mMapView.getMap();

		bt_set_routine = (TextView) view2.findViewById(R.id.ivTitleBtnLeft);
		tv_tip = (TextView) view1.findViewById(R.id.tv_mestip);
		// Alpha 150 of 255 makes the routine tip box partly see-through over the map.
		tvtip.getBackground().setAlpha(150);
		tvtip.setVisibility(View.GONE);
		bt_cutpicture = (Button) view2.findViewById(R.id.ljdw);
		btfenxiang = (Button) view2.findViewById(R.id.fenxiang);
		pb_run = (ProgressBar) view2.findViewById(R.id.progressbar_running);
		btfenxiang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// 图标
		bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.location_arrows_new);
		// Returns the map page to mode "00": it restores the user's own nickname and id, reloads
		// the head picture and asks for a fresh location fix, which redraws the marker.
		bt_cutpicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					isetroutine = 0;
					iwhois = "00";
					scityname = "a";
					smycity = "my now city";
					hasroutine = "0";
					tv_ivTitleName.setText(snicheng);
					tv_tolocation.setText(suserid);
					Thread t_me2;
					t_me2 = new LoadPicThread_me();
					t_me2.start();
					getLoc();
					tvtip.setVisibility(View.GONE);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		// The stop control. In mode "1" it cancels the upload alarm and, when a network is
		// present, tells the server on a worker thread that the routine stopped. In mode "2" it
		// cancels the mode-"2" alarm and broadcasts PALJianKong_STOP to its receiver. Either way
		// the mode ends as "00". am and sender exist only after runa has run, which happens before
		// pb_run becomes visible.
		pb_run.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasroutine = "1";
				PalData.SET_StartByUser("0");
				isFirstLoc = true;
				if (iwhois.equals("1")) {
					// 停止
					pb_run.setVisibility(View.GONE);
					startLocation.setVisibility(View.VISIBLE);
					scityname = "a";
					sroutineid = "null";
					PalData.setIfHasRun("STOP");
					am.cancel(sender);
					bt_cutpicture.setVisibility(View.VISIBLE);
					IfHasNet ifhasnet = new IfHasNet();
					snettype = ifhasnet
							.getCurrentNetType(getApplicationContext());
					if (snettype.equals("null")) {
						Toast.makeText(PALMainActivity.this, "亲，没联网哟.",
								Toast.LENGTH_LONG).show();
					} else {
						new Thread(runa_writestop).start();
						tvtip.setText(tvtip.getText().toString()
								+ "\r\n<亲，位置上传服务停止.>");
						Toast.makeText(getApplicationContext(), "亲，位置上传服务停止。",
								Toast.LENGTH_SHORT).show();
					}
				}
				if (iwhois.equals("2")) {
					// 停止
					pb_run.setVisibility(View.GONE);
					startLocation.setVisibility(View.VISIBLE);
					am2.cancel(sender2);
					Intent intent2 = new Intent();
					intent2.setClass(PALMainActivity.this,
							PALJianKongAutoReceiver.class);
					intent2.setAction("PALJianKong_STOP");
					PALMainActivity.this.sendBroadcast(intent2);
					tvtip.setText(tvtip.getText().toString()
							+ "\r\n<亲，位置监护服务被中止>");
					Toast.makeText(getApplicationContext(), "亲，位置监护服务被中止。",
							Toast.LENGTH_SHORT).show();
				}
				iwhois = "00";
			}
		});
		// The start control needs a network. Mode "2" starts its repeating alarm at once, firing
		// every 10000 ms from now. Mode "1" first posts the routine to the server, and only a
		// reply of "0" makes GetDataHandler_write_routine start the alarm. Mode "00" only shows a
		// hint to set a routine first.
		startLocation.setOnClickListener(new OnClickListener() {
			// 开始定位
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				PalData.setIfHasRun("RUNNING");
				PalData.SET_StartByUser("1");
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null")) {
					Toast.makeText(PALMainActivity.this, "亲，没联网哟.",
							Toast.LENGTH_LONG).show();
				} else {
					isFirstLoc = true;
					icolor++;

					if (iwhois.equals("2")) {
						pb_run.setVisibility(View.VISIBLE);
						startLocation.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "亲，开始运行",
								Toast.LENGTH_SHORT).show();
						Intent intent2 = new Intent("cn.alrelio.cn.alarm2");
						intent2.setClass(PALMainActivity.this,
								PALJianKongAutoReceiver.class);
						intent2.setAction("PALJIANKONG");
						sender2 = PendingIntent.getBroadcast(
								PALMainActivity.this, 0, intent2, 0);
						am2 = (AlarmManager) getSystemService(ALARM_SERVICE);
						am2.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								android.os.SystemClock.elapsedRealtime(), 10000,
								sender2);
					}
					if (iwhois.equals("1")) {
						getdataThread_w_r = new Thread(
								new GetDataNetWorkHandler_write_routine());
						getdataThread_w_r.start();
					}
					if (iwhois.equals("00")) {
						Toast.makeText(getApplicationContext(),
								"亲，请先点击左上角进行路线设置.", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
		// Blocked while the state is "2". Otherwise it refreshes the location so reverseGeoCode or
		// the listener can fill sfromlocation, sets mode "1" in advance and opens the routine
		// picker. Because the fix arrives asynchronously, the bundle may carry the previous
		// sfromlocation. The picker's SET_RESULT reply can change the mode to "2".
		bt_set_routine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sstate.trim().equals("2")) {
					Toast.makeText(PALMainActivity.this, "亲，鹿费不足15元了，请充值.",
							Toast.LENGTH_LONG).show();
				} else {
					try {
						getLoc();
						iwhois = "1";
						Intent intent = new Intent(PALMainActivity.this,
								MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("userid", suserid);
						bundle.putString("fromlocation", sfromlocation);
						intent.putExtras(bundle);
						startActivityForResult(intent, SET_RESULT);
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		// Pages are never rebuilt: instantiateItem and destroyItem only add or remove the same
		// three views from the list, so the fields bound to their children stay valid.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		mTabPager.setAdapter(mPagerAdapter);
		// Opens on the map page, index 1.
		mTabPager.setCurrentItem(1);
		mMeHeadPic = (ImageView) view3.findViewById(R.id.me_head);
		// Created before the network check because bt_cutpicture starts LoadPicThread_me even when
		// the screen was opened offline.
		pic_hdl_me = new PicHandler_me(); // 离线打开后点立即定位也要用到
		// 有网络时加载头像并定位
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟.", Toast.LENGTH_LONG).show();
		} else {
			// getLoc only asks for a fix and returns, so the dismiss below runs almost at once.
			// MyLocationListener dismisses pd again when the first fix arrives.
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(true);
			pd.setMessage("加载中……");
			pd.getWindow().setGravity(Gravity.BOTTOM);
			pd.show();
			Thread t_me2 = new LoadPicThread_me();
			t_me2.start();
			try {
				getLoc();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			pd.dismiss();
		}
	}

	/**
	 * Static entry point that refreshes the nickname label on a worker thread without an activity
	 * reference.
	 */
	public static void Test() {
		Thread getdataThread_get_nicheng = new Thread(
				new GetDataNetWorkHandler_getnicheng());
		getdataThread_get_nicheng.start();

	}

	// 获得昵称
	static Handler GetDataHandler_nicheng = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			s_re = msg.getData().getString("sreturn");
			s_re = GetXmlValue(s_re);
			if (!s_re.equals("1") && !s_re.equals("orignal")) {
				snicheng = s_re;
				tv_nc.setText(snicheng);
			}
		}
	};

	/**
	 * Posts suserid to the nickname web method. On a non-200 status it still sends a message, with
	 * a null reply, so the handler always gets a result unless an exception is thrown.
	 */
	public static class GetDataNetWorkHandler_getnicheng implements Runnable {
		public GetDataNetWorkHandler_getnicheng() {
		}

		public void run() {
			try {
				String urlpathGetNicheng = "http://service.example/WebService/pal_get_nicheng.asmx/get_nicheng";
				HttpPost hpost = new HttpPost(urlpathGetNicheng);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("suserid", suserid));
				hpost.setEntity(new UrlEncodedFormEntity(
						params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					s_re = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", s_re);
					msg.setData(data);
					PALMainActivity.GetDataHandler_nicheng
							.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					PALMainActivity.GetDataHandler_nicheng
							.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 当用户按下Back的时候
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// 显示菜单
			if (menu_display) {
				// 隐藏菜单
				menuWindow.dismiss();
				menu_display = false;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				intent.setClass(this, ExitActivity.class);
				startActivity(intent);
			}
		}
		return false;
	}

	// 检查是否有新版本
	public void btn_update(View v) {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟.", Toast.LENGTH_LONG).show();
		} else {
			mUpdateManager = new UpdateManager(mCon);
			mUpdateManager.checkUpdateInfo();
		}

	}

	public void startchat(View v) {

	}

	// 关于平安鹿
	public void btn_usernote(View v) {
		Intent intent = new Intent(this, AboutPALActivity.class);
		startActivity(intent);

	}

	// 请求鹿询
	public void btn_askloc(View v) {
		Intent intent = new Intent(this, AskLocActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", suserid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 设置鹿询
	public void set_ask_loc(View v) {
		// Like bt_set_routine and settings_desk_sos, this is refused while the state is "2".
		if (sstate.trim().equals("2")) {
			Toast.makeText(this, "亲，鹿费不足15元了，请充值。", Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(this, Set_Ask_loc.class);
			startActivity(intent);
		}
	}

	// 充值
	public void chongzhi(View v) {
		Intent intent = new Intent(this, PayWay.class);
		startActivity(intent);
	}

	// 充值中心
	public void btn_foruservice(View v) {
		Intent intent = new Intent(this, ForUService.class);
		startActivity(intent);
	}

	// 轨迹回放
	public void btn_guijihuifang(View v) {
		Intent intent = new Intent(this, GetUserinfo.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", suserid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 修改密码
	public void xiugai_mima(View v) {
		Intent intent = new Intent(this, WangJiMiMa.class);
		startActivity(intent);
	}

	public void xiugai_nicheng(View v) {
		Intent intent = new Intent(this, XiugaiNichengActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", suserid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 修改头像：选择相册或拍照
	 */
	public void xiugai_touxiang(View v) {
		ModifyAvatarDialog mod = new ModifyAvatarDialog(mCon) {
			@Override
			public void doGoToPhone() {
				dismiss();
				doHandlerPhoto(PIC_FROM_CAMERA);
			}

			@Override
			public void doGoToImg() {
				dismiss();
				doHandlerPhoto(PIC_FROM_LOCALPHOTO);
			}
		};
		AlignmentSpan span = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);
		AbsoluteSizeSpan span_size = new AbsoluteSizeSpan(25, true);
		SpannableStringBuilder dTitleSsb = new SpannableStringBuilder();
		String dTitle = getString(R.string.gl_choose_title);
		dTitleSsb.append(dTitle);
		dTitleSsb.setSpan(span, 0, dTitle.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dTitleSsb.setSpan(span_size, 0, dTitle.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mod.setTitle(dTitleSsb);
		mod.show();
	}

	/**
	 * @Description:根据不同选择进行图片处理
	 * @param type
	 */
	private void doHandlerPhoto(int type) {
		try {
			// 保存裁剪后的图片文件
			File pictureFileDir = new File(
					Environment.getExternalStorageDirectory(), "/upload");
			if (!pictureFileDir.exists()) {
				pictureFileDir.mkdirs();
			}
			File picFile = new File(pictureFileDir, "upload.jpeg");
			if (!picFile.exists()) {
				picFile.createNewFile();
			}
			photoUri = Uri.fromFile(picFile);
			if (type == PIC_FROM_LOCALPHOTO) {
				Intent intent = getCropImageIntent();
				startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
			} else {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intent, PIC_FROM_CAMERA);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the drawable at its intrinsic size. Non-opaque drawables get ARGB_8888 so transparency
	 * is kept; opaque ones get the smaller RGB_565.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A GET_CONTENT request for any image type, with the crop extras from setIntentParams
	 * attached.
	 */
	public Intent getCropImageIntent() {
		Intent intent = new Intent("android.intent.action.GET_CONTENT",
				(Uri) null);
		intent.setType("image/*");
		setIntentParams(intent);
		return intent;
	}

	/**
	 * 通过拍照获取图片裁剪时的方法
	 */
	private void cropImageUriByTakePhoto() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		setIntentParams(intent);
		startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
	}

	/**
	 * 设置裁剪参数
	 * 
	 * @param intent
	 */
	private void setIntentParams(Intent intent) {
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	// 处理头像选取、路线设置等返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PIC_FROM_LOCALPHOTO:
			try {
				// Shows the new picture on both head views, caches it locally and Base64-encodes
				// it into uploadBuffer. When online it uploads the picture on a worker thread;
				// GetDataHandler_pic closes pd_savepic when the reply arrives.
				if (photoUri != null) {
					Bitmap bitmap = decodeUriAsBitmap(photoUri);
					mMeHeadPic.setImageBitmap(bitmap);
					mHeadpic.setImageBitmap(bitmap);
					// 本地保存一份
					saveBitmap(bitmap, "myheadpic.jpg");
					uploadBuffer = bitmaptoString(bitmap);
					IfHasNet ifhasnet = new IfHasNet();
					snettype = ifhasnet.getCurrentNetType(getApplicationContext());
					if (snettype.equals("null")) {
						Toast.makeText(PALMainActivity.this, "亲，没联网哟.",
								Toast.LENGTH_LONG).show();
					} else {
						pd_savepic = new ProgressDialog(PALMainActivity.this);
						pd_savepic.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd_savepic.setCancelable(true);
						pd_savepic.setMessage("加载中……");
						pd_savepic.show();
						Thread getdataThread_pic = new Thread(
								new GetDataNetWorkHandler_pic());
						getdataThread_pic.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case PIC_FROM_CAMERA:
			try {
				cropImageUriByTakePhoto();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// A mode-"1" result with a city name other than "N" stores the routine id and the
		// interval. Integer.valueOf turns an interval of "30" into i_jiange 30, which runa later
		// schedules as 30000 ms.
		case SET_RESULT:
			Bundle b1 = data.getExtras();
			iwhois = b1.getString("iwhois");
			if (iwhois.equals("1")) {
				// 标准设置
				scityname = b1.getString("cityname");
				if (!scityname.equals("N")) {
					sroutineid = b1.getString("sroutineid");
					PalData.setRoutineId(sroutineid);
					sjiange = b1.getString("jiange");
					i_jiange = Integer.valueOf(sjiange);
					tvtip.setText("从：" + sfromlocation + "\r\n" + scityname
							+ "\r\n定位间隔:" + sjiange + "秒");
					tvtip.setVisibility(View.VISIBLE);
				}
			}
			// A mode-"2" result switches the title, id label and head picture to the other user,
			// using sjkid for the picture URL. isetroutine 99 keeps that nickname on resume.
			// pic_hdl is created here because LoadPicThread posts to it.
			if (iwhois.equals("2")) {
				mHeadpic.setVisibility((View.VISIBLE));
				sroutineid = b1.getString("sroutineid");
				PalData.setRoutineId(sroutineid);
				sroutinejj = b1.getString("sroutinejj");
				isetroutine = 99;
				sgetnicheng = b1.getString("getnicheng");
				tv_ivTitleName.setText(sgetnicheng);
				sjkid = b1.getString("sjkid");
				tv_tolocation.setText(sjkid);
				tv_title.setText(sroutinejj);
				pic_hdl = new PicHandler();
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null")) {
					Toast.makeText(PALMainActivity.this, "亲，没有联网哟", Toast.LENGTH_LONG).show();
				} else {
					Thread t = new LoadPicThread();
					t.start();
				}
			}
			break;
		case PAY_RESULT:
			Bundle b4 = data.getExtras();
			String sIsChongZhi = b4.getString("jine");
			if (sIsChongZhi.equals("no")) {
			} else {
			}
			break;
		}
	}

	/**
	 * PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT inserts line breaks in
	 * the encoded text, and the form encoding carries them to the server.
	 */
	public String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.PNG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Returns null when the URI cannot be opened, and BitmapFactory also returns null for data
	 * that is not an image.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			// 读取uri所在的图片
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void add_jianhu(View v) {
		Intent intent = new Intent(this, AddJianHu.class);
		startActivity(intent);
	}

	public void RelationsActivity(View v) {
		startActivity(new Intent(this, RelationsActivity.class));
	}

	public void btn_aboutlufei(View v) {
		Intent intent = new Intent(this, AboutLufei.class);
		startActivity(intent);
	}

	// 消息中心
	public void dealmessage(View v) {
		Intent intent = new Intent(this, DealMessage.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", suserid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 充值记录
	public void ChongZhiRecords(View v) {
		Intent intent = new Intent(this, ChongZhiRecordsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", suserid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 点击设置自启动的事件
	public void settings_autolog(View v) {
		Intent intent = new Intent(this, SetAutoLogin.class);
		startActivity(intent);
	}

	// 点击设置桌面紧急呼叫
	public void settings_desk_sos(View v) {
		if (sstate.trim().equals("2")) {
			Toast.makeText(this, "亲，鹿费不足15元了，请充值。", Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(this, Set_Desk_Sos.class);
			startActivity(intent);
		}
	}

	// 点击显示大头像
	public void ShowBigHeadPic(View v) {
		Intent intent = new Intent(this, ShowBigHeadPic.class);
		startActivity(intent);
	}

	// 点击退出系统
	public void exit_sys(View v) {
		Intent intent = new Intent(this, ExitActivity.class);
		startActivity(intent);
	}

	// 分享给朋友
	public void btn_fenxiang(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// 随机生成4个数
		String s1 = String.valueOf((int) (Math.random() * 10));
		String s2 = String.valueOf((int) (Math.random() * 10));
		String s3 = String.valueOf((int) (Math.random() * 10));
		String s4 = String.valueOf((int) (Math.random() * 10));
		stuijianma = suserid + s1 + s2 + s3 + s4;
		pd_tuijian = new ProgressDialog(this);
		pd_tuijian.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd_tuijian.setCancelable(true);
		pd_tuijian.setMessage("加载中……");
		pd_tuijian.show();
		Thread getdataThread_tj = new Thread(
				new GetDataNetWorkHandler_tuijian());
		getdataThread_tj.start();
		intent.setType("text/plain");
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"多一点关爱，多一分平安。到各大安卓应用市场搜索下载'平安鹿'，随时可以"
						+ "看一看TA在哪里。注册输入推荐码" + stuijianma + "," + "一起赚鹿费吧！");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	// 获取当前屏幕
	private void GetandSaveCurrentImage() {
		// 构建Bitmap
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		Bitmap Bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		// 获取屏幕
		View decorview = this.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		Bmp = decorview.getDrawingCache();
		String SavePath = getSDCardPath() + "/Demo/ScreenImages";
		// 保存Bitmap
		try {
			File path = new File(SavePath);
			// 文件
			String filepath = SavePath + "/Screen_1.png";
			File file = new File(filepath);
			if (!path.exists()) {
				path.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = null;
			fos = new FileOutputStream(file);
			if (null != fos) {
				Bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects external storage to be mounted, because only then is sdcardDir set.
	 */
	private String getSDCardPath() {
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir.toString();
	}

	/**
	 * Creates a new GeoCoder on each call, and the address arrives asynchronously. On success it
	 * shows the address and stores it in sfromlocation, which the routine picker and the
	 * set_routine post use. An error result returns without changing anything.
	 */
	private void reverseGeoCode(LatLng latLng) {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟.", Toast.LENGTH_LONG).show();
		} else {
			GeoCoder geoCoder = GeoCoder.newInstance();
			OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
				public void onGetGeoCodeResult(GeoCodeResult result) {
					if (result == null
							|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					}

				}

				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
					if (result == null
							|| result.error != SearchResult.ERRORNO.NO_ERROR) {
						return;
					}
					Toast.makeText(getApplicationContext(),
							"所示位置：" + result.getAddress(), Toast.LENGTH_LONG)
							.show();
					sfromlocation = result.getAddress().toString();
				}

			};
			geoCoder.setOnGetGeoCodeResultListener(listener);
			ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
			reverseGeoCodeOption.location(latLng);
			geoCoder.reverseGeoCode(reverseGeoCodeOption);
		}
	}

	/**
	 * Fetches the head picture named after sjkid, the user chosen in mode "2". The bitmap, or null
	 * on failure, goes to pic_hdl, which exists only after a SET_RESULT mode-"2" result.
	 */
	class LoadPicThread extends Thread {
		@Override
		public void run() {
			Bitmap img;
			img = getUrlImage("http://service.example/WebService/images/"
					+ sjkid + ".jpg");
			Message msg = pic_hdl.obtainMessage();
			msg.what = 0;
			msg.obj = img;
			pic_hdl.sendMessage(msg);
		}
	}

	class ShowHeadpic extends Thread {
		@Override
		public void run() {
			Toast.makeText(PALMainActivity.this, "pic", Toast.LENGTH_LONG)
					.show();

		}
	}

	/**
	 * Sets the bitmap even when it is null, which clears the head view.
	 */
	class PicHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			myimg = (Bitmap) msg.obj;
			mHeadpic.setImageBitmap(myimg);
		}
	}

	/**
	 * Fetches the picture named after the user's own id and posts it to pic_hdl_me.
	 */
	class LoadPicThread_me extends Thread {
		@Override
		public void run() {
			Bitmap img2;
			img2 = getUrlImage("http://service.example/WebService/images/"
					+ suserid + ".jpg");
			Message msg = pic_hdl_me.obtainMessage();
			msg.what = 0;
			msg.obj = img2;
			pic_hdl_me.sendMessage(msg);
		}
	}

	/**
	 * Applies and caches the picture only when one came back, because a user without a picture
	 * gets a 404 and a null bitmap. It always goes on to fetch the message count, which in turn
	 * triggers the token check.
	 */
	class PicHandler_me extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bitmap myimg = (Bitmap) msg.obj;
			if (myimg != null) {// 没有头像时服务器返回404
				mMeHeadPic.setImageBitmap(myimg);
				mHeadpic.setImageBitmap(myimg);
				//缓存保存
				saveBitmap(myimg, "myheadpic.jpg");
			}
			// 获取消息数量
			Thread getdataThread_newmes = new Thread(
					new GetDataNetWorkHandler_newmes());
			getdataThread_newmes.start();
		}
	}

	/**
	 * Forwards the lifecycle call to the MapView. It rereads the nickname from PalData, which
	 * other screens may have changed. When online it refreshes the message count and, through it,
	 * the token check.
	 */
	protected void onResume() {
		mMapView.onResume();
		tv_nc.setText(PalData.GET_NICHENG());
		if (isetroutine == 99) {
			tv_ivTitleName.setText(sgetnicheng);
		}else{
			tv_ivTitleName.setText(PalData.GET_NICHENG());
		}
		//判断网络，如果有网，就获取消息数量.
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "亲，没联网哟.", Toast.LENGTH_LONG).show();
		} else {
			Thread getdataThread_newmes = new Thread(
					new GetDataNetWorkHandler_newmes());
			getdataThread_newmes.start();
			
		}
		super.onResume();
	}

	/**
	 * Unregisters both receivers and stops the location client. mLocationClient is null if getLoc
	 * never ran, for example after an offline start.
	 */
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		unregisterReceiver(msgReceiver_jiankong);
		if (mLocationClient != null)
			mLocationClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * The snapshot callback runs later. It writes the map image as a PNG to a fixed external path
	 * and shows that path in a toast.
	 */
	protected void SnapShot() {
		mBaiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
			public void onSnapshotReady(Bitmap snapshot) {
				File file = new File("/mnt/sdcard/testjyh.png");
				FileOutputStream out;
				try {
					out = new FileOutputStream(file);
					if (snapshot.compress(
							Bitmap.CompressFormat.PNG, 100, out)) {
						out.flush();
						out.close();
					}
					Toast.makeText(
							getApplicationContext(),
							"file is: " + file.toString(),
							Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the text of the last <string> element in the reply; for example "<string>0</string>"
	 * gives "0". Null or blank input returns "orignal", and a parse or read error returns the
	 * exception's text. Callers compare that result against codes such as "0" and "3333".
	 */
	public static String GetXmlValue(String xmlStr) {
		String returnvalue = "orignal";
		ByteArrayInputStream tInputStringStream = null;
		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return returnvalue;
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(tInputStringStream, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("string")) {
						returnvalue = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			returnvalue = e.toString();
		} catch (IOException e) {
			returnvalue = e.toString();
		}
		return returnvalue;

	}

	/**
	 * Uses a 6-second connect timeout. Any failure, including the 404 that HttpURLConnection
	 * raises as an exception from getInputStream, returns null.
	 */
	public Bitmap getUrlImage(String url) {
		Bitmap img = null;
		try {
			URL picurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) picurl
					.openConnection();
			conn.setConnectTimeout(6000);// 设置超时
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存
			conn.connect();
			InputStream is = conn.getInputStream();// 获得图片的数据流
			img = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Writes PNG bytes whatever extension picName has, into the root of external storage,
	 * replacing any existing file of that name. Failures are reported in a toast.
	 */
	public void saveBitmap(Bitmap bm, String picName) {
		File f = new File(Environment.getExternalStorageDirectory(), picName);
		if (!f.exists()) {
			f.mkdirs();
		}
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(getApplicationContext(), "save pic err:" + e.toString(),
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "save pic err:" + e.toString(),
					Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * A time of 0 gives "0"; any other time gives a 14-character local timestamp in yyyyMMddkkmmss
	 * form.
	 */
	public String gettimest(long time) {
		String t;
		if (time == 0) {
			t = "0";
		} else {
			t = DateFormat.format("yyyyMMddkkmmss", time).toString();
		}
		return t;
	}

	/**
	 * Handles both registered actions. A RECEIVER broadcast carries the text "sb", the coordinates
	 * "lo" and "la", and the radius "ir"; a missing "ir" keeps the previous radius. Each point
	 * recentres the map at zoom 18. A JianKongIntent broadcast either ends mode "2" or passes a
	 * point to ShowOnMap.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.alrelio.hushenbao.RECEIVER")) {
				marker = null;
				slagetfromservice = intent.getStringExtra("sb");
				slgetlo = intent.getStringExtra("lo");
				slgetla = intent.getStringExtra("la");
				ir = intent.getIntExtra("ir", ir);
				sr = String.valueOf(ir);
				Double mLat1 = Double.valueOf(slgetla);
				Double mLon1 = Double.valueOf(slgetlo);
				point = new LatLng(mLat1, mLon1);
				mBaiduMap = mMapView.getMap();
				MapStatus mMapStatus = new MapStatus.Builder().target(point)
						.zoom(18f).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(mMapStatus);
				mBaiduMap.setMapStatus(mMapStatusUpdate);
				// The first point after a start clears the map and the trail and draws only the
				// accuracy circle and the marker, so p1 and p2 are the same point.
				if (isFirstLoc) {
					isFirstLoc = false;
					// 第一次定位,绘制轨迹点
					p1 = point;
					p2 = p1;
					pointstwo.clear();
					icolor = 256 - icolor;
					mBaiduMap.clear();
					OverlayOptions ooCircle = new CircleOptions().center(p2)
							.radius(ir).fillColor(0xAAFFFFE0);
					mBaiduMap.addOverlay(ooCircle);
					OverlayOptions option1 = new MarkerOptions().position(p1)
							.icon(bitmap);
					marker = (Marker) mBaiduMap.addOverlay(option1);
					Bundle bundle = new Bundle();
					bundle.putString("info", slagetfromservice);
					marker.setExtraInfo(bundle);
					mBaiduMap
							.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker arg0) {
									reverseGeoCode(p2);
									return false;
								}
							});
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
					mBaiduMap.animateMapStatus(u);
				} else {
					// 清除后重绘轨迹
					mBaiduMap.clear();
					p2 = point;
					pointstwo.add(p1);
					pointstwo.add(p2);
					OverlayOptions ooDot = new DotOptions().center(p2)
							.radius(6).color(0xAAFF0000);
					mBaiduMap.addOverlay(ooDot);
					OverlayOptions ooPolyline = new PolylineOptions().width(4)
							.color(0xAAFF0000).points(pointstwo);
					mBaiduMap.addOverlay(ooPolyline);
					OverlayOptions ooCircle = new CircleOptions().center(p2)
							.radius(ir).fillColor(0xAAFFFFE0);
					mBaiduMap.addOverlay(ooCircle);
					OverlayOptions option = new MarkerOptions().position(p2)
							.icon(bitmap);
					marker = (Marker) mBaiduMap.addOverlay(option);
					Bundle bundle = new Bundle();
					bundle.putString("info", slagetfromservice);
					marker.setExtraInfo(bundle);
					mBaiduMap
							.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker arg0) {
									reverseGeoCode(p2);
									return false;
								}
							});
					 p1 = p2;
					 MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
					 mBaiduMap.animateMapStatus(u);
				}
				// 定位模式
				mBaiduMap.setMyLocationEnabled(true);
				// 地图模式设置
				mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				mBaiduMap.setMapStatus(mMapStatusUpdate);
			}
			if (intent.getAction().equals("cn.alrelio.hushenbao.JianKongIntent")) {
				sifend = intent.getStringExtra("ifend");
				// An "end" message stops mode "2". PendingIntent matching ignores extras and
				// compares action and component, so the rebuilt intent (action PALJIANKONG, class
				// PALJianKongAutoReceiver, request code 0) finds the alarm set from the start
				// button and cancels it. The same intent, renamed to PALJianKong_STOP, is then
				// broadcast to the receiver.
				if (sifend.equals("end")) {
					pb_run.setVisibility(View.GONE);
					startLocation.setVisibility(View.VISIBLE);
					Intent intent2 = new Intent("PALJIANKONG");
					intent2.setClass(PALMainActivity.this,
							PALJianKongAutoReceiver.class);
					((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent
							.getBroadcast(PALMainActivity.this, 0, intent2, 0));
					intent2.setAction("PALJianKong_STOP");
					PALMainActivity.this.sendBroadcast(intent2);
					tv_title.setText(tv_title.getText().toString()
							+ "\r\n<亲，我到站了。>");
					Toast.makeText(getApplicationContext(), "亲，我到站了。",
							Toast.LENGTH_SHORT).show();
				} else {
					slaa = intent.getStringExtra("lao");
					sloo = intent.getStringExtra("loo");
					slocation = intent.getStringExtra("locationadd");
					sdt = intent.getStringExtra("sdt");
					sr = intent.getStringExtra("sr");
					sreturn = intent.getStringExtra("sreturn");
					ShowOnMap(slaa, sloo, sdt, sr, slocation);
				}
			}
		}
	}

	/**
	 * Draws the same trail as MsgReceiver but with a fixed 30-metre circle and with the zoom
	 * applied after drawing. Only the marker from the first point also shows sweizhi, the address
	 * that came with the broadcast.
	 */
	private void ShowOnMap(String get_sla, String get_slo, String get_sdt,
			String get_r, String get_slocation) {
		sweizhi = get_slocation;
		mBaiduMap = mMapView.getMap();
		marker = null;
		String slgetlo = get_slo;
		String slgetla = get_sla;
		ir = 30;
		Double mLat1 = Double.valueOf(slgetla);
		Double mLon1 = Double.valueOf(slgetlo);
		point = new LatLng(mLat1, mLon1);
		if (isFirstLoc) {
			isFirstLoc = false;
			// 第一次定位,绘制轨迹点
			p1 = point;
			p2 = p1;
			pointstwo.clear();
			mBaiduMap.clear();
			OverlayOptions ooCircle = new CircleOptions().center(p2).radius(ir)
					.fillColor(0xAAFFFFE0);
			mBaiduMap.addOverlay(ooCircle);
			OverlayOptions option1 = new MarkerOptions().position(p1).icon(
					bitmap);
			marker = (Marker) mBaiduMap.addOverlay(option1);
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker arg0) {
					reverseGeoCode(p2);
					Toast.makeText(getApplicationContext(),
							"所示位置地址:" + sweizhi, Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
			mBaiduMap.animateMapStatus(u);
		} else {
			// 清除后重绘轨迹
			mBaiduMap.clear();
			p2 = point;
			pointstwo.add(p1);
			pointstwo.add(p2);
			OverlayOptions ooDot = new DotOptions().center(p2).radius(6)
					.color(0xAAFF0000);
			mBaiduMap.addOverlay(ooDot);
			ooPolyline = new PolylineOptions().width(4)
					.color(0xAAFF0000).points(pointstwo);
			mBaiduMap.addOverlay(ooPolyline);
			OverlayOptions ooCircle = new CircleOptions().center(p2).radius(ir)
					.fillColor(0xAAFFFFE0);
			mBaiduMap.addOverlay(ooCircle);
			OverlayOptions option = new MarkerOptions().position(p2).icon(
					bitmap);
			marker = (Marker) mBaiduMap.addOverlay(option);
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker arg0) {
					reverseGeoCode(p2);
					return false;
				}
			});
			p1 = p2;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p2);
			mBaiduMap.animateMapStatus(u);
		}
		// 定位模式
		mBaiduMap.setMyLocationEnabled(true);
		// 地图模式设置
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		MapStatus mMapStatus = new MapStatus.Builder().target(point)
				.zoom(18f).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	/**
	 * Runs for each fix from LocationClient. A GPS fix gets its address from reverseGeoCode, while
	 * a network fix copies the address straight into sfromlocation. From the second fix on, sif1st
	 * is "2", the map is cleared first, and only the newest circle and marker stay.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			fr = location.getRadius();
			ir = (int) location.getRadius();
			sr = String.valueOf(ir);
			StringBuffer sb = new StringBuffer(256);
			sb.append("BdiDu time : ");
			sb.append(location.getTime());
			sb.append("||MobileRquestTime:" + snowdt);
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
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\ndirection : ");
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				mLat1 = La.doubleValue();
				mLon1 = Lo.doubleValue();
				point = new LatLng(mLat1, mLon1);
				reverseGeoCode(point);
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				SLocation = location.getAddrStr();
				// 运营商信息
				sb.append("\noperationers : ");
				sb.append("基站定位" + location.getOperators());
				SLocation = "基站定位" + location.getAddrStr();
				sfromlocation = location.getAddrStr().toString();
			}
			Double mLat1 = Double.valueOf(sla);
			Double mLon1 = Double.valueOf(slo);
			if (sif1st.equals("2")) {
				mBaiduMap.clear();
			}
			// 定位到地图上
			point = new LatLng(mLat1, mLon1);
			OverlayOptions ooCircle = new CircleOptions().center(point)
					.radius(ir).fillColor(0xAAFFFFE0);
			mBaiduMap.addOverlay(ooCircle);
			OverlayOptions option1 = new MarkerOptions().position(point).icon(
					bitmap);
			marker = (Marker) mBaiduMap.addOverlay(option1);
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker arg0) {
					reverseGeoCode(point);
					return false;
				}
			});
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
			mBaiduMap.animateMapStatus(u);
			sif1st = "2";
			if (pd != null) // 离线打开时没有创建
				pd.dismiss();
		}
	}

	// 位置参数设置
	public void getLoc() throws ClientProtocolException, IOException {
		if (mLocationClient != null) // 先停掉上一次的定位客户端
			mLocationClient.stop();
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// 利用通用方法设置定位要求
		InitLocation();
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		// 取得定位
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
	}

	// 自定义定位参数要求
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		// 设置坐标类型
		option.setCoorType("bd09ll");
		option.setProdName("爬山虎护身宝");
		option.setOpenGps(true);
		int span = 1000;
		try {
			span = Integer.valueOf("500");
		} catch (Exception e) {
		}
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	public void Exit(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ExitActivity.class);
		startActivity(intent);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
		}
	};

	// 提交路线的异步httppost
	private class GetDataNetWorkHandler_write_routine implements Runnable {
		// 在子线程中取得数据
		public GetDataNetWorkHandler_write_routine() {
		}

		@Override
		public void run() {
			try {
				String urlpathajkloc = "http://service.example/WebService/Set_Routine.asmx/set_routine";
				HttpPost hpost = new HttpPost(urlpathajkloc);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", susername));
				params.add(new BasicNameValuePair("tolocation", scityname));
				params.add(new BasicNameValuePair("sroutineid", sroutineid));
				params.add(new BasicNameValuePair("sjiange", sjiange));
				params.add(new BasicNameValuePair("fromlocation",sfromlocation));
				params.add(new BasicNameValuePair("token", s_token));
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler_write_routine.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					GetDataHandler_write_routine.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 提交路线后的结果
	Handler GetDataHandler_write_routine = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.trim().equals("3333")) {
				Intent intent = new Intent();
				intent.setClass(PALMainActivity.this, LoginYichangActivity.class);
				startActivity(intent);
			} else 	if (sreturn.equals("0")) {
				pb_run.setVisibility(View.VISIBLE);
				startLocation.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "亲，开始运行", Toast.LENGTH_SHORT)
						.show();
				new Thread(runa).start();
			} else if (sreturn.equals("9")) {
			}
		}
	};

	/**
	 * Runs on a new thread with its own Looper prepared. It schedules PALTIMER broadcasts every
	 * i_jiange seconds from now; with i_jiange 2 that is every 2000 ms. Because extras do not take
	 * part in PendingIntent matching, with flags 0 an existing matching PendingIntent keeps the
	 * userid and routineid it was first created with.
	 */
	private Runnable runa = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			Intent intent = new Intent("cn.alrelio.cn.alarm");
			intent.setClass(PALMainActivity.this,
					cn.alrelio.hushenbao.PALAutoReceiver.class);
			intent.setAction("PALTIMER");
			intent.putExtra("userid", suserid);
			intent.putExtra("routineid", sroutineid);
			sender = PendingIntent
					.getBroadcast(PALMainActivity.this, 0, intent, 0);
			am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					android.os.SystemClock.elapsedRealtime(), i_jiange * 1000,
					sender);
		}
	};

	// 停止运行
	private Runnable runa_writestop = new Runnable() {
		@Override
		public void run() {
			String urlpathajkloc = "http://service.example/WebService/updatestop.asmx/UpdateStop";
			HttpPost hpost = new HttpPost(urlpathajkloc);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sroutineid", PalData.getRoutineId()));
			try {
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				try {
					new DefaultHttpClient().execute(hpost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	// 底部页卡点击切换
	public class myOnClickListener implements View.OnClickListener {
		int index = 0;

		public myOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}

	}

	/**
	 * 页卡切换监听
	 */
	public class myOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Animation anim = null;
			switch (position) {
			case 0:
				if (currIndex == 1) {
					anim = new TranslateAnimation(one, one / 4 + zero, 0, 0);
				} else if (currIndex == 2) {
					anim = new TranslateAnimation(two, one / 4 + zero, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					anim = new TranslateAnimation(zero, one + one / 4, 0, 0);
				} else if (currIndex == 2) {
					anim = new TranslateAnimation(one, one + one / 4, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					anim = new TranslateAnimation(zero, two + one / 4, 0, 0);
				} else if (currIndex == 1) {
					anim = new TranslateAnimation(one, two + one / 4, 0, 0);
				}
				break;
			}
			currIndex = position;
			anim.setFillAfter(true);
			anim.setDuration(150);
			mTabImg.startAnimation(anim);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	// 同步头像
	private class GetDataNetWorkHandler_pic implements Runnable {
		// 在子线程中取得数据
		public GetDataNetWorkHandler_pic() {

		}

		public void run() {
			try {
				String urlpathpic;
				urlpathpic = "http://service.example/WebService/Receivepics.asmx/receivepics";
				HttpPost hpost = new HttpPost(urlpathpic);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ImagefileName", suserid));
				params.add(new BasicNameValuePair("image", uploadBuffer));
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler_pic.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					GetDataHandler_pic.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 处理同步头像获取的结果
	Handler GetDataHandler_pic = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			pd_savepic.dismiss();
		}
	};

	// 推荐
	private class GetDataNetWorkHandler_tuijian implements Runnable {
		public GetDataNetWorkHandler_tuijian() {

		}

		public void run() {
			try {
				String urlpathtuijian;
				urlpathtuijian = "http://service.example/WebService/pal_insert_tuijianinfo.asmx/insert_tuijianinfo";
				HttpPost hpost = new HttpPost(urlpathtuijian);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", suserid));
				params.add(new BasicNameValuePair("tuijianma", stuijianma));
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler_tuijian.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					GetDataHandler_tuijian.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 推荐后结果
	Handler GetDataHandler_tuijian = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0")) {
				pd_tuijian.dismiss();
			} else {
				Toast.makeText(PALMainActivity.this, "提交推荐码遇到了问题啦！" + sreturn,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	// 获取消息数量
	private class GetDataNetWorkHandler_newmes implements Runnable {
		public GetDataNetWorkHandler_newmes() {
		}

		public void run() {
			try {
				String urlpathajkloc;
				urlpathajkloc = "http://service.example/WebService/FindNewMes.asmx/findnewmes";
				HttpPost hpost = new HttpPost(urlpathajkloc);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", suserid));
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler_newmes.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					GetDataHandler_newmes.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 处理获取新消息后的结果
	Handler GetDataHandler_newmes = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
				String[] a = sreturn.split(";");
				if (a.length < 3) // 没有取到消息数量、鹿费和状态
					return;
				// 消息数量
				smessagecount = a[0].toString();
				if (Integer.parseInt(smessagecount) > 0) {
					fl_showmessage.setVisibility(View.VISIBLE);
					tv_tip.setText(smessagecount);
					fl_newmessage.setVisibility(View.VISIBLE);
					tv_newmessage.setText(smessagecount);
				} else {
					fl_showmessage.setVisibility(View.INVISIBLE);
					fl_newmessage.setVisibility(View.INVISIBLE);
				}
				// 第二个，鹿费
				s_get_yue = a[1].toString();
				PalData.SET_YUE(s_get_yue);
				tv_jine.setText(s_get_yue);
				// 第三个，状态
				sstate = a[2].toString();
				if (!sstate.trim().equals("1")) {
					if (Double.valueOf(a[1].toString()) >= 15) {
						SharedPreferences sharedPreferences = getSharedPreferences(
								FILE_NAME, 0);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString("state", "0");
						sstate = "0";
						editor.commit();
						tvstate.setText("我的鹿况:正常");
					} else if (Double.valueOf(a[1].toString()) < 15) {
						SharedPreferences sharedPreferences = getSharedPreferences(
								FILE_NAME, 0);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString("state", "2");
						sstate = "2";
						editor.commit();
						tvstate.setText("我的鹿况:鹿费不足");
					}
				}
				// 获得token，内部判断token
				Thread getdataThread_get_token = new Thread(
						new GetDataNetWorkHandler_get_token());
				getdataThread_get_token.start();
		}
	};
	
	/**
	 * Sends the stored token so the server can compare it with the current one for this user.
	 */
	private class GetDataNetWorkHandler_get_token implements Runnable {
		// 在子线程中取得数据
		public GetDataNetWorkHandler_get_token() {
		}

		@Override
		public void run() {
			try {
				String urlpathajkloc = "http://service.example/WebService/pal_get_token.asmx/get_token";
				HttpPost hpost = new HttpPost(urlpathajkloc);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userid", suserid));
				params.add(new BasicNameValuePair("token", s_token));
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(hpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String sreturn = EntityUtils.toString(response.getEntity());
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", sreturn);
					msg.setData(data);
					GetDataHandler_get_token.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sreturn", null);
					msg.setData(data);
					GetDataHandler_get_token.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 结果
	Handler GetDataHandler_get_token = new Handler() {
		// "3333" opens LoginYichangActivity and closes this screen; any other reply leaves the
		// screen open.
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("3333")) {
				Intent intent = new Intent();
				intent.setClass(PALMainActivity.this,
						LoginYichangActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	// 电池广播接受者
	{
		batteryInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);
					tvpower.setText(String.valueOf("Batttey level:"
							+ String.valueOf(level * 100 / scale) + "%"));
				}
			}
		};
	}
}
