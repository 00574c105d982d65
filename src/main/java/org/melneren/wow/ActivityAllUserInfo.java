/*
 * Shows another user's profile card and photo album, chosen by the uid intent extra, and lets the
 * user send a friend request. onCreate starts two background tasks through the shared task
 * manager: the photo list, which handles its own result, and the profile, whose result comes back
 * to this activity's onCallback. The profile response fills the text fields and stores the user's
 * mobile, which the add-friend button later sends. The photo response builds the grid and a list
 * of picture URLs that a grid tap hands to the gallery. Failed requests are reported through the
 * base class's exception callback and reach the callbacks as null.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.PhotoItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterUserInfoPhoto;
import org.melneren.wow.widget.NoScrollGridView;
import org.json.JSONObject;

/**
 * 用户详细资料
 */
public class ActivityAllUserInfo extends ActivityBase
        implements View.OnClickListener, Callback<WowRsp>, AdapterView.OnItemClickListener
{
    /**
     * Empty until the profile loads; the add-friend task sends whatever value this holds when the
     * button is tapped.
     */
    public String mobile = "";
    private TextView cover;
    private NoScrollGridView grid;
    private AdapterUserInfoPhoto adapter;
    private ImgFactory factory;
    /**
     * Picture URLs in grid order, used as the gallery's photo list; it is set only when the album
     * has at least one photo.
     */
    private ArrayList<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_card);
        TextView txt_right = (TextView)findViewById(R.id.txt_right);
        txt_right.setBackgroundResource(R.drawable.img_add_friend_selected);
        txt_right.setOnClickListener(this);
        grid = (NoScrollGridView)findViewById(R.id.gridview);
        grid.setOnItemClickListener(this);
        // Overlay that is hidden once the profile loads and otherwise shows the error text.
        cover = (TextView)findViewById(R.id.tv_cover);

        ((TextView)findViewById(R.id.txt_center)).setText("详细资料");
        findViewById(R.id.txt_left).setOnClickListener(this);

        // Each handle gets its callback before pullTrigger; the photo task is its own callback,
        // while the profile task reports to this activity.
        GetPhotoList task = new GetPhotoList();
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
        GetOneUserInfo infotask = new GetOneUserInfo();
        infotask.uid = getIntent().getStringExtra("uid");
        handle = getManager().arrange(infotask);
        handle.addCallback(this);
        handle.pullTrigger();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.txt_left)
        {
            finish();
        }
        else if (v.getId() == R.id.txt_right)
        {
            AddFriend task = new AddFriend();
            task.mobile = mobile;
            TaskHandle handle = getManager().arrange(task);
            handle.addCallback(task);
            handle.pullTrigger();
        }
    }

    @Override
    public void onCallback(WowRsp rsp)
    {
        if (rsp != null)
        {
            if (rsp.status() == 0)
            {
                cover.setVisibility(View.GONE);
            }
            else
            {
                cover.setText(rsp.info());
                cover.setVisibility(View.VISIBLE);
                return;
            }
        }
        else
        {
            cover.setText("网络错误");
            cover.setVisibility(View.VISIBLE);
            return;
        }
        // Reached only with status 0, where the data is read as a JSONObject; optString gives
        // empty text for missing keys.
        JSONObject object = rsp.tryGetData(JSONObject.class);
        TextView txt1 = (TextView)findViewById(R.id.txt_nickname);
        txt1.setText(getString(R.string.wode_nickname) + ":" + object.optString("user_nick"));
        TextView txt2 = (TextView)findViewById(R.id.txt_sex);
        mobile = object.optString("mobile");
        // Only the value "1" shows male; any other value, including a missing key, shows female.
        if (object.optString("sex").equals("1"))
        {
            txt2.setText("男");
        }
        else
        {
            txt2.setText("女");
        }
        TextView txt3 = (TextView)findViewById(R.id.txt_birthday);
        // Friends see the birthday and no add button; others see a prompt and the button.
        if (object.optInt("is_friend") == 1)
        {
            txt3.setText(object.optString("birthday"));
            findViewById(R.id.txt_right).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.txt_right).setVisibility(View.VISIBLE);
            txt3.setText("成为好友查看");
        }
        TextView txt4 = (TextView)findViewById(R.id.txt_area);
        String area_name = object.optString("area_name", "");
        txt4.setText(area_name);
        String signature = object.optString("signature", "");
        TextView txt5 = (TextView)findViewById(R.id.txt_qianming);
        txt5.setVisibility(View.VISIBLE);
        txt5.setText(String.format("签名:%s", signature));
        ImageView img = (ImageView)findViewById(R.id.img_face);
        String face = object.optString("face");
        // The image factory is created on first use and reused for later responses; an empty face
        // value keeps the default icon.
        if (face != null && face.length() > 0)
        {
            if (factory == null)
            {
                factory = ImgFactory.create(getApplicationContext());
            }
            factory.displayFace(img, face);
        }
        else
        {
            img.setImageResource(R.drawable.icon_default_face);
        }

    }

    /**
     * Fetches the profile for uid, which onCreate sets before the task is arranged.
     */
    private class GetOneUserInfo implements Task<WowRsp>
    {
        public String uid;

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp = null;
            try
            {
                WowClient client = getClient();
                rsp = client.getOneUserInfo(uid, indicator);
            }
            catch (HttpTransException e)
            {
                // The error is passed to the activity's exception handler and null is returned,
                // which onCallback shows as a network error.
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }
    }

    /**
     * 相册数据
     */
    private class GetPhotoList implements Task<WowRsp>, Callback<WowRsp>
    {

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp = null;
            try
            {
                WowClient client = getClient();
                // Requests type "1" for the same uid extra that the profile request uses.
                String type = "1";
                rsp = client.getPhotoList(type, getIntent().getStringExtra("uid"), indicator);
            }
            catch (HttpTransException e)
            {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onCallback(WowRsp rsp)
        {
            if (rsp == null)
            {
                return;
            }
            // Status 0 with photos fills the grid. Status 0 with an empty or missing list, and
            // status 1, both hide the grid and show a count of 0. Any other status changes
            // nothing.
            if (rsp.status() == 0)
            {
                List<PhotoItem> list = (List<PhotoItem>)rsp.tryGetData(List.class);
                if (list == null || list.isEmpty())
                {
                    grid.setVisibility(View.GONE);
                    TextView photo_num = (TextView)findViewById(R.id.txt_photo);
                    photo_num.setText(getString(R.string.photo_num, 0));
                }
                else
                {
                    grid.setVisibility(View.VISIBLE);
                    TextView photo_num = (TextView)findViewById(R.id.txt_photo);
                    photo_num.setText(getString(R.string.photo_num, list.size()));
                    ImgFactory factory = ImgFactory.create(getApplicationContext());
                    // Copies each item's picurl so the gallery gets the URLs in the same order as
                    // the grid positions.
                    ActivityAllUserInfo.this.list = new ArrayList<String>();
                    for (int i = 0; i < list.size(); i++)
                    {
                        ActivityAllUserInfo.this.list.add(list.get(i).picurl);
                    }
                    adapter = new AdapterUserInfoPhoto(list, ActivityAllUserInfo.this, factory);
                    grid.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
            else if (rsp.status() == 1)// 没有相册
            {
                grid.setVisibility(View.GONE);
                TextView photo_num = (TextView)findViewById(R.id.txt_photo);
                photo_num.setText(getString(R.string.photo_num, 0));
            }

        }
    }

    /**
     * Sends a friend request for the mobile copied from the profile; its callback shows the server
     * message and closes the screen on success.
     */
    private class AddFriend implements Task<WowRsp>, Callback<WowRsp>
    {
        private String mobile;

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {

            WowRsp rsp = null;
            try
            {
                rsp = getClient().AddFriend(mobile);
            }
            catch (HttpTransException e)
            {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result)
        {
            // Dismisses the progress dialog if one is showing, before checking the result.
            setInProgress(false, false);
            if (result != null)
            {
                if (result.status() == 0)
                {
                    toast(result.info());
                    finish();
                }
                else
                {
                    toast(result.info());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, ActivityGallery.class);
        // position indexes the URL list, which matches the grid because both are built from the
        // same photo list.
        intent.putStringArrayListExtra("photos", list);
        intent.putExtra("position", position);
        startActivity(intent);
    }
}
