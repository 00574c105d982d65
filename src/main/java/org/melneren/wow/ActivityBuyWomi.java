/*
 * Lets a logged-in user top up womi. The amount comes from the BuyNumPad, either typed in or
 * picked from a row of preset amounts built in onCreate. The pay button arranges OrderTask. When
 * its response has a zero status, it carries two strings that onCallback hands to TaskPay from a
 * newly started thread. TaskPay passes them, with this activity, to the client's aliyPay call and
 * shows a toast chosen by the result code. The selected field tracks which preset is highlighted,
 * so a new pick can reset the previous one.
 */
package org.melneren.wow;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.BuyNumPad;

public class ActivityBuyWomi extends ActivityBase implements View.OnClickListener, galvorix.magi.task.Callback<WowRsp>
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_womi);

        pad=(BuyNumPad)findViewById(R.id.buy_num_pad);
        pad.setTitle(getString(R.string.numbers_to_buy)+"（元）:");
        pad.setUnit(1000);

        ((TextView)findViewById(R.id.txt_center)).setText(R.string.top_up);
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.btn_sure_pay).setOnClickListener(this);

        layout=(LinearLayout)findViewById(R.id.layout_sample_values);
        // Each preset view is tagged with {index, amount}. onClick reads both back: the index for
        // the highlight and the amount for the pad. For example, tapping the second view sets
        // selected to 1 and the pad input to 30.
        int[] values={10,30,50};
        Resources res=getResources();
        int txtSize=res.getDimensionPixelSize(R.dimen.txt_little_size);
        int margin=res.getDimensionPixelSize(R.dimen.margin_lr_pulllist);
        for(int i=0;i<values.length;++i){
            TextView txt=new TextView(this);
            txt.setPadding(5,5,5,5);
            // selected starts at -1, so no preset matches here and every preset starts gray.
            txt.setBackgroundColor(res.getColor(i==selected?R.color.main_pink:R.color.main_gray));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,txtSize);
            txt.setTextColor(0xFFFFFFFF);
            txt.setText(values[i]+"元");
            txt.setTag(new int[]{i,values[i]});
            txt.setOnClickListener(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin=margin;
            txt.setLayoutParams(params);
            layout.addView(txt);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id=v.getId();
        if(id==R.id.txt_left){
            finish();
        }else if(id==R.id.btn_sure_pay){
            int price=pad.getInput();
            if(price>0){
                TaskHandle handle=getManager().arrange(new OrderTask(price));
                handle.addCallback(this);
                handle.pullTrigger();
            }
        }else{
            int[] data=(int[])v.getTag();
            if(data[0]!=selected){
                Resources res=getResources();
                v.setBackgroundColor(res.getColor(R.color.main_pink));
                // The bounds check skips clearing the old highlight while selected is still -1.
                if(selected>=0&&selected<layout.getChildCount()){
                    layout.getChildAt(selected).setBackgroundColor(res.getColor(R.color.main_gray));
                }
                // Preset indices run from 0 to 2, so they fit the byte field.
                selected=(byte)data[0];
                pad.setInput(data[1]);
            }
        }
    }

    @Override
    public void onCallback(WowRsp result)
    {
        setInProgress(false,false);
        if(result!=null){
            if(result.status()==0){
                // data[0] and data[1] become TaskPay's info and sign, in that order.
                final String[] data=result.tryGetData(String[].class);
                new Thread(){
                    @Override
                    public void run()
                    {
                        TaskPay task=new TaskPay();
                        task.info=data[0];
                        task.sign=data[1];
                        TaskHandle handle=getManager().arrange(task);
                        handle.addCallback(task);
                        handle.pullTrigger();
                    }
                }.start();
            }else{
                toast(result.info());
            }
        }
    }

    private BuyNumPad pad;
    private LinearLayout layout;
    private byte selected=-1;

    private class OrderTask implements Task<WowRsp>
    {
        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp=null;
            try{
                // The logged-in user's mobile number is sent with the amount and a fixed 1 as the
                // third argument.
                rsp=getClient().buyWomi(getClient().getLoginUser().mobile,money,1);
            }catch(HttpTransException e){
                indicator.report(e,getExceptionCallback());
            }
            return rsp;
        }

        OrderTask(int price)
        {
            money=price;
        }

        private int money;
    }

    private class TaskPay implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            return getClient().aliyPay(ActivityBuyWomi.this,info,sign);
        }

        @Override
        public void onCallback(WowRsp rsp)
        {
            // A result code of 0 shows success, 1 shows a cancelled purchase, and any other code
            // shows failure.
            DataWithCode code=rsp.tryGetData(DataWithCode.class);
            if(code.code==0){
                toast("购买成功");
            }else if(code.code==1){
                toast("取消购买");
            }else{
                toast("购买失败");
            }
        }

        private String info,sign;
    }
}
