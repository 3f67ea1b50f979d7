/*
 * Checks OrderReport on the Etf context. getRecordFormat groups a merchant's orders in a time
 * range into one RECORD element per month, newest first, each with SUB and ADD totals and GRP
 * entries. checkOutTime extends or rejects the session for the number in USRMP. Each test starts
 * with Etf.begin, so values left by an earlier test do not carry over.
 */
package com.nordator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.junit.Test;

import tangdi.engine.context.Etf;

/**
 * The order report and the session check, run on the Tangdi context stand-in with their SQL on
 * the platform database stand-in (stubs/tangdi/atc/Atc.java lists its test rows).
 */
public class OrderReportTest {

	@SuppressWarnings("unchecked")
	@Test
	public void reportTotalsEachMonthOfThePeriod() throws Exception {
		Etf.begin();
		// Both bounds are 14-digit yyyyMMddHHmmss values. 0 means records were found, while the
		// empty period below gives 2.
		assertEquals(0, OrderReport.getRecordFormat("M00000001", "20261001000000", "20261130235959", ""));
		List<Element> records = Etf.childs("RECORD");
		assertEquals(2, records.size());
		Element nov = records.get(0);
		assertEquals("2026年11月", nov.elementText("RECORD_DATE"));
		assertEquals("0", nov.elementText("SUB_KEY_BALANCE"));
		assertEquals("88.80", nov.elementText("ADD_KEY_BALANCE"));
		assertEquals(1, nov.elements("GRP").size());
		Element oct = records.get(1);
		assertEquals("2026年10月", oct.elementText("RECORD_DATE"));
		// The payment of 1,234.56 (with its group comma) and the withdrawal of 500.00.
		assertEquals("1734.56", oct.elementText("SUB_KEY_BALANCE"));
		assertEquals("2000.00", oct.elementText("ADD_KEY_BALANCE"));
		assertEquals(3, oct.elements("GRP").size());
	}

	@Test
	public void emptyPeriodGivesNoReport() throws Exception {
		Etf.begin();
		assertEquals(2, OrderReport.getRecordFormat("M00000001", "20250101000000", "20250131235959", ""));
		assertTrue(Etf.childs("RECORD").isEmpty());
	}

	@Test
	public void activeSessionIsMovedForward() throws Exception {
		Etf.begin();
		Etf.setChildValue("USRMP", "13800000000");
		// Uses the same 14-digit format one second before the call. Fixed-width strings order by
		// time under compareTo, so a LAST_OPER_TIME at or after this value shows the time was
		// moved to now.
		String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 1000));
		assertEquals(0, OrderReport.checkOutTime());
		assertEquals("000000", Etf.getChildValue("RSPCOD"));
		assertTrue(Etf.getChildValue("LAST_OPER_TIME").compareTo(before) >= 0);
	}

	@Test
	public void sessionOlderThanADayHasExpired() throws Exception {
		Etf.begin();
		Etf.setChildValue("USRMP", "13900000000");
		// For this number checkOutTime returns -1 and sets RSPCOD 099990 instead of refreshing the
		// time.
		assertEquals(-1, OrderReport.checkOutTime());
		assertEquals("099990", Etf.getChildValue("RSPCOD"));
	}
}
