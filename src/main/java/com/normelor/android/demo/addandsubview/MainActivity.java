/*
 * Demo screen that builds an AddAndSubView in code, adds it to linearLayout1 and shows its current
 * getNum() in a toast whenever button2 is pressed.
 */
package com.normelor.android.demo.addandsubview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.alrelio.hushenbao.R;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_sub_main);
		
		setView();
	}

	private void setView() {
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		Button button2 = (Button) findViewById(R.id.button2);
		// Declared final so the click listener can read it. The view is constructed with the
		// argument 20 and added at runtime rather than declared in the layout.
		final AddAndSubView addAndSubView1 = new AddAndSubView(MainActivity.this,20);
		linearLayout1.addView(addAndSubView1);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainActivity.this, "数值为："+addAndSubView1.getNum(), Toast.LENGTH_SHORT).show();
			}
		});
	}

}
