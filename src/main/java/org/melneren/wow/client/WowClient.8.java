package org.melneren.wow.client;

import android.util.Log;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpResponse;
import galvorix.magi.network.http.HttpStrReader;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WowClient extends HttpTransfer {

    public static final int BadRequest = HttpTransException.createCustomErrorCode();
    public static final int RequestNeedLogin = HttpTransException.createCustomErrorCode();

    private ClientInfoDB infoDB;
    private HttpStrReader strReader;

    public WowRsp getWorthList(TaskIndicator taskIndicator) throws HttpTransException,
            JSONException {
        HttpParamReq req = defaultReq("Employ/EmployWomiChangeDetail");
        try {
            JSONStringer param = new JSONStringer().object().key("uid")
                    .value(getLoginUser().uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, taskIndicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joRet.optJSONArray("rows");
            ArrayList<WorthItem> list = new ArrayList<WorthItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                for (int i = 0; i < jaList.length(); i++) {
                    JSONObject jo = jaList.optJSONObject(i);
                    if (jo == null) {
                        continue;
                    }
                    WorthItem item = new WorthItem();
                    item.id = jo.optString("id");
                    item.uid = jo.optString("uid");
                    item.remark = jo.optString("remark");
                    item.time = jo.optString("time");
                    item.employ_womi = jo.optString("employ_womi");
                    list.add(item);
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    public WowRsp getLogList(TaskIndicator taskIndicator,String bid)
            throws HttpTransException, JSONException {
        HttpParamReq req = defaultReq("Employ/EmployLogList");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("bid").value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, taskIndicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joRet.optJSONArray("rows");
            ArrayList<WorthItem> list = new ArrayList<WorthItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                for (int i = 0; i < jaList.length(); i++) {
                    JSONObject jo = jaList.optJSONObject(i);
                    if (jo == null) {
                        continue;
                    }
                    WorthItem item = new WorthItem();
                    item.time = jo.optString("action_time");
                    item.remark = jo.optString("remark");
                    item.employ_womi = jo.optString("employer_get_womi");
                    item.user_nick = jo.optString("user_nick");

                    list.add(item);
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    public String[] getExistUsers() {
        return infoDB.getExistUsers();
    }

    public void deleteUser(String phone) {
        UserInfo info = getLoginUser();
        if (info == null || !info.mobile.equals(phone))
            infoDB.deleteUser(phone);
    }

    public WowRsp requestActDetail(int actId) throws HttpTransException {
        HttpParamReq req = defaultReq("ActivityNew/GetActivityDetail");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("act_id").value(actId).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            rsp.setData(joRet.isNull("linkURL") ? null : joRet.opt("linkURL"));
        }
        return rsp;
    }

    public WowRsp requestSignIn(int actId, int action) throws HttpTransException {
        HttpParamReq req = defaultReq("Activity/SignOneDay");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("user_action").value(String.valueOf(action))
                    .key("act_id").value(actId).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (action == 1) {
            UpdateUserInfo();
        }
        return rsp;
    }

    public WowRsp branchEnvironment(int branch_id, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Shop/GetBranchenvironment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("branch_id").value(String.valueOf(branch_id)).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        return doDefaultTransfer(req, indicator);
    }

    public WowRsp getCouponPhotos(int coupon_id, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Shop/GetCouponPhotoList");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("coupon_id").value(coupon_id).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        if (rsp.status() == 0) {
            JSONArray jaRet = rsp.tryGetData(JSONArray.class);
            ArrayList<String> list = new ArrayList<String>(
                    jaRet == null ? 0 : jaRet.length());
            if (jaRet != null) {
                for (int i = 0; i < jaRet.length(); i++) {
                    try {
                        String s = jaRet.getJSONObject(i).optString("src");
                        if (s != null && !s.isEmpty())
                            list.add(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    /**
     * 查询手机充值信息
     *
     * @param mobile
     * @param indicator
     * @return WowRsp
     * @throws HttpTransException
     */
    public WowRsp getMobInfo(String mobile, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("OnlinePay/getMobInfo");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("mobile").value(mobile).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp messageOnline(String bid, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Employ/MessageOnline");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid").value(bid)
                    .endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp messageRepayment(String bid, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/MessageRepayment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid").value(bid)
                    .endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp userCouponCode(String ucid, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("User/GetUserCouponDetail");

        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("id").value(ucid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joData = rsp.tryGetData(JSONObject.class);
            try {
                rsp.setData(joData.getString("qrcode"));
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, req, joData.toString());
            }
        }
        return rsp;
    }

    public WowRsp branchInMap(int distance, int kindId, double[] lonlat, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("User/GetMapBranch");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("distance").value(Integer.toString(distance))
                    .key("kind_id").value(Integer.toString(kindId))
                    .key("lon").value(Double.toString(lonlat[0]))
                    .key("lat").value(Double.toString(lonlat[1])).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        if (rsp.status() == 0) {
            JSONObject joData = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joData.optJSONArray("list");
            ArrayList<BranchItem> list = new ArrayList<BranchItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                ClientInfoDB.Repeater dbr = infoDB.createRepeater();
                try {
                    for (int i = 0; i < jaList.length(); i++) {
                        try {
                            JSONObject joItem = jaList.getJSONObject(i);
                            BranchItem bi = toBranchItem(joItem);
                            // sub-kinds (>= 2000, except 2020) are mapped to their parent kind
                            if (bi.kindId >= 2000 && bi.kindId != 2020)
                                bi.kindId = dbr.getKindParent(bi.kindId);
                            list.add(bi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            badResponse(e, req, jaList.toString());
                        }
                    }
                } finally {
                    dbr.end();
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    public WowRsp buyWomi(String mobile, int price, int type)
            throws HttpTransException {
        HttpParamReq req = defaultReq("WomiPay/order");
        try {
            // price is sent in hundredths
            JSONStringer paramsValue = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("mobile").value(mobile)
                    .key("pay_type").value(type).key("price").value(price * 100)
                    .endObject();
            req.addParameter("params", paramsValue.toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        return rsp;
    }

    public String getFeedbackURL() {
        String url49 = "http://api20.app.example/index.php?s=AppV21/Feedbacks&token="
                + tryGetToken();
        return url49;
    }

    public String getBookURL() {
        String UrlBook = "http://web.app.example/index.php?s=Reader/Read/bookIndex&token="
                + tryGetToken();
        return UrlBook;
    }

    public String getJSBURL() {
        String UrlJSB = "http://game.app.example/webgame/womi_strone/index.html?token="
                + tryGetToken();
        return UrlJSB;
    }

    public String getBDXURL() {
        String UrlBDX = "http://game.app.example/webgame/womi_dice/index.html?token="
                + tryGetToken();
        return UrlBDX;
    }

    public String getDrawURL() {
        String UrlDraw = "http://api20.app.example/index.php?s=AppV21/Lottery/Lotter&token="
                + tryGetToken();
        return UrlDraw;
    }

    public WowRsp BorrowApply(int uid, String wominum)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/BorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("repayment_uid")
                    .value(uid).key("womi").value(wominum).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    public WowRsp Repayment(int bid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/Repayment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    public WowRsp ApplyCanle(String bid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/QuxiaoBorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    public WowRsp DelFriend(int uid) throws HttpTransException {
        HttpParamReq req = defaultReq("Game/DeleteFriend");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("friend_uid")
                    .value(uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        return rsp;
    }

    public WowRsp ActionApply(int bid, int aid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/ActionBorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("action_id")
                    .value(aid).key("bid").value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    public WowRsp ActionApplyFriend(int uid, int aid) throws HttpTransException {
        HttpParamReq req = defaultReq("Game/ActionFriend");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("action_id")
                    .value(aid).key("friend_uid").value(uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        return rsp;
    }

    public UserUpdateParams createUserUpdate() {
        UserUpdateParams params = new UserUpdateParams();
        UserInfo info = getLoginUser();
        if (info != null) {
            params.sex = info.sex;
            params.city = info.cityId;
            params.cityName = info.cityName;
            params.area = info.areaId;
            params.areaName = info.areaName;
            params.birthday = info.birthday;
            params.reference = info.references;
            params.signature = info.signature;
        } else {
            params.sex = 0;
            params.area = -1;
            params.city = -1;
            params.areaName = null;
            params.cityName = null;
            params.reference = null;
            params.birthday = null;
        }
        return params;
    }

    public WowRsp perfectUserInfo(UserUpdateParams uup)
            throws HttpTransException {
        HttpParamReq req = defaultReq("User/UpdateUserBaseInfo");
        UserInfo info = getLoginUser();
        if (info == null)
            throw new HttpTransException("未登录或登录信息过期，请重新登录", RequestNeedLogin);
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken());
            if (uup.reference != null)
                param.key("tjr_mobile").value(uup.reference);
            if (uup.sex != 0)
                param.key("sex").value(uup.sex);
            if (uup.city > 0)
                param.key("city").value(uup.city);
            if (uup.area > 0)
                param.key("area").value(uup.area);
            if (uup.birthday != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                param.key("birthday").value(sdf.format(uup.birthday));
            }
            if (uup.signature != null)
                param.key("signature").value(uup.signature);
            req.addParameter("params", param.endObject().toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            info.sex = uup.sex;
            info.cityId = uup.city;
            info.areaId = uup.area;
            info.cityName = uup.cityName;
            info.areaName = uup.areaName;
            info.birthday = uup.birthday;
            info.signature = uup.signature;
            broadcastLoginState(true);
            UpdateUserInfo();
            infoDB.updateUserInfo(info);
        }
        return rsp;
    }

    public WowRsp padMoney(String coupon_id, String womi, String num, int type)
            throws HttpTransException, JSONException {
        HttpParamReq req = defaultReq("Order/order_step_1");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("coupon_id")
                    .value(coupon_id).key("use_womi").value(womi)
                    .key("buy_number").value(num).key("pay_type")
                    .value(type).endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        HttpResponse res = doTransfer(req, strReader, null);
        int status = res.getRspCode();
        WowRsp rsp = null;
        if (status == 200) {
            String strRsp = res.getRspContent(String.class);
            if (strRsp != null) {
                // strip a leading byte order mark
                if (strRsp.startsWith("\uFEFF"))
                    strRsp = strRsp.substring(1);
            }
            try {
                JSONObject json = new JSONObject(strRsp);
                rsp = new WowRsp(json.getInt("status"), json.getString("info"),
                        json);
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, req, strRsp);
            }

        }
        if (status >= 400 && status < 500) {
            throw new HttpTransException(req.getURL(), BadRequest);
        }
        predoResponse(rsp);
        return rsp;
    }

    public WowRsp padBookMoney(String bid, String price)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Read/Buy");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).key("price").value(price).endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        // 10000: order created, its id is in the data; pay for it next
        if (rsp.status() == 10000) {
            req = defaultReq("Read/OrderPay");
            try {
                JSONStringer param = new JSONStringer().object()
                        .key("token").value(getToken()).key("order_id")
                        .value(rsp.tryGetData(String.class)).endObject();
                req
                        .addParameter("params", param.toString());
            } catch (JSONException e) {
                // unlikely
            }
            rsp = doDefaultTransfer(req, null);
            predoResponse(rsp);
            if (rsp.status() == 0) {
                JSONObject joData = rsp.tryGetData(JSONObject.class);
                try {
                    rsp.setData(new String[]{
                            joData.getString("prestr"),
                            joData.getString("sign"),});
                } catch (JSONException e) {
                    badResponse(e, req, joData.toString());
                }
            }
        }
        return rsp;
    }

    public WowRsp getCardOrderId(int sid, int did, int type, int times,
                                 int paytype, TaskIndicator indicator) throws HttpTransException {
        HttpParamReq req = defaultReq("Card/AuthOrder");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("shop_id")
                    .value(sid).key("discount_id").value(did)
                    .key("type").value(type).key("times").value(times).key("pay_type").value(paytype)
                    .key("from").value("app").endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            rsp.setData(rsp.tryGetData(JSONObject.class).optString("order_id"));
        }
        return rsp;
    }
}
