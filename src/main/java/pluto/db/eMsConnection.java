/*
 * Abstract base for pooled or unpooled JDBC connection wrappers, plus the static setup they all
 * share. init reads a properties file of connection definitions keyed by id into the info table,
 * which must contain "ems". It then loads the configured concrete subclass, runs its own static
 * init by reflection, and can start a monitor thread. Instances come from getInstance and open
 * through execute(info), which fixes the charsets before the subclass's ensureOpen runs.
 * Statements handed out are tracked so that close() can release them before the JDBC connection.
 * The monitor periodically closes registered connections whose idle deadline has passed.
 */
package pluto.db;

import com.humuson.tms.common.security.HumusonDecryptor;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.schedule.ScheduledMonitor;
import pluto.util.AmailHashtable;
import pluto.util.Cal;
import pluto.util.FIFOBuffer;
import pluto.util.KeyValueEntry;
import pluto.util.StringConvertUtil;

/**
 * Implements the CharConvertor contract through encode and decode, which use the per-connection
 * charsets set in execute.
 */
public abstract class eMsConnection extends Name implements pluto.dbutil.CharConvertor {

    private static final Logger log = LoggerFactory.getLogger(eMsConnection.class);
    //=====================================================================
    // Connection INIT
    //=====================================================================

    static { 
        // Both class slots start as the default implementation, so getInstance works even before
        // init; a later init replaces only SUB_IMPLEMENTS_CLASS, and getBasicInstance keeps the
        // default.
        try{
            SUB_IMPLEMENTS_CLASS = Class.forName(eMsConnection.DEFAULT_CLASS_NAME);
            BASIC_IMPLEMENTS_CLASS = Class.forName(eMsConnection.DEFAULT_CLASS_NAME);
        }catch(Exception ignore){
            log.error("query init errror",ignore);
        }
    }

    public static final String DEFAULT_CLASS_NAME = "pluto.common.db.NotPooledConnection";

    public static final int __DEFAULT_QUERY_TIMEOUT__ = 1800000;   // DEFAULT QUERY TIMEOUT
    public static final int __CONNECTION_INDEX_TYPE__ = 1;         // CONNECTION INDEX TYPE
    public static final int __CONNECTION_INFORMATION_TYPE__ = 2;   // CONNECTION INFO TYPE.

    public static final int __MAXIMUM_RECYCLE_STATEMENT__ = 5;

    /**
     * Switched to the index type only when init reads "index" for get.connection.type; any other
     * value, or none, keeps the information type.
     */
    public static int GET_CONNECTION_TYPE = __CONNECTION_INFORMATION_TYPE__;

    public static String GET_CONNECTION_INDEX = "CONNECTION_INDEX";

    /**
     * Maps a connection id to its ConnectInfo; init clears and refills it, and getConnectInfo
     * hands out clones of its entries.
     */
    protected static Hashtable info = new Hashtable();
    private static String TargetFileName = null;
    private static File TargetFile = null;

