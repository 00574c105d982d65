package org.melneren.wow.client;

import java.io.Serializable;
import java.util.List;

// 此类对应Card 集合中的一个
public class CardItem implements Serializable {
	/**
	 * Serializable with no serialVersionUID, so changing these fields breaks reading copies
	 * serialized before the change.
	 */
	public int id; // int Card 集合 会员卡id
	public int shop_id;// String Card 集合 会员卡商家id
	public int is_can_self_pay; // int Card 集合 是否支持自助付款 =等于0 ,不支持 =等于1,支持。
	public String card_type_name; // String Card 集合 类型名称,WOYOU VIP 金卡　白金卡　银卡
	public String card_last_times; // = "",//Card 集合 有效时长，比如“一年”,“半年”
	public int type;  // = 4,//Card 集合 类型，按照类型规定的张数，领取固定张数的优惠礼包。
	public String shop_name;// String Card 集合 商家名称
	/**
	 * Holds CouponItem, which is also Serializable, so the whole card can be serialized.
	 */
	public List<CouponItem> coupons; //Card 集合
	// 本次无标识区分 是开卡是 还是正常会员卡 都用改对象返回.  ...$data['Result'][]['status'] = 0: 本品牌，用户还没有开卡; =1:为用户已经拥有的会员卡
	public int status; //开卡支付状态 0 未开卡 1 已开卡
}
