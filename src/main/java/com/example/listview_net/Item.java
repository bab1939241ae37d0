/*
 * Holds a name, an image url and a time as public strings, with no behavior.
 */
package com.example.listview_net;

public class Item {
	public String name;
	public String url;
	public String time;
}
