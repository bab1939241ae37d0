/*
 * Serializable bean for one message that MessageService.parseXML builds, holding the sender id,
 * creation time, id and text as strings.
 */
package cn.alrelio.hushenbao;

import java.io.Serializable;

public class MessageObject implements Serializable {
	private static final long serialVersionUID = 4514356981704275498L;
	private String userid_from;
	private String creattime;
	private String sid;
	private String smessage;

	public String getUserid_from() {
		return userid_from;
	}

	public void setUserid_from(String suserid_from) {
		userid_from = suserid_from;
	}
	
	public String getCreattime() {
		return creattime;
	}
	public void setCreattime(String screattime) {
		creattime = screattime;
	}	
	/**
	 * The property names id and message map to the fields sid and smessage.
	 */
	public String getId() {
		return sid;
	}
	public void setId(String ssid) {
		sid = ssid;
	}	
	public String getMessage() {
		return smessage;
	}
	public void setMessage(String ssmessage) {
		smessage = ssmessage;
	}	
}
