package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Splash screen: downloads a cover image, then opens PALLogin 6 seconds after the image is
 * handled, unless jump is pressed or the cover is left first.
 */
public class MyCover extends Activity {
	private Context mCon;
	private Handler handler;
	private LinearLayout layout;
    private Runnable runnable;
    private Handler pic_hdl_me;
    private ImageView mycoverpic,jump;
	private ProgressDialog pd;
	private String suserid;
	private String scovername;
	private static final String FILE_NAME = "saveUserNamePwd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycover);
		mCon = this;
		handler = new Handler();
		runnable = new Runnable(){
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mCon, PALLogin.class);
				startActivity(intent);
				finish();
			}
		};
		// 获取到封面需要显示的图片控件
		mycoverpic = (ImageView)findViewById(R.id.imageview_mycover);
		jump = (ImageView)findViewById(R.id.ibjump);

		pic_hdl_me = new PicHandler_me();
		// The thread starts only after the progress dialog is shown, so the handler can always
		// dismiss it.
		Thread t_me = new LoadPicThread_me();
		// 加载封面图片时的对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(true);
		pd.setMessage("加载中……");
		pd.getWindow().setGravity(Gravity.BOTTOM);
		pd.show();
		t_me.start();
	}

    public void jump(View v){
        // Removing the pending runnable prevents PALLogin from being started a second time once
        // the delay expires.
        handler.removeCallbacks(runnable);
        //执行跳转到登入界面的操作
        Intent intent = new Intent();
    	intent.setClass(mCon,PALLogin.class);
    	startActivity(intent);
    	finish();
    }
	
    class LoadPicThread_me extends Thread {
        public void run() {
            Bitmap img = getUrlImage("http://api.example/WebService/images/1.jpg");
            Message msg = pic_hdl_me.obtainMessage();
            msg.what = 0;
            msg.obj = img;
            pic_hdl_me.sendMessage(msg);
        }
    }
    
	/**
	 * Returns null on any failure; the connect timeout is 6000 ms and the read time is not
	 * limited.
	 */
	public Bitmap getUrlImage(String url) {
		Bitmap img = null;
		try {
			// 得到图片所在的URL地址
			URL picurl = new URL(url);
			// 获取链接
			HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
			conn.setConnectTimeout(6000);// 设置超时
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存
			conn.connect();

			InputStream is = conn.getInputStream();
			img = BitmapFactory.decodeStream(is);// 把流转化为Bitmap图片
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}
    
	class PicHandler_me extends Handler {
		public void handleMessage(Message msg) {
			// msg.obj may be null if the download failed, and a null bitmap gives an empty
			// drawable.
			Drawable myimg = new BitmapDrawable((Bitmap) msg.obj);
			mycoverpic.setBackground(myimg);
			pd.dismiss();
			jump.setVisibility(View.VISIBLE);
			jump.getBackground().setAlpha(80);
	        // The 6-second countdown starts only once the image step has finished, so a slow
	        // download delays the move to login; a cover already left starts none.
	        if (!isFinishing())
	        	handler.postDelayed(runnable, 6000);
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		// a cover left by back opens no login screen afterwards
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
