package org.melneren.wow.client;

public class CardCousumeItem {
	public int id;// 消费情况id int
	public int type; //int 消费情况 类型,0:表示门店充值, 1消费商品
	/**
	 * Amount and time are kept as text and must be parsed before any arithmetic or ordering.
	 */
	public String deposit_price; // String 消费情况 消费金额
	public String recharge_time; // String 消费情况 消费时间
	public String recharge_name; // String 消费情况 操作人名称
	public String recharge_shop_name; // String 消费情况 会员卡商家名称
	public String card_type_name; // String 消费情况 类型名称,WOYOU VIP 金卡　白金卡　银卡
	public String recharge_branch_name; //String 消费情况 折扣消费商品
}
