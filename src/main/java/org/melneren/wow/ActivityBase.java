/*
 * Base activity that gives every screen shared access to the app's client and task manager,
 * toasts, dialogs and analytics hooks. Background tasks report HTTP failures through
 * ExceptionCallback, which forwards them to onException, where each error type becomes a toast, a
 * login prompt or an error report. The progress, loading and notify dialogs are created when first
 * needed, reused across calls, and dismissed in onDestroy.
 */
package org.melneren.wow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.tendcloud.tenddata.TCAgent;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.TaskManager;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.widget.NotifyDialog;

public class ActivityBase extends FragmentActivity
{
    /**
     * All screens share this one preferences file, opened in private mode.
     */
    private static final String SPName = "WowSP";
    private ProgressDialog mProgress;
    private NotifyDialog mNotify;
    private Dialog dialog;
    private GifView gview;

    protected SharedPreferences getSharedPreference()
    {
        return getSharedPreferences(SPName, MODE_PRIVATE);
    }

    public WowClient getClient()
    {
        return ((WowApp)getApplication()).getWowClient();
    }

    public TaskManager getManager()
    {
        return ((WowApp)getApplication()).getTaskManager();
    }

    protected WowApp getWowApp()
    {
        return (WowApp)getApplication();
    }

    /**
     * A new toaster bound to this activity is returned on each call.
     */
    protected ToastCallback getToastor()
    {
        return new ToastCallback(this);
    }

    public void toast(String msg)
    {
        ToastCallback toastor = getToastor();
        if (toastor != null)
        {
            toastor.onCallback(msg);
        }
    }

    public ExceptionCallback getExceptionCallback()
    {
        return new ExceptionCallback(this);
    }

    /**
     * Types 1 to 4 become toasts, RequestNeedLogin shows the login notice, BadResponse is sent to
     * TCAgent, and any other type is ignored.
     */
    protected void onException(HttpTransException e)
    {
        if (e.getErrorType() == 2)
        {
            toast(getString(R.string.request_timeout));
        }
        else if (e.getErrorType() == 1)
        {
            toast(getString(R.string.request_failed));
        }
        else if (e.getErrorType() == 4 || e.getErrorType() == 3)
        {
            toast(getString(R.string.request_exception));
        }
        else if (e.getErrorType() == WowClient.RequestNeedLogin)
        {
            // Only one notify dialog is kept; an existing one is dismissed before notifyLogin, so
            // repeated login errors reuse the same dialog.
            if (mNotify == null)
            {
                mNotify = new NotifyDialog(this);
            }
            else
            {
                mNotify.dismiss();
            }
            mNotify.notifyLogin();
        }
        else if (e.getErrorType() == WowClient.BadResponse)
        {
            TCAgent.onError(this, e);
        }
    }

    protected class ToastCallback implements Callback<String>
    {
        private ActivityBase mAct;

        private ToastCallback(ActivityBase activity)
        {
            mAct = activity;
        }

        @Override
        public void onCallback(String msg)
        {
            Toast.makeText(mAct, msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Public so tasks can get it from getExceptionCallback; a subclass that overrides onException
     * changes what happens for every reported failure.
     */
    public class ExceptionCallback implements Callback<HttpTransException>
    {
        private ActivityBase mAct;

        private ExceptionCallback(ActivityBase activity)
        {
            mAct = activity;
        }

        @Override
        public void onCallback(HttpTransException e)
        {
            mAct.onException(e);
        }
    }

    protected void hideSoftInput()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        View focus = getCurrentFocus();
        // Nothing is hidden when no view has focus, since there is no window token to pass.
        if (focus != null)
        {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void setInProgress(boolean progress, boolean cancelable)
    {
        if (progress)
        {
            if (mProgress == null)
            {
                mProgress = new ProgressDialog(this);
                mProgress.setTitle(R.string.loading);
                mProgress.setMessage(getString(R.string.please_wait));
            }
            // Cancelability is set on every call, so the same dialog can be modal once and
            // cancelable later.
            mProgress.setCanceledOnTouchOutside(cancelable);
            mProgress.setCancelable(cancelable);
            mProgress.show();
        }
        else
        {
            // Hiding acts only on a dialog that exists and is showing, so calling it with nothing
            // open does nothing.
            if (mProgress != null && mProgress.isShowing())
            {
                mProgress.dismiss();
            }
        }
    }

    protected void setInLoading(boolean progress, boolean cancelable)
    {
        if (progress)
        {
            if (dialog == null)
            {
                dialog = new Dialog(this);
                dialog.setTitle(R.string.loading);
                gview = new GifView(this);
                gview.setGifImage(R.drawable.gif_loading);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                // Equal side padding leaves a 320 px wide area in the middle: on a 720 px screen
                // each side gets (720 - 320) / 2 = 200 px.
                int gifWeigth_2 = (screenWidth - 320) / 2;
                gview.setPadding(gifWeigth_2, 10, gifWeigth_2, 10);// 设置左上右下内边距
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

                params.gravity = Gravity.CENTER;

                dialog.addContentView(gview, params);
            }
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
            dialog.show();
        }
        else
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    }

    protected NotifyDialog getNotifier()
    {
        if (mNotify == null)
        {
            mNotify = new NotifyDialog(this);
        }
        return mNotify;
    }

    /**
     * Returns the same ProgressDialog that setInProgress shows and hides, and creates it with the
     * same title and message if needed.
     */
    protected ProgressDialog getDialog()
    {
        if (mProgress == null)
        {
            mProgress = new ProgressDialog(this);
            mProgress.setTitle(R.string.loading);
            mProgress.setMessage(getString(R.string.please_wait));
        }
        return mProgress;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports each resume and pause of every screen to TCAgent.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        // Open dialogs are dismissed before super.onDestroy so none stays attached to the closing
        // window.
        if (mProgress != null)
        {
            mProgress.dismiss();
        }
        if (mNotify != null)
        {
            mNotify.dismiss();
        }
        if (dialog != null)
        {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
