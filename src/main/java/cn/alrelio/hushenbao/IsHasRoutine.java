/*
 * Tells the user at login that an unfinished trip exists; the continue button opens the main
 * screen and finishes this one.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//登录时发现有尚未结束的路线，提示后继续进入主界面
public class IsHasRoutine extends Activity {

	private Button bt_goon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ishasroutine);

		bt_goon = (Button) findViewById(R.id.btn_goon);
		bt_goon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IsHasRoutine.this, PALMainActivity.class);
				startActivity(intent);
				// Finishing removes this notice from the back stack, so Back from the main screen
				// does not return to it.
				IsHasRoutine.this.finish();
			}
		});
	}
}
