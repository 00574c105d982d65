/*
 * Collects the profile fields to send in a user update, each with a getter and setter; area and
 * city are each stored as an id with a display name.
 */
package org.melneren.wow.client;

import java.util.Date;

/**
 * 用于更新用户资料
 */
public class UserUpdateParams {
	/**
	 * The constructor is package-private, so only code in this package can create instances.
	 */
	UserUpdateParams() {

	}
	
	byte sex;
	int area;
	String areaName;
	int city;
	String cityName;
	Date birthday;
	String reference;
	String signature;
	
	public void setSex(byte sex) {
		this.sex = sex;
	}
	
	public byte getSex() {
		return sex;
	}
	
	/**
	 * Sets the area id and its display name in one call; city works the same way below.
	 */
	public void setArea(int areaId,String name){
		this.area=areaId;
		this.areaName=name;
	}
	
	public int getAreaId() {
		return area;
	}
	
	public String getAreaName() {
		return areaName;
	}
	
	public void setCity(int cityId,String name){
		this.city=cityId;
		this.cityName=name;
	}
	
	public int getCityId() {
		return city;
	}
	
	public String getCityName() {
		return cityName;
	}
	
	
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	
	public Date getBirthday() {
		return birthday;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	public String getReference() {
		return reference;
	}
	
	public void setSignature(String signature) {
		this.signature=signature;
	}
	
	public String getSignature() {
		return signature;
	}
}
