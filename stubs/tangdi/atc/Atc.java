/*
 * Stand-in for the Tangdi platform's database access (ATC). It runs the SQL a service gives, as
 * written, on a database: by default an embedded H2 in Oracle mode (the services' SQL is Oracle
 * SQL; Oracle's TO_NUMBER, which H2 lacks, is added as a function). A #{NAME} in the SQL is bound
 * as a parameter to the ETF value NAME. Results go into the ETF:
 *   ReadRecord  the first row's columns become ETF values;          0 found, 2 no row, -1 error
 *   ExecSql     runs an INSERT/UPDATE/DELETE;                        0 rows changed, 2 none, -1 error
 *   PagedQuery  each row of the page becomes one <grpName> child of the ETF holding one child per
 *               column (a NULL is an empty child);                   0 rows found, 2 none, -1 error
 *
 * The database holds the platform's tables and the views the services read: STPUSRINF (users),
 * VW_STPTRAINF (card payments and receipts), VW_STPPRDINF (product orders), VW_STPCASINF
 * (withdrawals), over the tables STPTRAINF, STPPRDINF and STPCASINF. They are made, with the test
 * rows below, when the database has no STPUSRINF yet. Amounts are in cents, times yyyyMMddHHmmss.
 *   user M00000001, login 13800000000, logged in, last operation an hour before the start;
 *   user M00000002, login 13900000000, logged in, last operation on 2026-01-01 (expired).
 *   M00000001's orders: October 2026 a payment of 1,234.56 and a withdrawal of 500.00 (both
 *   spending), a product order of type 1 of 2,000.00 (income); November 2026 a receipt of 88.80
 *   paid to 13800000000 by M00000002 (income for M00000001, a payment for M00000002).
 *
 * Settings (system properties): atc.jdbc.url (default jdbc:h2:mem:tangdi;MODE=Oracle;
 * DB_CLOSE_DELAY=-1), atc.jdbc.user (default sa), atc.jdbc.password (default "").
 */
package tangdi.atc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

import tangdi.engine.context.Etf;
import tangdi.engine.context.Log;

public class Atc {

    private static final Pattern PLACEHOLDER = Pattern.compile("#\\{(\\w+)\\}");

    private static final String[] SCHEMA = {
        "CREATE TABLE STPUSRINF (CUST_ID VARCHAR(32) PRIMARY KEY, CUST_LOGIN VARCHAR(32),"
                + " IS_LOGIN_FLAG VARCHAR(1), LAST_OPER_TIME VARCHAR(14))",
        "CREATE TABLE STPTRAINF (TRAORDNO VARCHAR(32) PRIMARY KEY, CUST_ID VARCHAR(32), TGETACCNO VARCHAR(32),"
                + " TRATIME VARCHAR(14), TXAMT VARCHAR(16), ORDSTATUS VARCHAR(2))",
        "CREATE TABLE STPPRDINF (PRDORDNO VARCHAR(32) PRIMARY KEY, CUST_ID VARCHAR(32), PRDORDTYPE VARCHAR(1),"
                + " ORDERTIME VARCHAR(14), ORDAMT VARCHAR(16), RFTOTALAMT VARCHAR(16), TRANSORT VARCHAR(8),"
                + " TRANSORTNAME VARCHAR(32), ORDSTATUS VARCHAR(2), ORDSTATUSNAME VARCHAR(32))",
        "CREATE TABLE STPCASINF (CASORDNO VARCHAR(32) PRIMARY KEY, CUST_ID VARCHAR(32), ACTDAT VARCHAR(14),"
                + " TXAMT VARCHAR(16), ORDSTATUS VARCHAR(2), ORDSTATUSNAME VARCHAR(32))",
        "CREATE VIEW VW_STPTRAINF AS SELECT * FROM STPTRAINF",
        "CREATE VIEW VW_STPPRDINF AS SELECT * FROM STPPRDINF",
        "CREATE VIEW VW_STPCASINF AS SELECT * FROM STPCASINF",
        "INSERT INTO STPUSRINF VALUES ('M00000002', '13900000000', '1', '20260101000000')",
        "INSERT INTO STPTRAINF VALUES ('T202610050001', 'M00000001', '6222000000000001', '20261005093000', '123456', '01')",
        "INSERT INTO STPCASINF VALUES ('C202610200001', 'M00000001', '20261020150000', '50000', '01', '提现成功')",
        "INSERT INTO STPPRDINF VALUES ('P202610250001', 'M00000001', '1', '20261025120000', '200000', '0', '01',"
                + " '收款订单', '01', '交易成功')",
        "INSERT INTO STPTRAINF VALUES ('T202611030001', 'M00000002', '13800000000', '20261103181500', '8880', '01')",
    };

    private static Connection connection;

    public static int ReadRecord(String sql) {
        try (PreparedStatement ps = prepare(sql); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) return 2;
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) Etf.setChildValue(md.getColumnLabel(i), rs.getString(i));
            return 0;
        } catch (SQLException e) {
            Log.info("ReadRecord failed: %s", e);
            return -1;
        }
    }

    public static int ExecSql(String dataSource, String sql) {
        try (PreparedStatement ps = prepare(sql)) {
            return ps.executeUpdate() > 0 ? 0 : 2;
        } catch (SQLException e) {
            Log.info("ExecSql failed: %s", e);
            return -1;
        }
    }

    public static int PagedQuery(String pageNum, String pageSize, String grpName, String sql) {
        int size = Integer.parseInt(pageSize);
        int skip = (Integer.parseInt(pageNum) - 1) * size;
        try (PreparedStatement ps = prepare(sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int row = 0;
            int added = 0;
            while (rs.next() && added < size) {
                if (row++ < skip) continue;
                Element grp = Etf.peek().addElement(grpName);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String v = rs.getString(i);
                    grp.addElement(md.getColumnLabel(i)).setText(v == null ? "" : v);
                }
                added++;
            }
            return added > 0 ? 0 : 2;
        } catch (SQLException e) {
            Log.info("PagedQuery failed: %s", e);
            return -1;
        }
    }

    /** Oracle's TO_NUMBER(text), for the database (H2 has none). */
    public static BigDecimal toNumber(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
    }

    private static PreparedStatement prepare(String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuffer jdbc = new StringBuffer();
        while (m.find()) {
            values.add(Etf.getChildValue(m.group(1)));
            m.appendReplacement(jdbc, "?");
        }
        m.appendTail(jdbc);
        PreparedStatement ps = connection().prepareStatement(jdbc.toString());
        for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
        return ps;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection != null) return connection;
        String url = System.getProperty("atc.jdbc.url", "jdbc:h2:mem:tangdi;MODE=Oracle;DB_CLOSE_DELAY=-1");
        Connection c = DriverManager.getConnection(url, System.getProperty("atc.jdbc.user", "sa"),
                System.getProperty("atc.jdbc.password", ""));
        if (url.startsWith("jdbc:h2:")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR 'tangdi.atc.Atc.toNumber'");
            }
        }
        DatabaseMetaData meta = c.getMetaData();
        boolean made;
        try (ResultSet rs = meta.getTables(null, null, "STPUSRINF", null)) {
            made = rs.next();
        }
        if (!made) {
            String lastHour = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 3600000L));
            try (Statement s = c.createStatement()) {
                for (String ddl : SCHEMA) s.execute(ddl);
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO STPUSRINF VALUES ('M00000001', '13800000000', '1', ?)")) {
                ps.setString(1, lastHour);
                ps.executeUpdate();
            }
        }
        connection = c;
        return c;
    }
}