    // assigned in the static block above; no initializer here so the values are kept
    private static Class SUB_IMPLEMENTS_CLASS;
    private static Class BASIC_IMPLEMENTS_CLASS;
    /**
     * Driver class names already loaded by registDriver, so each driver class is loaded once.
     */
    private static Vector DRIVER_NAMES = new Vector();
    //=====================================================================
    // SPEC: public static void init(Object tmp)::
    //  eMsConnection static 변수들을 초기화한다.
    //=====================================================================
    public static void init(Object tmp) throws Exception{

        // The argument must be a Properties object, or this cast throws ClassCastException before
        // any state changes.
        Properties prop = (Properties)tmp;

        String getConnectionType = prop.getProperty("get.connection.type","info");

        if (getConnectionType.equalsIgnoreCase("index")){
            GET_CONNECTION_TYPE = __CONNECTION_INDEX_TYPE__;
            GET_CONNECTION_INDEX = prop.getProperty("get.connection.index","CONNECTION_INDEX");
        }else{
            GET_CONNECTION_TYPE = __CONNECTION_INFORMATION_TYPE__;
        }

        TargetFileName = prop.getProperty("info.file");

        // Without info.file the method returns here, so the info table, the recycle flag, the
        // connection class and the monitor all keep their previous values, and the subclass init
        // is not invoked.
        if(TargetFileName == null) {
            return;
        }

        TargetFile = new File(TargetFileName);

        // The table is emptied only once a file name is known; if opening or reading the file then
        // fails, the exception propagates and the table stays empty.
        info.clear();

        Properties fileProps = new Properties();
        FileInputStream tmpIn = new FileInputStream(TargetFile);
        try {
            fileProps.load(tmpIn);
        } finally {
            tmpIn.close();
        }

        // Only keys ending in ".name" define a connection, and the id is everything before the
        // last dot. For example, "ems.name" gives id "ems", whose settings are then read from
        // "ems.driver", "ems.pass", "ems.id", "ems.url" and so on.
        Enumeration eNum = fileProps.keys();

        String password = null;

        while(eNum.hasMoreElements()){
            String key = (String)eNum.nextElement();

            if(key.endsWith(".name")){
                String id = key.substring(0,key.lastIndexOf("."));

                String driver = fileProps.getProperty(id+".driver");
                // Throws SQLException if the driver class cannot be loaded, which stops init
                // partway, with only the entries read so far in the table.
                registDriver(driver);

                ConnectInfo tmpInfo = new ConnectInfo();

                tmpInfo.setDB_ID(id);
                tmpInfo.setDRIVER(driver);
                tmpInfo.setDB_NAME(fileProps.getProperty(key));
                // Each of the three charsets falls back to eMsLocale.CHAR_SET when its key is
                // absent.
                tmpInfo.setDB_BASE_CHARSET(fileProps.getProperty(id +".base.charset", eMsLocale.CHAR_SET));
                tmpInfo.setDB_IN_CHARSET(fileProps.getProperty(id +".in.charset", eMsLocale.CHAR_SET));
                tmpInfo.setDB_OUT_CHARSET(fileProps.getProperty(id +".out.charset", eMsLocale.CHAR_SET));

                // JDBC Connection PASSWD 암호화
                password = fileProps.getProperty(id+".pass");
                // If decryption throws, the value read from the file is stored as it stands.
                try {
                    password = HumusonDecryptor.decrypt(password);
                }catch(Exception ignore) {
                }

                tmpInfo.setDB_PASS(password);
                tmpInfo.setDB_UID(fileProps.getProperty(id+".id"));
                tmpInfo.setDB_URL(fileProps.getProperty(id+".url"));
                tmpInfo.setDB_INIT_QUERY(fileProps.getProperty(id +".default"));

                if(log.isDebugEnabled()) {
                    log.debug(id + ":base:" + tmpInfo.getDB_BASE_CHARSET());
                    log.debug(id + ":in:" + tmpInfo.getDB_IN_CHARSET());
                    log.debug(id + ":out:" + tmpInfo.getDB_OUT_CHARSET());
                }

                // fails early on an unsupported charset name

                key.getBytes(tmpInfo.getDB_BASE_CHARSET());
                // String.getBytes(String) throws UnsupportedEncodingException for an unknown
                // charset name, so a misspelled charset stops init here rather than on the first
                // encode or decode.
                key.getBytes(tmpInfo.getDB_IN_CHARSET());
                key.getBytes(tmpInfo.getDB_OUT_CHARSET());

                info.put(id, tmpInfo);
            }
        }

        // The no-argument execute() looks up "ems", so init refuses a file that does not define
        // it.
        if(!info.containsKey("ems")){
            throw new RuntimeException("EMS Connection info is not set!!!!");
        }

        String RECYLCE_FAG = prop.getProperty("statement.recycle.flag","false");

        // Only the text "true", in any case, turns recycling on; anything else turns it off.
        if (RECYLCE_FAG.equalsIgnoreCase("true")){
            STATEMENT_RECYCLING_FLAG = true;
        }else{
            STATEMENT_RECYCLING_FLAG = false;
        }

        // GET CONNECTION CLASS : THE DEFAULT OF CONNECTION CLASS IS THE "NotPooledConnection".
        String sub_class = prop.getProperty("connection.class",DEFAULT_CLASS_NAME);

        // make Class of Connection
        SUB_IMPLEMENTS_CLASS = Class.forName(sub_class);

        Method TargetMethod = null;

        Class[] method_args = new Class[1];
        method_args[0] = Object.class;

        Object[] args = new Object[1];
        args[0] = tmp;

        // INIT
        TargetMethod = SUB_IMPLEMENTS_CLASS.getDeclaredMethod("init",method_args);
        // getDeclaredMethod finds only an init(Object) declared on the configured class itself,
        // not an inherited one, and throws NoSuchMethodException otherwise. Passing null as the
        // target runs it as a static method, and it receives the same Properties this method was
        // given.
        TargetMethod.invoke(null,args);

        String INIT_MONITOR = prop.getProperty("connection.monitor.init","false");

        if (INIT_MONITOR.equalsIgnoreCase("true")){
            // A repeated init closes the running monitor before starting a new one.
            // CONNECTION_MONITOR_PRESENT stays true once set, even if a later init reads "false".
            if (INNER_CONNECTION_MONITOR != null) {
                INNER_CONNECTION_MONITOR.close();
            }
            INNER_CONNECTION_MONITOR = new ConnectionMonitor();
            INNER_CONNECTION_MONITOR.start();
            CONNECTION_MONITOR_PRESENT = true;
            if(log.isDebugEnabled()){
                log.debug("INIT ConnectionMonitor");
            }
        }
    }

