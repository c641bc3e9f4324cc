/*
 * Holds the settings for one database connection and query: URL, user, password, driver, charsets,
 * an init query and query options. setQUERY splits its input on EMS_QUERY_DELIM into the main
 * query and a check query. The charset getters fall back to eMsLocale.CHAR_SET when unset, and
 * toString builds a masked description once and caches it. getClone returns a field-by-field copy
 * through Object.clone.
 */
package pluto.db;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class ConnectInfo implements Cloneable, Serializable {

    private static final Logger log = LoggerFactory.getLogger(ConnectInfo.class);

    private static final long serialVersionUID = 6948470693231114524L;

    /**
     * Separator placed inside one query string to append a check query after the main one;
     * setQUERY splits on it.
     */
    public static final String EMS_QUERY_DELIM = "#ems_sql_sep#";

    /**
     * Length of the separator (13 characters), used to skip past it when taking out the check
     * query.
     */
    public static final int SIZE_OF_EMS_QUERY_DELIM = EMS_QUERY_DELIM.length();

    // DB접속 URL
    private String DB_URL;

    // DB접속 사용자ID
    private String DB_UID;

    // DB접속 사용자 패스워드
    private String DB_PASS;

    // 실행 쿼리
    private String QUERY;

    // 쿼리 실행 타입
    private String QUERY_TYPE;

    // DB 데이터 조회 시퀀스
    private String QUERY_SEQ;

    // 조회할 데이터 DB명
    private String DB_NAME;

    // 널이면 널로 출력
    private boolean APPEND_NULL = false;

    // DB 연결 ID
    private String DB_ID;

    // DB 접속 초기화 쿼리
    private String DB_INIT_QUERY;

    // DB 베이스 CharSet
    private String DB_BASE_CHARSET;

    // DB 쿼리결과 참조시 사용할 CharSet
    private String DB_OUT_CHARSET;

    // DB 입력 데이터 CharSet
    private String DB_IN_CHARSET;

    // DB DRIVER
    private String DRIVER;

    // 패스워드 암호화 여부
    private String ENCRYPT_YN;

    public String getDB_URL() {
        return DB_URL;
    }

    public void setDB_URL(String dB_URL) {
        DB_URL = dB_URL;
    }

    public String getDB_UID() {
        return DB_UID;
    }

    public void setDB_UID(String dB_UID) {
        DB_UID = dB_UID;
    }

    public String getDB_PASS() {
        return DB_PASS;
    }

    public void setDB_PASS(String dB_PASS) {
        DB_PASS = dB_PASS;
    }

    public String getQUERY() {
        return QUERY;
    }

    public void setQUERY(String qUERY) {
        // A null argument is ignored and leaves the previous query in place.
        if (qUERY == null)
            return;
        int idx = qUERY.indexOf(EMS_QUERY_DELIM);
        // The split happens only when the separator appears after position 0: "SELECT
        // A#ems_sql_sep#SELECT B" gives QUERY "SELECT A" and CHECK_QUERY "SELECT B"; a string that
        // starts with the separator, or has none, is stored whole.
        if (idx > 0) {
            QUERY = qUERY.substring(0, idx);
            CHECK_QUERY = qUERY.substring(idx + ConnectInfo.SIZE_OF_EMS_QUERY_DELIM);
        } else {
            // CHECK_QUERY is not cleared here, so a check query from an earlier call stays set.
            QUERY = qUERY;
        }

    }

    public String getDB_IN_CHARSET() {
        // An unset input charset resolves to eMsLocale.CHAR_SET; the base and output charset
        // getters use the same fallback.
        return DB_IN_CHARSET == null ? eMsLocale.CHAR_SET : DB_IN_CHARSET;
    }

    public void setDB_IN_CHARSET(String db_in_charset) {
        DB_IN_CHARSET = db_in_charset;
    }

    public String getDB_NAME() {
        return DB_NAME;
    }

    public void setDB_NAME(String dB_NAME) {
        DB_NAME = dB_NAME;
    }

    public ConnectInfo getClone() throws Exception {
        // Object.clone copies the fields shallowly, including the cached toString text in name.
        return (ConnectInfo) clone();
    }

    public boolean isAPPEND_NULL() {
        return APPEND_NULL;
    }

    public void setAPPEND_NULL(boolean aPPEND_NULL) {
        APPEND_NULL = aPPEND_NULL;
    }

    public String getDB_ID() {
        return DB_ID;
    }

    public void setDB_ID(String dB_ID) {
        DB_ID = dB_ID;
    }

    public String getDB_INIT_QUERY() {
        return DB_INIT_QUERY;
    }

    public void setDB_INIT_QUERY(String dB_INIT_QUERY) {
        DB_INIT_QUERY = dB_INIT_QUERY;
    }

    public String getDB_BASE_CHARSET() {
        return DB_BASE_CHARSET == null ? eMsLocale.CHAR_SET : DB_BASE_CHARSET;
    }

    public void setDB_BASE_CHARSET(String db_base_charset) {
        DB_BASE_CHARSET = db_base_charset;
    }

    public String getDB_OUT_CHARSET() {
        return DB_OUT_CHARSET == null ? eMsLocale.CHAR_SET : DB_OUT_CHARSET;
    }

    public void setDB_OUT_CHARSET(String db_out_charset) {
        DB_OUT_CHARSET = db_out_charset;
    }

    public String getDRIVER() {
        return DRIVER;
    }

    public void setDRIVER(String dRIVER) {
        DRIVER = dRIVER;
    }

    /**
     * Cache for toString; once filled it is returned unchanged, so later setter calls do not alter
     * the text.
     */
    String name = null;

    /** {@inheritDoc} */
    @Override
    public String toString() {
        if (name != null)
            return name;

        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer(512);
            buffer.append("DRIVER:");
            buffer.append(DRIVER);
            buffer.append("\r\n");
            buffer.append("URL:");
            buffer.append(DB_URL);
            buffer.append("\r\n");
            buffer.append("ID:");
            buffer.append(DB_UID);
            buffer.append("\r\n");
            buffer.append("PASS:");
            // The password itself is not written: an unset one shows as "null", any other as
            // "****".
            buffer.append(DB_PASS == null ? "null" : "****");
            buffer.append("\r\n");
            buffer.append("BASE:");
            // Raw fields are printed here, so an unset charset shows as null rather than the
            // getter's fallback.
            buffer.append(DB_BASE_CHARSET);
            buffer.append("\r\n");
            buffer.append("IN:");
            buffer.append(DB_IN_CHARSET);
            buffer.append("\r\n");
            buffer.append("OUT:");
            buffer.append(DB_OUT_CHARSET);
            buffer.append("\r\n");
            name = buffer.toString();
            // 모든 자원 해지
            buffer = null;
        } catch (Exception e) {
            log.error("ConnectInfo", e);
            // On failure the cached text becomes "INIT ERROR" and is returned by later calls too.
            name = "INIT ERROR";
            // 모든 자원 해지
            buffer = null;
        } finally {
            // 모든 자원 해지
            buffer = null;
        }
        return name;
    }

    /**
     * Set only by setQUERY, from the text after the separator; it has no setter of its own.
     */
    private String CHECK_QUERY;

    public String getCHECK_QUERY() {
        return CHECK_QUERY;
    }

    public String getQUERY_TYPE() {
        return QUERY_TYPE;
    }

    public void setQUERY_TYPE(String qUERYTYPE) {
        QUERY_TYPE = qUERYTYPE;
    }

    public String getQUERY_SEQ() {
        return QUERY_SEQ;
    }

    public void setQUERY_SEQ(String qUERYSEQ) {
        QUERY_SEQ = qUERYSEQ;
    }

    public String getENCRYPT_YN() {
        return ENCRYPT_YN;
    }

    public void setENCRYPT_YN(String eNCRYPT_YN) {
        ENCRYPT_YN = eNCRYPT_YN;
    }

}
