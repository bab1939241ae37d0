/*
 * Turns alarm and stop broadcasts into service control: PALJIANKONG starts PALJianKongService for
 * one query, PALJianKong_STOP stops it, and other actions do nothing.
 */
package cn.alrelio.hushenbao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PALJianKongAutoReceiver extends BroadcastReceiver {
	// 后台获取服务器坐标值

	private Intent Intentservice;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intentservice = new Intent(context, PALJianKongService.class);
		// 运行定时获取服务
		if (intent.getAction().equals("PALJIANKONG")) {
			Intentservice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startService(Intentservice);
		}
		// 停止定时获取服务
		if (intent.getAction().equals("PALJianKong_STOP")) {
			// A fresh intent that names the service class is enough for stopService to match the
			// running instance.
			context.stopService(Intentservice);
		}
	}
}
