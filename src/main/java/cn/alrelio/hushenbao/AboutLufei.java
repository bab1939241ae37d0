/*
 * Shows a static screen inflated from the aboutlufei layout, with no logic of its own.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.os.Bundle;

public class AboutLufei extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutlufei);
	}
}
