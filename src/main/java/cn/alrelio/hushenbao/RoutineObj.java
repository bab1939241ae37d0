package cn.alrelio.hushenbao;

import java.io.Serializable;

/**
 * Serializable holder for one trip (routine), filled field by field by the routine parsers of
 * GetUserinfo and ShowGuiJi; the XML tag "routineid" is read into rotineid.
 */
public class RoutineObj implements Serializable {
	private static final long serialVersionUID = 4514356981704275468L;
	private String fromlocation;
	private String tolocation;
	private String creattime;
	private String rotineid;
	private String stoptime;

	public String getFromlocation() {
		return fromlocation;
	}
	public void setFromlocation(String sfromlocation) {
		fromlocation = sfromlocation;
	}
	public String getTolocation() {
		return tolocation;
	}
	public void setTolocation(String stolocation) {
		tolocation = stolocation;
	}
	public String getCreattime() {
		return creattime;
	}
	public void setCreattime(String screattime) {
		creattime = screattime;
	}
	public String getRotineid() {
		return rotineid;
	}
	public void setRotineid(String srotineid) {
		rotineid = srotineid;
	}
	public String getStoptime() {
		return stoptime;
	}
	public void setStoptime(String sstoptime) {
		stoptime = sstoptime;
	}
}
