/*
 * Extends GameItem with an album, web and Android links, and an add time.
 */
package org.melneren.wow.client;

import java.util.Date;
import java.util.List;

public class GameDetail extends GameItem {
	public List<String> album;
	public String webURL;
	public String androidURL;
	public Date addTime;
}
