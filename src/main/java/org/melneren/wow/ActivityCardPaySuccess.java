/*
 * Confirms a successful card recharge: the back control is hidden, so the on-screen way out is the
 * confirm text, which finishes the screen.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityCardPaySuccess extends ActivityBase implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paycardsuccess);

        findViewById(R.id.txt_left).setVisibility(View.GONE);

        findViewById(R.id.txt_sure).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_center)).setText("充值成功");
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId()==R.id.txt_sure){
            finish();
        }
    }
}
