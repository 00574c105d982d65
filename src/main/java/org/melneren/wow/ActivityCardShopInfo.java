/*
 * Shows a shop's stored-value card options for the shop id in the "sid" extra. onCreate builds the
 * coupon list and arranges getCardShopDetail, and onCallback fills the screen from the returned
 * CardShopDetail. Section 1 shows its remaining value with a 元 suffix and section 2 with a 次
 * suffix. Each section's visibility follows type1 or type2, and its button label depends on
 * whether item1 or item2 is present. Recharge taps need the detail that onCallback stores. They
 * open ActivityRechargeCardBySelf with card type 1 or 2 and the remaining value. A null response,
 * a non-zero status or a missing detail closes the screen.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CardShopDetail;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

public class ActivityCardShopInfo extends ActivityPullList<CouponItem> implements AdapterView.OnItemClickListener,
    galvorix.magi.task.Callback<WowRsp>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sid=getIntent().getIntExtra("sid",0);
        // Without a positive sid no layout is set and no request is made.
        if(sid>0){
            setContentView(R.layout.activity_cardshop_info);
            ((TextView)findViewById(R.id.txt_center)).setText("添加充值卡");
            findViewById(R.id.txt_left).setOnClickListener(this);
            findViewById(R.id.txt_recharge1).setOnClickListener(this);
            findViewById(R.id.txt_recharge2).setOnClickListener(this);
            adapter=new AdapterShopList(this);
            initPullList(adapter);
            getPullList().setOnItemClickListener(this);
            getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);

            getCardShopDetail task=new getCardShopDetail(sid);
            TaskHandle handle=getManager().arrange(task);
            handle.addCallback(this);
            handle.pullTrigger();
        }
    }

    @Override
    public void onCallback(WowRsp rsp)
    {
        if(rsp!=null && rsp.status()==0){
            CardShopDetail item=rsp.tryGetData(CardShopDetail.class);
            // detail is assigned even when it is null, so the recharge taps stay inert in that
            // case.
            detail=item;
            if(item!=null){
                TextView txt=(TextView)findViewById(R.id.txt_name1);
                txt.setText(item.name);
                txt=(TextView)findViewById(R.id.txt_name2);
                txt.setText(item.name);

                // Only a flag of 1 shows a section; any other value hides it.
                if(item.type1==1)
                    findViewById(R.id.layout_money).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.layout_money).setVisibility(View.GONE);
                if(item.type2==1)
                    findViewById(R.id.layout_count).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.layout_count).setVisibility(View.GONE);
                // When item1 is absent, the remaining-value text keeps whatever the layout holds
                // and only the button label changes.
                if(item.item1!=null){
                    txt=(TextView)findViewById(R.id.txt_remaintimes1);
                    txt.setText(item.item1.card_last_times+"元");
                    ((TextView)findViewById(R.id.txt_recharge1)).setText("充值");
                }else{
                    ((TextView)findViewById(R.id.txt_recharge1)).setText("添加并充值");
                }
                if(item.item2!=null){
                    txt=(TextView)findViewById(R.id.txt_remaintimes2);
                    txt.setText(item.item2.card_last_times+"次");
                    ((TextView)findViewById(R.id.txt_recharge2)).setText("充值");
                }else{
                    ((TextView)findViewById(R.id.txt_recharge2)).setText("添加并充值");
                }
                // The coupon list is replaced with the shop's coupons and the list is told to
                // redraw.
                adapter.setData(item.coupons);
                adapter.notifyDataSetChanged();

            }else{
                toast("商家没有储值卡");
                finish();
            }
        }else{
            // rsp is null when the request failed
            if(rsp!=null)
                toast(rsp.info());
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id=v.getId();
        if(id==R.id.txt_recharge1){
            if(detail!=null){
                Intent intent=new Intent(this,ActivityRechargeCardBySelf.class);
                intent.putExtra("sid",sid);
                intent.putExtra("name",detail.name);
                intent.putExtra("type",1);
                // With no existing card the remaining value is sent as "0", so the recharge screen
                // always receives a string.
                intent.putExtra("lasttime",detail.item1==null?"0":detail.item1.card_last_times);
                startActivity(intent);
            }
        }else if(id==R.id.txt_recharge2){
            if(detail!=null){
                Intent intent=new Intent(this,ActivityRechargeCardBySelf.class);
                intent.putExtra("sid",sid);
                intent.putExtra("name",detail.name);
                intent.putExtra("type",2);
                intent.putExtra("lasttime",detail.item2==null?"0":detail.item2.card_last_times);
                startActivity(intent);
            }
        }else if(id==R.id.txt_left){
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // As in the card detail screen, list position 1 reads adapter item 0. Here the coupon's
        // own branch_id and full name are passed on.
        CouponItem item=adapter.getItem(position-1);
        Intent intent=new Intent(this,ActivityShopDetail.class);
        intent.putExtra("bid",item.branch_id);
        intent.putExtra("name",item.name_full);
        intent.putExtra("logo",item.logo);
        startActivity(intent);
    }

    private int sid;
    private CardShopDetail detail=null;
    private AdapterShopList adapter;

    private static class AdapterShopList extends ListAdapter<CouponItem>
    {
        AdapterShopList(ActivityCardShopInfo ac)
        {
            inflater=ac.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup root)
        {
            convertView=inflater.inflate(R.layout.layout_carddetail_item,root,false);
            CouponItem item=getItem(position);
            TextView txt=(TextView)convertView.findViewById(R.id.txt_name);
            txt.setText(item.name_full);

            return convertView;
        }

        private LayoutInflater inflater;
    }

    private class getCardShopDetail implements Task<WowRsp>
    {
        getCardShopDetail(int sid)
        {
            this.sid=sid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp=null;
            try{
                // The indicator is passed into the client call. A HttpTransException is only
                // printed and null is returned, which onCallback treats as failure and closes the
                // screen.
                rsp=getClient().getCardShopDetail(this.sid,indicator);
            }catch(HttpTransException e){
                e.printStackTrace();
            }
            return rsp;
        }

        private int sid;
    }
}
