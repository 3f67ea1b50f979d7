// Stand-in for the Newland ME3x SDK (outside code): the data of an EMV (chip card) trade.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmvTransInfo {
	private String cardNo;
	private String cardSequenceNumber;
	private String track_2_eqv_data;
	private String cardExpirationDate;
	private Integer executeRslt;
	private final Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();

	public EmvTransInfo() {
	}

	public String getCardNo() { return cardNo; }
	public void setCardNo(String v) { cardNo = v; }
	public String getCardSequenceNumber() { return cardSequenceNumber; }
	public void setCardSequenceNumber(String v) { cardSequenceNumber = v; }
	public String getTrack_2_eqv_data() { return track_2_eqv_data; }
	public void setTrack_2_eqv_data(String v) { track_2_eqv_data = v; }
	public String getCardExpirationDate() { return cardExpirationDate; }
	public void setCardExpirationDate(String v) { cardExpirationDate = v; }
	public Integer getExecuteRslt() { return executeRslt; }
	public void setExecuteRslt(Integer v) { executeRslt = v; }

	public void putTag(int tag, byte[] value) {
		tags.put(tag, value);
	}

	/** The TLV package of the tags asked for (those the trade holds). */
	public TLVPackage setExternalInfoPackage(List<Integer> tagList) {
		TLVPackage p = new TLVPackage();
		for (Integer t : tagList) {
			if (tags.containsKey(t)) p.append(t, tags.get(t));
		}
		return p;
	}
}
