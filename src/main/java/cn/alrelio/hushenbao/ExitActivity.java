/*
 * Confirms exiting the app. OK finishes the main screen through its static instance and then this
 * screen; Cancel only closes this screen.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//退出确认
public class ExitActivity extends Activity {

	private Button bt_ok;
	private Button bt_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exitactivity);

		bt_ok = (Button) findViewById(R.id.btn_exit_ok);
		bt_cancel = (Button) findViewById(R.id.btn_exit_cancel);

		// 确定：关闭主界面和本界面
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instance may be null when the main screen is not running, and this check
				// avoids dereferencing it.
				if (PALMainActivity.instance != null) {
					PALMainActivity.instance.finish();
				}
				ExitActivity.this.finish();
			}
		});

		// 取消
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitActivity.this.finish();
			}
		});
	}
}
