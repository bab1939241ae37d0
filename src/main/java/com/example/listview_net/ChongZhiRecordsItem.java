/*
 * Row data for ChongZhiAdapter: url names the row image, and the other strings are shown as text.
 */
package com.example.listview_net;

public class ChongZhiRecordsItem {
	public String sjine;
	public String url;
	public String suserid; 
	public String stime;
	public String szhifugei;
	public String spayway;
}
