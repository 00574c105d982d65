/*
 * Shows a fragment with a pager of activity banners and a join button that always names the
 * activity on the current page. Creating the view starts GetActivityAd. On success it builds an
 * ActPagerAdapter, fills the pager and labels the button from the first activity. The button and
 * every banner share onClick and carry their ActivityItem as the view tag. After a login check,
 * onClick runs ActDetailTask, which opens the sign-in screen for type 5 and a web page for other
 * types. Hiding the fragment empties the adapter and showing it restores the data, and a load that
 * got no response is retried on the next show.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.List;

import org.melneren.wow.client.ActivityItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AutoScrollPager;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentActivities extends Fragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private ActPagerAdapter adapter;
    private AutoScrollPager pager;
    private int preSelect;
    private ActivityBase mContext = null;
    /**
     * Values for getActState. Goon is set while a load is pending, Successed on status 0, Errored
     * on a non-zero status and Failed on a null result. Only Failed causes a retry in
     * onHiddenChanged.
     */
    private static final byte StateTaskSuccessed = 0;
    private static final byte StateTaskGoon = 1;
    private static final byte StateTaskFailed = 2;
    private static final byte StateTaskErrored = 3;
    private int getActState;
    private Button btnJoin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activities, container,
                false);
        // The host must be an ActivityBase, which supplies the task manager, client, notifier and
        // progress indicator.
        mContext = ((ActivityBase) getActivity());
        btnJoin = (Button)root.findViewById(R.id.btn_join);
        pager = (AutoScrollPager) root
                .findViewById(R.id.auto_scroll_pager);
        pager.setOnPageChangeListener(this);
        getActState = StateTaskGoon;
        GetActivityAd task = new GetActivityAd();
        TaskHandle handle = mContext.getManager().arrange(
                new GetActivityAd());
        // The callback is GetActivityAd.onCallback, which sets the adapter and state.
        handle.addCallback(task);
        handle.pullTrigger();
        // The progress indicator stays on until GetActivityAd.onCallback turns it off.
        mContext.setInProgress(true, true);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Without a logged-in user, only the login prompt is shown. Otherwise the tag set by
        // instantiateItem, GetActivityAd or onPageSelected picks the activity.
        if (mContext.getClient().getLoginUser() == null) {
            mContext.getNotifier().notifyLogin();
        } else {
            ActivityItem act = (ActivityItem) v.getTag();
            // The tag is null when the button was never tagged, for example after an empty list.
            if (act == null)
                return;
            ActDetailTask task = new ActDetailTask(act, act.type);
            TaskHandle handle = mContext.getManager().arrange(task);
            handle.addCallback(task);
            handle.pullTrigger();
            mContext.setInProgress(true, true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The current page is saved and the data emptied. Because getItemPosition returns
        // POSITION_NONE, the pager drops every page and destroyItem releases each banner image.
        // When the fragment is shown again, restoring the data rebuilds the pages and returns to
        // the saved page.
        if (hidden) {
            if (adapter != null) {
                preSelect = pager.getCurrentItem();
                adapter.hideData();
            }
        } else {
            if (adapter != null) {
                adapter.restoreData();
                pager.setCurrentItem(preSelect);
            } else if (getActState == StateTaskFailed) {
                getActState = StateTaskGoon;
                GetActivityAd task = new GetActivityAd();
                TaskHandle handle = mContext.getManager().arrange(
                        task);
                handle.addCallback(task);
                handle.pullTrigger();
                mContext.setInProgress(true, true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Frees the image factory along with the view.
        if (adapter != null)
            adapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int select) {
        // getActivity returns null past the end of the list or while the data is hidden, and in
        // that case the button keeps its last activity.
        ActivityItem act= (ActivityItem) adapter.getActivity(select);
        if(act!= null){
            btnJoin.setTag(act);
            btnJoin.setText(act.name);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Loads the activity list through the client and, as its own callback, applies the result to
     * the pager and the join button.
     */
    private class GetActivityAd implements Task<WowRsp>, Callback<WowRsp> {
        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = mContext.getClient().getActivityList(
                        indicator);
            } catch (HttpTransException e) {
                indicator.report(e, mContext.getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result) {
            mContext.setInProgress(false, false);
            // A null result is recorded as Failed so that onHiddenChanged can retry. A non-zero
            // status is recorded as Errored, and the pager stays empty.
            if (result != null) {
                if (result.status() == 0) {
                    getActState = FragmentActivities.StateTaskSuccessed;
                    List<ActivityItem> acts = result
                            .tryGetData(List.class);
                    // A new adapter is built on each success and replaces any earlier one in the
                    // pager.
                    adapter = new ActPagerAdapter((WowApp)mContext.getApplication());
                    adapter.setData(acts);
                    pager.setAdapter(adapter);
                    btnJoin.setVisibility(View.VISIBLE);
                    // The button is labeled from item 0 here, so it matches the first page before
                    // any page change. With an empty list it stays visible but untagged.
                    if (acts != null && !acts.isEmpty()) {
                        btnJoin.setTag(acts.get(0));
                        btnJoin.setText(acts.get(0).name);
                    }
                    btnJoin.setOnClickListener(FragmentActivities.this);
                } else
                    getActState = FragmentActivities.StateTaskErrored;
            } else
                getActState = FragmentActivities.StateTaskFailed;
        }
    }

    private class ActPagerAdapter extends PagerAdapter {
        private List<ActivityItem> mData;
        /**
         * Holds the list while the data is hidden, so that restoreData can put it back.
         */
        private List<ActivityItem> store;
        private LayoutInflater mInflater;
        private ImgFactory factory;

        public ActPagerAdapter(WowApp app) {
            mInflater = LayoutInflater
                    .from(app.getApplicationContext());
            factory = new ImgFactory(app);
        }

        public void setData(List<ActivityItem> datas) {
            mData = datas;
        }

        public ActivityItem getActivity(int index) {
            return mData != null && index < mData.size() ? mData.get(index)
                    : null;
        }

        public void hideData() {
            store = mData;
            mData = null;
            notifyDataSetChanged();
        }

        public void restoreData() {
            mData = store;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = null;
            // A position without data returns null and adds no view, and destroyItem skips null
            // objects.
            if (mData != null && position < mData.size()) {
                root = mInflater.inflate(R.layout.fragment_image, container,
                        false);
                ActivityItem act = mData.get(position);
                root.setTag(act);
                root.setOnClickListener(FragmentActivities.this);
                ImageView imageview = (ImageView) root.findViewById(R.id.banner_img);
                // The default image shows until factory.setImage loads act.pic into the same view.
                imageview.setImageResource(R.drawable.img_ad_default);
                TextView txt = (TextView) root.findViewById(R.id.txt_join_tips);
                factory.setImage(imageview,act.pic, false);
                // INVISIBLE hides the tip but keeps its space, so banners with and without a tip
                // keep the same layout.
                if(act.joinTips!=null){
                    txt.setText(act.joinTips);
                }else{
                    txt.setVisibility(View.INVISIBLE);
                }
                ((ViewPager) container).addView(root, 0);
            }
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                View root = (View) object;
                factory.releaseImage((ImageView) root
                        .findViewById(R.id.banner_img));
                container.removeView(root);
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages. hideData,
            // restoreData and the joinTips update all depend on this.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public void destroy() {
            factory.destroy();
        }
    }

    /**
     * Asks the server for one activity's details and, as its own callback, opens the matching
     * screen.
     */
    private class ActDetailTask implements Task<WowRsp>,
            Callback<WowRsp> {
        private ActivityItem act;
        private int type;

        ActDetailTask(ActivityItem a, int aType) {
            act = a;
            this.type = aType;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = mContext.getClient().requestActDetail(
                        act.id, type);
            } catch (HttpTransException e) {
                indicator.report(e, mContext.getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result) {
            mContext.setInProgress(false, false);
            if (result != null) {
                if (result.status() == 0) {
                    // Type 5 leads to the sign-in screen, and it passes the sign day count from
                    // the response data.
                    if (type == 5) {
                        mContext.toast(result.info());
                        Intent i = new Intent();
                        JSONObject data = result.tryGetData(JSONObject.class);
                        // The default of 1 is used when the data is missing or the key cannot be
                        // read as an int.
                        int hasSignDay = 1;
                        try {
                            if (data != null)
                                hasSignDay = data.getInt("hasSignDay");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i.putExtra("signday", hasSignDay);
                        i.setClass(getActivity(), ActivitySignIn.class);
                        startActivity(i);
                        // The tip text is changed locally, and notifyDataSetChanged rebuilds the
                        // pages so the banner shows it.
                        this.act.joinTips = "已参与";
                        adapter.notifyDataSetChanged();
                    } else {
                        // Other types expect the response data to be a URL string for the web
                        // view, titled with the activity name.
                        String url = result.tryGetData(String.class);
                        if (url == null) {
                            mContext.toast("无法获取详情链接！");
                        } else {
                            Intent i = new Intent(mContext,
                                    ActivityWebView.class);
                            i.putExtra("title", act.name);
                            i.putExtra("url", url);
                            startActivity(i);
                        }
                    }
                } else {
                    // When the status is not 0, type 5 still opens the sign-in screen with the
                    // same default before the server's message is toasted.
                    if (type == 5) {
                        Intent i = new Intent();
                        JSONObject data = result.tryGetData(JSONObject.class);
                        int hasSignDay = 1;
                        try {
                            if (data != null)
                                hasSignDay = data.getInt("hasSignDay");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i.putExtra("signday", hasSignDay);
                        i.setClass(getActivity(), ActivitySignIn.class);
                        startActivity(i);
                    }

                    mContext.toast(result.info());
                }
            }
        }
    }

}
