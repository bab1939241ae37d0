package cn.alrelio.hushenbao;

import java.io.Serializable;

/**
 * Serializable holder for one recharge record, filled field by field by
 * ChongZhiRecordsService.parseXML: userid (the recipient) -> zhifugei, chongzhitime -> creattime,
 * chongzhijine -> chongZhiJine_from, chongzhiren (the payer) -> chongZhiRen, payway -> payway.
 */
public class ChongZhiRecordsObject implements Serializable {
	private static final long serialVersionUID = 4514356981704275478L;
	private String zhifugei;
	private String creattime;
	private String chongZhiJine_from;
	private String chongZhiRen;
	private String payway;

	public String getZhifugei() {
		return zhifugei;
	}
	public void setZhifugei(String szhifugei) {
		zhifugei = szhifugei;
	}
	public String getCreattime() {
		return creattime;
	}
	public void setCreattime(String screattime) {
		creattime = screattime;
	}
	public String getChongZhiJine_from() {
		return chongZhiJine_from;
	}
	public void setChongZhiJine_from(String schongzhijine) {
		chongZhiJine_from = schongzhijine;
	}
	public String getChongZhiRen() {
		return chongZhiRen;
	}
	public void setChongZhiRen(String schongzhiren) {
		chongZhiRen = schongzhiren;
	}
	public String getPayway() {
		return payway;
	}
	public void setPayway(String spayway) {
		payway = spayway;
	}
}
