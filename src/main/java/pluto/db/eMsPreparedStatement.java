/*
 * Rewrites a query whose named placeholders sit between caller-given start and end markers into
 * JDBC '?' form, then binds values from a Map by placeholder name and runs updates, batches and
 * queries. The constructor parses the query once through convertSql, which records each
 * placeholder's name and type in order. connectTo then prepares the converted text on an
 * eMsConnection; it must be called before any execute or setter method. The setParameter variants
 * walk that ordered list to fill positions 1..n, and each execute method brackets its work with
 * the connection's idle-limit calls.
 */
package pluto.db;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.PlutoLinkedList;

public class eMsPreparedStatement
    implements eMsStatementInterface {
  final static private Logger log = LoggerFactory.getLogger(eMsPreparedStatement.class);

  public static final char STRING_PARAM_INDEX = 0x27; //'
  // 1 == STRING TYPE, 2 == NUMERIC TYPE
  public static final short STRING_TYPE_PARAMETER = (short) 1, NUMERIC_TYPE_PARAMETER = (short) 2;
  /**
   * Null until connectTo prepares it; every execute method and setFetchSize dereference it.
   */
  private PreparedStatement ps = null;
  private String ORIGINAL_QUERY = null, CONVERT_QUERY = null;
  /**
   * Placeholder entries in the same left-to-right order as the '?' marks in CONVERT_QUERY, so list
   * position plus one is the JDBC parameter index.
   */
  private PlutoLinkedList PARAMETER_INFOS = null;
  /**
   * Supplies encode() for the SQL text and string values, and the idle-limit calls around each
   * execution.
   */
  private eMsConnection EMS_CONNECTION = null;

  /**
   * Parsing errors from convertSql surface here, so a malformed query fails at construction rather
   * than at execution.
   */
  public eMsPreparedStatement(String queryString, String START_INDEX, String END_INDEX) throws
      Exception {
    this.ORIGINAL_QUERY = queryString;
    StringBuffer buffer = null;
    try {
      buffer = new StringBuffer(1024);
      buffer.setLength(0);
      convertSql(buffer, ORIGINAL_QUERY, START_INDEX, END_INDEX);
      CONVERT_QUERY = buffer.toString();
      buffer = null;
    }
    catch (Exception ee) {
      throw ee;
    }
    finally {
      buffer = null;
    }
  }

  /**
   * Calling this again closes the previous statement (ignoring close errors) and re-prepares the
   * same converted text on the new connection.
   */
  public void connectTo(eMsConnection conn) throws SQLException {
    if (ps!=null) 
      try { ps.close(); } catch(Exception ee) { }
    this.EMS_CONNECTION = conn;
    this.ps = EMS_CONNECTION.prepareStatement(conn.encode(CONVERT_QUERY));
  }

  public void close() {
    if (ps!=null) 
      try { ps.close(); } catch(Exception ee) { }
  }

  // Replaces each START_INDEX..END_INDEX placeholder with '?'; quoted placeholders
  // become string parameters, unquoted ones numeric parameters.
  protected void convertSql(StringBuffer myBuffer, String source, String START_INDEX,
                            String END_INDEX) throws Exception {
    // Example with markers "{" and "}": "WHERE ID={ID} AND NAME='{NAME}'" becomes "WHERE ID=? AND
    // NAME=?" plus entries NUMERIC ID then STRING NAME.
    if (source == null) {
      throw new RuntimeException("TARGET QUERY IS NULL");
    }
    // Rebuilt on each call, so the list always matches the most recent conversion.
    PARAMETER_INFOS = new PlutoLinkedList();
    // Thirteen trailing spaces keep charAt(endIdx + END_INDEX.length()) inside the string when a
    // placeholder ends the query; the spaces are copied into the output.
    source = source.concat("             ");
    int startIdx = 0, endIdx = 0, copyFrom = 0;
    while (true) {
      startIdx = source.indexOf(START_INDEX, copyFrom);
      if (startIdx < 0) {
        // No more start markers: the rest of the text is copied unchanged and parsing ends.
        myBuffer.append(source.substring(copyFrom));
        break;
      }
      // The end marker is searched from startIdx, so if both markers are the same string it is
      // found at startIdx itself and the name comes out empty.
      if ( (endIdx = source.indexOf(END_INDEX, startIdx)) < 0) {
        throw new RuntimeException("PARSE ERROR NEAR=>" +
                                   source.substring(startIdx - 3));
      }
      // Quoted on both sides means a string parameter; the surrounding quotes are dropped so the
      // driver supplies the quoting.
      if (source.charAt(startIdx - 1) == STRING_PARAM_INDEX &&
          source.charAt(endIdx + END_INDEX.length()) == STRING_PARAM_INDEX) {
        PARAMETER_INFOS.addLast(new PreparedParameter(STRING_TYPE_PARAMETER, source.substring(startIdx + START_INDEX.length(), endIdx)));
        if (log.isDebugEnabled()) {
          log.debug("STRING_TYPE_PARAMETER:" + source.substring(startIdx + START_INDEX.length(), endIdx) + " ADDED");
        }
        // startIdx - 1 stops before the opening quote, and the later +1 on copyFrom skips the
        // closing quote.
        myBuffer.append(source.substring(copyFrom, startIdx - 1));
        myBuffer.append("?");
        copyFrom = endIdx + END_INDEX.length() + 1;
      }
      else if (source.charAt(startIdx - 1) != STRING_PARAM_INDEX &&
               source.charAt(endIdx + END_INDEX.length()) != STRING_PARAM_INDEX) {
        PARAMETER_INFOS.addLast(new PreparedParameter( NUMERIC_TYPE_PARAMETER,
            source.substring(startIdx + START_INDEX.length(), endIdx)));
        if (log.isDebugEnabled()) {
          log.debug("NUMERIC_TYPE_PARAMETER:" +
                    source.substring(startIdx + START_INDEX.length(), endIdx) + " ADDED");
        }
        myBuffer.append(source.substring(copyFrom, startIdx));
        myBuffer.append("?");
        copyFrom = endIdx + END_INDEX.length();
      }
      else {
        // A quote on just one side is ambiguous and rejected; the message shows text from three
        // characters before the start marker.
        throw new RuntimeException("PARSE ERROR NEAR=>" +
                                   source.substring(startIdx - 3));
      }
    }
  }

  /**
   * A placeholder name that appears twice gets two entries, and both receive the same map value. A
   * missing key for a string parameter binds an empty string, not SQL NULL.
   */
  protected synchronized void setParameter(Map map) throws SQLException {
      if (log.isDebugEnabled()) {
          log.debug("INSERT PARAMETER:{}",map);
      }
    PreparedParameter param = null;
    int idx = 1;
    Iterator iter = PARAMETER_INFOS.iterator();
    while (iter.hasNext()) {
      param = (PreparedParameter) iter.next();
      Object value = map.get(param.getIndex());
      switch (param.getType()) {
        case STRING_TYPE_PARAMETER:
          if (log.isDebugEnabled()) {
            if (value != null)
              log.debug("STRING_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value.toString() + "]");
            else
              log.debug("STRING_TYPE_PARAMETER set:" + param.getIndex() + " => NULL");
          }
          // Only non-null values pass through encode; the empty-string substitute is bound as is.
          ps.setString(idx, (value == null) ? "" : EMS_CONNECTION.encode(value.toString()));
          break;
        case NUMERIC_TYPE_PARAMETER:
          if (value == null) {
            throw new RuntimeException(
                "CAN'T SET NUMERIC TO NULL:" + param.getIndex());
          }
          if (log.isDebugEnabled()) {
              log.debug("NUMERIC_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value.toString() + "]");
          }
          // Values go through toString, so "42" or Integer 42 both work; anything outside int
          // range or non-numeric throws NumberFormatException.
          ps.setInt(idx, Integer.parseInt(value.toString()));
          break;
        default:
          throw new RuntimeException("UNKNOWN TYPE:" +
                                     String.valueOf(param.getType()));
      }
      idx++;
    }
  }

    /**
     * Same binding as setParameter except numeric values are parsed and bound as long, e.g.
     * "3000000000" succeeds here but would fail in setParameter.
     */
    protected synchronized void setParameterLong(Map map) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("INSERT PARAMETER:" + map.toString());
        }
        PreparedParameter param = null;
        int idx = 1;
        Iterator iter = PARAMETER_INFOS.iterator();
        while (iter.hasNext()) {
            param = (PreparedParameter) iter.next();
            Object value = map.get(param.getIndex());
            switch (param.getType()) {
                case STRING_TYPE_PARAMETER:
                    if (log.isDebugEnabled()) {
                        log.debug("STRING_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value + "]");
                    }
                    ps.setString(idx, (value == null) ? "" : EMS_CONNECTION.encode(value.toString()));
                    break;
                case NUMERIC_TYPE_PARAMETER:
                    if (value == null) {
                        throw new RuntimeException("CAN'T SET NUMERIC TO NULL:" + param.getIndex());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("NUMERIC_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value.toString() + "]");
                    }
                    ps.setLong(idx, Long.parseLong(value.toString()));
                    break;
                default:
                    throw new RuntimeException("UNKNOWN TYPE:" +
                        String.valueOf(param.getType()));
            }
            idx++;
        }
    }

    /**
     * Same as setParameter except that long string values are bound as a character stream.
     */
    protected synchronized void setParameterMMS(Map map) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("INSERT  MMS PARAMETER:" + map.toString());
        }
        PreparedParameter param = null;
        int idx = 1;
        Iterator iter = PARAMETER_INFOS.iterator();
        while (iter.hasNext()) {
            param = (PreparedParameter) iter.next();
            Object value = map.get(param.getIndex());
            switch (param.getType()) {
                case STRING_TYPE_PARAMETER:
                    if (log.isDebugEnabled()) {
                        log.debug("STRING_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value + "]");
                    }
                    // values longer than 1024 bytes are sent as a character stream
                    if (value == null || value.toString().getBytes().length <= 1024) {
                        ps.setString(idx, (value == null) ? "" : EMS_CONNECTION.encode(value.toString()));
                    }
                    else {
                        // The stream length passed is the character count of the raw value, not of
                        // the encoded text the reader supplies.
                        ps.setCharacterStream(idx, (value == null) ? new StringReader("") : new StringReader(EMS_CONNECTION.encode(value.toString())), value.toString().length());
                    }
                    break;
                case NUMERIC_TYPE_PARAMETER:
                    if (value == null) {
                        throw new RuntimeException("CAN'T SET NUMERIC TO NULL:" + param.getIndex());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("NUMERIC_TYPE_PARAMETER set:" + param.getIndex() + " => [" + value.toString() + "]");
                    }
                    ps.setInt(idx, Integer.parseInt(value.toString()));
                    break;
                default:
                    throw new RuntimeException("UNKNOWN TYPE:" +
                        String.valueOf(param.getType()));
            }
            idx++;
        }
    }

  /**
   * setIdleLimitTime(600) is paired with releaseIdleLimitTime in finally, so the limit is released
   * even when binding or execution throws.
   */
  public int executeUpdate(Map map) throws SQLException {
    try {
      EMS_CONNECTION.setIdleLimitTime(600);
      setParameter(map);
      return ps.executeUpdate();
    }
    catch (SQLException ex) {
      throw ex;
    }
    finally {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

    public int executeUpdateLong(Map map) throws SQLException {
           try {
              EMS_CONNECTION.setIdleLimitTime(600);
              setParameterLong(map);
              return ps.executeUpdate();
          }
          catch (SQLException ex) {
               throw ex;
           }
            finally {
               EMS_CONNECTION.releaseIdleLimitTime();
            }
         }
    

  /**
   * Each call binds one full parameter set and queues it; executeBatch later sends all queued sets
   * together.
   */
  public void addBatch(Map map) throws SQLException {
    try {
      EMS_CONNECTION.setIdleLimitTime(600);
      setParameter(map);
      ps.addBatch();
    }
    catch (SQLException ex) {
      throw ex;
    }
    finally {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

  public void addBatchLong(Map map) throws SQLException {
        try {
            EMS_CONNECTION.setIdleLimitTime(600);
            setParameterLong(map);
            ps.addBatch();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            EMS_CONNECTION.releaseIdleLimitTime();
        }
    }

  /**
   * Releases the idle limit without setting one itself; addBatch already released its own before
   * returning.
   */
  public int[] executeBatch() throws SQLException {
    try {
      return ps.executeBatch();
    }
    catch (SQLException ex) {
      throw ex;
    }
    finally {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

    /**
     * Uses setParameterMMS, so oversized string values reach the driver as streams instead of
     * setString.
     */
    public int executeUpdateMMS(Map map) throws SQLException {
      try {
        EMS_CONNECTION.setIdleLimitTime(600);
        setParameterMMS(map);
        return ps.executeUpdate();
      }
      catch (SQLException ex) {
        throw ex;
      }
      finally {
        EMS_CONNECTION.releaseIdleLimitTime();
      }
    }

    /**
     * The returned eMsResultSet wraps the live ResultSet and connection; this method does not
     * close it.
     */
    public eMsResultSet executeQuery(Map map) throws SQLException {
    try {
      EMS_CONNECTION.setIdleLimitTime(600);
      setParameter(map);
      return new eMsResultSet(this.EMS_CONNECTION, ps.executeQuery());
    }
    catch (SQLException ex) {
     throw ex;
    }
    finally {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

  /**
   * dbType is passed through to eMsResultSet unchanged.
   */
  public eMsResultSet executeQuery(Map map, String dbType) throws SQLException {
    try {
      EMS_CONNECTION.setIdleLimitTime(600);
      setParameter(map);
      return new eMsResultSet(this.EMS_CONNECTION, ps.executeQuery(), dbType);
    }
    catch (SQLException ex) {
      throw ex;
    }
    finally {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

  public String toString() {
    return "ORIGINAL=>" + ORIGINAL_QUERY +
        "\r\nCONVERT_QUERY=>" +
        CONVERT_QUERY + "\r\n" + PARAMETER_INFOS.toString() ;
  }

  /**
   * Accepts every input; the argument is ignored.
   */
  public boolean check(String str) {
    return true;
  }

  /**
   * Returns true only if at least one row matches; the result set is closed in finally, so no rows
   * are read beyond the first.
   */
  public boolean checkResultSet(Map map) throws SQLException {
        ResultSet rs = null;
    try {
      EMS_CONNECTION.setIdleLimitTime(600);
      setParameter(map);
            rs = ps.executeQuery();
            if (rs.next()) return true;
            else return false;
    }
    catch (SQLException ex) {
      throw ex;
    }
    finally {
             try { if (rs!=null) rs.close(); }
            catch(Exception ee) {}
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

  /**
   * Holds one placeholder's type code and its name, which is used as the key into the caller's
   * Map.
   */
  static class PreparedParameter {
    short type;
    String index;
    PreparedParameter(short type, String index) {
      this.type = type;
      this.index = index;
    }

    public short getType() {
      return this.type;
    }

    public String getIndex() {
      return this.index;
    }

    /**
     * Any type code other than the two defined constants reports "UNKNOWN TYPE".
     */
    public String toString() {
      switch (this.type) {
        case STRING_TYPE_PARAMETER:
          return "STRING_TYPE_PARAMETER:".concat(this.index);
        case NUMERIC_TYPE_PARAMETER:
          return "NUMERIC_TYPE_PARAMETER:".concat(this.index);
      }
      return "UNKNOWN TYPE";
    }
  }

    /**
     * Goes straight to the prepared statement, so it fails if connectTo has not yet been called.
     */
    public void setFetchSize(int i) throws SQLException {
        this.ps.setFetchSize(i);
    }
  
}
