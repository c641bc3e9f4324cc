/*
 * Rewrites a SQL text that holds named markers into a JDBC prepared statement, then binds values
 * from a Map by name. The constructor runs convertSql once: it replaces each START_INDEX…END_INDEX
 * marker with "?" and records, in order, the name inside the marker and whether it is a quoted
 * string or a bare number. connectTo must be called before executeUpdate or executeQuery, since it
 * prepares the converted SQL and supplies the CharConvertor. Each execute call first runs
 * setParameter, which walks the recorded list and binds position 1, 2, … from the map, all under
 * the instance lock.
 */
package pluto.dbutil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;

/**
 * 이것은 파라미터가 배열형태로 구성되는 HashTable 값입력에 최적화된 Prepared 처리기입니다.
 * HashTable 배열 방식의 값입력은 여러개의 파라미터가 순서대로 배열되고, 실제 값들은 Hash 형태로 제공되는 방식을 의미합니다.
 */
public class HashPreparedStatement {
    /**
     * the LOGGER instance
     */
    private static final Logger log = LoggerFactory.getLogger(HashPreparedStatement.class);

    /**
     * 문자열 시작위치를 구하기 위한 예약어
     */
    public static final char STRING_PARAM_INDEX = '\'';

    /**
     * 매개변수 타입 - 문자열
     */
    public static final short STRING_TYPE_PARAMETER = 1;
    /**
     * 매개변수 타입 - 숫자형태
     */
    public static final short NUMERIC_TYPE_PARAMETER = 2;

    /**
     * 변환된 쿼리로 준비된 구문입니다.
     */
    private PreparedStatement ps = null;

    /**
     * 원본 쿼리 내용을 가집니다.
     */
    private String ORIGINAL_QUERY = null;

    /**
     * 컨버전된 쿼리 내용을 가집니다.
     */
    private String CONVERT_QUERY = null;

    /**
     * 필드정보를 가집니다.
     */
    private PlutoLinkedList PARAMETER_INFOS = null;

    /**
     * Set only by connectTo; setParameter passes every non-null string value through its encode,
     * so executing before connectTo has no converter and no statement.
     */
    private CharConvertor convertor=null;

    /**
     * 생성자
     */
    public HashPreparedStatement(String src,
    		String START_INDEX,
    		String END_INDEX
    ) throws Exception {
        // Conversion happens here, once, so a malformed marker fails at construction rather than
        // at execution.
        StringBuffer buffer = null;
        ORIGINAL_QUERY = src;
        try {
            buffer = new StringBuffer(512);
            buffer.setLength(0);
            convertSql(buffer,START_INDEX,END_INDEX);
            CONVERT_QUERY=buffer.toString();
            buffer=null;
        } catch (Exception e) {
            throw e;
        } finally {
            buffer = null;
        }
    }

    /**
     * 연결된 Connection 리소스를 지정합니다.
     *
     * @param conn
     */
    public void connectTo(Connection conn,CharConvertor tcon) throws SQLException {
        // Any earlier statement is closed first, so calling connectTo again with a new Connection
        // re-prepares the same converted SQL without leaving the old statement open.
        close();
        this.convertor=tcon;
        ps = conn.prepareStatement(CONVERT_QUERY);
    }

