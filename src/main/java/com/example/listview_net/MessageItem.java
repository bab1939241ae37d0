/*
 * Row data for MessageAdapter: url names the row image, and the other strings are shown as text.
 */
package com.example.listview_net;

public class MessageItem {
	public String name;
	public String url;
	public String time;
	public String sid;
	public String message;
}
