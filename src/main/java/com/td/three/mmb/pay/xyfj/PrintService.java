/*
 * Builds a fixed-layout text receipt from the reply map, one labelled line per field between two
 * 32-dash rules, and passes it to the reader's print call.
 */
package com.td.three.mmb.pay.xyfj;

import com.cylalix.mpos.api.DeviceApi;
import com.td.three.mmb.pay.utils.StringUtils;

import java.util.Map;

/**
 * Prints a QR payment's receipt (the reply of printreceipt.xml) on the TY reader's printer.
 */
class PrintService {

	/** The receipt text made from the reply's fields. */
	String receiptText(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		sb.append("        扫码收款签购单\n");
		sb.append("--------------------------------\n");
		// Each value goes through StringUtils.toString, and the keys are looked up in upper case.
		sb.append("商户名称: ").append(StringUtils.toString(data.get("MERNAME"))).append('\n');
		sb.append("商户编号: ").append(StringUtils.toString(data.get("MERNO"))).append('\n');
		sb.append("终端编号: ").append(StringUtils.toString(data.get("TERNO"))).append('\n');
		sb.append("订单号: ").append(StringUtils.toString(data.get("ORDERNO"))).append('\n');
		sb.append("支付方式: ").append(StringUtils.toString(data.get("PAYWAY"))).append('\n');
		sb.append("交易时间: ").append(StringUtils.toString(data.get("TRANSTIME"))).append('\n');
		sb.append("金额: RMB ").append(StringUtils.toString(data.get("AMOUNT"))).append('\n');
		sb.append("--------------------------------\n");
		return sb.toString();
	}

	/** Prints the receipt; false when there is no reader to print on or it refused. */
	boolean printData(Map<String, Object> data, DeviceApi deviceApi) {
		// The null check comes first, so with no reader the receipt is never built and false is
		// returned; otherwise the reader's answer is returned.
		return deviceApi != null && deviceApi.print(receiptText(data));
	}
}
