/*
 * Declares a service that cannot be bound, since onBind returns null, and that overrides nothing
 * else.
 */
package com.demo.floatwindowdemo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 悬浮窗服务：只会被关闭（Set_Desk_Sos），窗口由 MyWindowManager 直接管理
 */
public class FloatWindowService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
