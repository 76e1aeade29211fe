/*
 * A horizontal scroll view whose single LinearLayout child holds the menu first and the content
 * second. onMeasure fixes the menu width to the screen width minus 80dp and the content width to
 * the full screen width. Scroll position menuWidth hides the menu and 0 shows it. onLayout and
 * toggle both choose between them from isOpen.
 */
package com.valberio.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.valberio.util.ScreenUtils;

/**
 * 侧滑菜单：第一个子布局是菜单，第二个是内容，菜单在内容左边，toggle()打开或关闭菜单
 */
public class SlidingMenu extends HorizontalScrollView {
	private int menuWidth;
	private boolean isOpen;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screenWidth = ScreenUtils.getScreenWidth(getContext());
		int rightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
				getResources().getDisplayMetrics());
		LinearLayout wrapper = (LinearLayout) getChildAt(0);
		ViewGroup menu = (ViewGroup) wrapper.getChildAt(0);
		ViewGroup content = (ViewGroup) wrapper.getChildAt(1);
		// Example: a 1080px screen at density 3 gives 80dp = 240px, so the menu is 840px wide and
		// scroll x 840 shows only the content.
		menuWidth = screenWidth - rightPadding;
		menu.getLayoutParams().width = menuWidth;
		content.getLayoutParams().width = screenWidth;
		// Widths are written into the children's layout params before super.onMeasure, so this
		// measure pass already uses them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Runs only when the bounds change, so layout passes that keep the same bounds leave
			// the scroll position alone.
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	public void toggle() {
		// The flag flips before the scroll, so onLayout and later toggles agree with the animated
		// target.
		isOpen = !isOpen;
		smoothScrollTo(isOpen ? 0 : menuWidth, 0);
	}
}
