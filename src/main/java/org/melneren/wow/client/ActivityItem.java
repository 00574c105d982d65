/*
 * Holds one activity entry as public fields. The five byte constants give the codes 1 to 5 that
 * match the listed meanings of type, and joinStatus uses its own codes 1 to 4.
 */
package org.melneren.wow.client;

public class ActivityItem {

	public static final byte TypeVote = 1;
	public static final byte TypeFeedback = 2;
	public static final byte TypeInfo = 3;
	public static final byte TypePlay = 4;
	public static final byte TypeSignOn = 5;

	public int id;// 活动id
	public int type; // = "1", // 1：小调查；2：建议反馈；3：活动信息；4：互动游戏；5：活动报名。
	public String name;// = "名称",
	public String act_womi;// = "活动我米"
	public String startTime;// 开始时间戳
	public String url;
	public String pic;// = "pic.png",
	public String forward_womi;// 当前这次活动结果转发朋友圈的成功后得到的我米
	public String joinTips;

	public int joinStatus; // 1：进行中，未参与；2：进行中，已参与；3：已结束，未参与；4：已结束，已参与；
}