    /**
     * Closes the monitor thread only; CONNECTION_MONITOR_PRESENT is left as it was.
     */
    public synchronized static void unload() throws Exception{
        // 모니터가 시작되지 않았을 수도 있다.
        if (INNER_CONNECTION_MONITOR != null) {
            INNER_CONNECTION_MONITOR.close();
        }
    }

    // 내부 연결 모니터가 시작되었는지 여부
    protected static boolean CONNECTION_MONITOR_PRESENT = false;

    public static boolean isMonitorPresent(){
        return CONNECTION_MONITOR_PRESENT;
    }

    protected Connection conn = null;

    /**
     * Capped at __MAXIMUM_RECYCLE_STATEMENT__ entries; createStatement pops from it, and
     * cleanRecycleStatements closes whatever is left.
     */
    protected FIFOBuffer RECYCLE_STATMENTS = new FIFOBuffer(__MAXIMUM_RECYCLE_STATEMENT__);
    /**
     * Holds every statement returned by the prepareStatement and prepareCall methods until
     * cleanInstantStatements pops and closes them.
     */
    protected FIFOBuffer INSTANT_STATMENTS = new FIFOBuffer(-1);
    protected String name = null;
    /**
     * Replaced with a new object by each execute and set to null by destroy.
     */
    protected Object lock = null;
    protected static boolean STATEMENT_RECYCLING_FLAG = true;

    protected static Object __MONITOR_LOCK__ = new Object();

    public Connection getPureConnection(){
        return conn;
    }

    /**
     * The definition passed to execute; it is stored before ensureOpen is called.
     */
    protected ConnectInfo CONNECT_INFO = null;
    /**
     * Entries are read by the monitor as KeyValueEntry pairs, with the connection as the key and a
     * String name as the value; releaseIdleMonitor removes this connection under a lock on the
     * table.
     */
    protected static AmailHashtable MONITORED_TARGET_CONNECTIONS = new AmailHashtable();
    protected static ConnectionMonitor INNER_CONNECTION_MONITOR = null;

    /**
     * True when the input or output charset differs from the base charset; recomputed on each
     * execute.
     */
    private boolean db_in_convert = false;
    private boolean db_out_convert = false;

    private String db_base_charset = "KSC5601";
    private String db_in_charset = "KSC5601";
    private String db_out_charset = "KSC5601";

    /**
     * The first name given to setName; it becomes the fixed prefix of every later name.
     */
    private String BASIC_CONNECTION_NAME = null; 

    protected eMsConnection(){

    }

    @Override
    public void setName(String name){
        // The first call stores the name as the base, and later calls append to it. For example,
        // setName("ems") and then setName("job1") gives the name "ems:job1". A null first name
        // throws NullPointerException at toString.
        if (BASIC_CONNECTION_NAME == null){
            BASIC_CONNECTION_NAME = name.toString();
            super.setName(BASIC_CONNECTION_NAME);
        }else{
            super.setName(BASIC_CONNECTION_NAME.concat(":").concat(name));
        }
    }

    /**
     * Scheduled monitor whose check pass walks MONITORED_TARGET_CONNECTIONS and force-closes every
     * connection whose idle deadline has passed.
     */
    static class ConnectionMonitor extends ScheduledMonitor{
        Object[] __TARGET_CONNECTIONS__ = null;

        ConnectionMonitor(){
            super("eMsConnection inner Monitor");
            super.setName("eMsConnection inner Monitor");

            __TARGET_CONNECTIONS__ = new Object[10];
        }


