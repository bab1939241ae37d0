/*
 * Declares a plain View subclass with only the two standard constructors and no behaviour of its
 * own.
 */
package cn.alrelio.hushenbao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 侧滑菜单的类型，只被未使用的接口 SlidingActivityBase 引用（getSlidingMenu），没有成员被调用。
 */
public class SlidingMenu extends View {

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
