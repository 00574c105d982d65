/*
 * Lets a logged-in user buy game lives priced in womi. onCreate starts RateTask to load the
 * per-life rate into the BuyNumPad's unit. The pay button then either offers a top-up or starts
 * TaskBuy. Each task runs its request in perform and clears the progress state in onCallback. The
 * pad's unit is the shared state that both the balance check and TaskBuy's cost read, so a
 * purchase is only priced from the server rate once RateTask has set it.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.BuyNumPad;
import org.melneren.wow.widget.NotifyDialog;

public class ActivityBuyLife extends ActivityBase implements View.OnClickListener
{
    public static final String ExtraLivesBought="livesBought";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_life);

        pad=(BuyNumPad)findViewById(R.id.buy_num_pad);

        ((TextView)findViewById(R.id.txt_center)).setText(R.string.game_life_continue);
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.btn_sure_pay).setOnClickListener(this);

        // RateTask is both the work and its own callback, so the result comes back to the same
        // object. The progress state stays on until onCallback clears it.
        RateTask task=new RateTask();
        TaskHandle handle=getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
        setInProgress(true,true);
    }

    @Override
    public void onClick(View v)
    {
        int id=v.getId();
        if(id==R.id.txt_left){
            finish();
        }else if(id==R.id.btn_sure_pay){
            int lives=pad.getInput();
            // Zero or negative input from the pad ends the tap with no request and no message.
            if(lives<=0)
                return;
            UserInfo user=getClient().getLoginUser();
            if(user==null){
                getNotifier().notifyLogin();
            }else if(pad.getUnit()>-1&&user.womi<lives*pad.getUnit()){
               // One dialog is created and then reused. A tap while it is already showing returns
               // early, so it is never stacked twice.
               if(mDialog==null){
                    mDialog=new NotifyDialog(this);
                }else if(mDialog.isShowing()){
                    return;
                }
                mDialog.show("喔米不足","",R.string.confirm,R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        if(which==DialogInterface.BUTTON_POSITIVE){
                            Intent intent=new Intent(ActivityBuyLife.this, ActivityBuyWomi.class);
                            startActivity(intent);
                        }else if(which==DialogInterface.BUTTON_NEGATIVE){
                            mDialog.dismiss();
                        }
                    }
                });
            }else{
                setInProgress(true,true);
                TaskBuy task=new TaskBuy(lives);
                TaskHandle handle=getManager().arrange(task);
                handle.addCallback(task);
                handle.pullTrigger();
            }
        }
    }

    private BuyNumPad pad;
    private NotifyDialog mDialog;

    private class RateTask implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp=null;
            try{
                // On HttpTransException the error goes to the indicator and null is returned, so
                // onCallback only clears progress.
                rsp=getClient().getGameLifeRate();
            }catch(HttpTransException e){
                indicator.report(e,getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result)
        {
            setInProgress(false,false);
            if(result!=null){
                if(result.status()==0){
                    // A zero status means the response data holds the integer per-life rate, which
                    // becomes the pad's unit.
                    pad.setUnit(result.tryGetData(Integer.class));
                }else{
                    toast(result.info());
                }
            }
        }
    }

    private class TaskBuy implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        TaskBuy(int Lives)
        {
            lives=Lives;
            // The cost is fixed when the task is built, from the pad's unit at that moment. A unit
            // of 5 and 3 lives gives a cost of 15, which is sent with the request.
            cost=(int)(pad.getUnit()*lives);
        }

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp=null;
            try{
                rsp=getClient().buyGameLife(lives,cost);
            }catch(HttpTransException e){
                indicator.report(e,getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp result)
        {
            setInProgress(false,false);
            if(result!=null){
                // The server message is shown for both success and failure; only a zero status
                // closes the screen.
                toast(result.info());
                if(result.status()==0){
                    finish();
                }
            }
        }

        private int lives,cost;
    }
}
