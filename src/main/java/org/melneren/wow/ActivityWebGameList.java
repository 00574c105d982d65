/*
 * Shows a pull-to-refresh list of games for the category in the intent's "type" extra and, for
 * category 2, the user's lives with a countdown to the next one. A pull from the top runs
 * GetGameList, whose callback fills AdapterGameList or shows the cover; tapping a row opens a web
 * game by a cached or fetched address, or else the detail screen. onResume runs GetGameLif, and
 * onCallback starts a Timer whose one-second tasks post messages to handler, which counts down on
 * the main thread. At zero with fewer than five lives the timer is dropped and the time is fetched
 * again.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.melneren.wow.client.GameDetail;
import org.melneren.wow.client.GameItem;
import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.PullListLayout;

/**
 * Serves as its own click, item-click and pull listener, and as the Callback for the life-time
 * request started by getdata.
 */
public class ActivityWebGameList extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, Callback<WowRsp> {

    /**
     * Wrapper around the pull-to-refresh list view, which also shows or hides the list's empty
     * view.
     */
    private PullListLayout list;
    private ImgFactory mFactory;
    /**
     * Holds the games of the last non-empty answer; it also owns a package broadcast receiver that
     * is released through destory.
     */
    private AdapterGameList adapter;
    /**
     * Registered in onCreate for the login and user-info broadcasts and unregistered in onDestroy.
     */
    private UserStateReceiver receiver;
    private TaskHandle handle;
    /**
     * The running game-address request, kept so that a second tap on a web game cancels the first;
     * GetStartURL's callback clears it.
     */
    private TaskHandle infoHandle;
    /**
     * Category from the intent, 1 if missing; it is sent with the list request, 2 makes the life
     * area visible and 3 adds the purchase button on the right of the title bar.
     */
    private int type;

