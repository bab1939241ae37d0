/*
 * Start-up version check: reuses UpdateManager's comparison and dialog, but shows nothing when no
 * newer version is stored.
 */
package com.tutor.update;

import android.content.Context;

import cn.alrelio.hushenbao.PalData;

/**
 * 启动时自动检查新版本：有新版本弹出提示，没有则什么也不说
 */
public class UpdateManagerAutoLogin {

	private Context mContext;

	public UpdateManagerAutoLogin(Context context) {
		this.mContext = context;
	}

	// 检查版本
	public void checkUpdateInfo() {
		String snewversion = PalData.GET_palversion();
		if (UpdateManager.isNewVersion(snewversion)) {
			UpdateManager.showNoticeDialog(mContext, snewversion);
		}
	}
}
