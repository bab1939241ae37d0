/*
 * An Android screen for finding another user by an 11-digit phone number and asking for a
 * monitoring link in one of two directions, chosen by two radio buttons. When a network is
 * present, onCreate starts a chain of steps. The server names an XML file of users, that file
 * fills the first list and is then deleted, and a successful delete starts the same fetch, fill
 * and delete steps for the second list. The find icon loads the target's picture and nickname. The
 * ask button asks the server whether the link already exists; if it does not, it sends an SMS and
 * records the message on the server. Worker threads do the HTTP calls and pass the reply strings
 * to Handlers built on the main thread, and those Handlers share the sreturn, sreturn_jhw and s_re
 * fields from one step to the next.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.listview_net.Item;
import com.example.listview_net.NetAdapter;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddJianHu extends Activity {
    /**
     * Name of the private SharedPreferences file that onCreate reads for the "state", "username"
     * and "nicheng" values.
     */
    private static final String FILE_NAME="saveUserNamePwd";
	private String snettype;
	private ImageView iv_find;
	private Button bt_ask;
	private EditText et_phonenumber;
	private ImageView imgView;
	private TextView tv_nicheng;
	/**
	 * pd is replaced on each find or ask tap and is reused by SendSms, so whichever handler
	 * finishes last dismisses whichever dialog was created most recently.
	 */
	private ProgressDialog pd;//进度条，在读取数据时使用
	private ProgressDialog pd_u;//进度条，在读取数据时使用
	private ProgressDialog pd_jkw;//进度条，在读取数据时使用
	private Handler pic_hdl;
	private RadioButton r_b1;
	private RadioButton r_b2;
	private String sphonenumber ;//手机号
	private String syzmessage ;//验证消息
	/**
	 * Shared scratch value. It holds a raw server reply and is then overwritten with its parsed
	 * value. networkTask_init reads it as the XML file name, so nothing may overwrite it between
	 * GetDataHandler_u and that thread.
	 */
	private String sreturn;
	/**
	 * Same role as sreturn, but for the steps that load the second list.
	 */
	private String sreturn_jhw;//返回监护我
	/**
	 * A stored state of "2" blocks the ask button with a top-up message.
	 */
	private String sstate ;
	/**
	 * Login name from preferences. It is sent as "suserid" in the link checks and as "userid_from"
	 * in the written message.
	 */
	private String suserid_from;//login
	/**
	 * User id from PalData, sent to both list queries.
	 */
	private String s_userid;//userid
	/**
	 * "wjk" or "jkw", set from the radio choice and posted as "messagetype".
	 */
	private String stype;//信息类型
	/**
	 * Starts as the stored nickname. A successful lookup overwrites it with the nickname found for
	 * the entered number, and that value is what the written message posts.
	 */
	private String snicheng;
	private String s_re;//返回nicheng
	private String smessage ;//消息
	/**
	 * XML file names kept so that the delete threads post the same names that were loaded, even if
	 * sreturn or sreturn_jhw change in the meantime.
	 */
	private String sxmlfilename;
	private String sxmlfilename_2;
	private NetAdapter adapter_jhw;
	private NetAdapter adapter;
	private Item item;
	private Item item_jhw;
	private ListView listNet;
	private ListView listjkw;
	private List<Item> lists;
	private List<Item> lists_jhw;
	private final int SET_RESULT = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myzhuce);
		iv_find = (ImageView)findViewById(R.id.img_chazhao);
		bt_ask = (Button)findViewById(R.id.bt_ask);
		et_phonenumber = (EditText)findViewById(R.id.edt_phonenumber);
		imgView = (ImageView)findViewById(R.id.img);
		tv_nicheng = (TextView)findViewById(R.id.nicheng);
		r_b1 = (RadioButton)findViewById(R.id.b1);
		// The first radio button starts checked, so the default request takes the "wjk" path.
		r_b1.setChecked(true);
		smessage = "";
		r_b2 = (RadioButton)findViewById(R.id.b2);
		r_b2.setChecked(false);
		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
	               MODE_PRIVATE);
		sstate = sharedPreferences.getString("state","");
		suserid_from = sharedPreferences.getString("username", "");
		snicheng = sharedPreferences.getString("nicheng", "");
		s_userid =PalData.getUserid();
		listNet = (ListView) findViewById(R.id.adviceListView);
		listjkw = (ListView) findViewById(R.id.lv_jkw);
		lists = new ArrayList<Item>();
		adapter = new NetAdapter(AddJianHu.this, lists);
		lists_jhw = new ArrayList<Item>();
		adapter_jhw = new NetAdapter(AddJianHu.this, lists_jhw);
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		// getCurrentNetType returns the literal string "null" when there is no connection. In that
		// case no list loading starts at all.
		if (snettype.equals("null"))
		{
		    Toast.makeText(AddJianHu.this, "亲，没联网哟~", Toast.LENGTH_LONG).show();
		}
		else
		{
			//显示进度条
			pd_u = new ProgressDialog(AddJianHu.this);				
			pd_u.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			pd_u.setCancelable(true);
			pd_u.setMessage("加载中……");				
			// First step of the chain: users list, fill list one, delete file, second query, fill
			// list two, delete file, then dismiss pd_u.
			Thread getdataThread_u = new Thread(new GetDataNetWorkHandler_u());
			getdataThread_u.start();
		} 
		//查找对方
		iv_find.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View view) {
				sphonenumber= et_phonenumber.getText().toString().trim();
				IfHasNet ifhasnet = new IfHasNet();
				snettype = ifhasnet.getCurrentNetType(getApplicationContext());
				if (snettype.equals("null"))
				{
					Toast.makeText(AddJianHu.this, "亲，没联网哟~", Toast.LENGTH_LONG).show();
				}
				else
				{
					// Only the length of the trimmed text is checked, so any 11 characters pass,
					// for example "13800000000".
					if (sphonenumber.length()!= 11)
					{
						Toast.makeText(AddJianHu.this, "亲，请输入手机号码~", Toast.LENGTH_LONG).show();
					}
					else {
						// The picture thread and the nickname thread run at the same time. Only
						// the nickname handler dismisses pd, so the dialog can close before the
						// picture arrives.
						Thread t = new LoadPicThread();
						t.start();
						pd = new ProgressDialog(AddJianHu.this);				
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
						pd.setCancelable(true);
						pd.setMessage("加载中……");
						pd.show();
						{
							Thread getdataThreadgetnicheng = new Thread(new GetDataNetWorkHandler_getnicheng());
							getdataThreadgetnicheng.start();
						}
					}
				}
			}
		});
		//添加
		bt_ask.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View view) {
				{
					// Checked before the number, so a user in state "2" gets the top-up message
					// whatever was typed.
					if (sstate.trim().equals("2"))
					{
						Toast.makeText(AddJianHu.this, "亲，鹿费不足15元了，请充值。", Toast.LENGTH_LONG).show();
					}
					else
					{
						// The stored number keeps any surrounding spaces; only the length test
						// trims. That stored value is what the SMS and server calls use.
						sphonenumber= et_phonenumber.getText().toString();
						if (sphonenumber.trim().length() != 11)
						{
							Toast.makeText(AddJianHu.this, "亲，请输入手机号码~", Toast.LENGTH_LONG).show();
						}
						else
						{
							// Checked selects "wjk" with the get_ifhaswjk check; unchecked selects
							// "jkw" with the get_ifhasjianhuwo check. Both paths send the SMS only
							// after the check returns "0".
							if (r_b1.isChecked())
							{
								syzmessage = "亲，我希望在平安鹿中能看到你的位置，请在平安鹿中处理我的请求信息。这是我的手机号码发的信息哟。【平安鹿】";
								smessage = syzmessage;//编辑短信内容
								stype = "wjk";//信息类型
								//显示进度条，等待发送短信
								pd = new ProgressDialog(AddJianHu.this);				
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
								pd.setCancelable(true);
								pd.setMessage("加载中……");
								pd.show();
								//下载网络信息
								Thread getdataThreadifhaswjk = new Thread(new GetDataNetWorkHandler_ifhaswjk());
								getdataThreadifhaswjk.start();										
							}
							else
							{
								syzmessage = "亲，我希望你在平安鹿中能看到我的位置，请在平安鹿中处理我的请求信息。这是我的手机号码发的信息哟。【平安鹿】";
								smessage = syzmessage;//编辑短信内容
								stype = "jkw";//信息类型
								//显示进度条，等待发送短信
								pd = new ProgressDialog(AddJianHu.this);				
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
								pd.setCancelable(true);
								pd.setMessage("加载中……");
								pd.show();
								//下载网络信息
								Thread getdataThreadifhasjianhuwo = new Thread(new GetDataNetWorkHandler_ifhasjianhuwo());
								getdataThreadifhasjianhuwo.start();									
							}
						}
					}
				}
			}
		});
		// Assigned last in onCreate. This is enough because pic_hdl is used only by LoadPicThread,
		// which starts from a click, and clicks are handled only after onCreate returns.
		pic_hdl = new PicHandler();
	}
	//发送短信，写入留言
	public void SendSms()
	{
		//1.取得短信管理对象  
		SmsManager smsManager = SmsManager.getDefault();  
		//参数1 用户电话号码；参数2 短信中心号码，null为使用默认；参数3 短信内容；参数4 PendingIntent知道消息是否成功发送的一个回调，null为不需要回调
		smsManager.sendTextMessage(sphonenumber, null, smessage, null, null);
		//发送留言到服务器
		////1.判断网络是那种状态
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null"))
		{
			Toast.makeText(AddJianHu.this, "亲，没有联网哟~", Toast.LENGTH_LONG).show();
		}
		else
		{			
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			pd.setCancelable(true);
			pd.setMessage("加载中……");
			pd.show();
			Thread getdataThreadwritemessage = new Thread(new GetDataNetWorkHandler_write_message());
			getdataThreadwritemessage.start();
		}
		
		
	}
	/**
	 * Fetches the picture named after the entered number and posts it with what = 0. The bitmap is
	 * null if the download or decode failed.
	 */
	class LoadPicThread extends Thread {
	    public void run() {
	    	Bitmap img = getUrlImage("http://webservice.example/WebService/images/"+ sphonenumber +".jpg");
	        Message msg = pic_hdl.obtainMessage();
	        msg.what = 0; 
	        msg.obj = img;
	        pic_hdl.sendMessage(msg);
	    }
	}
	/**
	 * Runs on the main thread. A null bitmap clears the image view.
	 */
	class PicHandler extends Handler{
	    @Override
	    public void handleMessage(Message msg) {
	        Bitmap myimg = (Bitmap) msg.obj;
	        imgView.setImageBitmap(myimg);
	    }
	}
	/**
	 * Uses a 6000 ms connect timeout and sets no read timeout. Any exception is logged and leaves
	 * the result null.
	 */
	public  Bitmap getUrlImage(String url) {
	    Bitmap img = null;
	    try{
	        URL picurl = new URL(url);
	        
	        // 获得连接
	        HttpURLConnection conn = (HttpURLConnection)picurl.openConnection();
	        conn.setConnectTimeout(6000);//设置超时  
	        conn.setDoInput(true);  
	        conn.setUseCaches(false);//不缓存  
	        conn.connect();
	        InputStream is = conn.getInputStream();//获得图片的数据流  
	        img = BitmapFactory.decodeStream(is);
	        is.close();
	    }catch(Exception e){
	        e.printStackTrace();
	        
	    }
	    return img;
	}
	
	//加监护我信息，线程
    private class GetDataNetWorkHandler_ifhasjianhuwo implements Runnable
    {
    	/**
    	 * Posts suserid and sid. A 200 reply sends its raw body to the handler. Any other status
    	 * sends null, which GetXmlValue turns into "orignal", and the handler then shows the
    	 * "already added" toast. An exception only logs, so no message is sent at all.
    	 */
    	public void run()
    	{
    		try{
    			
        		//点按钮验证
    	    	/*
    	    	 	pal_get_ifhasjianhuwo.asmx/get_ifhasjianhuwo
    	    			suserid.Value, sid.Value
    	    	 */
    			String url = "http://webservice.example/WebService/pal_get_ifhasjianhuwo.asmx/get_ifhasjianhuwo";
    	    	
    			HttpPost request = new HttpPost(url);
    			
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("suserid",suserid_from)); 
    			params.add(new BasicNameValuePair("sid",sphonenumber)); 

    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    			
    			HttpResponse response = new DefaultHttpClient().execute(request);
    			if (response.getStatusLine().getStatusCode() == 200)//请求成功
    			{
    				sreturn = EntityUtils.toString(response.getEntity());
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_ifhasjianhuwo.sendMessage(message);
    			}
    			else{
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",null);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_ifhasjianhuwo.sendMessage(message);
    			}	
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }

	//加被监护人信息，线程
    private class GetDataNetWorkHandler_ifhaswjk implements Runnable
    {
    	/**
    	 * Same steps as the jianhuwo check, but against get_ifhaswjk and reporting to
    	 * GetDataHandler_ifhaswjk.
    	 */
    	public void run()
    	{
    		try{
    			
        		//点按钮验证
    	    	/*
    	    		pal_get_ifhaswjk.asmx/get_ifhaswjk
    	    			suserid.Value, sid.Value
    	    	 */
    			String url = "http://webservice.example/WebService/pal_get_ifhaswjk.asmx/get_ifhaswjk";
    	    	
    			HttpPost request = new HttpPost(url);
    			
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("suserid",suserid_from)); 
    			params.add(new BasicNameValuePair("sid",sphonenumber)); 

    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    			
    			HttpResponse response = new DefaultHttpClient().execute(request);
    			if (response.getStatusLine().getStatusCode() == 200)//请求成功
    			{
    				sreturn = EntityUtils.toString(response.getEntity());
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_ifhaswjk.sendMessage(message);
    			}
    			else{
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",null);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_ifhaswjk.sendMessage(message);
    			}	
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }	

	/**
	 * Returns the text of the last element named "string", in any letter case, for example
	 * "<string>0</string>" gives "0". A null or blank input gives "orignal", an empty element
	 * gives "", and a parse or I/O error gives the exception's text.
	 */
	public String GetXmlValue(String xmlStr)
	{
		String myValue="orignal";
		InputStream tInputStringStream =null;
		if (xmlStr!=null && !xmlStr.trim().equals(""))
		{
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return myValue;
		XmlPullParser parser = Xml.newPullParser();
    	try {
			parser.setInput(tInputStringStream,"UTF-8");
	    	int eventType = parser.getEventType();

	    	while(eventType != XmlPullParser.END_DOCUMENT){
	    		switch(eventType){
	    		case XmlPullParser.START_DOCUMENT:
	    			break;

	    		case XmlPullParser.START_TAG:
	    			if(parser.getName().equalsIgnoreCase("string")){  
	    				// nextText moves the parser to the matching end tag, so the following
	    				// next() call continues after the element.
	    				myValue = parser.nextText();
	    			} 
	    			break;
	    		case XmlPullParser.END_TAG:
	    			break;
	    		}
	    		eventType = parser.next();
	    	}
	    	
			tInputStringStream.close();
		} catch (XmlPullParserException e) {
			myValue = e.toString();
		} catch (IOException e) {
			myValue = e.toString();

		}
    	return myValue;

	}
	
	//当前时分秒描述
	public String gettimest(long time)
	{
		String sreturn;
		if (time!=0)
		{
			sreturn = DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
		}
		else
		{
			sreturn = "0";
		}
		
		return sreturn;	
	}
	
	//加监护人信息，
    private class GetDataNetWorkHandler_u implements Runnable
    {
    	public void run()
    	{
    		try{
    			String url = "http://webservice.example/WebService/pal_get_users.asmx/get_users";
    			
    			HttpPost request = new HttpPost(url);
    			
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("suserid",s_userid)); 

    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    			
    			HttpResponse response = new DefaultHttpClient().execute(request);
    			if (response.getStatusLine().getStatusCode() == 200)//请求成功
    			{
    				sreturn = EntityUtils.toString(response.getEntity());
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_u.sendMessage(message);
    			}
    			else{
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_u.sendMessage(message);
    			}	
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }	
	//加监护人信息，处理方法
	Handler GetDataHandler_u = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			// "orignal", from a null or blank reply, has a length greater than 0, so init still
			// runs and requests "orignal.xml". Only an empty <string/> stops the chain here.
			if (sreturn.length()>0)
			{
				init();
			}
		}
	};
	
	//写入留言，处理方法
	Handler GetDataHandler_write_message = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0"))
			{
				Toast.makeText(AddJianHu.this, "发送成功.", Toast.LENGTH_LONG).show();
				pd.dismiss();
			}
			else
			{
				Toast.makeText(AddJianHu.this, "发送失败，原因：\n"+sreturn, Toast.LENGTH_LONG).show();
				pd.dismiss();
			}
		}
	};
	
	//加被监护人信息，处理方法
	Handler GetDataHandler_ifhaswjk = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0"))
			{
				//可以加
				SendSms();
			}
			else if (!sreturn.equals("NULL"))
			{
				Toast.makeText(AddJianHu.this, "亲，你们已经加了这个关系了~", Toast.LENGTH_LONG).show();
			}
			pd.dismiss();
		}
	};
	
	//加监护我信息，处理方法
	Handler GetDataHandler_ifhasjianhuwo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("0"))
			{
				//可以加
				SendSms();
			}
			else if (!sreturn.equals("NULL"))
			{
				Toast.makeText(AddJianHu.this, "亲，你们已经加了这个关系了~", Toast.LENGTH_LONG).show();
			}
			pd.dismiss();
		}
	};
	
	//写入留言，线程
    private class GetDataNetWorkHandler_write_message implements Runnable
    {
    	@SuppressWarnings("deprecation")
		public void run()
    	{
    		try{
    			
    			String url = "http://webservice.example/WebService/WriteMessage.asmx/writemessage";
    			HttpPost request = new HttpPost(url);
    			
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			
    			params.add(new BasicNameValuePair("userid_from",suserid_from)); 
    			params.add(new BasicNameValuePair("userid_to",sphonenumber)); 
    			params.add(new BasicNameValuePair("message",smessage)); 
    			params.add(new BasicNameValuePair("messagetype",stype)); 
    			params.add(new BasicNameValuePair("nicheng",snicheng)); 

    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    			
    			HttpResponse response = new DefaultHttpClient().execute(request);
    			if (response.getStatusLine().getStatusCode() == 200)//请求成功
    			{
    				sreturn = EntityUtils.toString(response.getEntity());
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_write_message.sendMessage(message);
    			}
    			else{
    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn",sreturn);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_write_message.sendMessage(message);
    			}	
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * Next step after get_users returns a non-empty name.
     */
    private void init() {//初始化
        initList();//添加好友列表
    }
    private void initList() {
        new Thread(networkTask_init).start();
    }
    
    /**
     * Worker thread. sreturn at this point is the file name from get_users, and it is copied to
     * sxmlfilename for the later delete. Each user entry becomes an Item: phone number as name,
     * nickname as time, picture URL from the phone number.
     */
    Runnable networkTask_init = new Runnable() {
        
        @Override
        public void run() {
            try{
            	sxmlfilename = sreturn;
                List<UserinfoObj> getusers = UserinfoService.getUserinfo("http://webservice.example/WebService/xmls/"+sreturn+".xml");
                for (UserinfoObj infos : getusers) {
				    item = new Item();
				    item.name =  infos.getPhonenumber();
				    item.time = infos.getNicheng();
				    item.url = "http://webservice.example/WebService/images/"+infos.getPhonenumber().trim()+".jpg";
				    // lists is filled on this worker thread. The adapter is attached to the list
				    // view only afterwards, in myHandler.
				    lists.add(item);
                }
                Message message = new Message();
                message.what = 1;
                myHandler.sendMessage(message);
            }catch(final Exception e){
                // Toast 只能在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddJianHu.this,"err is :"+e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }   
        }
    };
    /**
     * On what = 1 it refreshes and attaches the first list, then asks the server to delete the XML
     * file that was just read.
     */
    Handler myHandler = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
            switch (msg.what) { 
            case 1://执行加载
                adapter.notifyDataSetChanged();
                listNet.setAdapter(adapter);
                new Thread (networkTask_delete).start();
                break;
            }
            super.handleMessage(msg);
        }
    };
    //XML文件删除线程
    @SuppressWarnings("deprecation")
	Runnable networkTask_delete = new Runnable() {
    	@Override
        public void run() { 
       // 利用httpClient 完成数据请求动作
       try{
        	String url = "http://webservice.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
            HttpPost request = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("xmlfilename",sxmlfilename));    
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {// 如果抓取成功...        	
                // 取得返回的字符串
                sreturn = EntityUtils.toString(response.getEntity());
    			Message message = new Message();
    			Bundle bundle = new Bundle();
    			bundle.putString("sreturn",sreturn);
				
    			message.setData(bundle);
    			myHandler_delete.sendMessage(message);
            }
            else
            {
    			Message message = new Message();
    			Bundle bundle = new Bundle();
    			bundle.putString("sreturn",sreturn);
    			message.setData(bundle);
    			
    			myHandler_delete.sendMessage(message);
            }
        } catch (Exception e) {	
            e.printStackTrace();
        }
    }
    };
	Handler myHandler_delete = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
        	sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue(sreturn);
			// Only a parsed "0" goes on to the second list. Any other reply stops the chain, so
			// pd_u is not dismissed.
			if (sreturn.equals("0"))
			{
				//删除成功，加载监护我列表
				ShowOnListView_2();

			}
            super.handleMessage(msg);
        }
    };

    /**
     * Fourth step of the chain, started by a successful delete of the first file.
     */
    public void ShowOnListView_2() {
        Thread getdataThread_jianhuwo = new Thread(new GetDataNetWorkHandler_jkw());
        getdataThread_jianhuwo.start();
    }
    
