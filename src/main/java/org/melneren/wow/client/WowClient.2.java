package org.melneren.wow.client;

import android.content.Context;
import com.igexin.sdk.PushManager;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpRequest;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.melneren.wow.widget.ShopWithCouponList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 网络客户端
 */
public class WowClient extends HttpTransfer {
    /**
     * Custom error code carried by the HttpTransException thrown from predoResponse. It lets
     * callers tell a lost session apart from other transfer errors.
     */
    public static final int RequestNeedLogin = HttpTransException.createCustomErrorCode();

    private String clientId;
    private UserInfo user;		//登录用户信息
    private Context context;
    private ClientInfoDB infoDB;	//客户端数据库

    //找回密码获取验证码
    public WowRsp sendFindPswdCode(String mobile,TaskIndicator indicator) throws HttpTransException{
        return this.sendSmsCode(mobile,3,indicator);
    }

    /**
     * 返回当前登录用户
     * @return  若用户未登录或者已注销则返回null
     */
    public synchronized UserInfo getLoginUser() {
        return this.user;
    }

    //依据服务端传回的userinfo json更新用户信息
    private void updateUserInfo(UserInfo info,JSONObject data) throws JSONException {
        info.uid = data.getString("uid");
        info.mobile = data.optString("mobile", null);
        info.nickName = data.optString("user_nick");
        info.face = data.optString("face", null);
        info.signature = data.optString("signature", "暂无");
        info.womi = data.getInt("womi");
        info.lastLogin = data.optString("last_login");
        info.references = data.optString("tjr_mobile");
        // 初始化个人信息地选择项
        info.cityId = data.optInt("city");
        info.cityName = data.optString("city_name");
        info.areaId = data.optInt("area");
        info.areaName= data.optString("area_name");
        //未读消息数量
        info.message_notread = data.getInt("message_notread");
        info.exp = data.optInt("exp");
        info.nextexp = data.optInt("nextexp");
        info.lev = data.optInt("lev");
        info.quota =  data.optInt("quota");
        // The value is narrowed to a byte, so values outside -128..127 wrap; for example 300
        // becomes 44.
        info.sex = (byte)data.getInt("sex");
        String birthday = data.optString("birthday", null);
        // "0000-00-00" is treated as no birthday instead of being parsed.
        if (birthday == null || "0000-00-00".equals(birthday)) {
            info.birthday = null;
        } else {
            // A new formatter is created per call, so no SimpleDateFormat instance (a class that
            // is not thread-safe) is shared. A parse failure only logs and leaves birthday null.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                info.birthday = fmt.parse(birthday);
            } catch (ParseException e) {
                System.out.println("illegal date:" + birthday);
                info.birthday = null;
            }
        }
    }

    /**
     * 登录
     * @param mobile        登录用的手机号
     * @param pswd            登录密码
     * @return              始终返回WowRsp，登录失败时WowRsp.status不为0
     * @throws HttpTransException  网络异常或服务端返回数据异常
     */
    public WowRsp login(String mobile,String pswd) throws HttpTransException{
        HttpParamReq request = this.defaultReq("User/Login");
        // The push SDK is initialized before its client id is read, and that id is sent as
        // "client_id" with the login.
        PushManager.getInstance().initialize(this.context.getApplicationContext());//登录前主动获取clientid
        clientId = PushManager.getInstance().getClientid(this.context);
        try {
            JSONStringer q = new JSONStringer().object();
            q.key("mobile").value(mobile);
            q.key("client_id").value(clientId);
            q.key("password").value(pswd).endObject();
            request.addParameter("params", q.toString());
        } catch (JSONException e) {
        }
        WowRsp rsp = this.doDefaultTransfer(request, null);
        // This do/while(false) lets a non-zero status break out and return rsp untouched.
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            try {
                // "token" and "expire" are required. A failure anywhere from here to the broadcast
                // goes to badResponse, but rsp is still returned.
                UserInfo user = new UserInfo(data.getString("token"), data.getInt("expire"));
                this.updateUserInfo(user, data.getJSONObject("userinfo"));
                // The server may leave "mobile" out. In that case the number used to log in is
                // kept.
                if (user.mobile == null) {
                    user.mobile = mobile;
                }
                // The order is: persist to the database, swap the in-memory user under the lock,
                // then broadcast outside the lock. Listeners are therefore notified only after
                // both the stored and the in-memory session hold the new user.
                this.infoDB.updateLoginInfo(user);
                // Writes to user are guarded by this monitor to match the synchronized
                // getLoginUser.
                synchronized (this) {
                    this.user = user;
                }
                this.broadcastLoginState(true);

            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, data.toString());
            }
        } while (false);
        return rsp;
    }

    /**
     * 注销当前用户，使其token无效并删除本地登录信息
     */
    public void logout() {
        // The old user is invalidated before the reference is dropped, so anyone still holding
        // that UserInfo sees it as invalid. When nobody is logged in, the database delete and the
        // logout broadcast still run every time.
        synchronized (this) {
            if (this.user != null) {
                this.user.invalid();
                this.user = null;
            }
        }
        this.infoDB.deleteLoginInfo();
        this.broadcastLoginState(false);
    }

    /**
     * Status 2 means the server no longer accepts the session. The local login is cleared before
     * the exception is thrown, so by the time a caller catches RequestNeedLogin, getLoginUser
     * already returns null and the stored login info is gone.
     */
    private void predoResponse(WowRsp rsp) throws HttpTransException {
        if (rsp.status() == 2) {
            this.logout();
            throw new HttpTransException(rsp.info(), RequestNeedLogin);
        }
    }