        @Override
        protected void check() throws Exception {
            // 주기적으로 제한 시간이 지난 연결을 닫는다.

            if(log.isDebugEnabled()){
                log.debug("CHECK IDLE CONNECTION");
            }

            eMsConnection conn = null;

            Iterator iter = MONITORED_TARGET_CONNECTIONS.iterator();

            KeyValueEntry value = null;

            String name;

            // A failure while interrupting one connection is logged and the loop continues with
            // the remaining entries.
            while(iter.hasNext()){
                value = (KeyValueEntry)iter.next();
                conn = (eMsConnection)value.getKey();
                name = (String)value.getValue();

                if(log.isDebugEnabled()){
                    log.debug("CHECK "+name);
                }

                if (conn.isIdleConnection()){
                    log.error("FOUND IDLE DB CONNECTION {}",conn.getName()+name);

                    try{
                        // Closes only the underlying JDBC connection; the wrapper's statements and
                        // its monitor entry are not touched here.
                        conn.interruptConnection();	
                    }catch(Exception e){
                        log.error("interrupt connection error",e);
                    }

                    log.error("CLOSE IDLE DB CONNECTION DONE... :{}",conn.getName()+name);
                }else{
                    if(log.isDebugEnabled()){
                        log.debug("CHECK "+name+" OK");
                    }
                }
            }
        }
    }

    public static final void registDriver(String driver) throws SQLException{
        // Loading the driver class with Class.forName lets a JDBC driver register itself with
        // DriverManager. A null or missing class ends in the SQLException below, and the name is
        // recorded only after a successful load.
        if (!DRIVER_NAMES.contains(driver)){
            try{
                Class.forName(driver);
            }catch(Exception e){
                throw new SQLException("Driver Class Not Fount in ClassPath");
            }

            DRIVER_NAMES.addElement(driver);
        }
    }


    /**
     * Returns a clone, so a caller changing the ConnectInfo does not alter the shared table; an
     * unknown id throws instead of returning null.
     */
    public static ConnectInfo getConnectInfo(String index) throws Exception{
        ConnectInfo returnValue = (ConnectInfo)info.get(index);

        if (returnValue == null){
            throw new Exception("Not Regist DB Index : "+index);
        }

        return returnValue.getClone();
    }


    public static eMsConnection getInstance() throws Exception{
        // Creates an instance of the class chosen by connection.class, or of the default before
        // init. It needs an accessible no-argument constructor and does not open a connection;
        // execute does that.
        eMsConnection returnValue = (eMsConnection)SUB_IMPLEMENTS_CLASS.newInstance();

        return returnValue;
    }

    public static eMsConnection getBasicInstance() throws Exception{
        return (eMsConnection)BASIC_IMPLEMENTS_CLASS.newInstance();
    }
    public static final void releaseConnection(eMsConnection con){
        if (con != null) {
            con.close();
        }
    }

    public void execute() throws SQLException{
        // Uses the "ems" definition. If info holds no such entry, execute(ConnectInfo) receives
        // null and fails with NullPointerException at getDRIVER.
        execute((ConnectInfo)info.get("ems"));
    }

    public void execute(ConnectInfo info) throws SQLException{
        // The order matters: the definition, the lock, the driver and the charsets are all in
        // place before ensureOpen, so the subclass opens with the current settings.
        CONNECT_INFO = info;
        lock = new Object();

        registDriver(CONNECT_INFO.getDRIVER());

        db_base_charset = CONNECT_INFO.getDB_BASE_CHARSET();
        db_in_charset = CONNECT_INFO.getDB_IN_CHARSET();
        db_out_charset = CONNECT_INFO.getDB_OUT_CHARSET();

        // For example, with base "KSC5601", input "UTF-8" and output "KSC5601", input conversion
        // is on and output conversion is off.
        if (db_base_charset.equals(db_in_charset)) {
            db_in_convert = false;
        }else{
            db_in_convert = true;
        }

        if (db_base_charset.equals(db_out_charset)) {
            db_out_convert = false;
        }else{
            db_out_convert = true;
        }

        ensureOpen();
    }

    /**
     * Takes the bytes of src in the input charset and reads them back as the base charset. A null
     * gives "", and src is returned unchanged when no conversion is set up or the charset is
     * rejected.
     */
    public String encode(String src){
        if (src == null) return "";
        if (!db_in_convert) return src;

        try{
            return new String(src.getBytes(db_in_charset), db_base_charset);
        }catch(Exception e){
            return src;
        }
    }

