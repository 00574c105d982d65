package org.melneren.wow.client;

//分店
public class BranchItem {
	public int id;
	public int kindId;// 所属种类
	public String logo;
	public String name;
	/**
	 * Coordinates in degrees; longitude is declared before latitude.
	 */
	public double longitude;// 店铺经纬度
	public double latitude;
	public String address;
	public String phone; //String 门店联系方式
	public int iscantake; //LChk 0 当前现金券不支持到店取, 1支持
	public int shop_status; // 门店信息状体:0:正常营业,-1:暂停营业

	public double dis;// 暂时用于临时属性
}
