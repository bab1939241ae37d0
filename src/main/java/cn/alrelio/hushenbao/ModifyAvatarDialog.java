/*
 * Defines a dialog with two buttons, take a photo or pick from the gallery, whose actions are left
 * to subclasses through two abstract callbacks. A click runs the matching callback and then closes
 * the dialog.
 */
package cn.alrelio.hushenbao;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

/**
 * 修改头像对话框：拍照 或 从相册选择，由使用者实现 doGoToPhone() / doGoToImg()。
 */
public abstract class ModifyAvatarDialog extends Dialog implements OnClickListener {

	private Button btn_phone;
	private Button btn_img;

	public ModifyAvatarDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_avatar_dialog);
		// Touching outside the dialog cancels it without calling either callback.
		setCanceledOnTouchOutside(true);
		btn_phone = (Button) findViewById(R.id.btn_phone);
		btn_img = (Button) findViewById(R.id.btn_img);
		btn_phone.setOnClickListener(this);
		btn_img.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_phone) { // 拍照
			doGoToPhone();
		} else if (v.getId() == R.id.btn_img) { // 从相册选择
			doGoToImg();
		}
		// Dismiss runs after the callback, so the dialog closes only once the subclass's action
		// has been started.
		dismiss();
	}

	public abstract void doGoToPhone();

	public abstract void doGoToImg();
}
