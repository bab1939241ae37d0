/*
 * Edit-nickname screen. It pre-fills an EditText with the current PalData nickname and takes the
 * user id from the launching Intent's extras. On done, if a network type is reported, it shows a
 * spinner and posts the user id and new nickname to a web service on a background thread. The
 * reply reaches a main-thread Handler, which unwraps it with GetXmlValue. A "0" reply stores the
 * nickname in PalData and closes the screen, while any other reply shows a toast.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//修改昵称
public class XiugaiNichengActivity extends Activity {
	
	private EditText et;
	private String s_userid,snewnicheng;
	private ProgressDialog pd;
	private String   snettype;
	
    private final int XIUGAI_NICHENG_RESULT=3;	
    private String sreturn;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiugai_nicheng);
		// Pre-fills the field with the nickname PalData currently holds, so saving unchanged text
		// resends the same value.
		et= (EditText)findViewById(R.id.et_nicheng);
		et.setText(PalData.GET_NICHENG());
		Intent intent= this.getIntent();    				
		Bundle bundle=intent.getExtras();
		// The launching Intent must carry extras with a "userid" string; it is sent unchanged with
		// every request from this screen.
		s_userid=bundle.getString("userid");
	}
	
	public void done(View v){
		
		// The text is captured here before the thread starts; the worker sends this field, and the
		// handler stores the same field in PalData on success.
		snewnicheng=et.getText().toString();
		IfHasNet       ifhasnet=new IfHasNet();
        snettype= ifhasnet.getCurrentNetType(getApplicationContext());   
        // A literal "null" from getCurrentNetType means no network, so only a toast is shown and
        // no request or dialog is created.
        if (snettype.equals("null")){
        	Toast toast=Toast.makeText(this, "亲，没有网络哟~", Toast.LENGTH_LONG);
  		    toast.show();       
  	    }else{  
        	pd = new ProgressDialog(this); 
  		    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  		    pd.setCancelable (true);
  		    pd.setMessage ("加载中……");
  		    pd.show();
  		  	Thread getdataThread_xgnc = new Thread(new GetDataNetWorkHandler_xiugainicheng());
  		  	getdataThread_xgnc.start();

			}
	}
	
    /**
     * Returns the text of the last element named "string" (case-insensitive). Null or blank input,
     * or XML without that element, yields "orignal", and parse or I/O errors return the
     * exception's toString.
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
	 * Built as a field while the activity is constructed on the main thread, so results from the
	 * worker are handled on the UI thread.
	 */
	Handler GetDataHandler_xiugainicheng=new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Null on a non-200 reply and on the empty message sent after an exception.
			// GetXmlValue then yields "orignal", which falls through to the last branch and shows
			// "亲，修改昵称error.orignal".
			sreturn = b.getString("sreturn");          //返回
            sreturn = GetXmlValue(sreturn);
			if (sreturn.equals("1"))     //出错
			{
				Toast toast=Toast.makeText(XiugaiNichengActivity.this, "亲，修改昵称错误，请重新登录，检查网络.", Toast.LENGTH_LONG);
	            toast.show();
			}else if(sreturn.equals("0")){  //确定后，0
				PalData.SET_NICHENG(snewnicheng);
				XiugaiNichengActivity.this.finish();
			}else {
				Toast toast=Toast.makeText(XiugaiNichengActivity.this, "亲，修改昵称error."+sreturn, Toast.LENGTH_LONG);
	            toast.show();
			}
           // Runs on every path after the branches, so the spinner opened in done is always
           // dismissed, even after finish was requested.
           pd.dismiss();
		}
	};
	
	/**
	 * Posts "userid" and "nicheng" as a UTF-8 form to the nickname service. It forwards the body
	 * on HTTP 200, null on other statuses, or an empty message on an exception, so the handler
	 * always runs once per request.
	 */
	private class GetDataNetWorkHandler_xiugainicheng implements Runnable {
         @Override
         public void run() {
             try {
           	  String url ="http://service.example/WebService/pal_xiugai_nicheng.asmx/xiugai_nicheng";
                 HttpPost request = new HttpPost(url);
                 List<NameValuePair> params = new ArrayList<NameValuePair>();
                 params.add(new BasicNameValuePair("userid", s_userid));
                 params.add(new BasicNameValuePair("nicheng", snewnicheng));
                 request.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
                 HttpClient httpClient = new DefaultHttpClient();
                 HttpResponse response = httpClient.execute(request);
                 if (response.getStatusLine().getStatusCode() == 200) 
                 {  
                     sreturn = EntityUtils.toString(response.getEntity());  
                     Message message = new Message();
                     Bundle b = new Bundle();
 		            b.putString("sreturn", sreturn);
 		            message.setData(b);
 		            GetDataHandler_xiugainicheng.sendMessage(message); 		         
                 }else{
                     Message message = new Message();
                     Bundle b = new Bundle();
 		            b.putString("sreturn", null);
 		            message.setData(b);
 		            GetDataHandler_xiugainicheng.sendMessage(message);
                 };            
             }catch (Exception e) { e.printStackTrace(); GetDataHandler_xiugainicheng.sendEmptyMessage(0); }
         }
     }

}
