/*
 * Shows and hides two system overlay views through the WindowManager: a small button anchored to
 * the right edge of the screen and a larger confirmation panel in the centre. The static fields
 * hold whichever views are currently attached, with null meaning not shown. Each create method
 * first removes its existing view, so at most one of each is attached. Tapping the small button
 * opens the panel; the panel's SOS button raises a flag in PalData, shows a toast and closes the
 * panel, and its back button only closes it.
 */
package com.demo.floatwindowdemo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Toast;

import cn.alrelio.hushenbao.PalData;
import cn.alrelio.hushenbao.R;

/**
 * 桌面一键求救的悬浮窗：小窗口（求救按钮）和大窗口（确认求救/返回）
 */
public class MyWindowManager {

	/**
	 * 小悬浮窗（桌面上的求救按钮），没显示时为null
	 */
	public static View smallWindow;

	/**
	 * 大悬浮窗（确认求救），没显示时为null
	 */
	public static View bigWindow;

	private static LayoutParams smallWindowParams;
	private static LayoutParams bigWindowParams;

	/**
	 * 创建小悬浮窗，放在屏幕右边靠中间
	 */
	public static void createSmallWindow(final Context context) {
		// 已有的先关掉，保证只有一个
		removeSmallWindow(context);
		// The view, its listeners and the window use the application context when one exists, so
		// nothing keeps a possibly short-lived caller context alive; the caller's context is only
		// a fallback.
		final Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		WindowManager windowManager = getWindowManager(appContext);
		smallWindow = LayoutInflater.from(appContext).inflate(
				R.layout.float_window_small, null);
		Button btn_sos_small = (Button) smallWindow.findViewById(R.id.btn_sos_small);
		btn_sos_small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开大悬浮窗
				createBigWindow(appContext);
			}
		});
		smallWindowParams = new LayoutParams();
		// TYPE_PHONE is a system overlay type, so the button floats above other apps instead of
		// living inside an Activity window.
		smallWindowParams.type = LayoutParams.TYPE_PHONE;
		smallWindowParams.format = PixelFormat.RGBA_8888;
		// NOT_TOUCH_MODAL passes touches outside the button to the windows beneath, and
		// NOT_FOCUSABLE leaves key input with the app underneath.
		smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		// x and y are offsets from the gravity anchor, so 0/0 keeps the button flush with the
		// right edge at mid-height.
		smallWindowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		smallWindowParams.width = LayoutParams.WRAP_CONTENT;
		smallWindowParams.height = LayoutParams.WRAP_CONTENT;
		smallWindowParams.x = 0;
		smallWindowParams.y = 0;
		windowManager.addView(smallWindow, smallWindowParams);
		PalData.SET_FloatWindowShow("OPEN");
	}

	/**
	 * 关闭小悬浮窗
	 */
	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			WindowManager windowManager = getWindowManager(context);
			try {
				windowManager.removeView(smallWindow);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when removeView threw, so a later create starts from a clean state;
			// together with the null check, repeated removes do nothing.
			smallWindow = null;
			PalData.SET_FloatWindowShow("CLOSE");
		}
	}

	/**
	 * 创建大悬浮窗，显示在屏幕中间
	 */
	public static void createBigWindow(final Context context) {
		// 已有的先关掉，保证只有一个
		removeBigWindow(context);
		final Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		WindowManager windowManager = getWindowManager(appContext);
		bigWindow = LayoutInflater.from(appContext).inflate(
				R.layout.float_window_big, null);
		Button btn_sos = (Button) bigWindow.findViewById(R.id.btn_sos);
		Button btn_back = (Button) bigWindow.findViewById(R.id.btn_back);
		btn_sos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通知监护进程（MySosGetLocationService）启动求救定位
				PalData.SET_GETSOSSERVICE("Y");
				Toast.makeText(appContext, "亲，求救信息发送中……", Toast.LENGTH_SHORT).show();
				// Only the panel is removed; the small button stays on screen for the next
				// request.
				removeBigWindow(appContext);
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeBigWindow(appContext);
			}
		});
		bigWindowParams = new LayoutParams();
		bigWindowParams.type = LayoutParams.TYPE_PHONE;
		bigWindowParams.format = PixelFormat.RGBA_8888;
		// The panel takes no focus, so key events such as back do not reach it; it closes only
		// through its two buttons.
		bigWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		bigWindowParams.gravity = Gravity.CENTER;
		bigWindowParams.width = LayoutParams.WRAP_CONTENT;
		bigWindowParams.height = LayoutParams.WRAP_CONTENT;
		windowManager.addView(bigWindow, bigWindowParams);
	}

	/**
	 * 关闭大悬浮窗
	 */
	public static void removeBigWindow(Context context) {
		if (bigWindow != null) {
			WindowManager windowManager = getWindowManager(context);
			try {
				windowManager.removeView(bigWindow);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bigWindow = null;
		}
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}
