/*
 * Holds one list row: its text, a kind code in from_icon, and a flag for the search row. The
 * defaults are empty text, 0 and false.
 */
package com.mitavex.app;

// 列表中的一行
public class ContentItem {
	// 显示的文字
	private String from = "";
	// -1 搜索行或缓存行, -2 玩过的服务器, -3 大厅的服务器
	private int from_icon = 0;
	// 搜索行
	private boolean enterGame = false;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getFrom_icon() {
		return from_icon;
	}

	public void setFrom_icon(int from_icon) {
		this.from_icon = from_icon;
	}

	public boolean isEnterGame() {
		return enterGame;
	}

	public void setEnterGame(boolean enterGame) {
		this.enterGame = enterGame;
	}
}
