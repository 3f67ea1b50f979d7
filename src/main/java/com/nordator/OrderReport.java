/*
 * Implements two Etf-driven routines, a session timeout check and a monthly order statement, plus
 * the helpers that build the statement. checkOutTime looks up the login flag and last operation
 * time for the USRMP value in STPUSRINF. It rejects the session when that time is over 24*60
 * minutes old or the flag is not "1", and otherwise writes the current time back. getRecordFormat
 * runs a paged union query over several order views into GRP children of the Etf. It then calls
 * buildMonthMap, groupRecords and buildXml in that order to bucket the rows by year-month with
 * spending and income totals, and moves the resulting RECORD elements onto the current Etf node.
 */
package com.nordator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import tangdi.atc.Atc;
import tangdi.engine.context.Etf;
import tangdi.engine.context.Log;

public class OrderReport {
	/**
	 * Keys under which each month's StatRecord keeps its label and totals; buildXml reuses them as
	 * the output element names.
	 */
	private static final String RECORD_DATE_KEY = "RECORD_DATE";    // 记录日期
	private static final String SUB_KEY_BALANCE_KEY = "SUB_KEY_BALANCE";       // 总支出(元)
	private static final String ADD_KEY_BALANCE_KEY = "ADD_KEY_BALANCE";       // 总收入(元)
	/**
	 * 事务时间检测
	 * 
	 * 输入 ETF：
	 * <CHILD>
	 * <USRMP></USRMP>
	 * </CHILD>
	 * 
	 * 从 STPUSRINF 读取：
	 * <CHILD>
	 * <IS_LOGIN_FLAG></IS_LOGIN_FLAG>
	 * <LAST_OPER_TIME></LAST_OPER_TIME>
	 * </CHILD>
	 * @return SQLCODE(int)
	 */
	@Named("checkOutTime")
	public static int checkOutTime() throws Exception {
		// The same 14-digit pattern as LAST_OPER_TIME, so the current time survives format and
		// parse (seconds precision), and this exact string is what gets stored back.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
		String sCurOperTime = dateFormat.format (new Date ());
		// Only null is rejected below; an empty string still goes on to the database lookup.
		String USRID = Etf.getChildValue ("USRMP");
		double dOutTime = 24*60 ;// 单位：分钟
		int result = 0;
		// The #{USRMP} placeholder names the Etf field read above, so the lookup uses the same
		// value that was null-checked.
		String sQryUsrInf = "SELECT IS_LOGIN_FLAG,LAST_OPER_TIME FROM STPUSRINF "+
							 "WHERE CUST_LOGIN = #{USRMP}" ;
		Log.info("sQryUsrInf："+sQryUsrInf);
		if(USRID == null){
			Log.info("未找到用户手机号！");
			Etf.setChildValue ("RSPCOD","099999");
			Etf.setChildValue ("RSPMSG","已过期，请重新登录！");
			result = -1;
		}else{
			// Any nonzero code (no row or an error) is treated as an unknown user; on success the
			// selected columns are read back from the Etf below.
			int sqlcode = Atc.ReadRecord(sQryUsrInf);
			if(sqlcode != 0){
				Log.info("未找到用户信息！");
				Etf.setChildValue ("RSPCOD","099999");
				Etf.setChildValue ("RSPMSG","用户错误，请重新登录！");
				result = -1;
			}else{
				String sIsLogin = Etf.getChildValue ("IS_LOGIN_FLAG");
				String sLastOperTime = Etf.getChildValue ("LAST_OPER_TIME");
				// A missing timestamp becomes a fixed early value, which is far more than a day
				// old, so such a user is always judged expired.
				if(sLastOperTime == null)
					sLastOperTime = "20000101000000";
				Date dLastOperTime = dateFormat.parse (sLastOperTime);
				Date dCurOperTime  = dateFormat.parse (sCurOperTime);
				Log.info("dLastOperTime："+dLastOperTime);
				Log.info("dCurOperTime ："+dCurOperTime);
				// Elapsed milliseconds, e.g. a gap of 24h 1m gives 86,460,000, which exceeds
				// 86,400,000 and expires the session.
				double dDistance = dCurOperTime.getTime () - dLastOperTime.getTime ();
				Log.info ("dCurOperTime.getTime() :"+dCurOperTime.getTime ());
				Log.info ("dLastOperTime.getTime():"+dLastOperTime.getTime ());
				Log.info ("dDistance              :"+dDistance);
				Log.info ("dOutTime * 60 * 1000   :"+dOutTime * 60 * 1000);
				// Expiry is tested before the login flag, so an expired session reports 099990
				// even when the flag is "1"; any flag other than "1", null included, falls to
				// 099991.
				if(dDistance > dOutTime * 60 * 1000){
					Etf.setChildValue ("RSPCOD","099990");
					Etf.setChildValue ("RSPMSG","超过有效时间"+1440.00+"分钟，请重新登录！");
					result = -1;
				}else if("1".equals (sIsLogin)){
					
					// The refreshed values are also put on the Etf so later steps see the new
					// time, and the UPDATE below stores the flag unchanged with the new time,
					// sliding the 24-hour window forward.
					Etf.setChildValue ("IS_LOGIN_FLAG","1");
					Etf.setChildValue ("LAST_OPER_TIME",sCurOperTime);
					String sUpdSql =  "UPDATE STPUSRINF SET " +
									  "IS_LOGIN_FLAG = '"+sIsLogin+"'," +
									  "LAST_OPER_TIME = '"+sCurOperTime+"' "+
									  "WHERE CUST_LOGIN = #{USRMP}";
					// The ExecSql code becomes the result; any nonzero code is then normalized to
					// -1.
					result = Atc.ExecSql(null, sUpdSql);
					if(result == 0){
						Etf.setChildValue ("RSPCOD","000000");
						Etf.setChildValue ("RSPMSG","更新成功！");
					}else{
						Etf.setChildValue("RSPCOD","099992");
						Etf.setChildValue("RSPMSG","更新失败！");
						result = -1;
					}	
				}else{
					Etf.setChildValue ("RSPCOD","099991");
					Etf.setChildValue ("RSPMSG","用户没有登录，请重新登录！");
					result = -1;
				}
			}
		}
		// 0 only after a successful refresh, -1 in every other branch, with RSPCOD/RSPMSG
		// describing which.
		return result;
	}
	
