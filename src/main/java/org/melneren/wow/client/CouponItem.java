/*
 * Serializable coupon record that round-trips through JSON text: toString writes each field under
 * a key of the same name, and restore reads such text back into a new instance. The only key that
 * differs is for addtime, which is written and read as add_time. listinfo is not written, so it is
 * lost on a round trip.
 */
package org.melneren.wow.client;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponItem implements Serializable {

    public int id;// 优惠券id
    public String logo;// 优惠券缩略图
    public String name;// 优惠券名称
    public String info;// 现金券简介
    public float price;// 现金价（原价）
    public float yuan_jia;// 原价 , 原价一定要转为人民币最小单位
    public float wouyoujia;// 沃有价
    public int womi;// 需要我米
    public int expire; // 有效积分
    public long addtime;// 添加上架时间
    public int orders;// 预定
    public int nums; // 库存数量
    public boolean needReserve;// 是否精品现金券（true,false）
    public String qrcode;// //用户现金券二维码
    public String user_coupon_id; // 用户现金券id, 12位字符串
    public String kindcount;
    public String name_full;
    public int branch_id;
    public String listinfo; // 列表简介, 由美工填写网页简述

    public int sid; // 本品牌id
    public String membercount;// 本品牌参与人数
    public int ucid;// 会员卡id
    public int max_use_womi;// 可用的最大我米值
    public int is_member;// 是否为会员

    /**
     * Null strings are written as JSON null. A JSONException is printed and not rethrown.
     */
    @Override
    public String toString() {
        JSONStringer strig = new JSONStringer();
        try {
            strig.object();
            strig.key("id").value(id);
            strig.key("ucid").value(ucid);
            strig.key("logo").value(logo);
            strig.key("name").value(name);
            strig.key("info").value(info);
            strig.key("price").value(price);
            strig.key("yuan_jia").value(yuan_jia);
            strig.key("wouyoujia").value(wouyoujia);
            strig.key("womi").value(womi);
            strig.key("expire").value(expire);
            strig.key("orders").value(orders);
            strig.key("nums").value(nums);
            strig.key("needReserve").value(needReserve);
            strig.key("qrcode").value(qrcode);
            strig.key("user_coupon_id").value(user_coupon_id);
            strig.key("kindcount").value(kindcount);
            strig.key("name_full").value(name_full);
            strig.key("branch_id").value(branch_id);
            strig.key("add_time").value(addtime);
            strig.key("sid").value(sid);
            strig.key("membercount").value(membercount);
            strig.key("max_use_womi").value(max_use_womi);
            strig.key("is_member").value(is_member);
            strig.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strig.toString();
    }

    /**
     * Returns null for null input, and also when parsing fails or any of the seven required keys
     * is missing or cannot be read as a number: id, price, wouyoujia, womi, expire, orders and
     * nums. The other keys are optional: optInt and optLong give 0, optBoolean gives false, and
     * optString gives an empty string, while a missing yuan_jia becomes NaN.
     */
    public static CouponItem restore(String jsonStr) {
        if (jsonStr == null)
            return null;
        CouponItem coupon = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            coupon = new CouponItem();
            coupon.id = json.getInt("id");
            coupon.ucid = json.optInt("ucid");
            // The null fallback keeps logo null rather than empty when the key is absent.
            coupon.logo = json.optString("logo", null);
            coupon.name = json.optString("name");
            coupon.info = json.optString("info");
            coupon.price = (float) json.getDouble("price");
            coupon.yuan_jia = (float) json.optDouble("yuan_jia");
            coupon.wouyoujia = (float) json.getDouble("wouyoujia");
            coupon.womi = json.getInt("womi");
            coupon.expire = json.getInt("expire");
            coupon.addtime = json.optLong("add_time");
            coupon.orders = json.getInt("orders");
            coupon.nums = json.getInt("nums");
            coupon.needReserve = json.optBoolean("needReserve");
            coupon.qrcode = json.optString("qrcode");
            coupon.user_coupon_id = json.optString("user_coupon_id");
            coupon.kindcount = json.optString("kindcount");
            coupon.name_full = json.optString("name_full");
            coupon.branch_id = json.optInt("branch_id");
            coupon.sid = json.optInt("sid");
            coupon.membercount = json.optString("membercount");
            coupon.max_use_womi = json.optInt("max_use_womi");
            coupon.is_member = json.optInt("is_member");
        } catch (JSONException e) {
            e.printStackTrace();
            coupon = null;
        }
        return coupon;
    }

}
