/*
 * Pays at a shop with a card, either an amount of money (type 1) or a number of uses (type 2),
 * with the mode and limit taken from intent extras. On start GetBranchName resolves the qrcode
 * extra to a shop, filling in the shop name and bid, while a TextWatcher keeps num in step with
 * the input field. The pay button sends bid, the cardid extra and num through AuthPay. On success
 * the activity returns num as its result, opens ActivityCardSuccess with the order and finishes.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CardOrderItem;
import org.melneren.wow.client.ShopItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;

public class ActivityBuyCard extends ActivityBase implements
        View.OnClickListener
{

    private EditText edt;
    private Button btn;
    private TextView name;
    private int bid;
    private float num;
    private String lasttimes;
    private int type;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Defaults the result to cancelled, so leaving by back or the left title text reports no
        // payment; only a successful AuthPay replaces it.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_buycard);
        // Type 1 asks for a decimal amount and type 2 for a whole count; lasttimes is the maximum
        // shown in the hint, truncated for type 2 so "3.0" shows 3. Other types get neither hint
        // nor unit.
        type = getIntent().getIntExtra("type", 1);
        lasttimes = getIntent().getStringExtra("lasttimes");
        name = (TextView) findViewById(R.id.txt_shop_name);
        edt = (EditText) findViewById(R.id.edt_buynum);
        btn = (Button) findViewById(R.id.btn_payorder);
        btn.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.txt_center)).setText("买单");
        this.findViewById(R.id.txt_left).setOnClickListener(this);
        TextView unit = (TextView)findViewById(R.id.txt_unit);
        if(type==1)
        {
        	edt.setHint("最多消费"+lasttimes+"元");
        	edt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        	unit.setText("元");
        }else if(type==2){
        	int tmp = (int) Float.parseFloat(lasttimes);
        	edt.setHint("最多消费"+tmp+"次");
        	edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        	unit.setText("次");
        }
        GetBranchName task = new GetBranchName(getIntent().getStringExtra(
                "qrcode"));
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
        edt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Valid text updates num. Unparsable text is cleared, which fires this watcher
                // again with an empty field and resets num to 0, as deleting everything does.
                if (s.toString() != null && s.toString().length() > 0)
                {
                    try
                    {
                        float number = Float.parseFloat(s.toString());
                        num = number;
                    } catch (Exception e)
                    {
                        edt.setText("");
                    }
                } else
                {
                    num = 0;
                }
            }
            
        });
        // The decimal filter is only needed for amounts; setFilters replaces any filters already
        // set on the field.
        if(type==1){
            edt.setFilters(new InputFilter[] { lengthfilter });
        }
    }
    // Keeps at most one digit after the decimal point already present in the field
    InputFilter lengthfilter = new InputFilter() {

        // Looks only at the text already in the field: with n digits after the dot, i is n-1 and
        // that many characters are cut from the end of the insertion. E.g. with "12.3" i is 0 and
        // a typed "4" is kept; with "12.34" i is 1 and a typed "5" becomes empty, so the field
        // stops at two fractional digits. Returning null accepts the input unchanged.
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            if (!"".equals(source.toString())) {
                String[] v = dest.toString().split("\\.");
                if(v.length>1) {
                    String str = v[1];
                    int i = str.length()+1-2;
                    if (i > 0) {
                        return source.subSequence(start, end-i);
                    }
                }
            }
            return null;
        }
    };
    @Override
    public void onClick(View v)
    {
        int vid = v.getId();
        if (vid == R.id.btn_payorder)
        {
            // num is 0 for an empty field, so this also blocks paying before anything is typed.
            if (num <= 0)
            {
                toast("请输入正确的金额");
                return;
            }
            setInProgress(true, true);
            // bid stays 0 until GetBranchName's callback sets it, and cardid is 0 when the extra
            // is missing.
            AuthPay task = new AuthPay(bid, getIntent().getIntExtra("cardid", 0), num);
            TaskHandle handle = getManager().arrange(task);
            handle.addCallback(task);
            handle.pullTrigger();
        } else if (vid == R.id.txt_left)
            finish();
    }

    private class GetBranchName implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        private String qrcode;

        public GetBranchName(String qrcode)
        {
            this.qrcode = qrcode;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp result;
            try
            {
                WowClient client = getClient();
                result = client.GetBranchNameByCode(qrcode, indicator);
            } catch (HttpTransException e)
            {
                indicator.report(e, getExceptionCallback());
                result = null;
            }
            return result;
        }

        @Override
        public void onCallback(WowRsp result)
        {
            // A null result just returns and leaves bid at 0; any non-zero status shows the server
            // message and closes the screen.
            if (result == null)
                return;
            if (result.status() == 0)
            {
                ShopItem shopitem = result.tryGetData(ShopItem.class);
                name.setText(shopitem.name_full);
                bid = shopitem.shop_id;
            } else
            {
                toast(result.info());
                finish();
            }
        }
    }

    private class AuthPay implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        private int bid;
        private int cardid;
        private float price;

        public AuthPay(int bid, int cardid, float price)
        {
            this.bid = bid;
            this.cardid = cardid;
            this.price = price;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            try
            {
            	// Type 1 sends the float as text, e.g. 12.5 gives "12.5" and 3 gives "3.0"; type 2
            	// drops the fraction, so 3.7 gives "3"; any other type sends null.
            	String strprice = null;
            	if(type==1){
            		strprice = String.valueOf(price);
            		
            	}else if(type==2){
            		strprice = String.valueOf((int)price);
            	}
                return getClient().AuthPay(bid, cardid, strprice, indicator);
                
            } catch (HttpTransException e)
            {
                indicator.report(e, getExceptionCallback());
                return null;
            }
        }

        @Override
        public void onCallback(WowRsp result)
        {
            setInProgress(false, false);
            if (result == null)
                return;
            if (result.status() == 0)
            {
                Intent i = new Intent();
                // The result extra reads the activity's current num, not this task's price copy,
                // and is set before the success screen starts and this one finishes.
                i.putExtra("num",  num);
                setResult(RESULT_FIRST_USER,i);
                CardOrderItem orderItem = result.tryGetData(CardOrderItem.class);
                Intent intent = new Intent(ActivityBuyCard.this,
                        ActivityCardSuccess.class);
                Bundle bundle = new Bundle();
                // The order item travels to ActivityCardSuccess as a Serializable under the key
                // "item".
                bundle.putSerializable("item", orderItem);
                intent.putExtras(bundle);
                startActivity(intent);
                ActivityBuyCard.this.finish();
            } else
            {
                toast(result.info());
            }
        }
    }

}
