/*
 * Screen for changing the stored password. It checks the typed current password against the one
 * saved in the saveUserNamePwd preferences, requires the new password twice, and, when a network
 * is present, posts the saved username and new password to a web service on a worker thread. The
 * reply comes back through GetDataHandler on the main thread. There GetXmlValue extracts the
 * result, the progress dialog is dismissed, and a result of 0 saves the new password locally and
 * closes the screen. The click handler sets str2 and usernameContent before starting the thread
 * that reads them.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WangJiMiMa extends Activity{
	private EditText et1,et2,et_dqmm;
	private Button bt1;
	private static final String FILE_NAME = "saveUserNamePwd";
	private String str1,str2,str_dqmm;
	private String snettype;
	private String sreturn;
	private String usernameContent;
	private String passwordContent;
	private ProgressDialog pd;
	/**
	 * Every path out of the worker posts here. Success passes the body, a non-200 status passes
	 * null, and an exception sends an empty message whose Bundle has no sreturn, so getString
	 * yields null. Null becomes "orignal" in GetXmlValue, then -1 here, and the failure toast
	 * shows "orignal".
	 */
	Handler GetDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			sreturn = msg.getData().getString("sreturn");
			sreturn = GetXmlValue (sreturn);
			// a non-numeric reply counts as a failure
			int iresult;
			try {
				iresult = Integer.parseInt(sreturn);
			} catch (NumberFormatException e) {
				iresult = -1;
			}
			// pd is set whenever this runs, because the worker is only started right after the
			// dialog is created and shown.
			pd.dismiss();
			if (iresult == 0) {
				SharedPreferences sp = getSharedPreferences(FILE_NAME,
						Activity.MODE_PRIVATE);  
				SharedPreferences.Editor editor = sp.edit();
				// The local copy changes only after the server reports 0; str2 is the same new
				// password the worker sent.
				editor.putString("password",str2);
				editor.commit();
				Toast.makeText(getApplicationContext() , "亲，密码修改成功",Toast.LENGTH_LONG).show();
				WangJiMiMa.this.finish();
			}else{
				Toast.makeText(getApplicationContext() , "亲，密码修改失败：" + sreturn,Toast.LENGTH_LONG).show();
			}

			}
	};
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wangjimima);
		et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
		et_dqmm = (EditText)findViewById(R.id.et_dqmm);
		bt1 = (Button)findViewById(R.id.button2);
		bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// et1 and et2 hold the new password and its repeat, and et_dqmm holds the current
				// one.
				str1 = et1.getText().toString();
				str2 = et2.getText().toString();
				str_dqmm = et_dqmm.getText().toString();
				
				SharedPreferences sp = getSharedPreferences(FILE_NAME,
						Activity.MODE_PRIVATE);  
				usernameContent = sp.getString("username", "");
				passwordContent = sp.getString("password", "");
				// With no saved password the click does nothing at all, not even a toast.
				if (passwordContent != null && !"".equals(passwordContent) ) {  

					if (str_dqmm.equals(passwordContent)) {
						if (str1.equals(str2)) {
							IfHasNet ifhasnet = new IfHasNet();
							snettype = ifhasnet.getCurrentNetType(getApplicationContext());
							// Offline is recognised by the text "null", not by a null reference.
							if (snettype.equals("null")) {
								Toast.makeText(WangJiMiMa.this , "亲，没有联网哟~",Toast.LENGTH_LONG).show();
							} else {
								pd = new ProgressDialog(WangJiMiMa.this);  
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								// Cancelable, so the user can dismiss the spinner while the worker
								// keeps running; the handler still reports the outcome afterwards.
								pd.setCancelable(true);

								pd.setMessage("加载中……");  
								pd.show();
								// The worker reads usernameContent and str2, both set earlier in
								// this same click.
								Thread getdataThread = new Thread(new GetDataNetWorkHandler());
								getdataThread.start();
							}
						}else {
							Toast.makeText(getApplicationContext() , "亲，两次输入的密码不一致",Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getApplicationContext() , "亲，当前的密码输入不正确",Toast.LENGTH_LONG).show();
					}
				}
				
			}
		});
		
	}
/**
 * Same extraction as the handler expects: the text of the last element named string in any letter
 * case, "orignal" for null, blank or unmatched input, or the exception text on a parse error.
 * Example: a body <string>0</string> yields "0", which the handler treats as success.
 */
public String GetXmlValue(String xmlStr){

    String orignalText="orignal";

    ByteArrayInputStream tInputStringStream = null;

   

    if (xmlStr != null && !xmlStr.trim().equals("")) {

            tInputStringStream = new ByteArrayInputStream(xmlStr.getBytes());

    }
    // 没有内容可解析
    if (tInputStringStream == null)
    	return orignalText;

   

    XmlPullParser parser = Xml.newPullParser();
  try {
    parser.setInput(tInputStringStream, "UTF-8");  
   
    int eventType = parser.getEventType();
  
    while (eventType != XmlPullParser.END_DOCUMENT) {  
        
       switch (eventType) {

               case XmlPullParser.START_DOCUMENT:

                      break;
               case XmlPullParser.START_TAG:
                 if (parser.getName().equalsIgnoreCase("string")) {
                	 orignalText = parser.nextText();
                 }
                 break;

               default:

                      break;

              }

                        eventType = parser.next();            

           }    

                   tInputStringStream.close();

         }

         catch (XmlPullParserException e) {

                      orignalText=e.toString();

         }

         catch (IOException e) {

                      orignalText=e.toString();

         }

               return orignalText;

           }
/**
 * Posts userid and password as UTF-8 form fields and always reports back to GetDataHandler, so the
 * dialog is dismissed in every outcome.
 */
private class GetDataNetWorkHandler implements Runnable {
	public void run() {
		try {
			String url = "http://api.example/WebService/pal_xiugaimima.asmx/XiugaiMima";

			HttpPost request = new HttpPost(url);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", usernameContent));
			params.add(new BasicNameValuePair("password", str2));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			HttpResponse response = new DefaultHttpClient()
					.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				sreturn = EntityUtils.toString(response.getEntity());
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("sreturn",sreturn);
				message.setData(bundle);
				GetDataHandler.sendMessage(message);
				
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				// Null here makes the handler show the failure toast instead of saving anything.
				bundle.putString("sreturn", null);
				message.setData(bundle);

				GetDataHandler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The empty message carries no sreturn, so an exception also ends in the failure toast
			// and a dismissed dialog.
			GetDataHandler.sendEmptyMessage(0);
		}
	}
}
}
