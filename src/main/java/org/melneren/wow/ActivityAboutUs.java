/*
 * Shows the about screen with the app name and installed version, plus entries that open bundled
 * text articles, open a feedback web page, or close the screen. Every clickable view goes to one
 * onClick, which picks the target activity by view id and starts it only if an intent was built.
 */
package org.melneren.wow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于我们Activity类
 * 
 */
public class ActivityAboutUs extends ActivityBase
        implements View.OnClickListener

{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        findViewById(R.id.txt_left).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_center)).setText(R.string.about_wow);
        TextView txt_version = (TextView)findViewById(R.id.txt_version);
        try
        {

            // Looks up this app's own package; if the lookup fails, the exception is only printed
            // and the version text keeps its layout value.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txt_version.setText(getString(R.string.app_name) + ":" + packageInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        findViewById(R.id.txt_use_help).setOnClickListener(this);
        findViewById(R.id.txt_womi_rule).setOnClickListener(this);
        findViewById(R.id.txt_feedback).setOnClickListener(this);
        findViewById(R.id.txt_keep_away).setOnClickListener(this);
    }

    /**
     * 创建文章详情的Intent
     * 
     * @param filename 文章文件名
     * @param view 被点击的文字控件, 其文字作为标题
     */
    private Intent createArticleIntent(String filename, View view)
    {
        // The clicked view must be a TextView, because its text becomes the article title passed
        // along with the file name.
        Intent intent = new Intent(this, ActivityArticle.class);
        intent.putExtra("fileName", filename);
        intent.putExtra("title", ((TextView)view).getText());
        return intent;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.txt_use_help)
        {
            // 使用帮助
            intent = createArticleIntent("UserHelp.txt", v);
        }
        else if (id == R.id.txt_feedback)
        {
            // 意见反馈
            intent = new Intent(this, ActivityWebView.class);
            intent.putExtra("title", getString(R.string.feedback));
            // The feedback page URL comes from the shared client, not from a fixed string.
            intent.putExtra("url", getClient().getFeedbackURL());
        }
        else if (id == R.id.txt_womi_rule)
        {
            intent = createArticleIntent("WomiRule.txt", v);
        }
        else if (id == R.id.txt_keep_away)
        {
            // 用户声明

            intent = createArticleIntent("UserStatement.txt", v);
        }
        else if (id == R.id.txt_left)
        {
            // Back leaves intent null, so nothing is started after finishing; ids not listed here
            // also lead to no action.
            finish();
        }
        if (intent != null)
        {
            startActivity(intent);
        }
    }

}
