/*
 * Keeps a ViewPager from reacting to swipes by refusing all touch handling, so pages change only
 * through code.
 */
package cn.alrelio.hushenbao;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动的ViewPager：页面只能由底部标签切换（setCurrentItem），手指滑动不翻页。
 */
public class NoScrollViewPager extends ViewPager {

	/**
	 * Both constructors only pass their arguments through; the second one allows use from XML
	 * layouts.
	 */
	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 不处理触摸，禁止滑动
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 不拦截，事件交给子View（页面里的按钮、地图）
		return false;
	}
}
