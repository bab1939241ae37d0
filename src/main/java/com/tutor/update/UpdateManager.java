/*
 * Compares the server version held by PalData with THISVERSION and reports the result: a dialog
 * naming the newer version, or a toast when none is newer. isNewVersion and showNoticeDialog are
 * static and package-visible so the start-up checker in the same package reuses them.
 */
package com.tutor.update;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.Toast;

import cn.alrelio.hushenbao.PalData;

/**
 * 检查新版本（手动检查）：有新版本弹出提示，没有则提示已是最新版本
 */
public class UpdateManager {

	// 本程序的版本
	public static final String THISVERSION = "1.0";

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	// 检查版本
	public void checkUpdateInfo() {
		// The version is read from PalData, not fetched here, so it is only as current as whatever
		// stored it there.
		String snewversion = PalData.GET_palversion();
		if (isNewVersion(snewversion)) {
			showNoticeDialog(mContext, snewversion);
		} else {
			Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 服务器的版本号是否比本程序的新（按点分开逐段比较数字，如 1.0 < 1.0.1 < 1.2 < 2.0）
	 * 版本号为空或不是数字时，不算新版本
	 */
	static boolean isNewVersion(String snewversion) {
		if (snewversion == null || snewversion.trim().length() == 0) {
			return false;
		}
		try {
			// split takes a regex, so the dot is escaped; an unescaped dot would match every
			// character.
			String[] snew = snewversion.trim().split("\\.");
			String[] sold = THISVERSION.split("\\.");
			// The shorter version is padded with zeros: "1.0.1" against "1.0" compares 1=1, 0=0,
			// then 1>0, so it is newer; "1.0.0" ties on every segment and is not.
			int n = Math.max(snew.length, sold.length);
			for (int i = 0; i < n; i++) {
				// A non-numeric or empty segment, as in "1.a" or "1..2", throws and counts as not
				// newer.
				long inew = i < snew.length ? Long.parseLong(snew[i].trim()) : 0;
				long iold = i < sold.length ? Long.parseLong(sold[i].trim()) : 0;
				if (inew > iold) {
					return true;
				}
				if (inew < iold) {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}

	// 提示有新版本，请到应用市场更新
	static void showNoticeDialog(Context context, String snewversion) {
		AlertDialog.Builder builder = new Builder(context);
		builder.setTitle("发现新版本");
		builder.setMessage("平安鹿新版本" + snewversion.trim() + "已经发布了，请到各大应用市场下载更新。");
		builder.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
