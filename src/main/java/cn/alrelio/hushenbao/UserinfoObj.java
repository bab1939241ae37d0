/*
 * Serializable holder for one user record, a phone number and a nicheng string, which
 * UserinfoService.parseXML fills one entry at a time.
 */
package cn.alrelio.hushenbao;

import java.io.Serializable;

public class UserinfoObj  implements Serializable{
     
	private static final long serialVersionUID = 4514356981704275456L;
	private String phonenumber;
	private String nicheng;
	 
	public String getNicheng() {
		return nicheng;
	}
	public void setNicheng(String nicheng) {
		this.nicheng = nicheng;
	}
	public String getPhonenumber() {
		return phonenumber;
	}
	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}
}
