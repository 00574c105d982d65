/*
 * Bridge into support-v4 r7 (served): its PagerAdapter keeps registerDataSetObserver and
 * unregisterDataSetObserver package-private (later releases made them public); AutoScrollPager
 * watches its adapter through them.
 */
package android.support.v4.view;

import android.database.DataSetObserver;

public final class PagerAdapterObservers {
	public static void register(PagerAdapter adapter, DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	public static void unregister(PagerAdapter adapter, DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
