/*
 * Splash screen. It fades in its layout and waits two seconds. If a network type is reported, it
 * fetches a semicolon-separated settings string from a web service on a background thread while a
 * spinner shows. The worker passes the raw response body, or null, to a main-thread Handler under
 * the Bundle key "sreturn". The handler unwraps the value with GetXmlValue, copies the fields into
 * PalData, and compares the stored palversion preference with THISVERSION to pick the next screen.
 * Each successful branch sets a PalData running state, starts one activity and finishes this one.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.test.IfHasNet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//欢迎界面
public class WelcomActivity extends Activity {
	/**
	 * Name of the private preferences file that holds the username, password, autologin and
	 * palversion keys read after a successful fetch.
	 */
	private static final String FILE_NAME = "saveUserNamePwd";
	private  	 Context mCon;
	private 	 ProgressDialog pd;
	
	private LinearLayout layout;
	
	private String  spalversion;
	/**
	 * Version written to and compared with the "palversion" preference; an empty stored value
	 * means first use, and any other different value counts as an older install.
	 */
	private String  THISVERSION="1.0";
	private String  s_insert_cover,sautologin;
	
	private String  s_bestpay_key;
	private String  s_bestpay_merchantid;
	private String  s_bestpay_merchantpwd;
	private String  s_alipay_partner;
	private String  s_alipay_private;
	private String  s_alipay_public;
	private String  s_alipay_seller;
	private String  s_palversion;
	private String  snettype;
	
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);      //去掉程序title
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉顶部通知栏
	        setContentView(R.layout.palwellcome);
	        
    	    suserid="";
         	spalversion="";
    	    
	        layout = (LinearLayout) findViewById(R.layout.palwellcome);  
	        mCon=this;
	        layout =(LinearLayout)findViewById(R.id.welcome);
	        // Fades the welcome layout from 30% to full opacity over 2000 ms, the same length as
	        // the delay posted in onStart.
	        AlphaAnimation aa=new AlphaAnimation(0.3f,1.0f);
	        aa.setDuration(2000);
	        layout.startAnimation(aa);
	   }
	   
	    @Override
	    protected void onStart() {
			super.onStart();
			
			// The runnable is posted to a Handler created here on the main thread, so it runs on
			// the UI thread after 2000 ms and may build the dialog and toast directly.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// Skips everything if the user left during the delay, so no dialog or request
					// is started for a finishing activity.
					if (isFinishing())   //已按返回离开
						return;
					IfHasNet       ifhasnet=new IfHasNet();
		            snettype= ifhasnet.getCurrentNetType(getApplicationContext());   
		            // The literal string "null" returned by getCurrentNetType is what this code
		            // treats as having no connection; in that case no request is made.
		            if (snettype.equals("null")){
		            	Toast toast=Toast.makeText(WelcomActivity.this, "亲，没联网哟~", Toast.LENGTH_LONG);
   	   		        	toast.show();
		            }else{
		            	pd = new ProgressDialog(WelcomActivity.this);
				        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        pd.setCancelable (true);
				        pd.setMessage ("加载中……");
					    pd.getWindow().setGravity(Gravity.BOTTOM);
					    pd.show();
					    // The request runs off the main thread; its result comes back only through
					    // GetDataHandler_get_sysbaseinfo.
					    Thread getdataThread_sysinfo = new Thread(new GetDataNetWorkHandler_get_sysbaseinfo());
				        getdataThread_sysinfo.start();
		            }
				}
				
			}, 2000);
	    }
	    
	    
	    /**
	     * Returns the text of the last element named "string" (case-insensitive), so
	     * "<string>a;b</string>" yields "a;b". Null or blank input returns "orignal", as does a
	     * document with no such element. A parse or I/O error returns the exception's toString
	     * instead of throwing.
	     */
	    public String GetXmlValue(String xmlStr)//解析服务器端xml
		{
			   String s= "orignal";
			   ByteArrayInputStream tInputStringStream=null;
			   
			   if (xmlStr != null && !xmlStr.trim().equals("")) 
			   {
			      tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());
			   }
			   // 没有内容可解析
			   if (tInputStringStream == null)
			   	return s;
			   XmlPullParser parser = Xml.newPullParser();
			   try {
			           parser.setInput(tInputStringStream, "UTF-8");
			           int eventType = parser.getEventType();
			           while (eventType != XmlPullParser.END_DOCUMENT) 
			           {
			              switch (eventType)
			              {
			                case XmlPullParser.START_TAG:
			                	if (parser.getName().equalsIgnoreCase("string"))
			                		s=parser.nextText();
			                	break;
			                case XmlPullParser.END_TAG:
					                	break;
						        }
			            eventType = parser.next();		            
			        }
			    tInputStringStream.close();
			    return s;
			  }
		      catch (XmlPullParserException e) { s= e.toString();return s;}
		      catch (IOException e) { s= e.toString();return s;}
		}
		
		/**
		 * Created as a field initializer while the activity is built on the main thread, so its
		 * messages are handled on the UI thread.
		 */
		Handler GetDataHandler_get_sysbaseinfo=new Handler(){
			@Override
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// A message from sendEmptyMessage(0) carries an empty Bundle, so this reads null,
				// and GetXmlValue then turns that into "orignal".
				sreturn = b.getString("sreturn");   
	            sreturn = GetXmlValue(sreturn);
	            pd.dismiss();
				// The reply must have at least nine ";"-separated fields. For example, the
				// fallback "orignal" splits into one field, so it lands here and the toast is
				// shown rather than indexing past the array.
				if(sreturn.startsWith("ERROR") || sreturn.split(";").length < 9)
				{
					Toast.makeText(WelcomActivity.this, "网络连接失败，请稍后再试", Toast.LENGTH_LONG).show();
				}else {
	
					// Field 0 is the cover flag, fields 1 to 7 are the values handed to PalData
					// below, and field 8 is a version string; any fields beyond index 8 are
					// ignored.
					String[] sstemp = sreturn.split(";"); 
					s_insert_cover = sstemp[0].toString();           // s_insert_cover  yes  or no
					s_bestpay_key = sstemp[1].toString();
					s_bestpay_merchantid = sstemp[2].toString();
					s_bestpay_merchantpwd = sstemp[3].toString();
					s_alipay_partner = sstemp[4].toString();
					s_alipay_private = sstemp[5].toString();
					s_alipay_public = sstemp[6].toString();
					s_alipay_seller = sstemp[7].toString();
					s_palversion = sstemp[8].toString();
					
					PalData.SET_Bestpay_key(s_bestpay_key);
					PalData.SET_Bestpay_merchantid(s_bestpay_merchantid);
					PalData.SET_Bestpay_merchantpwd(s_bestpay_merchantpwd);
					PalData.SET_Alipay_partner(s_alipay_partner);
					PalData.SET_Alipay_private(s_alipay_private);
					PalData.SET_Alipay_public(s_alipay_public);
					PalData.SET_Alipay_seller(s_alipay_seller);
					PalData.SET_palversion(s_palversion);
			          
			    	 SharedPreferences sp = getSharedPreferences(FILE_NAME, WelcomActivity.this.MODE_PRIVATE);
				 	 // These preferences are only read after a good reply, so a failed fetch
				 	 // leaves the user on this screen with no navigation.
				 	 suserid = sp.getString("username", ""); 
				 	 spassword= sp.getString("password", "");  
				 	 sautologin=sp.getString("autologin", "");     
					 spalversion=sp.getString("palversion", "");    
					 // First use: the current version is stored before moving on, so the next
					 // launch takes the equal-version branch instead.
					 if(spalversion.isEmpty())  //user first use!!!!
					 {
						 SharedPreferences sp1 = getSharedPreferences(FILE_NAME, WelcomActivity.this.MODE_PRIVATE);
						 SharedPreferences.Editor editor= sp1.edit();
						 editor.putString("palversion", THISVERSION); 
						 editor.commit();   
						    PalData.SET_isrunning("RUNNING");
					        Intent intent = new Intent();
					   		intent.setClass(WelcomActivity.this, MyMainActivity.class);
					       	startActivity(intent);
					       	finish();   
					 }else if(THISVERSION.equals(spalversion)){   //已是当前版本
						    PalData.SET_isrunning("RUNNING");
						    // A saved username of exactly 11 characters after trimming counts as
						    // properly saved; any other length sends the user to login with the
						    // "SHENGJI" state.
						    if (suserid.trim().length()==11)      //用户号码正确保存了
						    {
						    	 // Only a trimmed, case-sensitive "yes" in field 0 routes to
						    	 // MyCover; any other value goes straight to PALLogin.
						    	 if(s_insert_cover.trim().equals("yes"))
				    		     {
								   Intent intent3 = new Intent();
									intent3.setClass(WelcomActivity.this, MyCover.class);
									startActivity(intent3);
									finish();				    	   
				    		     }
				    		     else
				    		     {	
							       Intent intent = new Intent();
							       intent.setClass(WelcomActivity.this, PALLogin.class);
							   	   startActivity(intent);
							       finish();
				    		     }
				            	 pd.dismiss();
						    }else //没保存
						    {
							    PalData.SET_isrunning("SHENGJI");
							    Intent intent = new Intent();
						   		intent.setClass(WelcomActivity.this, PALLogin.class);
						       	startActivity(intent);
						       	finish();
						    }
					 }else{   //user with old version !!!
						    PalData.SET_isrunning("SHENGJI");
						    SharedPreferences sp1 = getSharedPreferences(FILE_NAME, WelcomActivity.this.MODE_PRIVATE);
						    SharedPreferences.Editor editor= sp1.edit();
						    editor.putString("palversion", THISVERSION); 
							editor.commit();   
							//升级用户进入用户登录页面
					        Intent intent = new Intent();
					   		intent.setClass(WelcomActivity.this, PALLogin.class);
					       	startActivity(intent);
					       	finish();   					    
					 }
		            pd.dismiss();
		            }
			}
		};
		
        /**
         * Posts the settings service with an empty form body. On HTTP 200 the body is forwarded.
         * On any other status null is forwarded, and on an exception an empty message is sent, so
         * the handler is reached in every case.
         */
        private class GetDataNetWorkHandler_get_sysbaseinfo implements Runnable {
            @Override
            public void run() {
                try {
                    String url = "http://service.example/WebService/pal_get_sysbaseinfo.asmx/get_sysbaseinfo";
                    HttpPost request = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) 
                    {  
                        // Also stores the body in the shared sreturn field from this worker
                        // thread; the handler overwrites that field from the message, so the
                        // Bundle copy is what gets used.
                        sreturn = EntityUtils.toString(response.getEntity());  
                        Message message = new Message();
                        Bundle b = new Bundle();
    		            b.putString("sreturn", sreturn);
    		            message.setData(b);
    		            GetDataHandler_get_sysbaseinfo.sendMessage(message); 		         
                    }else{
                        Message message = new Message();
                        Bundle b = new Bundle();
    		            b.putString("sreturn", null);
    		            message.setData(b);
    		            GetDataHandler_get_sysbaseinfo.sendMessage(message);
                    };            
                }catch (Exception e) { e.printStackTrace(); GetDataHandler_get_sysbaseinfo.sendEmptyMessage(0); }
            }
        }
        
     private String sreturn,suserid,spassword ;

}