    /**
     * 리소스를 닫습니다.
     */
    public void close() {
        // Close errors are ignored and ps is cleared, so close can be repeated; after it,
        // execution fails until connectTo is called again.
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception e) {
            }
            ps = null;
        }
    }

    /**
     * 이는 Insert or Update 전용입니다.
     */
    public synchronized int executeUpdate(Map map) throws SQLException {
        try {
            // Binding and execution share one lock, so another thread cannot rebind parameters
            // between setParameter and the execute call.
            setParameter(map);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 이는 Select 전용입니다.
     */
    public synchronized ResultSet executeQuery(Map map) throws SQLException {
        try {
            setParameter(map);
            // The ResultSet comes from the shared statement; under JDBC rules, the next execution
            // on this object, close or connectTo closes it, so callers must finish reading first.
            return ps.executeQuery();
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 매개변수들을 설정합니다.<br/>
     * 여러 스레드에서 동시에 접근될 수 있으므로 동기화되어 제공됩니다.
     *
     * @param map HashTable 비슷한 형태로 MAP 을 이용할 수있음
     */
    private synchronized void setParameter(Map map) throws SQLException {
        if (log.isDebugEnabled()) log.debug("INSERT PARAMETER", map.toString());
        PreparedParameter param = null;
        // JDBC positions start at 1 and idx advances once per recorded marker, so the list order
        // from convertSql must match the order of "?" in the SQL.
        int idx=1;
        Iterator iter = PARAMETER_INFOS.iterator();
        Object value = null;
        while (iter.hasNext()) {
            param = (PreparedParameter) iter.next();
            // The key is the text between the markers; a name used twice occupies two positions,
            // and both read the same map entry.
            value = map.get(param.getIndex());
            switch (param.getType()) {
                case STRING_TYPE_PARAMETER:
                    if (log.isDebugEnabled())log.debug("STRING_TYPE_PARAMETER set:"+param.getIndex(),"["+value+"]");
                    if(value == null){
                        // A missing string value is bound as a single space, not as SQL NULL.
                        ps.setString(idx,  " ");
                    }else if(value instanceof Throwable){
                        // A Throwable is turned into its text form before encoding, so an
                        // exception can be stored directly in a string column.
                        ps.setString(idx, convertor.encode(StringConvertUtil.exToString((Throwable)value)));
                    }else{
                    	ps.setString(idx, convertor.encode(value.toString()));
                    }
                    break;
                case NUMERIC_TYPE_PARAMETER:
                    // Numeric markers need a value; anything whose text is not an int, for example
                    // "12.5" or "3000000000", makes Integer.parseInt throw NumberFormatException.
                    if(value == null){
                        throw new RuntimeException("CAN'T SET NUMERIC TO NULL:"+param.getIndex());
                    }
                    if (log.isDebugEnabled())log.debug("NUMERIC_TYPE_PARAMETER set:"+param.getIndex(),"["+value.toString()+"]");
                    ps.setInt(idx, Integer.parseInt(value.toString()));
                    break;
                default:
                    throw new RuntimeException("UNKNOWN TYPE:"+String.valueOf(param.getType()));
            }
            idx++;
        }
    }

   /**
    * 기본 쿼리를 컨버팅합니다.
    * (주의 : 문자열일 경우 Prepared 처리시 반드시 '내부에서 사용해야합니다.)
    * @param myBuffer 가변스트링 버퍼입니다.
    */
    protected void convertSql(StringBuffer myBuffer,String START_INDEX,String END_INDEX) throws Exception {
        int idx1 = 0;
        int idx2 = 0;
        int idx3 = 0;

        // PARAMETER_INFOS is rebuilt on every call, so converting twice does not double the
        // parameter list.
        if (ORIGINAL_QUERY == null) throw new RuntimeException("TARGET QUERY IS NULL");
        PARAMETER_INFOS = new PlutoLinkedList();

        // The padding keeps charAt just past END_INDEX in range when a marker ends the query; the
        // spaces are copied into the converted SQL.
        String source = ORIGINAL_QUERY.concat("             ");

        while (true) {
            // idx3 marks the first character not yet copied; each marker search starts there.
            idx1 = source.indexOf(START_INDEX, idx3);
            if (idx1 < 0) {
                myBuffer.append(source.substring(idx3));
                //마지막 출력물
                return;
            } else {
                idx2 = source.indexOf(END_INDEX, idx1);
                if (idx2 < 0)  throw new RuntimeException("PARSE ERROR NEAR=>" + source.substring(idx1-3));
                //STRING_PARAM_INDEX 의 문자열이면
                if (source.charAt(idx1-1)==STRING_PARAM_INDEX && source.charAt(idx2+END_INDEX.length())==STRING_PARAM_INDEX){
                    PARAMETER_INFOS.addLast(new PreparedParameter(STRING_TYPE_PARAMETER, source.substring(idx1+START_INDEX.length(), idx2)));
                    if (log.isDebugEnabled())log.debug("STRING_TYPE_PARAMETER", source.substring(idx1+START_INDEX.length(),idx2) + " ADDED");
                    //STRING_TYPE_PARAMETER
                    myBuffer.append(source.substring(idx3,idx1-1));
                    myBuffer.append("?");
                    // The extra 1 skips the closing quote, just as idx1-1 above dropped the
                    // opening one, so the "?" replaces the quoted marker whole.
                    idx3 = idx2+END_INDEX.length()+1;
                }else {
                    // A quote on one side only is treated as a malformed marker rather than as a
                    // number.
                    if(source.charAt(idx1-1)==STRING_PARAM_INDEX || source.charAt(idx2+END_INDEX.length())==STRING_PARAM_INDEX)
                        throw new RuntimeException("PARSE ERROR NEAR=>" + source.substring(idx1-3));
                    //숫자형태의 매개변수이므로...
                    PARAMETER_INFOS.addLast(new PreparedParameter(NUMERIC_TYPE_PARAMETER, source.substring(idx1+START_INDEX.length(), idx2)));
                    if (log.isDebugEnabled())log.debug("NUMERIC_TYPE_PARAMETER", source.substring(idx1+START_INDEX.length(),idx2) + " ADDED");
                    myBuffer.append(source.substring(idx3,idx1));
                    myBuffer.append("?");
                    // Numeric markers carry no quotes, so copying resumes right after END_INDEX.
                    idx3 = idx2+END_INDEX.length();
                }
            }
        }
    }

    /**
     * 이는 처리에 대한 정보를 가집니다.
     */
    static class PreparedParameter {
        /**
         * Pairs the parameter kind with the map key read from the marker; setParameter switches on
         * type, and any value other than the two constants makes it throw.
         */
        short type;
        String index;

        PreparedParameter(short type,String index){
            this.type = type;
            this.index=index;
        }

        public short getType(){
            return type;
        }

        public String getIndex(){
            return index;
        }

        public String toString(){
            switch(type){
                case STRING_TYPE_PARAMETER:
                    return "STRING_TYPE_PARAMETER:".concat(index);
                case NUMERIC_TYPE_PARAMETER:
                    return "NUMERIC_TYPE_PARAMETER:".concat(index);
            }
            return "UNKNOWN TYPE";
        }
    }
    @Override
	protected void finalize() throws Throwable {
        close();
    }
}
