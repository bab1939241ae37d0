/*
 * Serializable bean of seven string fields. Each field has a plain getter and setter with no
 * validation or conversion, so any field stays null until it is set.
 */
package cn.alrelio.hushenbao;

import java.io.Serializable;

public class LocationObj implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable only while the field
	 * set stays compatible; changing fields carelessly breaks deserialization of stored objects.
	 */
	private static final long serialVersionUID = 4514356981704275458L;
	private String sla;
	private String slo;
	private String slocation;
	private String sdt;
	private String intime;
	private String routineid;
	private String r;
	public String getSla() {
		return sla;
	}
	public void setSla(String ssla) {
		sla = ssla;
	}
	public String getSlo() {
		return slo;
	}
	public void setSlo(String sslo) {
		slo = sslo;
	}
	public String getSlocation() {
		return slocation;
	}
	public void setSlocation(String sslocation) {
		slocation = sslocation;
	}
	public String getSdt() {
		return sdt;
	}
	public void setSdt(String ssdt) {
		sdt = ssdt;
	}
	public String getIntime() {
		return intime;
	}
	public void setIntime(String sintime) {
		intime = sintime;
	}
	public String getRoutineid() {
		return routineid;
	}
	public void setRoutineid(String sroutineid) {
		routineid = sroutineid;
	}
	public String getR() {
		return r;
	}
	public void setR(String sr) {
		r = sr;
	}
	

	
}
