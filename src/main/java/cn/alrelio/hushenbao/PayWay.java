/*
 * Shows a top-up form for a phone number, an amount and an optional code. The lookup button checks
 * connectivity and the number's length, then starts two worker threads. One downloads an image
 * named after the number and passes it through PicHandler to the ImageView. The other posts the
 * number to a web service and hands the XML reply to GetDataHandler_nicheng, which parses it with
 * GetXmlValue, shows the result and turns the im button on or off. The two pay buttons check the
 * input again, pass amount, number and code in a Bundle to another activity, and close this
 * screen.
 */
package cn.alrelio.hushenbao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bestpaytest.MainActivity;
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
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PayWay extends Activity 
{

	
	private EditText tv_jine;
	private EditText tv_phonenumber;	
	private TextView tv_phonenumber1;
	private ImageButton im;
	/**
	 * Holds the text returned by IfHasNet; the literal string "null" is treated as having no
	 * network.
	 */
	private String snettype;
	/**
	 * Written on the UI thread by the click methods and read later by both worker threads when
	 * they run.
	 */
	private String sphonenumber;
	
	private String sjine;
	/**
	 * Set by the nickname worker thread, then overwritten on the main thread by the handler with
	 * the parsed value.
	 */
	private String s_re;
	private String snicheng;
	private TextView tv_nicheng;
	private RelativeLayout rl;
	
	private ImageView     imgView;
	private String sjilima;
	private EditText etjilima;
	/**
	 * Created anew on each valid lookup, before the image thread starts.
	 */
	private Handler pic_hdl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.pay);
		
		
		// 根据id从主布局文件中获得对应实例 
		im = (ImageButton) findViewById(R.id.im_alipay);
		tv_jine       =    (EditText) findViewById(R.id.et_jine);
		rl            =    (RelativeLayout) findViewById(R.id.rl);
		
		tv_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		
		
		imgView    =    (ImageView) findViewById(R.id.img);
		tv_nicheng     = (TextView) findViewById(R.id.nicheng);
		etjilima =(EditText) findViewById(R.id.et_jlm);
		
	}
	
	public void chazhao ( View view )
	{
		//文本框的内容是手机号码
		sphonenumber = tv_phonenumber.getText().toString();
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		
		// Compares against the text "null", not a null reference.
		if ( snettype.equals("null") )
		{
			Toast.makeText(this, "亲，没有联网哟.", Toast.LENGTH_LONG).show();
		}
		else if ( sphonenumber.length() != 11 )
		{
			Toast.makeText(this, "亲，请输入手机号码.", Toast.LENGTH_LONG).show();
		}
		else
		{
		     // Reveals the result area before either background result has arrived.
		     rl.setVisibility(View.VISIBLE);
			     Thread t = new LoadPicThread();
			        // Assigned before t.start(), so the thread's run sees this handler when it
			        // calls obtainMessage.
			        pic_hdl = new PicHandler();
			        t.start();
			    //开启线程 取得显示信息
				Thread getdataThreadgetnicheng1	= new Thread( new GetDataNetWorkHandler_getnicheng() );
				getdataThreadgetnicheng1.start();
			
			
	   }
		
	}
	
	//点击支付事件
    public void pay (View view) 
    {		
		// Trimmed values are used here, so surrounding spaces that failed the length check in
		// chazhao pass here.
		sjine = tv_jine.getText().toString().trim();
		sphonenumber = tv_phonenumber.getText().toString().trim();
		sjilima=etjilima.getText().toString().trim();
		if ( sphonenumber.length() != 11 )
		{
			Toast.makeText(this, "亲，请输入手机号码.", Toast.LENGTH_LONG).show();
		}
		else if ( sjine.isEmpty() )
		{
			Toast.makeText(this, "亲，请输入充值金额.", Toast.LENGTH_LONG).show();
		}
		else
		{
			if(sjilima.isEmpty())
			{
				sjilima="";
			}
			
			//利用Intent打开AliPayActivity
			Intent intent = new Intent(this, AliPayActivity.class);
			
	        Bundle bundle = new Bundle();  
	        //传递数据
	       
	        bundle.putString ( "jine" , sjine);
	        bundle.putString("phonenumber", sphonenumber); 
	        bundle.putString("jilima", sjilima); 
	        intent.putExtras(bundle);
	        startActivity(intent);
			// Closes this screen so the back button from the next activity does not return to it.
			this.finish();
		}
	}
    
    //点击翼支付事件
    public void yizhifupay (View view) 
    {		
       
		// The Intent and Bundle are built before validation and are simply dropped if a check
		// fails.
		Intent intent = new Intent();
		 intent.setClass(PayWay.this, MainActivity.class);
		 Bundle bundle = new Bundle();  
		sjine = tv_jine.getText().toString().trim();
		sphonenumber = tv_phonenumber.getText().toString().trim();
		sjilima=etjilima.getText().toString().trim();
		if ( sphonenumber.length() != 11 )
		{
			Toast.makeText(this, "亲，请输入手机号码.", Toast.LENGTH_LONG).show();
		}
		else if ( sjine.isEmpty() )
		{
			Toast.makeText(this, "亲，请输入充值金额.", Toast.LENGTH_LONG).show();
		}
		else
		{
			if(sjilima.isEmpty())
			{
				sjilima="";
			}
			
			//利用Intent打开MainActivity
	       
	        //传递数据
	       
	        bundle.putString ( "jine" , sjine);
	        bundle.putString("phonenumber", sphonenumber); 
	        bundle.putString("jilima", sjilima); 
	        intent.putExtras(bundle);
	        startActivity(intent);
			this.finish();
		}
		
	}    

   
  //昵称接口访问
  	public class GetDataNetWorkHandler_getnicheng implements Runnable 
  	{
  		
  		@Override
  		public void run()
  		{
  			try {
  			//服务器公网地址
  				String url = "http://service.example/WebService/pal_get_nicheng.asmx/get_nicheng";
  				//提交地址
  				HttpPost request = new HttpPost(url);
  	
  				//参数
  				List<NameValuePair> params = new ArrayList<NameValuePair>();
  			    // Reads the field at run time, so it uses whatever number the last click stored.
  			    params.add( new BasicNameValuePair("suserid", sphonenumber) );
  				
  			
  				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
  				HttpClient httpClient = new DefaultHttpClient();
  				HttpResponse response = httpClient.execute(request);
  			
  				// Any non-200 status sends a null reply, which GetXmlValue turns into "orignal"
  				// and so into the failure text.
  				if (response.getStatusLine().getStatusCode() == 200) 
  				{
  					s_re= EntityUtils.toString(response.getEntity());
  					
  					Message message = new Message();
  					Bundle bundle = new Bundle();
  					bundle.putString("sreturn", s_re);
  					message.setData(bundle);
  					GetDataHandler_nicheng.sendMessage(message);
  				}
  				else
  				{
  					Message message = new Message();
  					Bundle bundle = new Bundle();
  					bundle.putString("sreturn", null );
  					message.setData(bundle);
  					GetDataHandler_nicheng.sendMessage(message);
  				}
  		} catch (Exception e) {
  			e.printStackTrace();
  			// An empty message carries an empty Bundle, so getString yields null and the handler
  			// takes the same failure path.
  			GetDataHandler_nicheng.sendEmptyMessage(0);
  		} 
  	}
  	}
  	
  //处理昵称查询结果
  	Handler GetDataHandler_nicheng = new Handler()
  	{
  		@Override
  		@SuppressLint("HandlerLeak") 
  		public void handleMessage(Message msg) 
  		{
  			Bundle bundle = msg.getData();
  			// Runs on the main thread, because the handler is created with the activity, so views
  			// can be changed here.
  			s_re = bundle.getString("sreturn");
  			//解译xml格式数据
  			s_re = GetXmlValue(s_re);			
  			
  			 // A reply of exactly "1" leaves the view and the button unchanged.
  			 if ( s_re .equals("1"))
  		    {
  				//返回1时不做处理
  		    }
  			else if ( s_re.equals("orignal") )
  		    {
  				//没有取到结果
  				tv_nicheng.setText("网络连接失败，请稍后再试");
  		    }
  			else if ( s_re.length() == 0 )
  		    {
  				tv_nicheng.setText("该手机号码还没有注册平安鹿，请分享平安鹿下载地址并注册");
  				
  				// Keeps the im button off until a later lookup returns a non-empty result.
  				im.setEnabled(false);
  		    }
  			else
  		    {
  				im.setEnabled(true);
  					snicheng=s_re;
  					tv_nicheng.setText(sphonenumber+"\n"+snicheng);
  						
  		    }
			
  			
  		}
  	};
  	
  	public String GetXmlValue(String xmlStr)
  	{
  		// Returned unchanged when the input is null, blank or has no string element.
  		String sresult = "orignal";
  		ByteArrayInputStream tInputStringStream = null;
  		
  		if (xmlStr != null && !xmlStr.trim().equals(""))
  		{
  			tInputStringStream = new ByteArrayInputStream( xmlStr.getBytes() );
  		}
  		// 没有内容可解析
  		if (tInputStringStream == null)
  			return sresult;
  		
  		XmlPullParser parser = Xml.newPullParser();
  		try
  		{
  			parser.setInput(tInputStringStream, "UTF-8");
  			int eventType = parser.getEventType();
  			
  			//文档没有结束
  			while ( eventType != XmlPullParser.END_DOCUMENT )
  			{
  				switch ( eventType )
  				{
  				case XmlPullParser.START_TAG:
  					String startTagName = parser.getName();
  					 
  					// Matched case-insensitively; if several string elements appear, the last
  					// one's text wins.
  					if ( startTagName.equalsIgnoreCase("string") )
  					{
  						// nextText leaves the parser on the end tag, and the next() below moves
  						// past it.
  						sresult = parser.nextText();
  					}
  					
  					break;
  					
  				default:
  					break;	
  				}
  				
  				eventType = parser.next();
  			}
  			
  			tInputStringStream.close();
  		}
  		catch(XmlPullParserException e )
  		{
  			// The exception text becomes the result, so the handler's else branch shows it in the
  			// nickname area and turns the button on.
  			sresult = e.toString();
  		}
  		catch(IOException e )
  		{
  			sresult = e.toString();
  		}
  		
  		return sresult;
  	}
  	
  	//设置头像
  	 public Bitmap getUrlImage(String url) {
	        Bitmap img = null;
	        try {

	            // URL地址
	            URL picurl = new URL(url);
	            // 获得连接
	            HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
	            // A 6000 ms limit on connecting only; no read timeout is set.
	            conn.setConnectTimeout(6000);// 设置超时
	            conn.setDoInput(true);
	            conn.setUseCaches(false);// 不缓存
	            conn.connect();
	            InputStream is = conn.getInputStream();// 获得图片的数据流
	            // Yields null when the data cannot be decoded as an image.
	            img = BitmapFactory.decodeStream(is);// 读取图像数据
	            is.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Null on any failure, and it is still posted to the handler.
	        return img;
	    }

	    class PicHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	            // A null bitmap clears whatever image the view held before.
	            Bitmap myimg = (Bitmap) msg.obj;
	            imgView.setImageBitmap(myimg);
	        }
	    }

	    class LoadPicThread extends Thread {
	        @Override
	        public void run() {
	        	//服务器图片路径
	            Bitmap img = getUrlImage("http://service.example/WebService/images/"+sphonenumber+".jpg");
	            Message msg = pic_hdl.obtainMessage(); 
	            // PicHandler never reads what, so this value has no effect.
	            msg.what = 0;
	            msg.obj = img;
	            pic_hdl.sendMessage(msg);
	        }
	    }
  
}
