/*
 * A ViewPager whose swiping can be switched off; while disabled, both touch handlers return false,
 * so it neither scrolls nor intercepts touches meant for its child views.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.Intrinsics;

public final class SwiperViewPager extends ViewPager {

	private boolean isSwipeEnabled = true;

	public SwiperViewPager(Context context) {
		super(context);
		Intrinsics.checkNotNullParameter(context, "context");
	}
   

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isSwipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isSwipeEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

	public final boolean isSwipeEnabled() {
		return this.isSwipeEnabled;
	}

	/**
	 * Takes effect from the next touch event; the current page is left as it is.
	 */
	public final void setSwipeEnabled(boolean swipeEnabled) {
		this.isSwipeEnabled = swipeEnabled;
	}
}
