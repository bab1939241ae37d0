/*
 * Offers the public edition's first choice between registering and logging in; each button opens
 * its own screen.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//公众版首页：注册 或 登录
public class MyMainActivity extends Activity {

	private Button bt_zhuce;
	private Button bt_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymainactivity);

		bt_zhuce = (Button) findViewById(R.id.btn_zhuce);
		bt_login = (Button) findViewById(R.id.btn_login);

		// 注册
		bt_zhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyMainActivity.this, ZhuceActivity.class);
				// This screen stays in the back stack, so returning from registration comes back
				// here.
				startActivity(intent);
			}
		});

		// 登录
		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyMainActivity.this, PALLogin.class);
				startActivity(intent);
				// Logging in finishes this screen, so Back from the login screen does not return
				// to this choice.
				finish();
			}
		});
	}
}