    /**
     * Reverse direction: takes the bytes of src in the base charset and reads them as the output
     * charset, with the same null and failure handling as encode.
     */
    public String decode(String src){
        if (src == null) return "";
        if (!db_out_convert) return src;

        try{
            return new String(src.getBytes(db_base_charset),db_out_charset);
        }catch(Exception e){
            return src;
        }
    }

    /**
     * Called by execute and reconnect; the methods here work on conn, so the implementation is
     * what opens it, and it must reopen after close has set conn to null.
     */
    public abstract void ensureOpen() throws SQLException;


    public abstract boolean expire();

    /**
     * These three delegate directly, so they throw NullPointerException when conn is null, for
     * example after close.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException{conn.setAutoCommit(autoCommit);}
    public void commit() throws SQLException{conn.commit();}
    public void rollback() throws SQLException{conn.rollback();}

    public final String getIN_CHARSET(){
        return db_in_charset;
    }

    public final String getOUT_CHARSET(){
        return db_out_charset;
    }

    public final String getBASE_CHARSET(){
        return db_base_charset;
    }

    @Override
    public String toString(){
        return getName();
    }


    public synchronized boolean isClosed(){
        try{
            // If the check throws, including NullPointerException when conn is null, the tracked
            // statements are closed, closing conn is attempted, and the connection is reported as
            // closed.
            return conn.isClosed();
        }catch(Exception e){
            clean();

            try{
                if (conn != null){
                    conn.close();
                }
            }catch(Exception e1){
            }

            return true;
        }
    }

    public synchronized void releaseConnection() {
        if(log.isDebugEnabled()) {
            log.debug("releaseConnection");
        }

        close();
    }

    public PreparedStatement prepareStatement(String sql)  throws SQLException{
        // The SQL is passed as is, unlike prepareCall, which runs it through encode first; the
        // statement is tracked so that close() releases it.
        PreparedStatement returnValue = conn.prepareStatement(sql);
        INSTANT_STATMENTS.push(returnValue);

        return returnValue;
    }


    public eMsPreparedStatement prepareStatement(String sql,String start,String end) throws Exception{
        eMsPreparedStatement returnValue = null;

        try{
            // Statement that works with the given start and end delimiters and is bound to this
            // connection.
            returnValue = new eMsPreparedStatement(sql,start,end);
            returnValue.connectTo(this);
        }catch(Exception e){
            try{
                // On any failure a throwaway statement is opened as a probe. If the probe fails,
                // or if it succeeds and the SQLException is thrown, the inner catch reconnects and
                // retries once; a second failure propagates.
                Statement stmt = conn.createStatement();
                stmt.close();
                throw new SQLException(e.toString());
            }catch(SQLException ex){
                reconnect();
                returnValue = new eMsPreparedStatement(sql,start,end);
                returnValue.connectTo(this);
            }
        }
        INSTANT_STATMENTS.push(returnValue);

        return returnValue;
    }


    public CallableStatement prepareCall(String sql) throws SQLException{
        CallableStatement returnValue = null;

        try{
            // Same retry pattern as the delimited prepareStatement, except that the inner catch
            // takes any Exception, so every first failure leads to a reconnect and a single retry.
            returnValue = conn.prepareCall(encode(sql));
        }catch(Exception e){
            try{
                Statement stmt = conn.createStatement();
                stmt.close();
                throw new SQLException(e.toString());
            }catch(Exception ex){
                reconnect();
                returnValue = conn.prepareCall(encode(sql));
            }
        }

        INSTANT_STATMENTS.push(returnValue);

        return returnValue;
    }

    /**
     * A raw statement that is not tracked in INSTANT_STATMENTS; the caller must close it.
     */
    protected synchronized Statement createInnerStatement() throws SQLException{
        return conn.createStatement();
    }

    public synchronized eMsStatement createStatement() throws SQLException{
        // Reuses a statement from RECYCLE_STATMENTS if one is there; otherwise it builds a new one
        // bound to this connection. Neither kind is added to INSTANT_STATMENTS.
        Object tmp = RECYCLE_STATMENTS.pop();

        if (tmp != null) {
            return (eMsStatement)tmp;
        }

        eMsStatement returnValue = new eMsStatement();
        returnValue.connectTo(this);

        return returnValue;
    }


