/*
 * Pager adapter that shows one image per data element. Each image shows a default picture until
 * ImgFactory loads the element's string form. Each page view is tagged with its position and
 * element. getItemPosition uses that tag to decide whether the page still matches after a data
 * change, and the shared click listener passes it to the registered ClickEvent. hideData and
 * restoreData swap the list out and back through store, notifying the pager each time.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.toolbox.ImgFactory;

public class ImgPagerAdapter extends PagerAdapter {

    private List<?> mData;

    private List<?> store;

    private Context context;

    private ImgFactory factory;

    /**
     * One listener serves all pages; callers register through listener.setClickEvent.
     */
    public MyListener listener = new MyListener();

    public ImgPagerAdapter(Context mContext) {
        context = mContext;
        factory = ImgFactory.create(mContext);
    }

    /**
     * Replaces the list without notifying the pager.
     */
    public void setData(List<?> datas) {
        this.mData = datas;
    }

    /** Empties the pager, so that its pages and their images go, until restoreData. */
    public void hideData() {
        // A second call before restoreData stores null, after which restoreData leaves the pager
        // empty.
        store = mData;
        mData = null;
        notifyDataSetChanged();
    }

    public void restoreData() {
        mData = store;
        notifyDataSetChanged();
    }

    /**
     * Has no null or bounds check, so data must be set and the position must be in range.
     */
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = null;
        // With no data or an out-of-range position, no page is made and null is returned.
        // destroyItem and getItemPosition both accept null.
        if (mData != null && position < mData.size()) {
            imageView = new ImageView(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.img_ad_default);
            // position is already below the size here, so the modulo leaves it unchanged.
            Object data = mData.get(position % mData.size());
            // The tag pairs the position with the element for getItemPosition and the click
            // listener.
            imageView.setTag(DataWithCode.create(position, data));

            factory.display(imageView, data.toString());

            ((ViewPager) container).addView(imageView, 0);
            imageView.setOnClickListener(listener);
        }

        return imageView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps a page at its position only if the same element object, compared by identity, is
        // still at that index. Otherwise POSITION_NONE makes the pager destroy and recreate the
        // page. An empty or hidden list drops every page.
        if (object != null && mData != null && !mData.isEmpty()) {
            DataWithCode data = (DataWithCode) ((View) object).getTag();
            if (data.code < mData.size() && mData.get(data.code) == data.data)
                return data.code;
        }
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            ImageView img = (ImageView) object;
            container.removeView(img);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    public void destroy() {
    }

    public class MyListener implements android.view.View.OnClickListener {
        private ClickEvent event;

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a ClickEvent is set. The position reported is the one
            // stored in the tag when the page was made.
            if (event != null) {
                DataWithCode data = (DataWithCode) v.getTag();
                event.onPagerClick(ImgPagerAdapter.this, data.code);
            }
        }

        public void setClickEvent(ClickEvent event) {
            this.event = event;
        }
    }

    public interface ClickEvent {
        void onPagerClick(ImgPagerAdapter adapter, int position);
    }

}