//---
    private WowRsp refreshUserInfo() throws HttpTransException {
        HttpParamReq request = this.defaultReq("User/GetUserInfo");
        UserInfo user = this.getLoginUser();
        try {
            JSONStringer q = new JSONStringer().object();
            q.key("token").value(this.getToken()).endObject();
            request.addParameter("params", q.toString());
        } catch (JSONException e) {

        }
        WowRsp rsp = this.doDefaultTransfer(request, null);
        // This check runs before the status check below, so a status-2 reply logs the user out and
        // throws instead of being returned.
        this.predoResponse(rsp);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            try {
                // The UserInfo already held as the login user is updated in place and then
                // persisted. No new object is published.
                this.updateUserInfo(user, data);
                this.infoDB.updateUserInfo(user);
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, request, data.toString());
            }
        } while (false);
        return rsp;
    }
    //----该方法用于转换优惠券包jsonobject为代码中定义的类型数据
    private CouponItem toCouponItem(JSONObject code) throws JSONException {
        CouponItem result = new CouponItem();
        result.id = code.optInt("id");
        result.name = code.optString("name_full");
        // logo is set only when the key is present and not JSON null. Otherwise the field keeps
        // whatever CouponItem starts with.
        if (!code.isNull("logo"))
            result.logo = code.optString("logo", null);
        result.info = code.optString("simple_info");
        result.listinfo = code.optString("list_simple_info");
        result.price = (float)code.optDouble("price", 0d);
        result.yuan_jia = (float)0;
        result.wouyoujia = (float)code.optDouble("woyou_price", 0d);
        result.womi = code.optInt("womi");
        // The expiry comes from the key "expira".
        result.expire = code.optInt("expira");
        result.addtime = code.optLong("add_time");
        result.orders = code.optInt("orders");
        result.nums = code.optInt("num");
        // Any non-zero "reservation" means a reservation is needed; a missing key means false.
        result.needReserve = code.optInt("reservation",0) != 0;
        result.kindcount = code.optString("kindcount");
        result.name_full = code.optString("name_full");
        result.branch_id = code.optInt("branch_id");
        result.qrcode = code.optString("qrcode");
        result.sid = code.optInt("sid");
        result.membercount = code.optString("membercount");
        //优惠券包id赋值
        result.user_coupon_id = code.optString("user_coupon_id");
        result.max_use_womi = code.optInt("max_use_womi");
        //增加获取是否是会员信息
        result.is_member = code.optInt("is_member");

        return result;
    }

    /**
     * couponlist is never null; it is empty when "coupon_list" is missing. A non-object element
     * makes getJSONObject throw, which drops the whole shop, not just that coupon.
     */
    private ShopWithCouponList toShopCouponItem(JSONObject code) throws JSONException{
        ShopWithCouponList result = new ShopWithCouponList();

        result.name_full = code.optString("name_full");
        result.lon = code.optString("lon");
        result.lat = code.optString("lat");
        result.distance = code.optString("distance");
        result.couponlist = new ArrayList<CouponItem>();
        result.kindtype = code.optString("kind_name");
        result.ordernum = code.optInt("orders",0);
        JSONArray child = code.optJSONArray("coupon_list");

        if(child != null){
            for (int i=0; i<child.length(); ++i) {
                JSONObject o = child.getJSONObject(i);
                CouponItem couponItem = new CouponItem();
                couponItem = toCouponItem(o);
                result.couponlist.add(couponItem);
            }
        }

        return result;
    }

    private ShopItem toShopItem(JSONObject code) throws JSONException{
        ShopItem result = new ShopItem();

        // "shop_id" is required; every other field is optional.
        result.shop_id = code.getInt("shop_id");
        result.address = code.optString("address");
        // A missing service_desc is shown as "暂无".
        result.service_desc = code.optString("service_desc",null);
        if(result.service_desc==null){

            result.service_desc ="暂无";
        }
        result.phone = code.optString("phone");
        result.logo = code.optString("logo");
        result.name_full = code.optString("name_full");
        // optDouble with no fallback returns NaN when the key is missing.
        result.lon = code.optDouble("lon");
        result.lat = code.optDouble("lat");

        return result;

    }
    /**
     * "id", "price", "woyou_price" and "womi" are required, so a limit item missing any of them
     * throws. Here womi is a float, unlike the int womi in CouponItem.
     */
    private LimitCouponItem toLimitItem(JSONObject code) throws JSONException{

        LimitCouponItem result = new LimitCouponItem();
        result.id = code.getInt("id");
        result.name = code.optString("name_full");
        if (!code.isNull("logo"))
            result.logo = code.optString("logo", null);
        result.listinfo = code.optString("list_simple_info");
        result.price = (float)code.getDouble("price");
        result.wouyoujia = (float)code.getDouble("woyou_price");
        result.status = code.optString("p");
        result.time = code.optLong("t");
        result.womi = (float)code.getDouble("womi");
        result.ordernum = code.optInt("orders",0);
        return  result;
    }
    private OrderItem toOrderItem(JSONObject code) throws JSONException{
        OrderItem result = new OrderItem();
        result.order_id = code.optString("order_id");
        // A missing numeric key yields NaN from optDouble, and that stays NaN after the cast to
        // float.
        result.need_price =(float) code.optDouble("need_price");
        result.use_womi = code.optInt("use_womi");
        result.subject = code.optString("coupon_name");
        result.body = code.optString("body"); //商品描述
        result.yuan_jia = (float)code.optDouble("yuan_price"); //原价
        result.price = (float)code.optDouble("price"); //沃优惠价格
        result.coupon_id = code.optInt("coupon_id");
        result.logo = code.optString("logo", null);
        result.buy_num = code.optInt("buy_number");
        result.info = code.optString("list_simple_info");
        result.max_use_womi = code.optInt("max_use_womi", 0);
        return result;

    }
    /**
     * Only "order_id" is required. Note that price comes from "woyou_price" here, while
     * toOrderItem reads "price".
     */
    private OrderCouponItem toOrderCouponItem(JSONObject code) throws JSONException{
        OrderCouponItem result = new OrderCouponItem();
        result.order_id = code.getString("order_id");
                result.need_price =(float) code.optDouble("need_price");
                result.used = code.optInt("used");
                result.coupon_name = code.optString("coupon_name");
                result.yuan_price =(float) code.optDouble("yuan_price"); //原价
                result.price =(float) code.optDouble("woyou_price"); //沃优惠价格
                result.coupon_id = code.optInt("coupon_id");
                result.logo = code.optString("logo", null);
                result.buy_number = code.optInt("buy_number");
                result.qrcode = code.optString("qrcode");
                result.user_coupon_id = code.optInt("user_coupon_id");
                result.status_name = code.optString("status_name");
                result.info = code.optString("list_simple_info");
                //或者优惠券包状态
                result.type = code.optInt("status");
                //是否有有效期
                result.has_expira = code.optInt("has_expira");
        result.max_use_womi = code.optInt("max_use_womi", 0);
        return result;

    }

    /**
     * Same field mapping as toCouponItem, except that id comes from "coupon_id" instead of "id".
     * Nothing here throws JSONException, so badResponse is never reached.
     */
    private ArrayList<CouponItem> toGiftCouponItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            CouponItem couponItem;

            couponItem = new CouponItem();
            couponItem.id = o.optInt("coupon_id");
            couponItem.name = o.optString("name_full");
            if (!o.isNull("logo"))
                couponItem.logo = o.optString("logo", null);
            couponItem.info = o.optString("simple_info");
            couponItem.listinfo= o.optString("list_simple_info");
            couponItem.price = (float)o.optDouble("price", 0d);
            couponItem.yuan_jia = (float)0;
            couponItem.wouyoujia = (float)o.optDouble("woyou_price", 0d);
            couponItem.womi = o.optInt("womi");
            couponItem.expire = o.optInt("expira");
            couponItem.addtime = o.optLong("add_time");
            couponItem.orders = o.optInt("orders");
            couponItem.nums = o.optInt("num");
            couponItem.needReserve = o.optInt("reservation",0) != 0;
            couponItem.kindcount = o.optString("kindcount");
            couponItem.name_full = o.optString("name_full");
            couponItem.branch_id = o.optInt("branch_id");
            couponItem.qrcode = o.optString("qrcode");
            couponItem.sid = o.optInt("sid");
            couponItem.membercount = o.optString("membercount");
            //优惠券包id赋值
            couponItem.user_coupon_id = o.optString("user_coupon_id");
            couponItem.max_use_womi = o.optInt("max_use_womi");
            //增加获取是否是会员信息
            couponItem.is_member = o.optInt("is_member");

            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * Non-object rows are skipped silently. Rows that fail to map are reported through badResponse
     * and skipped. The result can therefore be shorter than rows; the initial capacity is only a
     * hint.
     */
    private ArrayList<CouponItem> toCouponItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            CouponItem couponItem;
            try {
                couponItem = toCouponItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * needwomi and allwomi come from the enclosing response and are copied onto every item.
     */
    private ArrayList<PrizeCouponItem> toPrizeItemList(HttpRequest request, JSONArray rows,String needwomi,long allwomi)
            throws HttpTransException {
        ArrayList<PrizeCouponItem> couponItems = new ArrayList<PrizeCouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            PrizeCouponItem couponItem;
            try {
                couponItem =  new PrizeCouponItem();
                couponItem.id = o.optInt("coupon_id");
                couponItem.logo = o.optString("logo");
                couponItem.name = o.optString("coupon_name");
                couponItem.rest = o.optString("rest");
                couponItem.needwomi = needwomi;
                couponItem.alllwomi = allwomi;

            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * Rows are skipped or reported the same way as in toCouponItemList.
     */
    private ArrayList<ShopWithCouponList> toShopWithCouponLists(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<ShopWithCouponList> couponItems = new ArrayList<ShopWithCouponList>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue;
            ShopWithCouponList couponItem;
            try {
                couponItem = toShopCouponItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    private ArrayList<LimitCouponItem> toLimitItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException{
        ArrayList<LimitCouponItem> couponItems = new ArrayList<LimitCouponItem>(rows.length());
        for (int i=0; i<rows.length(); ++i){
            LimitCouponItem couponItem = new LimitCouponItem();
            try {
                // getJSONObject throws on a non-object row, so here such a row is reported through
                // badResponse instead of being skipped silently.
                JSONObject o = rows.getJSONObject(i);
                couponItem = toLimitItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, rows.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return  couponItems;

    }

    /**
     * Each row is round-tripped through its JSON text into WorkItem.restore. Any exception is
     * reported and the row is dropped.
     */
    private ArrayList<WorkItem> toWorkItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<WorkItem> workItems = new ArrayList<WorkItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            WorkItem workItem;
            try {
                workItem = WorkItem.restore(o.toString());
            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            workItems.add(workItem);
        }

        return workItems;
    }

    /**
     * On success, the response data is replaced by a DataWithCode whose code is "total" (0 if
     * missing) and whose data is the list. A missing "rows" gives an empty list, not null.
     */
    private WowRsp getFriendApplyList(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONObject data;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            JSONArray rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    JSONObject rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        workItem.uid = rowo.optString("from_uid");
                        workItem.face = rowo.optString("face");
                        workItem.user_nick = rowo.optString("user_nick");
                    } catch (Exception e) {
                        // TODO: should not be happened
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }

            result = DataWithCode.create(data.optInt("total"), null);
            result.data = workItemList;
            rsp.setData(result); // override old
        } while (false);
        return rsp;
    }

    /**
     * On success, the data becomes a DataWithCode with the fixed code 1. Every item is marked
     * is_borrow = 1.
     */
    private WowRsp getNewRepayment(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONArray rows;
        JSONObject rowo;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        workItem.uid = rowo.optString("bid");
                        workItem.user_nick = rowo.optString("borrow_name");
                        workItem.face = rowo.optString("face");
                        workItem.employ_womi = rowo.optString("employ_womi");
                        workItem.status = rowo.optString("status");
                        workItem.is_free = rowo.optString("is_free");
                        workItem.is_borrow = 1;
                        workItem.quota = rowo.optInt("quota");
                        workItem.borrow_womi= rowo.optInt("borrow_womi");
                        // The date is read from "borrow_date" here, while getBorrowApply reads
                        // "borrow_day".
                        workItem.borrow_date = rowo.optInt("borrow_date");
                        workItem.is_message = rowo.optString("is_message");
                    } catch (Exception e) {
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }
            result = DataWithCode.create(1, workItemList);
            rsp.setData(result);
        } while (false);
        return rsp;
    }

    /**
     * Same shape as getNewRepayment, but with the fixed code 2 and no "is_message".
     */
    private WowRsp getBorrowApply(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONArray rows;
        JSONObject rowo;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        workItem.uid = rowo.optString("bid");
                        workItem.user_nick = rowo.optString("borrow_name");
                        workItem.face = rowo.optString("face");
                        workItem.employ_womi = rowo.optString("employ_womi");
                        workItem.status = rowo.optString("status");
                        workItem.is_free = rowo.optString("is_free");
                        workItem.is_borrow = 1;
                        workItem.quota = rowo.optInt("quota");
                        workItem.borrow_womi= rowo.optInt("borrow_womi");
                        workItem.borrow_date = rowo.optInt("borrow_day");
                    } catch (Exception e) {
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }
            result = DataWithCode.create(2, workItemList);
            rsp.setData(result);
        } while (false);
        return rsp;
    }

    /**
     * Like getFriendApplyList, but each row is mapped whole through toWorkItemList.
     */
    private WowRsp getNewFriend(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONObject data;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            JSONArray rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = toWorkItemList(request, rows);
            }

            result = DataWithCode.create(data.optInt("total"), null);
            result.data = workItemList;
            rsp.setData(result); // override old
        } while (false);
        return rsp;
    }

    private WowRsp getStrangerList(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList = null;
        JSONObject data;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            JSONArray rows = data.optJSONArray("last_random_employ_list");
            if (rows == null)
                new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>();
                // "nextNeedWomi" is a single response-level value, copied onto every item.
                int nextNeedWomi = data.optInt("nextNeedWomi");
                for (WorkItem w : toWorkItemList(request, rows)) {
                    w.nextNeedWomi = nextNeedWomi;
                    workItemList.add(w);
                }
            }

            // The code is always 0 for this list.
            rsp.setData(DataWithCode.create(0, workItemList));
        } while (false);
        return rsp;
    }


    /**
     * 获取限时条约券数据
     */

    private WowRsp getLimitCoupon(HttpRequest request, TaskIndicator task)
            throws HttpTransException{
        JSONObject data;
        JSONArray eRows;
        JSONArray sRows;
        JSONArray rows;
        ArrayList<LimitCouponItem> couponItems;
        WowRsp rsp = this.doDefaultTransfer(request, task);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            data = data.optJSONObject("rows");
            eRows = data.optJSONArray("e");
            sRows = data.optJSONArray("s");
            rows = joinJSONArray(eRows, sRows);
            if (rows == null)
                couponItems = new ArrayList<LimitCouponItem>(0);
            else
                couponItems = toLimitItemList(request, rows);
            rsp.setData(new DataWithCode(
                    data.optInt("total", Integer.MAX_VALUE), couponItems));
        } while (false);
        return rsp;
    }


}