    public void clean(){
        if (log.isDebugEnabled()){
            log.debug(" ==> cleaning Opened Statement [START]");
        }

        // Closes only the tracked instant statements; the connection and the recycled statements
        // stay open.
        cleanInstantStatements();

        if (log.isDebugEnabled()){
            log.debug(" ==> cleaning Opened Statement [END]");
        }	
    }

    /**
     * Compared with Class.toString(), which prefixes the class name with "class ", so this matches
     * that exact wrapper class.
     */
    private static final String oracle_class = "class oracle.jdbc.driver.OraclePreparedStatementWrapper";

    protected synchronized void cleanInstantStatements(){
        Object tmp = null;

        while((tmp = INSTANT_STATMENTS.pop()) != null){
            Class tmpClass = tmp.getClass();
            Method tmpMethod = null;

            try{
                if (oracle_class.equals(tmpClass.toString())) {
                    PreparedStatement returnValue = (PreparedStatement)tmp;
                    returnValue.close();
                }else{
                    // Reflection lets any tracked object with a public no-argument close method be
                    // closed without knowing its type; a failure on one object is logged and the
                    // loop goes on to the next.
                    tmpMethod = tmpClass.getMethod("close", null);

                    tmpMethod.invoke(tmp, null);
                }
            }catch(Exception e){
                log.error("clean instance error",e);
            }
        }
    }

    protected synchronized void cleanRecycleStatements(){
        Object tmp = null;
        eMsStatementInterface target = null;

        while((tmp = RECYCLE_STATMENTS.pop()) != null){
            // Everything in this buffer must implement eMsStatementInterface, or the cast throws
            // and the loop stops.
            target = (eMsStatementInterface)tmp;

            try{
                target.close();
            }catch(Exception e){
                log.error("clean recycle error",e);
            }

            if (log.isDebugEnabled()) {
                log.debug(" ==> cleaning -> "+target.toString());
            }
        }	
    }


    public synchronized void recycleStatement(eMsStatementInterface stmt ){
        // A null is ignored, and the statement is closed rather than pushed into
        // RECYCLE_STATMENTS.
        if(stmt == null) return;

        // Statement는 재사용하지 않고 바로 닫는다.
        stmt.close();
    }

    public synchronized void reconnect() throws SQLException{
        if(log.isDebugEnabled()) {
            log.debug("reconnect");
        }

        // releaseConnection closes the statements and the JDBC connection and takes this
        // connection off the monitor; ensureOpen then opens a new one.
        releaseConnection();
        ensureOpen();
    }

    public void destroy(){
        if(log.isDebugEnabled()) {
            log.debug("INTO DESTROY");
        }

        // Clearing the lock is the only difference from recycle and close.
        lock = null;
        close();
    }

    public synchronized void recycle(){
        if(log.isDebugEnabled()) {
            log.debug("INTO RECYCLE");
        }

        close();
    }

    public void close() {
        if(log.isDebugEnabled()) {
            log.debug("INTO CLOSE");
        }

        // Statements are closed before the connection that owns them. conn is then set to null, so
        // isClosed reports true and ensureOpen can tell it must reopen.
        cleanInstantStatements();
        cleanRecycleStatements();

        try {
            if (conn!=null) {
                conn.close();
                conn = null;
            }
        }catch (Exception e) {
        }

        // The connection is taken off the monitor only when init has started one.
        if(CONNECTION_MONITOR_PRESENT){
            releaseIdleMonitor();
        }
    }

    public boolean executeUpdateList(List __QUERY_LIST__, Map __INFO__, String __START__, String __END__, boolean __CHECK_FAIL__) throws Exception {
        eMsStatement __UPDATE_STATEMENT__ = null;

        List innerList = __QUERY_LIST__;

        StringBuffer buffer = null;

        String query;

        try {
            __UPDATE_STATEMENT__ = createStatement();
            buffer = new StringBuffer(1024);

            // Holding the list's monitor makes any other code that synchronizes on the same list
            // wait during the whole run.
            synchronized (innerList) {
                for (Iterator iter = innerList.iterator(); iter.hasNext();) {
                    query = (String) iter.next();

                    buffer.setLength(0);
                    // The buffer is reused for every query, and values from __INFO__ replace the
                    // markers between __START__ and __END__.
                    StringConvertUtil.ConvertString(
                            buffer, query, __INFO__, __START__, __END__,
                            true, false);

                    if (log.isDebugEnabled()) {
                        log.debug(buffer.toString());
                    }

                    if (__UPDATE_STATEMENT__.executeUpdate(buffer.toString())
                            >= 1)
                        continue;

                    // With __CHECK_FAIL__, the first query that changes no rows ends the run with
                    // false, and the later queries are not executed. For example, with the list
                    // [q1, q2], if q1 updates 0 rows the method returns false and q2 never runs.
                    // Earlier updates are not rolled back here.
                    if (__CHECK_FAIL__)
                        return false;					
                }
            }

            return true;
        }
        finally {
            if (__UPDATE_STATEMENT__ != null) {
                recycleStatement(__UPDATE_STATEMENT__);
            }

            buffer = null;
        }
    }

