/*
 * Shows one stored-value card passed in the "card" extra: its shop, card type, remaining value
 * (yuan for type 1, a count for type 2) and a pull list of its coupons. The buttons open the
 * consumption log, the self-recharge screen or, when the card allows self pay, the scanner with
 * request code 123. When the scanner returns result code 1 with a "num" extra, onActivityResult
 * subtracts num from the card's remaining value. It then redraws that value through the txt field,
 * which onCreate leaves pointing at the remaining-value view.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.melneren.wow.client.CardItem;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.widget.ListAdapter;

public class ActivityCardDetail extends ActivityPullList<CouponItem> implements View.OnClickListener,
    AdapterView.OnItemClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carddetail);

        item=(CardItem)getIntent().getExtras().getSerializable("card");
        // With no card in the extras nothing below runs, so no listeners, title or list are set
        // up.
        if(item!=null){
            txt=(TextView)findViewById(R.id.txt_name);
            txt.setText(item.shop_name);

            txt=(TextView)findViewById(R.id.txt_info);
            txt.setText(item.card_type_name);

            txt=(TextView)findViewById(R.id.txt_remain);
            if(item.type==1)
                txt.setText("￥"+item.card_last_times);
            else if(item.type==2)
                txt.setText(item.card_last_times+"次");
            findViewById(R.id.txt_consume_log).setOnClickListener(this);
            findViewById(R.id.btn_rechargecard).setOnClickListener(this);
            Button btn=(Button)findViewById(R.id.btn_buycard);
            // A value of 0 greys out the button and makes it unclickable. Only a value of 1
            // registers the click listener; any other value leaves the button as the layout
            // defines it.
            if(item.is_can_self_pay==0)
            {
                btn.setClickable(false);
                btn.setTextColor(getResources().getColor(R.color.colorbg));
            }
            else if(item.is_can_self_pay==1)
            {
                btn.setClickable(true);
                btn.setTextColor(getResources().getColor(R.color.main_pink));
                btn.setOnClickListener(this);
            }
            adapter=new AdapterShopList(this);
            adapter.setData(item.coupons);

            findViewById(R.id.txt_left).setOnClickListener(this);
            ((TextView)findViewById(R.id.txt_center)).setText("详情");
            initPullList(adapter);
            getPullList().setOnItemClickListener(this);
            getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);

        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch(v.getId()){
            case R.id.txt_consume_log:
                intent=new Intent(this,ActivityCousumeLog.class);
                intent.putExtra("id",item.id);
                startActivity(intent);
                break;
            case R.id.btn_rechargecard:
                intent=new Intent(this,ActivityRechargeCardBySelf.class);
                intent.putExtra("sid",item.shop_id);
                intent.putExtra("name",item.shop_name);
                intent.putExtra("type",item.type);
                intent.putExtra("lasttime",item.card_last_times);
                startActivity(intent);
                break;
            case R.id.btn_buycard:
                intent=new Intent(this,CaptureActivity.class);
                intent.putExtra(CaptureActivity.ExtraFrom,"carddetail");
                intent.putExtra("cardid",item.id);
                intent.putExtra("type",item.type);
                intent.putExtra("lasttimes",item.card_last_times);
                startActivityForResult(intent,123);
                break;
            case R.id.txt_left:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode==123 && resultCode==1)
        {
            // Locale.US keeps '.' as the decimal separator, so the stored string parses back with
            // Float.parseFloat on the next result. The ".00" pattern always gives two decimals:
            // "100" minus 30.5 stores "69.50", shown as "￥69.50" for type 1. For type 2, "10"
            // minus 3 stores "7.00" and shows "7次" after truncation to int.
            DecimalFormat decimalFormat=new DecimalFormat(".00",new DecimalFormatSymbols(Locale.US));
            float num=intent.getFloatExtra("num",0);
            float lasttime=Float.parseFloat(item.card_last_times);
            float f=lasttime-num;
            item.card_last_times=decimalFormat.format(f);;
            if(item.type==1)
                txt.setText("￥"+decimalFormat.format(f));
            else if(item.type==2)
                txt.setText((int)f+"次");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
    {
        // The list position is shifted down by one before indexing the adapter, so list position 1
        // reads adapter item 0.
        CouponItem shopitem=adapter.getItem(position-1);
        Intent intent=new Intent(this,ActivityShopDetail.class);
        intent.putExtra("bid",shopitem.id);
        // The shop name comes from the card, while the id and logo come from the tapped coupon.
        intent.putExtra("name",item.shop_name);
        intent.putExtra("logo",shopitem.logo);
        startActivity(intent);
    }

    private CardItem item;
    private AdapterShopList adapter;
    private TextView txt;

    private static class AdapterShopList extends ListAdapter<CouponItem>
    {
        AdapterShopList(ActivityCardDetail ac)
        {
            inflater=ac.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup root)
        {
            // A fresh row is inflated on every call and convertView is not reused. Each row shows
            // only the coupon's full name.
            convertView=inflater.inflate(R.layout.layout_carddetail_item,root,false);
            CouponItem item=getItem(position);
            TextView txt=(TextView)convertView.findViewById(R.id.txt_name);
            txt.setText(item.name_full);

            return convertView;
        }

        private LayoutInflater inflater;
    }
}
