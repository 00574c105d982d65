package org.melneren.wow.client;

import java.util.Date;

public class CommentItem {
	public int lev; // 用户等级 ,自行定义.
	public int id, userId, score; ////id 评论id,userId用户id,score不满意-1,满意1
	public String nickName, face, content; //content 评论内容 ,分店评论,品牌评论,优惠券价格,排队条
	/**
	 * Kept as a Date, unlike the text or long times in other items.
	 */
	public Date publishTime;
}