    /**
     * Game id to web address, created on the first address answer so that each game's address is
     * requested only once while this screen lives.
     */
    private HashMap<Integer, String> webURLs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webgame);
        cover = (TextView) findViewById(R.id.tv_cover);
        findViewById(R.id.txt_add_life).setOnClickListener(this);
        type = getIntent().getIntExtra("type", 1);
        ((TextView) findViewById(R.id.txt_center)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.txt_left).setOnClickListener(this);
        time = (TextView) findViewById(R.id.txt_timegetlife);
        // Shows the starting minute and second, 0:10, until the server answers; this first text
        // has no zero padding, unlike the texts set in handler.
        time.setText(minute + ":" + second);
        UserInfo user = getClient().getLoginUser();
        // Called with true so that a logged-in user in category 2 sees the life area straight
        // away.
        updateUserViews(user, true);
        receiver = new UserStateReceiver();
        IntentFilter filter = new IntentFilter("action.org.melneren.wow.client.loginChanged");
        filter.addAction("action.org.melneren.wow.client.userInfoChanged");
        registerReceiver(receiver, filter);

        mFactory = ImgFactory.create(getApplication());
        // The application context is passed, so the adapter's package receiver is registered there
        // rather than on this activity.
        adapter = new AdapterGameList(getApplicationContext(), mFactory);
        list = new PullListLayout(findViewById(R.id.layout_pull_fresh_list), this);
        PullToRefreshAdapterViewBase<ListView> pullList = list.getPullListView();
        pullList.setAdapter(adapter);
        pullList.setOnItemClickListener(this);
        pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
        // Enters the refreshing state without scrolling the header into view; the loading itself
        // happens in onPullDownToRefresh.
        pullList.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are released here: this activity's own and, through destory, the
        // adapter's package receiver.
        unregisterReceiver(receiver);
        adapter.destory();
        // Dropped as well, so that a life answer arriving later makes a new timer instead of
        // scheduling on a cancelled one.
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
        super.onDestroy();
    }

    /**
     * The life area is shown only for a non-null user when newLogin is true and type is 2; a null
     * user only hides it and leaves the title bar text as it was.
     */
    public void updateUserViews(UserInfo userInfo, boolean newLogin) {
        if (userInfo != null) {
            setLife(userInfo.life);
            if (newLogin && type == 2) {
                findViewById(R.id.layout_game_life).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_game_life).setVisibility(View.GONE);
            }
            // The right title text and its click listener are set only for type 3; other types
            // just clear the text and never get a listener.
            if (type == 3) {
                ((TextView) findViewById(R.id.txt_right)).setText("购买喔米");
                ((TextView) findViewById(R.id.txt_right)).setTextSize(16);
                findViewById(R.id.txt_right).setOnClickListener(this);
            } else {
                ((TextView) findViewById(R.id.txt_right)).setText("");
            }
        } else {
            findViewById(R.id.layout_game_life).setVisibility(View.GONE);
        }
    }

    /**
     * Five stars hold at most five lives and the surplus goes into the text, e.g. life 7 gives
     * five stars and "+2". The countdown shows only below five lives.
     */
    public void setLife(int life) {
        RatingBar ratingLife = (RatingBar) findViewById(R.id.rating_life);
        TextView txt = (TextView) findViewById(R.id.txt_life);
        if (life > 5) {
            ratingLife.setRating(5);
            txt.setText("+" + (life - 5));
            txt.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);
        } else {
            ratingLife.setRating(life);
            // INVISIBLE rather than GONE keeps the text's space in the layout.
            txt.setVisibility(View.INVISIBLE);
            if (life == 5) {
                time.setVisibility(View.GONE);
            } else {
                time.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Time left until the next life; onCallback overwrites both from the server's answer.
     */
    private int minute = 0;
    private int second = 10;
    /**
     * Created with the activity, but onResume cancels and drops it before any task is scheduled,
     * so onCallback then builds a new Timer.
     */
    Timer timer1 = new Timer();

    // Counts down the time until the next life, once per message
    Handler handler = new Handler() {
        // Runs on the main thread, where the Handler was created with the activity, so it may
        // change views; the timer thread only posts messages.
        @Override
        public void handleMessage(Message msg) {

            // At 0:0 the countdown is over: with a logged-in user below five lives the time is
            // fetched anew, at five or more the countdown is hidden, and with no user the ticks go
            // on without effect.
            if (minute == 0) {
                if (second == 0) {
                    if (getClient().getLoginUser() != null) {
                        if (getClient().getLoginUser().life < 5) {
                            if (timer1 != null) {
                                // Cancelling stops further ticks while the new time is on its way;
                                // nulling makes onCallback create a new Timer, since a cancelled
                                // Timer cannot take tasks.
                                timer1.cancel();
                                timer1 = null;
                            }
                            // The new remaining time is fetched three seconds later, from the thread.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        // An interrupt only cuts the wait short; the request is
                                        // still sent.
                                        sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    getdata();
                                };
                            };
                            thread.start();
                        } else {
                            time.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Minutes are 0 here, so the text is padded to two digits, e.g. second 10
                    // becomes 9 and shows "00:09".
                    second--;
                    if (second >= 10) {
                        time.setText("0" + minute + ":" + second);
                    } else {
                        time.setText("0" + minute + ":0" + second);
                    }
                }
            } else {
                // A minute boundary: 3:00 turns into 2:59 and shows "02:59".
                if (second == 0) {
                    second = 59;
                    minute--;
                    if (minute >= 10) {
                        time.setText(minute + ":" + second);
                    } else {
                        time.setText("0" + minute + ":" + second);
                    }
                } else {
                    // Each part is padded below ten, e.g. 12:10 becomes "12:09" and 2:10 becomes
                    // "02:09".
                    second--;
                    if (second >= 10) {
                        if (minute >= 10) {
                            time.setText(minute + ":" + second);
                        } else {
                            time.setText("0" + minute + ":" + second);
                        }
                    } else {
                        if (minute >= 10) {
                            time.setText(minute + ":0" + second);
                        } else {
                            time.setText("0" + minute + ":0" + second);
                        }
                    }

                }

            }

        };
    };

    /**
     * The task scheduled by the latest onCallback.
     */
    TimerTask timerTask;
    private TextView time;

    /**
     * Called from onResume on the main thread and from the delay thread started in handler; the
     * answer arrives in onCallback.
     */
    public void getdata() {
        GetGameLif getList = new GetGameLif();
        TaskHandle handle = getManager().arrange(getList);
        handle.addCallback(this);
        handle.pullTrigger();
    }

    private TextView cover;

    @Override
    public void onClick(View arg0) {
        // The back button closes the screen, the add-life button opens the life purchase, and the
        // right button reaches here only for type 3, the one case that registers it.
        if (arg0.getId() == R.id.txt_left) {
            finish();
        } else if (arg0.getId() == R.id.txt_add_life) {
            Intent intent = new Intent();
            intent.setClass(this, ActivityBuyLife.class);
            startActivity(intent);
        } else if (arg0.getId() == R.id.txt_right) {
            Intent intent = new Intent(this, ActivityBuyWomi.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the pull-to-refresh list counts its header as the first position
        GameItem item = adapter.getItem(position - 1);
        // Type 2 games run in the web view and need an address; any other type opens the detail
        // screen.
        if (item.type == 2) {
            if (webURLs != null && webURLs.containsKey(item.gid)) {
                startWebGame(item.name, webURLs.get(item.gid));
            } else {
                // A pending request for another game is cancelled so that only the latest tap
                // opens a page.
                if (infoHandle != null) {
                    infoHandle.cancel();
                }
                // Progress stays up until GetStartURL.onCallback, which clears it for any answer,
                // including null.
                setInProgress(true, true);
                GetStartURL task = new GetStartURL();
                task.gameId = item.gid;
                infoHandle = getManager().arrange(task);
                infoHandle.addCallback(task);
                infoHandle.pullTrigger();
            }
        } else {
            Intent intent = new Intent(this, ActivityGameDetail.class);
            // The whole item goes over in its string form; installed is sent separately as
            // currently stored in the item.
            intent.putExtra("game", item.toString());
            intent.putExtra("installed", item.installed);
            startActivity(intent);
        }
    }

    private void startWebGame(String name, String url) {
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(this, ActivityWebView.class);
            intent.putExtra("title", name);
            // The token is added to the local copy on each start, so the cached address stays
            // without it.
            url += "?token=" + getClient().tryGetToken();
            intent.putExtra("url", url);
            startActivity(intent);
        } else {
            toast("未能获得游戏地址");
        }

    }

    /**
     * Fetches one game's details and, on success, caches its web address and starts it; task and
     * callback are one object, so gameId travels with both.
     */
    private class GetStartURL implements Task<WowRsp>, Callback<WowRsp> {
        private int gameId;

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                WowClient client = getClient();
                rsp = client.getGameInfo(gameId, indicator);
            } catch (HttpTransException e) {
                // A transfer failure is handed to the indicator and null is returned, which the
                // callback treats as no answer.
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result) {
            setInProgress(false, false);
            infoHandle = null;
            // A null result still ends the progress above but shows nothing; a non-zero status
            // shows the server's info text.
            if (result != null) {
                if (result.status() == 0) {
                    GameDetail detail = result.tryGetData(GameDetail.class);
                    if (webURLs == null)
                        webURLs = new HashMap<Integer, String>();
                    // The address is cached before starting, so a later tap on this game skips the
                    // request.
                    webURLs.put(gameId, detail.webURL);
                    startWebGame(detail.name, detail.webURL);
                } else {
                    toast(result.info());
                }
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Hides the empty view before loading; the answer decides again whether the cover shows.
        list.hideEmpty();
        GetGameList getList = new GetGameList();
        TaskHandle handle = getManager().arrange(getList);
        // type is filled in after arrange but before pullTrigger.
        getList.type = type;
        handle.addCallback(getList);
        handle.pullTrigger();
    }

    /**
     * Left empty; onCreate sets the list to pull only from the start.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    private class UserStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the current user rather than the broadcast's extras, and passes true so the
            // life area follows the current login.
            updateUserViews(getClient().getLoginUser(), true);
        }
    }

    /**
     * Loads the list for its type; its callback also handles a missing answer.
     */
    private class GetGameList implements Task<WowRsp>, Callback<WowRsp> {
        public int type;

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                WowClient client = getClient();
                rsp = client.getGameList(type, indicator);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            // The refresh indicator is stopped first so that it ends on every answer, including
            // null.
            list.getPullListView().onRefreshComplete();
            if (rsp == null)
                return;
            if (rsp.status() == 0) {
                List<GameItem> gameItems = rsp.tryGetData(List.class);
                // An empty or missing list shows the cover and leaves the adapter's previous games
                // in place.
                if (gameItems == null || gameItems.isEmpty()) {
                    cover.setVisibility(View.VISIBLE);
                } else {
                    cover.setVisibility(View.GONE);
                    adapter.setData(gameItems);
                    adapter.notifyDataSetChanged();
                }
            } else if (rsp.status() == 1) {
                cover.setText(rsp.info());
                cover.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity; it keeps the list, a package-name index of
     * type 1 items and a receiver for install and removal broadcasts.
     */
    static class AdapterGameList extends BaseAdapter {
        private Context context;
        private List<GameItem> gameItems;
        private LayoutInflater inflater;
        private ImgFactory factory;
        /**
         * Package name to item, filled by setData for type 1 entries, so install broadcasts can
         * update the matching row.
         */
        HashMap<String, GameItem> gameApp;
        private BroadcastReceiver receiver;
        private Random random;

        public AdapterGameList(Context context, ImgFactory factory) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.factory = factory;
            gameApp = new HashMap<String, GameItem>();
            random = new Random(System.currentTimeMillis());
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // the data is "package:<name>", the map is keyed by the bare name
                    String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
                    // Broadcasts for packages that are not in the index are ignored.
                    GameItem item = gameApp.get(pkg);
                    if (item != null) {
                        // Added marks the app installed (1); removal, the only other registered
                        // action, marks it absent (-1).
                        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
                            item.installed = 1;
                        else
                            item.installed = -1;
                        notifyDataSetChanged();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            // Stays registered until destory is called, which the activity does in onDestroy.
            context.registerReceiver(receiver, filter);
        }

        void destory() {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        /**
         * Replaces the list and adds its type 1 entries to the index; a null list empties the
         * adapter.
         */
        void setData(List<GameItem> gameItems) {
            this.gameItems = gameItems;
            if (gameItems != null) {
                for (GameItem item : gameItems) {
                    if (item.type == 1)
                        gameApp.put(item.packageName, item);
                }
            }
        }

        @Override
        public int getCount() {
            return gameItems != null ? gameItems.size() : 0;
        }

        @Override
        public GameItem getItem(int position) {
            // Returns null with no data; with data, an out-of-range position throws as List.get
            // does.
            return gameItems != null ? gameItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are recycled, so every view below is set on each call, not only after
                // inflating.
                view = inflater.inflate(R.layout.layout_game_list_item, parent, false);
            }
            ImageView img = (ImageView) view.findViewById(R.id.img_game_logo);
            // The default icon is set before factory.display so a recycled row does not keep the
            // previous game's logo.
            img.setImageResource(R.drawable.icon_default_game);
            GameItem item = getItem(position);
            factory.display(img, item.logo);

            TextView txt = (TextView) view.findViewById(R.id.txt_game_name);
            txt.setText(item.name);
            txt = (TextView) view.findViewById(R.id.txt_game_info);
            txt.setText(item.list_info);
            txt = (TextView) view.findViewById(R.id.label_score);
            // Type 1 rows label the score with one text and others with another; the count below
            // is hidden for type 1, together with the introduction block.
            txt.setText(item.type == 1 ? "热度：" : "评分：");
            RatingBar bar = (RatingBar) view.findViewById(R.id.rat_score);
            bar.setNumStars(5);
            bar.setRating(item.score);
            txt = (TextView) view.findViewById(R.id.txt_game_players);
            if (item.type != 1) {
                txt.setText("玩过人数：" + item.playtimes);
                txt.setVisibility(View.VISIBLE);
                view.findViewById(R.id.layout_introduction).setVisibility(View.VISIBLE);
            } else {
                txt.setText("下载次数：" + item.playtimes);
                txt.setVisibility(View.GONE);
                view.findViewById(R.id.layout_introduction).setVisibility(View.GONE);
            }

            txt = (TextView) view.findViewById(R.id.game_install_status);
            // installed is 0 until checked; the first display asks the system and stores 1 or -1
            // in the item, and later displays and the package receiver use the stored value.
            if (item.installed == 0) {
                item.installed = Tools.isAppAvailible(context, item.packageName) ? (byte) 1 : (byte) -1;
            }
            if (item.installed == 1) {
                txt.setVisibility(View.GONE);
            } else {
                txt.setVisibility(View.VISIBLE);
            }
            // Badges fill img_logo1 to img_logo3 from left to right, in the order download, play,
            // recharge, and skip absent ones. For example, download and recharge put the recharge
            // icon in the second slot. A recycled row's badges are hidden first.
            view.findViewById(R.id.img_logo1).setVisibility(View.GONE);
            view.findViewById(R.id.img_logo2).setVisibility(View.GONE);
            view.findViewById(R.id.img_logo3).setVisibility(View.GONE);
            // Badges apply only to type 1 items; other rows keep all three hidden.
            if (item.type == 1) {
                if (item.is_download_womi == 1) {
                    ImageView logo = (ImageView) view.findViewById(R.id.img_logo1);
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(R.drawable.icon_appgame_logo1);
                    if (item.is_play_womi_app == 1) {
                        logo = (ImageView) view.findViewById(R.id.img_logo2);
                        logo.setVisibility(View.VISIBLE);
                        logo.setImageResource(R.drawable.icon_appgame_logo2);
                        if (item.is_recharge_womi == 1) {
                            logo = (ImageView) view.findViewById(R.id.img_logo3);
                            logo.setVisibility(View.VISIBLE);
                            logo.setImageResource(R.drawable.icon_appgame_logo3);
                        }
                    } else if (item.is_recharge_womi == 1) {
                        logo = (ImageView) view.findViewById(R.id.img_logo2);
                        logo.setVisibility(View.VISIBLE);
                        logo.setImageResource(R.drawable.icon_appgame_logo3);
                    }
                } else if (item.is_play_womi_app == 1) {
                    ImageView logo = (ImageView) view.findViewById(R.id.img_logo1);
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(R.drawable.icon_appgame_logo2);
                    if (item.is_recharge_womi == 1) {
                        logo = (ImageView) view.findViewById(R.id.img_logo2);
                        logo.setVisibility(View.VISIBLE);
                        logo.setImageResource(R.drawable.icon_appgame_logo3);
                    }
                } else if (item.is_recharge_womi == 1) {
                    ImageView logo = (ImageView) view.findViewById(R.id.img_logo1);
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(R.drawable.icon_appgame_logo3);
                }
            }
            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A countdown from before a pause is stopped and the time fetched again, so the display
        // follows the server after the screen returns.
        if (timer1 != null) {
            timer1.cancel();
        }
        timer1 = null;
        getdata();
    }

    /**
     * On status 0 the response's info text is a decimal count of seconds until the next life, e.g.
     * "125" gives minute 2, second 5. Each such call schedules another one-second task. Any other
     * status shows its info text.
     */
    @Override
    public void onCallback(WowRsp response) {
        if (response == null)
            return;
        if (response.status() != 0) {
            toast(response.info());
            return;
        }
        // Info text that is not a plain integer makes parseInt throw NumberFormatException.
        Integer liftTime = Integer.parseInt(response.info());
        minute = liftTime / 60;
        second = liftTime % 60;
        // A new Timer replaces one that handler or onResume cancelled and dropped.
        if (timer1 == null) {
            timer1 = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // The message carries only what 0; the tick work runs in handler on the main
                // thread.
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        };
        // No initial delay, so the first tick runs at once; e.g. 125 seconds shows "02:04" right
        // away, then one second less each second.
        timer1.schedule(timerTask, 0, 1000); // 1s
    }

    /**
     * Asks the server for the time until the next life; getdata attaches the activity as its
     * callback.
     */
    private class GetGameLif implements Task<WowRsp> {

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                WowClient client = getClient();
                rsp = client.getGameLife(indicator);
            } catch (HttpTransException e) {
                // On a transfer failure null is returned, and onCallback then returns without
                // restarting the countdown.
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }
    }
}