//加监护我信息，线程
    private class GetDataNetWorkHandler_jkw implements Runnable
    {
    	public void run()
    	{
    		try{
    			String url = "http://webservice.example/WebService/pal_get_jianhuwo.asmx/get_jianhuwo";
    			
    			HttpPost request = new HttpPost(url);
    			
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("suserid",s_userid)); 

    			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    			
    			HttpResponse response = new DefaultHttpClient().execute(request);
    			if (response.getStatusLine().getStatusCode() == 200)//请求成功
    			{
    				sreturn_jhw = EntityUtils.toString(response.getEntity());

    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn_jhw",sreturn_jhw);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_jianhuwo.sendMessage(message);
    			}
    			else{
    				sreturn_jhw = EntityUtils.toString(response.getEntity());

    				Message message = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("sreturn_jhw",sreturn_jhw);
    				
    				message.setData(bundle);
    				
    				GetDataHandler_jianhuwo.sendMessage(message);
    			}	
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }	
//加监护我信息，处理方法
	@SuppressLint("HandlerLeak")
	Handler GetDataHandler_jianhuwo = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			sreturn_jhw = msg.getData().getString("sreturn_jhw");
			sreturn_jhw = GetXmlValue(sreturn_jhw);
	
			// Same length rule as GetDataHandler_u, so "orignal" from a blank reply also starts
			// the second load.
			if (sreturn_jhw.length()>0)
			{
				init_jhw();
			}
		}
	};
    private void init_jhw() {//初始化
        initList_jhw();//添加好友列表
    }
    private void initList_jhw() {
        new Thread(networkTask_init_jhw).start();
    }
    
    /**
     * Mirrors networkTask_init for lists_jhw. It copies sreturn_jhw to sxmlfilename_2 for the
     * second delete.
     */
    Runnable networkTask_init_jhw = new Runnable() {
		

        @Override
        public void run() {
            try{
            	sxmlfilename_2 = sreturn_jhw;
                List<UserinfoObj> getusers = UserinfoService.getUserinfo("http://webservice.example/WebService/xmls/"+sreturn_jhw+".xml");
                for (UserinfoObj infos : getusers) {
				    item_jhw = new Item();
				    item_jhw.name =  infos.getPhonenumber();
				    item_jhw.time = infos.getNicheng();
				    item_jhw.url = "http://webservice.example/WebService/images/"+infos.getPhonenumber().trim()+".jpg";
				    lists_jhw.add(item_jhw);
                }
                Message message = new Message();
                message.what = 1;
                myHandler_jianhu.sendMessage(message);
            }catch(final Exception e){
                // Toast 只能在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddJianHu.this,"err is :"+e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }   
        }
    };
    /**
     * Attaches the second list, then deletes its XML file.
     */
    Handler myHandler_jianhu = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
            switch (msg.what) { 
            case 1://执行加载
                adapter_jhw.notifyDataSetChanged();
                listjkw.setAdapter(adapter_jhw);
                new Thread (networkTask_delete_2).start();
                break;
            }
            super.handleMessage(msg);
        }
    };
    //XML文件删除线程
    @SuppressWarnings("deprecation")
	Runnable networkTask_delete_2 = new Runnable() {
    	@Override
        public void run() { 
       // 利用httpClient 完成数据请求动作
       try{
        	String url = "http://webservice.example/WebService/pal_delete_xmlfile.asmx/delete_xmlfile";
            HttpPost request = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("xmlfilename",sxmlfilename_2));    
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {// 如果抓取成功...        	
                // 取得返回的字符串
                sreturn_jhw = EntityUtils.toString(response.getEntity());
    			Message message = new Message();
    			Bundle bundle = new Bundle();
    			bundle.putString("sreturn",sreturn_jhw);
				
    			message.setData(bundle);
    			myHandler_delete_2.sendMessage(message);
            }

        } catch (Exception e) {	
            e.printStackTrace();
        }
    }
    };
	Handler myHandler_delete_2 = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
        	sreturn_jhw = msg.getData().getString("sreturn");
			sreturn_jhw = GetXmlValue(sreturn_jhw);
			
			// A successful second delete is the only place pd_u is dismissed.
			if (sreturn_jhw.trim().equals("0"))
			{
					pd_u.dismiss();
			}
            super.handleMessage(msg);
        }
    };
    /**
     * Runs after the nickname lookup. A reply of "1" changes nothing but still dismisses pd. An
     * empty value marks the number as unregistered and disables the ask button. Any other value,
     * including "orignal" from a blank reply, is shown as the nickname.
     */
    Handler GetDataHandler_nicheng = new Handler() {
	@SuppressLint("HandlerLeak")
	@Override
	public void handleMessage(Message msg) {
	    s_re = msg.getData().getString("sreturn");
	    s_re = GetXmlValue(s_re);
	    if (!s_re.equals("1")) 
	    {
		if (s_re.length()==0) 
		{
		    //没有返回
		    tv_nicheng.setText(sphonenumber+"，亲，此号还没有注册平安鹿.");
		    // Stays unclickable until a later lookup returns a nickname.
		    bt_ask.setClickable(false);
		}
		else
		{
		    bt_ask.setClickable(true);
		    snicheng = s_re;
		    tv_nicheng.setText(sphonenumber+"\n"+snicheng);
		}
	    }
	    pd.dismiss();
	}
    };	
  //查询昵称，线程
    public class GetDataNetWorkHandler_getnicheng implements Runnable
    {
    	public void run()
    	{
	    try{
		String url = "http://webservice.example/WebService/pal_get_nicheng.asmx/get_nicheng";
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("suserid",sphonenumber)); 
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(request);
		if (response.getStatusLine().getStatusCode() == 200)
		{
		    s_re = EntityUtils.toString(response.getEntity());
		    Message message = new Message();
		    Bundle bundle = new Bundle();
		    bundle.putString("sreturn",s_re);
		    message.setData(bundle);
		    GetDataHandler_nicheng.sendMessage(message);
		}
		else
		{
			Message message = new Message();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("sreturn",s_re);
		    	message.setData(bundle);
		    	GetDataHandler_nicheng.sendMessage(message);
		}	
	    }catch(Exception e){
		e.printStackTrace();
	    }
	}
    }
}
