/*
 * Shows the static about screen from its layout; it holds no state and no logic.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.os.Bundle;

//关于平安鹿
public class AboutPALActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutpalactivity);
	}
}
