/* Stand-in for StickyScrollView, an addition to PullToRefresh that the served 2.1.1 lacks: a ScrollView (the app pins no child). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StickyScrollView extends ScrollView {

	public StickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