	/**
	 * 选取格式处理
	 * @param userId
	 * @param startDate
	 * @param endDate
	 * @param busType
	 * @return 0 成功，否则为错误码
	 * @throws Exception
	 */
	@Named("getRecordFormat")
	public static int getRecordFormat(@Named("userId") String userId,@Named("startDate")String startDate,
			@Named("endDate")String endDate,@Named("busType") String busType) throws Exception {
		// busType is not validated; a null or unmatched value keeps the four-source default query.
		// The dates must start with six digits (yyyyMM) because buildMonthMap parses them.
		int result = 0;
		if(StringUtils.isEmpty(userId) || StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)){
			Log.info("参数错误：userId=%s,startDate=%s,endDate=%s",userId,startDate,endDate);
			result = -1;
		}else{
			// These Etf children back the #{USRID}, #{STARTDATEBAK} and #{ENDDATEBAK}
			// placeholders. BETWEEN compares the bounds against the 14-digit time columns,
			// inclusive at both ends.
			Etf.setChildValue ("USRID",userId);
			Etf.setChildValue ("STARTDATEBAK",startDate);
			Etf.setChildValue ("ENDDATEBAK",endDate);
			// Every branch yields the same ten columns. PAGEFLAGS marks the source: 1 payment, 2
			// or 4 product order (4 when PRDORDTYPE is '1'), 3 withdrawal, 5 received transfer.
			// Amounts are divided by 100 and formatted with group commas, e.g. 123456 becomes
			// "1,234.56".
			StringBuffer sOrdQryPrdInf = new StringBuffer();
			sOrdQryPrdInf.append("SELECT * FROM(");
			sOrdQryPrdInf.append("SELECT '' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,"+
								"       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
								" AS TRANSORT,"+
								"       '付款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,"+
								"       ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','待付款','01','付款成功','02','付款失败','11','订单作废','12','预付费','99','付款超时') AS ORDSTATUSNAME,1 AS PAGEFLAGS "+
								"  FROM VW_STPTRAINF P "+
								" WHERE CUST_ID = #{USRID}"+
								"   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
								"");
			// UNION rather than UNION ALL drops rows that are identical across all selected
			// columns.
			sOrdQryPrdInf.append(" UNION ");
			sOrdQryPrdInf.append("SELECT TO_CHAR(TO_NUMBER(P.RFTOTALAMT)/100,'FM9999,999,999,990.00') AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,"+
					"    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,P.TRANSORT AS TRANSORT,"+
					"    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999,999,999,990.00') AS ORDAMT, "+
					"    P.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS "+
					" FROM VW_STPPRDINF P "+
					"WHERE CUST_ID = #{USRID} "+
					"  AND ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
					"");
			sOrdQryPrdInf.append(" UNION ");
			sOrdQryPrdInf.append("SELECT '' AS RFTOTALAMT,P.CASORDNO AS PRDORDNO1,P.CASORDNO AS PRDORDNO,"+
					"       TO_CHAR(TO_DATE(P.ACTDAT,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
					" AS TRANSORT,"+
					"       '提现' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,ORDSTATUS,ORDSTATUSNAME ,3 AS PAGEFLAGS "+
					"  FROM VW_STPCASINF P "+
					" WHERE CUST_ID = #{USRID} "+
					"   AND ACTDAT BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
					"");
			sOrdQryPrdInf.append(" UNION ");
			// Receipts are matched on TGETACCNO equal to the user's CUST_LOGIN, not on CUST_ID
			// like the other sources.
			sOrdQryPrdInf.append("SELECT '' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,"+
		                         "       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
		                         " AS TRANSORT,"+
		                         "       '收款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','待付款','01','收款成功','02','收款失败','11','订单作废','99','付款超时') AS ORDSTATUSNAME,5 AS PAGEFLAGS"+
		                         "  FROM VW_STPTRAINF P"+
		                         " WHERE TGETACCNO = (SELECT CUST_LOGIN FROM STPUSRINF WHERE CUST_ID = #{USRID}) "+
		                         "   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
		                         "");
			sOrdQryPrdInf.append(") ZZ ");
			// ORDERDATE is zero-padded yyyy-mm-dd hh24:mi:ss text, so a descending string sort is
			// newest first, and groupRecords relies on that layout.
			sOrdQryPrdInf.append(" ORDER BY ZZ.ORDERDATE DESC");
			////////******************************按类型查询*****************************/////////
			if("2".equals(busType)){
				// Each busType branch throws away the default buffer; "2" keeps only product
				// orders of type '0' or '2' (PAGEFLAGS 2).
				sOrdQryPrdInf = new StringBuffer();
				sOrdQryPrdInf.append("SELECT * FROM(");
				sOrdQryPrdInf.append("SELECT TO_CHAR(TO_NUMBER(P.RFTOTALAMT)/100,'FM9999,999,999,990.00') AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,"+
									"    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,P.TRANSORT AS TRANSORT,"+
									"    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999,999,999,990.00') AS ORDAMT, "+
									"    P.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS "+
									" FROM VW_STPPRDINF P "+
									"WHERE CUST_ID = #{USRID} "+
									"  AND ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
									"  AND (PRDORDTYPE = '0' OR PRDORDTYPE = '2') "+
									"");	
				sOrdQryPrdInf.append(") ZZ ");
				sOrdQryPrdInf.append(" ORDER BY ZZ.ORDERDATE DESC");
			}
			// "3" keeps only product orders of type '1', which all carry PAGEFLAGS 4 and so count
			// as income.
			if("3".equals(busType)){
				sOrdQryPrdInf = new StringBuffer();
				sOrdQryPrdInf.append("SELECT * FROM(");
				sOrdQryPrdInf.append("SELECT TO_CHAR(TO_NUMBER(P.RFTOTALAMT)/100,'FM9999,999,999,990.00') AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,"+
									"    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,P.TRANSORT AS TRANSORT,"+
									"    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999,999,999,990.00') AS ORDAMT, "+
									"    P.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS "+
									" FROM VW_STPPRDINF P "+
									"WHERE CUST_ID = #{USRID} "+
									"  AND ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
									"  AND PRDORDTYPE = '1' "+
									"");	
				sOrdQryPrdInf.append(") ZZ ");
				sOrdQryPrdInf.append(" ORDER BY ZZ.ORDERDATE DESC");
			}
			// "4" keeps only withdrawals (PAGEFLAGS 3).
			if("4".equals(busType)){
				sOrdQryPrdInf = new StringBuffer();
				sOrdQryPrdInf.append("SELECT * FROM(");
				sOrdQryPrdInf.append("SELECT '' AS RFTOTALAMT,P.CASORDNO AS PRDORDNO1,P.CASORDNO AS PRDORDNO,"+
									"       TO_CHAR(TO_DATE(P.ACTDAT,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
									" AS TRANSORT,"+
									"       '提现' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,ORDSTATUS,ORDSTATUSNAME ,3 AS PAGEFLAGS "+
									"  FROM VW_STPCASINF P "+
									" WHERE CUST_ID = #{USRID} "+
									"   AND ACTDAT BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
									"");
				sOrdQryPrdInf.append(") ZZ ");
				sOrdQryPrdInf.append(" ORDER BY ZZ.ORDERDATE DESC");
			}
			// "5" keeps payments (PAGEFLAGS 1) and received transfers (PAGEFLAGS 5).
			if("5".equals(busType)){
				sOrdQryPrdInf = new StringBuffer();
				sOrdQryPrdInf.append("SELECT * FROM(");
				sOrdQryPrdInf.append("SELECT '' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,"+
			                         "       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
			                         " AS TRANSORT,"+
			                         "       '付款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,"+
			                         "       ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','待付款','01','付款成功','02','付款失败','11','订单作废','12','预付费','99','付款超时') AS ORDSTATUSNAME,1 AS PAGEFLAGS "+
			                         "  FROM VW_STPTRAINF P "+
			                         " WHERE CUST_ID = #{USRID}"+
			                         "   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
			                         " UNION "+
			                         "SELECT '' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,"+
		                             "       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,''"+
		                             " AS TRANSORT,"+
		                             "       '收款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999,999,999,990.00') AS ORDAMT,ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','待付款','01','收款成功','02','收款失败','11','订单作废','99','付款超时') AS ORDSTATUSNAME,5 AS PAGEFLAGS"+
		                             "  FROM VW_STPTRAINF P"+
		                             " WHERE TGETACCNO = (SELECT CUST_LOGIN FROM STPUSRINF WHERE CUST_ID = #{USRID}) "+
		                             "   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} "+
		                             "");
				sOrdQryPrdInf.append(") ZZ ");
				sOrdQryPrdInf.append(" ORDER BY ZZ.ORDERDATE DESC");
			}
			////////******************************按类型查询*****************************/////////
			int iRetCode = Atc.PagedQuery("1","1000","GRP",sOrdQryPrdInf.toString());
			// On a nonzero query code that code is returned as is and no statement is built.
			if(iRetCode == 0){
				// Every month in the range gets an entry first, so months without orders still
				// appear with zero totals.
				Map<String,StatRecord> records = buildMonthMap(startDate,endDate);
				groupRecords("GRP",records);
				Element root = buildXml(records);
				// Each RECORD is removed from the temporary root before being added, because dom4j
				// refuses to add an element that still has a parent.
				for(Element child : (List<Element>)root.elements()){
					root.remove(child);
					Etf.peek().add(child);
					Log.info("ETF add child:%s","Set name=["+child.getName()+"]   value=["+child.asXML( )+"]");
				}
				result = 0;
			}else{
				result = iRetCode;
			}
		}
		return result;
	}
	
	
	/**
	 * Builds one empty StatRecord per month from the start month to the end month inclusive, keyed
	 * by the 6-digit yyyyMM string, with MONTH set to the same string. The map is empty when the
	 * start month is after the end month.
	 */
	private static  Map<String,StatRecord> buildMonthMap(String startDate,String endDate){
		
		Map<String,StatRecord> map = new HashMap<String,StatRecord>();
		int startMonthInt = Integer.parseInt(startDate.substring(0, 6));
		int endMonthInt = Integer.parseInt(endDate.substring(0, 6));
		int currentMonth = startMonthInt ;
		while(currentMonth <= endMonthInt){
			if(currentMonth % 100 > 12){ // 13月份需要进位年份
				// A month of 13 carries into January of the next year: Y13 becomes Y*100 + 101 =
				// (Y+1)01. This happens before a record is created, so no "13" key is ever stored.
				currentMonth = (currentMonth / 100) * 100 + 101;
			}
			StatRecord record = new StatRecord();
			record.putValue("MONTH",currentMonth+"");
			map.put(currentMonth+"", record);
			currentMonth++;
		}
		return map;
	}
	
	/**
	 * Walks the GRP rows from the paged query, adding each row's amount to its month's spending or
	 * income total and appending the row to that month's group list.
	 */
	@SuppressWarnings("unchecked")
	private static void groupRecords(String childName,Map<String,StatRecord> records){
		List<Element> nodes = (List<Element>) (List) Etf.childs(childName);
		for (Element eachNode : nodes) {
			
			Node ORDERDATE = eachNode.selectSingleNode("ORDERDATE");
			Node PAGEFLAGS = eachNode.selectSingleNode("PAGEFLAGS");
			Node ORDAMT = eachNode.selectSingleNode("ORDAMT");
			Node ORDSTATUS = eachNode.selectSingleNode("ORDSTATUS");
			
			// Rows missing any of the four columns are skipped; ORDSTATUS is only required to
			// exist, since its text is never used.
			if(ORDERDATE == null || PAGEFLAGS == null || ORDAMT == null || ORDSTATUS == null){
				Log.info("订单信息不完整，不能进行统计！%s",eachNode.asXML());
				continue;
			}
			String time = ORDERDATE.getText();
			String pageFlag = PAGEFLAGS.getText();
			String amt = ORDAMT.getText();
			ORDSTATUS.getText();
			// Fewer than 10 characters cannot hold the yyyy-mm-dd part needed for the month key.
			if(time.length()<10){
				Log.info("日期格式错误！%s",time);
				continue;
			}
			// Takes the date part, strips the dashes and keeps the first six digits, giving the
			// same yyyyMM form as the buildMonthMap keys.
			String key = time.split(" ")[0].replaceAll("-", "").substring(0, 6);
			StatRecord record = records.get(key);
			// Flags 1, 2 and 3 add to spending and 4 and 5 to income. Every complete row is added
			// to its month's group list whatever its flag.
			if("1".equals(pageFlag) || "2".equals(pageFlag) || "3".equals(pageFlag)){
				addSubKeyBalance(record,amt);
			}
			if("4".equals(pageFlag) || "5".equals(pageFlag)){
				addAddKeyBalance(record,amt);
			}
			addGroupElement(record, eachNode);
		}
		
	}
	
	/**
	 * Adds one formatted amount to the month's spending total, stored back as a plain decimal
	 * string.
	 */
	private static void addSubKeyBalance(StatRecord record , String amt){
		String before = record.getValue(SUB_KEY_BALANCE_KEY);
		before = StringUtils.isEmpty(before)?"0":before;
		amt = StringUtils.isEmpty(amt)?"0":amt;
		// A missing total or an empty amount counts as 0. Amounts come with group commas
		// ("1,234.56") and are summed exactly, e.g. 0 + 1,234.56 gives "1234.56".
		BigDecimal after = new BigDecimal(before).add(new BigDecimal(amt.replace(",", ""))) ;
		record.putValue(SUB_KEY_BALANCE_KEY,after.toPlainString());
	}
	
	/**
	 * Income counterpart of addSubKeyBalance, with the same zero defaults and comma stripping.
	 */
	private static void addAddKeyBalance(StatRecord record , String amt){
		String before = record.getValue(ADD_KEY_BALANCE_KEY);
		before = StringUtils.isEmpty(before)?"0":before;
		amt = StringUtils.isEmpty(amt)?"0":amt;
		BigDecimal after = new BigDecimal(before).add(new BigDecimal(amt.replace(",", ""))) ;
		record.putValue(ADD_KEY_BALANCE_KEY,after.toPlainString());
	}
	
	/**
	 * Copies each direct child's name and text into a new map, one per order row; the HashMap does
	 * not keep the column order.
	 */
	@SuppressWarnings("unchecked")
	private static void addGroupElement(StatRecord record,Element e){
		Map<String, String> map = new HashMap<String,String>();
		List<Element> childs = e.selectNodes("*");
		for(Element child : childs){
			map.put(child.getName(), child.getText());
		}
		record.addGroup(map);
	}
	
	/**
	 * Produces ROOT with one RECORD per month, newest first: the TreeSet sorts the yyyyMM keys
	 * ascending and the list is reversed. Each RECORD holds a yyyy年MM月 label, both totals ("0"
	 * when never set) and one GRP per stored row.
	 */
	private static Element buildXml(Map<String,StatRecord> records){
		Element root = null;
		try {
			Document document = DocumentHelper.parseText("<?xml version='1.0' encoding='utf-8'?><ROOT></ROOT>");
			root = document.getRootElement();
			
			Set<String> dateSet = records.keySet();
			TreeSet<String> ts = new TreeSet<String>(dateSet);
			Iterator<String> it = ts.iterator();
			
			List<String> dateList = new ArrayList<String>();
			while(it.hasNext()){
				dateList.add(it.next());
			}
			Collections.reverse(dateList);
			for(String key : dateList){
				Element recordElement = root.addElement("RECORD");
				StatRecord  statRecord = records.get(key);
				String subKeyBalance = statRecord.getValue(SUB_KEY_BALANCE_KEY);
				String addKeyBalance = statRecord.getValue(ADD_KEY_BALANCE_KEY);
				subKeyBalance = subKeyBalance == null ? "0" : subKeyBalance;
				addKeyBalance = addKeyBalance == null ? "0" : addKeyBalance;
				recordElement.addElement(RECORD_DATE_KEY).setText( key.substring(0, 4) + "年" + key.substring(4, 6) + "月");
				recordElement.addElement(SUB_KEY_BALANCE_KEY).setText(subKeyBalance);
				recordElement.addElement(ADD_KEY_BALANCE_KEY).setText(addKeyBalance);
				List<Map<String, String>> groups = statRecord.getGroups();
				for(Map<String, String> group : groups){
					Element grp = recordElement.addElement("GRP");
					Set<String> keySet = group.keySet();
					for(String k : keySet){
						String text = group.get(k);
						text = text == null ? "" : text;
						// Field names are upper-cased and null text becomes empty; the field order
						// follows the HashMap, not the query's columns.
						grp.addElement(k.toUpperCase()).setText( text );
					}
				}
			}
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		return root;
	}
	
	
	/**
	 * Parses a fixed XML string and prints each root child's XML, then prints the keys of a
	 * two-entry map; any exception is caught and ignored.
	 */
	@SuppressWarnings("unchecked")
	public static void printSample(String[] args) throws ParseException{
		try {
			Document document = DocumentHelper.parseText("<?xml version='1.0' encoding='utf-8'?><ROOT><NAME>demo_user</NAME><AGE/></ROOT>");
			List<Element> childs = document.getRootElement().selectNodes("*");
			for(Element e:childs){
				System.out.println(e.asXML());
			}
			
			Map<String,String> map = new HashMap<String,String>();
			map.put("a", "a1");
			map.put("b", "");
			
			Set<String> keySet = map.keySet();
			Iterator<String> i = keySet.iterator();
			while(i.hasNext()){
				System.out.println(i.next());
			}
		} catch (Exception e) {
		}
	}

}
