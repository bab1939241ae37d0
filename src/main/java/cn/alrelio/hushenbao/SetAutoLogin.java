/*
 * Lets the user turn automatic login on or off. The choice is stored as "YES" or "NO" under
 * autologin in the saveUserNamePwd preferences and shown by making one of two images visible.
 * Either switch only shows a toast when getCurrentNetType reports "null", even though the setting
 * is written locally.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.test.IfHasNet;

public class SetAutoLogin extends Activity {

	private ImageView ivoff;
	private ImageView ivon;

	private AlarmManager am, am2;

	private ProgressDialog pd;

	PendingIntent sender, sender2, sendersos;

	private String snettype;

	private static final String FILE_NAME = "saveUserNamePwd";

	private String sreturn;

	private String sopenorclose;

	private String sifhas;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_auto_log);

		ivoff = (ImageView) findViewById(R.id.setoff);

		ivon = (ImageView) findViewById(R.id.seton);

		SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
				MODE_PRIVATE);
		// Any value other than YES or NO, including the "" default, leaves both images as the
		// layout declares them.
		sifhas = sharedPreferences.getString("autologin", "");
		if (sifhas.equals("NO")) {
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);
		} else if (sifhas.equals("YES")) {
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);

		}

	}

	protected void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Button handler for turning on. The spinner is shown and dismissed within this one
	 * main-thread call, and commit writes the preference synchronously before the images swap.
	 */
	public void Set_Open(View v) {

		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "没有网络连接", Toast.LENGTH_LONG).show();
		} else {
			pd = ProgressDialog.show(this, "", "加载中……");
			
			SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("autologin", "YES");
			editor.commit();
			
		
			ivon.setVisibility(View.VISIBLE);
			ivoff.setVisibility(View.GONE);
			
			
			pd.dismiss();

			Toast.makeText(this, "设置完成.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Mirror of Set_Open that stores "NO" and shows the off image.
	 */
	public void Set_Close(View v) {
		IfHasNet ifhasnet = new IfHasNet();
		snettype = ifhasnet.getCurrentNetType(getApplicationContext());
		if (snettype.equals("null")) {
			Toast.makeText(this, "没有网络连接", Toast.LENGTH_LONG).show();
		} else {
			pd = ProgressDialog.show(this, "", "加载中……");
			
			SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("autologin", "NO");
			editor.commit();
			
		
			ivon.setVisibility(View.GONE);
			ivoff.setVisibility(View.VISIBLE);
			
			
			pd.dismiss();

			Toast.makeText(this, "设置完成.", Toast.LENGTH_LONG).show();
		}

	}

}
