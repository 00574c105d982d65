package org.melneren.wow.client;

import java.util.ArrayList;
import java.util.Date;

public class CouponDetail {

	public CouponItem base; // CouponInfo 优惠券详情
	public boolean recommend; // 是否推荐 逻辑值（true,false）
	public String packageInfo; // 所含包 包含内容信息
	public String detailInfo; // 详情
	public int branchCount;// 可用门店数量
	public Date addTime; // 现金券添加时间
	public float avgscore; // 现金券平均分, 如果为0不显示
	public String shopNotice;
	/**
	 * Nearest branch, reusing BranchItem; its dis field carries the distance in metres.
	 */
	public BranchItem branch;// 最近门店id,diatance距离,iscantake是否支持到店取，0不支持，1支持,dis 距离,单位m

	public int hqId;// 总部id
	public String hqName;
	public int commentCount;
	public ArrayList<CommentItem> comments; // CouponInfo 优惠券详情的集合形式返回

	public boolean isFavorite;
	/**
	 * Separate from branch.dis; both may carry a distance.
	 */
	public double distance;
}