    /**
     * Same loop and return rule as executeUpdateList, except that substitution is done by
     * eMsStatement.executeUpdate with the delimiters, and the list is not locked.
     */
    public boolean executeUpdate(List __QUERY_LIST__, Map __INFO__, String __START__,String __END__, boolean __CHECK_FAIL__) throws Exception {
        eMsStatement __UPDATE_STATEMENT__ = null;

        try {
            __UPDATE_STATEMENT__ = createStatement();
            String query;

            for (Iterator iter = __QUERY_LIST__.iterator(); iter.hasNext();){
                query = (String) iter.next();

                if (__UPDATE_STATEMENT__.executeUpdate(query, __INFO__, __START__, __END__) >= 1) continue;

                if (__CHECK_FAIL__) return false;                   
            }

            return true;
        }catch (Exception e) {
            throw e;
        }finally {
            if (__UPDATE_STATEMENT__ != null) recycleStatement(__UPDATE_STATEMENT__);
        }
    }

    /**
     * Runs a single statement as given and returns its update count; the statement is closed
     * through recycleStatement even if the update throws.
     */
    public int executeUpdate(String query) throws SQLException{
        eMsStatement __UPDATE_STATEMENT__ = null;

        try {
            __UPDATE_STATEMENT__ = createStatement();
            return __UPDATE_STATEMENT__.executeUpdate(query);
        } finally {
            if (__UPDATE_STATEMENT__ != null) {
                recycleStatement(__UPDATE_STATEMENT__);
            }
        }
    }

    public void execTargetQueryUpdate(List __QUERY_LIST__) throws Exception{
        // With no values map and __CHECK_FAIL__ false, every query in the list runs whatever its
        // row count.
        executeUpdate(__QUERY_LIST__, null, null, null, false);
    }

    /**
     * Substitutes and executes one query and returns its update count; the statement is handed to
     * recycleStatement in the finally block.
     */
    public int execTargetQueryUpdate(String query, Map map, String start, String end) throws Exception {
        eMsStatement stmt = null;

        try{
            stmt = createStatement();
            return stmt.executeUpdate(query, map, start, end);
        }catch (Exception e) {
            recycleStatement(stmt);
            throw e;
        }finally{
            recycleStatement(stmt);
        }
    }

    public int execTargetQueryUpdate(String query) throws Exception {
        return execTargetQueryUpdate(query, null, null, null);
    }

    /**
     * Copies only the first row into map and returns true, or returns false when the query yields
     * no rows; the query is not substituted.
     */
    public boolean putSingleResultToMap(String query, Map map) throws Exception {
        eMsStatement stmt = null;
        eMsResultSet rs = null;

        try{
            stmt = createStatement();
            rs = stmt.executeQuery(query);

            if (rs.next()) {
                rs.putToMap(map, false);
                return true;
            }

            return false;
        }catch(Exception e) {
            throw e;
        }finally{
            if(rs != null) {
                rs.close();
            }

            recycleStatement(stmt);
        }
    }

    /**
     * Substitutes values into the query, then copies the first row into a new Properties. When the
     * query yields no rows, the Properties is returned empty rather than null.
     */
    public Properties putSingleResultToMapConvert(
            String query, Map map, String start, String end

    ) throws Exception{
        StringBuffer buffer = null;
        eMsStatement stmt = null;
        eMsResultSet rs = null;

        Properties prop = null;

        try {
            prop = new Properties();
            buffer = new StringBuffer(512);
            StringConvertUtil.ConvertString(buffer, query, map, start, end, true, false);

            stmt = createStatement();
            rs = stmt.executeQuery(buffer.toString());

            if(rs.next()){
                rs.putToMap(prop, false);
            }
        }catch(Exception e) {
            throw e;
        }finally{
            if(rs != null) {
                rs.close();
            }
            recycleStatement(stmt);
        }

        return prop;
    }

