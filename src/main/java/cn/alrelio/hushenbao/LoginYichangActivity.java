/*
 * Tells the user the account was signed in elsewhere and offers a re-login button that opens the
 * login screen.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//登录异常：账号已在其他设备登录（令牌不是最新的）
public class LoginYichangActivity extends Activity {

	private Button bt_relogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginyichangactivity);

		bt_relogin = (Button) findViewById(R.id.btn_relogin);
		bt_relogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginYichangActivity.this, PALLogin.class);
				startActivity(intent);
				// Finishing keeps this screen out of the back stack, so Back from the login screen
				// does not show the notice again.
				LoginYichangActivity.this.finish();
			}
		});
	}
}
