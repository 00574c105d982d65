/*
 * Shows the daily sign-in screen with the user's total, today's and tomorrow's rewards, and the
 * count of signed days. ActDetailTask with action 0 fetches the state and refreshes the view.
 * Action 1, started by tapping the sign button, signs in and on success immediately runs an action
 * 0 query so the view reflects the new state. The fields flag and signdaycout are written by the
 * task callback and read by updateView.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowRsp;
import org.json.JSONObject;

public class ActivitySignIn extends ActivityBase implements View.OnClickListener {

    private TextView issignin;

    private TextView daygetwomi;

    private TextView signindays;

    private TextView nextdaygetwomi;

    private TextView txt_womi;

    /**
     * Number of signed days taken from the "hasSignDay" field of the last successful response.
     */
    private int signdaycout = 0;

    /**
     * True when the last successful response had hasSign equal to 1; updateView then disables the
     * sign button.
     */
    private boolean flag = false;

    private ImageView sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_signin);
        issignin = (TextView) findViewById(R.id.txt_is_sign_in);
        daygetwomi = (TextView) findViewById(R.id.txt_sign_daywomi);
        nextdaygetwomi = (TextView) findViewById(R.id.next_day_womi);
        signindays = (TextView) findViewById(R.id.sign_in_days);
        sign = (ImageView) findViewById(R.id.img_sign_btn);
        txt_womi = (TextView) findViewById(R.id.txt_all_womi);
        if (getClient().getLoginUser() != null) {
            txt_womi.setText(getString(R.string.game_womi) + getClient().getLoginUser().womi);
        }
        TextView txtleft = (TextView) findViewById(R.id.txt_left);
        txtleft.setOnClickListener(this);
        TextView txtcenter = (TextView) findViewById(R.id.txt_center);
        txtcenter.setText(getString(R.string.sign_in));
        ActDetailTask task = new ActDetailTask(0);
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
        if (!flag) {
            sign.setOnClickListener(this);
        }
    }

    /**
     * Only sets the button to unclickable and the label to signed when flag is true; nothing here
     * turns them back. The total is reread from the login user each time, so it only changes if
     * that object has been updated.
     */
    public void updateView(int days, int today, int nextday) {
        if (flag) {
            sign.setClickable(false);
            issignin.setText(getString(R.string.has_sign_in));
        }
        daygetwomi.setText(getString(R.string.sign_in_womi_str, today));
        daygetwomi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo_white, 0);
        nextdaygetwomi.setText(getString(R.string.sign_in_nextday_str, nextday));
        signindays.setText(getString(R.string.sign_in_days, days));
        if (getClient().getLoginUser() != null) {
            txt_womi.setText(getString(R.string.game_womi) + getClient().getLoginUser().womi);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_sign_btn:
                ActDetailTask task = new ActDetailTask(1);
                TaskHandle handle = getManager().arrange(task);
                handle.addCallback(task);
                handle.pullTrigger();
                break;
            case R.id.txt_left:
                this.finish();
                break;
        }
    }

    /**
     * action 0 queries the sign-in state, and action 1 performs the sign-in. Both go through the
     * same client call and response handling.
     */
    private class ActDetailTask implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {

        private int action;

        ActDetailTask(int action) {
            this.action = action;
        }

        @Override
        public WowRsp perform(TaskIndicator taskIndicator) {
            WowRsp result = null;
            try {
                // Transport failures are passed to the indicator with the activity's exception
                // callback, and null is returned.
                result = getClient().requestSignIn(7, action);
            } catch (HttpTransException exception) {
                taskIndicator.report(exception, getExceptionCallback());
            }
            return result;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            setInProgress(false, false);
            // A null response ends silently with no toast. A non-zero status shows the server's
            // info text.
            if (rsp != null) {
                if (rsp.status() == 0) {
                    JSONObject data = rsp.tryGetData(JSONObject.class);
                    signdaycout = data.optInt("hasSignDay");
                    int hasSign = data.optInt("hasSign", 0);
                    flag = hasSign == 1;
                    // After signing in, the view is not updated from this response. A fresh query
                    // supplies the reward values, which default to 0 when missing.
                    if (action == 1) {
                        ActDetailTask task = new ActDetailTask(0);
                        TaskHandle handle = getManager().arrange(task);
                        handle.addCallback(task);
                        handle.pullTrigger();
                    } else if (action == 0) {
                        int n_womi = data.optInt("today_reward_womi", 0);
                        int next_n_womi = data.optInt("tomorrow_reward_womi", 0);
                        updateView(signdaycout, n_womi, next_n_womi);
                    }
                } else {
                    toast(rsp.info());
                }
            }
        }
    }
}
