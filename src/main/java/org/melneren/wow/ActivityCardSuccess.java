/*
 * Shows the receipt after paying with a card. It reads a CardOrderItem from the "item" extra and
 * shows its price, branch name, pay time and pay type as given. The back control is hidden, and a
 * right-hand "完成" text finishes the screen.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.melneren.wow.client.CardOrderItem;

public class ActivityCardSuccess extends ActivityBase implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CardOrderItem item=(CardOrderItem)getIntent().getExtras().getSerializable("item");
        // Finishing before setContentView means no layout is built when the item is missing.
        if(item==null){
            finish();
            return;
        }

        setContentView(R.layout.activity_cardsuccess);

        ((TextView)findViewById(R.id.txt_center)).setText("买单成功");
        ((TextView)findViewById(R.id.txt_left)).setVisibility(View.GONE);
        TextView txt=(TextView)findViewById(R.id.txt_right);
        txt.setText("完成");
        // Without a unit argument, setTextSize treats 16 as scaled pixels (sp).
        txt.setTextSize(16f);
        txt.setOnClickListener(this);

        txt=(TextView)findViewById(R.id.txt_price);
        txt.setText(item.price);

        txt=(TextView)findViewById(R.id.txt_shopname);
        txt.setText(item.branch_name);

        txt=(TextView)findViewById(R.id.txt_time);
        txt.setText(item.pay_time);

        txt=(TextView)findViewById(R.id.txt_paytype);
        txt.setText(item.pay_type);

    }

    @Override
    public void onClick(View v)
    {
        if(v.getId()==R.id.txt_right){
            finish();
        }
    }
}
