/*
 * Holds one worker record, including an optional list of borrow entries, and converts it to and
 * from JSON. toString writes the scalar fields under their own names but never the borrow list.
 * restore reads the scalars with opt*, so absent keys give empty text or 0, and builds borrowlist
 * only for borrowing users. restore returns null for null input or for text that is not a JSON
 * object.
 */
package org.melneren.wow.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holder with JSON round trip. restore leaves nextNeedWomi, borrow_womi and borrow_date at 0.
 */
public class WorkItem {

	public String uid;
	public String user_nick;
	public String face;
	public String employ_womi;
	
	/*
	 * 雇员状态：0：待雇员领取 1：待雇主确认 2：雇佣中 3：已领取
	 */
	public String status;
	
	/*
	 * 是否是拆分的：0：否 1：是
	 */
	public String is_free;
	
	/*
	 * 是否是领借款的 0：否 1：借款用户
	 */
	public int is_borrow;
	
	public int quota;
	
	/**
	 * Stays null unless restore sees is_borrow equal to 1.
	 */
	public List<BorrowItem> borrowlist;
	
	public int nextNeedWomi;
	
	public int borrow_womi;
	
	public int borrow_date;
	
	/*
	 * 雇员是否有新信息
	 */
	public String is_message;
	
	public int bid;
	public String mobile;

	public WorkItem() {

	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("uid").value(uid);
			stringer.key("user_nick").value(user_nick);
			stringer.key("face").value(face);
			stringer.key("employ_womi").value(employ_womi);
			stringer.key("status").value(status);
			stringer.key("is_free").value(is_free);
			stringer.key("nextNeedWomi").value(nextNeedWomi);
			stringer.key("is_borrow").value(is_borrow);
			stringer.key("quota").value(quota);
			stringer.key("borrow_womi").value(borrow_womi);
			stringer.key("borrow_date").value(borrow_date);	
			stringer.key("is_message").value(is_message);
			stringer.key("bid").value(bid);
			stringer.key("mobile").value(mobile);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static WorkItem restore(String data) {
		if (data == null)
			return null;
		WorkItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new WorkItem();
			item.uid = obj.optString("uid");
			item.user_nick = obj.optString("user_nick");
			item.face = obj.optString("face");
			item.employ_womi = obj.optString("employ_womi");
			item.status = obj.optString("status");
			item.is_free = obj.optString("is_free");
			item.is_borrow = obj.optInt("is_borrow", 0);
			item.quota = obj.optInt("quota");
			item.is_message = obj.optString("is_message");
			item.mobile = obj.optString("mobile");
			item.bid = obj.optInt("bid");
			
			// Only the value 1 builds the list; any other is_borrow, including the 0 that a
			// missing key gives, leaves borrowlist null.
			if(item.is_borrow == 1)
			{
				JSONArray array = obj.optJSONArray("borrow_list");
				// A missing or non-array borrow_list yields an empty list, so a successfully
				// restored borrowing user gets a non-null borrowlist.
				if (array == null)
					array = new JSONArray();
				// The list is sized to the array length, which is exactly the number of entries
				// the loop adds.
				item.borrowlist = new ArrayList<BorrowItem>(array.length());
				for(int i = 0; i < array.length(); i++)
				{
					BorrowItem bitem = new BorrowItem();
					// Each element is read as an object whose borrow_womi, borrow_date and id
					// default to 0 when absent.
					bitem.borrow_womi = array.optJSONObject(i).optInt("borrow_womi");
					bitem.borrow_date = array.optJSONObject(i).optInt("borrow_date");
					bitem.id = array.optJSONObject(i).optInt("id");
					item.borrowlist.add(bitem);
				}
			}
			
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
