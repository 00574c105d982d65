/*
 * Holds one photo's URLs, owner uid, add time, description, status and times.
 */
package org.melneren.wow.client;

public class PhotoItem {

	public int id;
	public String picurl;
	public int uid;
	public Long addtime;
	public String desc;	
	public int status;
	public int times;
	public String small_pic_url;
}
