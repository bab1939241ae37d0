/*
 * Builds, shows and returns a spinner ProgressDialog with the given message; back cancels it,
 * touches outside do not.
 */
package com.example.myloading;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import cn.alrelio.hushenbao.R;

/**
 * 加载中对话框
 */
public class ViewHandler {

	/**
	 * 显示一个加载中的对话框，并把它返回（用完由调用者 dismiss）
	 */
	public static Dialog creteProgressDialog(Context context, String msg) {
		ProgressDialog pd = new ProgressDialog(context, R.style.dialog);// 去掉对话框边框颜色
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(msg);
		pd.show();
		return pd;
	}
}
