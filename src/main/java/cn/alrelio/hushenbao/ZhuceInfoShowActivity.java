/*
 * Shows the registration data that earlier screens passed in Intent extras (phone number,
 * nickname, password and an optional Base64 avatar) and posts it to a web service when the user
 * presses next. The request runs on a worker thread, which hands the raw response body to a
 * Handler on the UI thread inside a Message bundle under the key "sreturn". The Handler pulls the
 * text of the "string" element out with GetXmlValue. On "0" it saves the credentials to private
 * SharedPreferences and moves on to PALLogin; any other result shows a failure toast. The fields
 * filled in onCreate are read later by both the worker and the Handler.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class ZhuceInfoShowActivity extends Activity{
	
	private TextView tv_phonenumber;
	private TextView tv_nicheng;
	private TextView tv_password;
	private Button bt_next;
	private String sphonenumber;
    private String spassword;
    private String snicheng;
    private String uploadBuffer;
    private ImageView img;
    private String sreturn;
    private Button bt;
    private TextView tv2;
    private final static String FILE_NAME = "saveUserNamePwd";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.zhuce_show_allinfo);
        tv_phonenumber = (TextView)findViewById(R.id.phonenumber);
        bt = (Button)findViewById(R.id.tv_xieyi);
        bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showSeriviceDialog();
				
			}
        	
        });
        img = (ImageView)findViewById(R.id.img);
        tv_nicheng = (TextView)findViewById(R.id.tv_nc);
        tv_password = (TextView)findViewById(R.id.tv_mm);
        Bundle bundle = this.getIntent().getExtras();
        sphonenumber = bundle.getString("phonenumber");
        spassword = bundle.getString("password");
        snicheng = bundle.getString("nicheng");
        uploadBuffer = bundle.getString("picfile");
        // The value "no" marks that no picture was chosen, so a bundled drawable is shown;
        // anything else is treated as Base64 image data.
        if(uploadBuffer.equals("no")){
        	img.setImageResource(R.drawable.zxj);
        }else{
        	Bitmap b_test = stringtoBitmap(uploadBuffer);
        	img.setImageBitmap(b_test);	
        }
        tv_phonenumber.setText(sphonenumber);
        tv_nicheng.setText(snicheng);
        tv_password.setText(spassword);
        bt_next = (Button)findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The HTTP call blocks, so it runs off the UI thread, and its outcome comes back
				// through GetDataHandler_write_userinfo.
				Thread getdataThread = new Thread(new GetDataNetWorkHandler_write_userinfo());
    			getdataThread.start();
			}
        	
        });
    }
	/* XML解析 */
	public String GetXmlValue(String xmlStr) {
		String myData = "orignal";
		ByteArrayInputStream tInputStringStream = null;

		if (xmlStr != null && !xmlStr.trim().equals("")) {
			tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());

		}
		// 没有内容可解析
		if (tInputStringStream == null)
			return myData;

		// 获取PULL解析器
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(tInputStringStream, "UTF-8");
			// 获取事件 \解析
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();

					if (tagName.equalsIgnoreCase("string")) {
						// nextText() leaves the parser on the end tag, so the next() below moves
						// past it, and a later "string" element overwrites myData.
						myData = parser.nextText();
					}
					break;
				default:
					break;
				}
				eventType = parser.next();// 处理下一个事件
			}

			tInputStringStream.close();
			return myData;
		} catch (XmlPullParserException e) {
			myData = e.toString();
		} catch (IOException e) {
			myData = e.toString();
		}
		return myData;

	}
	/**
	 * Sends phone number, nickname, password and picture data as a form POST. On HTTP 200 the body
	 * goes to the Handler under "sreturn". On any other status a null is sent, which GetXmlValue
	 * turns into "orignal", so the failure toast appears. An exception sends an empty message with
	 * what 0, whose empty bundle also yields null.
	 */
	private class GetDataNetWorkHandler_write_userinfo implements Runnable{
        @Override
        public void run() {
        	try
        	{
 			//连接服务，获取服务端返回要解析XML字符串
 			String url="http://registration-service.example/WebService/WriteUserinfo.asmx/writeuserinfo";
 			HttpPost request=new HttpPost(url);
         	
         	List<NameValuePair> params=new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("sphonenumber",sphonenumber));
    		params.add(new BasicNameValuePair("snicheng",snicheng));
    		params.add(new BasicNameValuePair("spassword",spassword));
    		params.add(new BasicNameValuePair("spic",uploadBuffer));
    		
    		// UTF-8 encoding keeps non-ASCII nicknames intact in the form body.
    		HttpEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
    		request.setEntity(entity);
    		
            HttpClient client= new DefaultHttpClient();
            HttpResponse response=client.execute(request);
            if(response.getStatusLine().getStatusCode()==200)
            {
                //创建消息
                HttpEntity entity2=response.getEntity();
                sreturn=EntityUtils.toString(entity2);
            	Message msg=new Message(); 
         		Bundle b=new Bundle();
         		b.putString("sreturn", sreturn);         		
         		msg.setData(b); 
         		
         		//发送消息
         		GetDataHandler_write_userinfo.sendMessage(msg);
            } else {
        		Message msg=new Message(); 
         		Bundle b=new Bundle();
         		b.putString("sreturn", null);         		
         		msg.setData(b);          	             
         		GetDataHandler_write_userinfo.sendMessage(msg);
            }
        	} catch (Exception e) {        		
        		e.printStackTrace();       	
        		GetDataHandler_write_userinfo.sendEmptyMessage(0);
        	}
        }
    }
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity, and handleMessage runs where toasts and startActivity may be called.
	 */
	Handler GetDataHandler_write_userinfo=new Handler(){
		@Override
		public void handleMessage(Message msg){ 
    		Bundle b=msg.getData();    		
    		sreturn =b.getString("sreturn");
    		String result=ZhuceInfoShowActivity.this.GetXmlValue(sreturn);
    		sreturn=result.toString();
    		
    		// Only the exact string "0" counts as success; the phone number is stored under the
    		// key "username" for the login screen to read from FILE_NAME.
    		if(sreturn.equals("0")){
            	 SharedPreferences sp=getSharedPreferences(FILE_NAME, MODE_PRIVATE);
            	 SharedPreferences.Editor editor=sp.edit();
            	 editor.putString("username", sphonenumber);
            	 editor.putString("password", spassword);
            	 editor.putString("nicheng", snicheng);
            	 // commit() writes synchronously, so the values are on disk before this screen
            	 // finishes.
            	 editor.commit();
            	Toast toast=Toast.makeText(ZhuceInfoShowActivity.this, "注册信息提交成功.", Toast.LENGTH_LONG);
             	toast.show();
             	// Finishing before starting PALLogin keeps this screen off the back stack.
             	finish();
             	Intent i3 = new Intent(ZhuceInfoShowActivity.this,PALLogin.class);
				startActivity(i3);
            }else{
            	Toast toast=Toast.makeText(ZhuceInfoShowActivity.this, "注册信息提交失败.", Toast.LENGTH_LONG);
            	toast.show();
            }
    	}	
	};
	/**
	 * Decodes the string with Base64 DEFAULT flags and then as an image. It returns null if
	 * decoding throws, or if BitmapFactory cannot read the bytes as an image.
	 */
	public Bitmap stringtoBitmap(String string){
        //将字符串转换成Bitmap类型  
        Bitmap bitmap=null;  
        try {  
        byte[]bitmapArray;  
        bitmapArray=android.util.Base64.decode(string,android.util.Base64.DEFAULT);  
        bitmap=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);  
        } catch (Exception e) {  
          
            e.printStackTrace();  
        }  
         return bitmap;  
    } 
	 /**
	  * Wraps the agreement text resource, at size 12, in a scroll view so long text fits the
	  * dialog. The "ok" listener is empty because an AlertDialog button dismisses the dialog by
	  * itself.
	  */
	 private void showSeriviceDialog() {
		 ScrollView sc = new ScrollView(ZhuceInfoShowActivity.this);
		 sc.setBackgroundColor(getResources().getColor(R.color.white));
		 TextView tv = new TextView(ZhuceInfoShowActivity.this);
		 tv.setTextSize(12);
		tv.setText(R.string.jiaose_updata_str);
		sc.addView(tv);
		
		new AlertDialog.Builder(ZhuceInfoShowActivity.this)
		.setTitle("平安鹿注册用户协议")
		.setView(sc)
		.setPositiveButton("ok",new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
       }
		})
		.create()
		.show();
	 }
}
