/*
 * Activity that only inflates the foruservice layout when created and keeps no state of its own.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.os.Bundle;

//为您服务（充值中心说明）
public class ForUService extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foruservice);
	}
}