    /**
     * Like putSingleResultToMapConvert, but it builds one Properties per row, in result order, and
     * returns an empty list when there are none.
     */
    public ArrayList<Properties> putResultToList(
            String query, Map map, String start, String end
    ) throws Exception{

        StringBuffer buffer = null;
        eMsStatement stmt = null;
        eMsResultSet rs = null;
        Properties prop = null;
        ArrayList<Properties> list = new ArrayList<Properties>();

        try {
            buffer = new StringBuffer(512);
            StringConvertUtil.ConvertString(buffer, query, map, start, end, true, false);

            stmt = createStatement();
            rs = stmt.executeQuery(buffer.toString());

            while(rs.next()){
                prop = new Properties();
                rs.putToMap(prop, false);
                list.add(prop);
            }
        }catch(Exception e) {
            throw e;
        }finally{
            if(rs != null) {
                rs.close();
            }
            recycleStatement(stmt);
        }

        return list;

    }
    /**
     * Treats an SQLException with error code 0 or no SQL state as a connection problem. For
     * example, new SQLException("x") has code 0 and a null state, so it returns true. Any other
     * exception type, and null, return false.
     */
    public static boolean checkConnectionAboutException(Exception e){
        if(e == null) return false;

        if(e instanceof SQLException){
            SQLException se = (SQLException)e;

            if(se.getErrorCode() == 0 || se.getSQLState() == null){
                return true;
            }

        }

        //ERROR CODE 가 없으면 connection 요류

        return false;
    }


    // 해당 Connection이 Monitor에 등록된 이후,
    // 이 시간이 지나면 강제로 연결을 끊는다.
    private long IDLE_CHOICE_TIME = -1;

    protected final boolean isIdleConnection(){
        if(log.isDebugEnabled()){
            log.debug("TARGET DATE"+Cal.getDate(IDLE_CHOICE_TIME));
        }

        if(log.isDebugEnabled()){
            log.debug("NOW DATE"+Cal.getDate());
        }

        // Both conditions are needed: -1 means no deadline is set, and otherwise the deadline must
        // already have passed.
        return (IDLE_CHOICE_TIME > 0 && IDLE_CHOICE_TIME < System.currentTimeMillis());
    }

    protected final void releaseIdleLimitTime(){
        IDLE_CHOICE_TIME = -1;
    }

    protected final void setIdleLimitTime(int sec){
        // The 1000L makes the multiplication long, so large second counts do not overflow int. For
        // example, sec = 30 gives a deadline 30000 ms from now, while sec <= 0 turns the deadline
        // off.
        IDLE_CHOICE_TIME = (sec > 0)? System.currentTimeMillis() + (sec * 1000L) : -1;
    }


    // 현재 Connection을 관리 대상에서 제외한다.
    protected final void releaseIdleMonitor(){
        // The deadline is cleared before the entry is removed, so an isIdleConnection check in
        // between reports false.
        IDLE_CHOICE_TIME = -1;
        synchronized(MONITORED_TARGET_CONNECTIONS){
            if(log.isDebugEnabled()){
                log.debug("EXIT MONITOR");
            }
            MONITORED_TARGET_CONNECTIONS.remove(this);
        }
    }

    /**
     * Not synchronized, so the monitor thread can call it without waiting for a lock held by a
     * thread that is using this connection. conn keeps its reference after closing.
     */
    public final void interruptConnection(){
        try{
            if(conn != null) {
                conn.close();
            }
        }catch(Exception e){
            log.error("INTERRUPT CONNECTION ERROR", e);
        }
    }

    protected void log(String logStr){
        log.info("log :{}",logStr);
    }

    private static final byte[] __NULL_RETURN_BYTE_ARRAY__ = " ".getBytes();
    public byte[] decodeByteArray(String src){
        // A null gives the bytes of a single space in the platform default charset, and an
        // unsupported output charset falls back to the platform default too.
        if (src == null) return __NULL_RETURN_BYTE_ARRAY__;

        try {
            return src.getBytes(db_out_charset);
        } catch (Exception e) {
            return src.getBytes();
        }
    }

}
