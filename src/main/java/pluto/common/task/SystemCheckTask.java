/*
 * Records disk, database and old-log-file sizes for one daemon into database tables, once at
 * start-up and then on each scheduled run. `init` reads the properties, classifies the daemon
 * name, gathers every ".filePath" entry into `pathMap` and, when analysis.type is "server", loads
 * database login details from a separate file; it then upserts the daemon row and, in server mode,
 * the server row. Each run opens a pooled connection in `execute_initiate`, `check_system` updates
 * space figures and log sizes through that statement, and `release_Resource` returns it.
 * Configuration sits in static fields shared by every instance, so `init` has to run before any
 * instance executes.
 */
package pluto.common.task;

import com.humuson.tms.common.security.HumusonDecryptor;

import java.io.File;
import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class SystemCheckTask extends Task {

	private static final Logger log         = LoggerFactory.getLogger(SystemCheckTask.class);
	
	/**
	 * SQL templates whose ${NAME} placeholders are filled from a Properties object by
	 * `StringConvertUtil.ConvertString`; all five are loaded in the static block below.
	 */
	public static String QUERY_UPDATE_SYSTEM_SERVER_INFO       = null;
	public static String QUERY_UPSERT_SYSTEM_SERVER_INFO       = null;
	public static String QUERY_UPDATE_SYSTEM_DAEMON_INFO       = null;
	public static String QUERY_UPSERT_SYSTEM_DAEMON_INFO       = null;
	
	public static String server_id = "";
	public static String daemon_id = "";
	public static String daemon_name = "daemon";
	public static String analysis_type = "daemon";
	public static String hdd_path = "";
	public static String db_type = "";
	public static String db_url = "";
	public static String db_id = "";
	public static String db_pw = "";
	public static String db_schema = "";
	public static String db_info = "";
	/**
	 * Default capacity, replaced by the max.db property only in server mode.
	 */
	public static double max_db = 1024 * 1024;
	public static double warning_db_percent = 80;
	public static double warning_hdd_percent = 80;
	
	public static String daemon_type1 = "";
	public static String daemon_type2 = "";
	
	public static String QUERY_SELECT_SYSTEM_DAEMON_INFO = null;
	
	/**
	 * Working calendar that `check_daemon_file_size` shifts back and then restores for each log
	 * path, so it is state shared across calls on one instance.
	 */
	private Calendar c        = null;
	
	/**
	 * Keys are property names without ".filePath" and with dots turned into underscores;
	 * uppercased, they name the "<KEY>_DELETE_CYCLE" column read in `check_system` and the
	 * "<KEY>_DATA" placeholder it fills.
	 */
	public static Map<String, String> pathMap 	= null;
	protected eMsConnection EMS_CONNECTION 		= null;
	protected eMsStatement  __SELECT_STATEMENT__ = null;
	
	static {
		// If any query cannot be loaded, the error is logged and the whole JVM exits, because the
		// task cannot work without its SQL.
		try {
			QUERY_UPSERT_SYSTEM_SERVER_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK", "QUERY_UPSERT_SYSTEM_SERVER_INFO");	
			QUERY_UPDATE_SYSTEM_SERVER_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK", "QUERY_UPDATE_SYSTEM_SERVER_INFO");
			QUERY_UPSERT_SYSTEM_DAEMON_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK", "QUERY_UPSERT_SYSTEM_DAEMON_INFO");	
			QUERY_UPDATE_SYSTEM_DAEMON_INFO = SqlManager.getQuery("SYSTEM_INFO_CHECK", "QUERY_UPDATE_SYSTEM_DAEMON_INFO");
			QUERY_SELECT_SYSTEM_DAEMON_INFO = SqlManager.getQuery("DAEMON_LOG_INFO_CHECK", "QUERY_SELECT_SYSTEM_DAEMON_INFO");
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	public SystemCheckTask() {
		super(Task.TYPE_INTERVAL);
		setName("SystemCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("SystemCheckTask");
		c = Calendar.getInstance();		
	}
	
	public static void init(Object tmp) throws Exception {
    	
    	Properties prop = (Properties) tmp;
    	
    	server_id = prop.getProperty("tms.server.id");
    	daemon_id = prop.getProperty("tms.daemon.id");
    	daemon_name = prop.getProperty("tms.daemon.name");
    	
    	// When tms.daemon.name is missing, the two type fields keep their previous values, which
    	// start as empty strings.
    	String tmp_daemon_name = daemon_name == null ? null : daemon_name.toUpperCase();
    	
    	if( tmp_daemon_name == null ) {
    		log.error("daemon_name is null");
    	} else {
    		// Checks run in order, so a name holding both words takes the first match; for example
    		// "AUTO_SEND_DAEMON" gives AUTO and SEND, and "MAILER" gives N and N.
    		if( tmp_daemon_name.contains("AUTO") ) {
    			daemon_type1 = "AUTO";
    		} else if( tmp_daemon_name.contains("CAMP") ) {
    			daemon_type1 = "CAMP";
    		} else {
    			daemon_type1 = "N";
    		}
    		
    		if( tmp_daemon_name.contains("SEND") ) {
    			daemon_type2 = "SEND";
    		} else if( tmp_daemon_name.contains("UPDATE") ) {
    			daemon_type2 = "UPDATE";
    		} else {
    			daemon_type2 = "N";
    		}
    	}
    	
    	pathMap = new HashMap<String, String>();
    	
    	log.debug("daemonType1 : " +daemon_type1 +", daemon_type2 : " +daemon_type2 );

    	String pathName;
    	String tmpPathName;
    	for(Object  obj : prop.stringPropertyNames()) {
    		pathName = (String) obj;

    		if(pathName.contains(".filePath")) {    			
    			if(prop.getProperty(pathName) != null ) {
	    			// For example "mail.log.filePath" becomes the key "mail_log"; entries are read
	    			// in whatever order `stringPropertyNames` yields.
	    			tmpPathName = pathName.replace(".filePath", "").replace('.', '_');
	    			pathMap.put(tmpPathName, prop.getProperty((pathName)));
    			}
    		}
    	}
    	
		analysis_type = prop.getProperty("analysis.type", "daemon");
		
		// Database and disk settings are only read in server mode; in daemon mode only the daemon
		// row is maintained.
		if( canUpdateServerInfo() ) {	
			db_type = prop.getProperty("db.type");
			hdd_path = prop.getProperty("hdd.path");
			db_info = prop.getProperty("db.info");
	    	
	    	File dbInfo = new File(db_info);
            Properties tmpinfo = new Properties();
            FileInputStream dbInfoIn = new FileInputStream(dbInfo);
            try {
                tmpinfo.load(dbInfoIn);
            } finally {
                dbInfoIn.close();
            }
            
            db_url = tmpinfo.getProperty("ems.url");
            db_id = tmpinfo.getProperty("ems.id");
            db_pw = tmpinfo.getProperty("ems.pass");
            
            try{
                db_pw = HumusonDecryptor.decrypt(db_pw);
            }catch(Exception e){
                // the password is used as is when it cannot be decrypted
            }
            
            db_schema = tmpinfo.getProperty("ems.db.schema");
            // `Double.valueOf` throws when one of these properties is missing, which ends `init`
            // before `initDaemonAndServerInfo` runs.
            warning_hdd_percent = Double.valueOf(prop.getProperty("warning.hdd.percent"));
			max_db = Double.valueOf(prop.getProperty("max.db"));
			warning_db_percent = Double.valueOf(prop.getProperty("warning.db.percent"));
		}
		
		if(log.isDebugEnabled()) {
			log.debug("SYSTEM CHECK TASK INIT...");
		}
		
		initDaemonAndServerInfo();
    }
	
	public static boolean canUpdateServerInfo() {
		return "server".equals(analysis_type);
	}
	
	/**
	 * Always upserts the daemon row; in server mode it then adds capacity, warning thresholds and
	 * current free space, and upserts the server row on the same statement. Failures are logged
	 * and not rethrown, and the finally block closes the statement and then the connection.
	 */
	private static void initDaemonAndServerInfo() {
		eMsConnection connection = null;
		eMsStatement stmt = null;
		try {
			Properties prop = new Properties();
	    	prop.setProperty("SERVER_ID", server_id);
	    	prop.setProperty("DAEMON_ID", daemon_id);
	    	prop.setProperty("DAEMON_NAME", daemon_name);
	    	prop.setProperty("DAEMON_TYPE1", daemon_type1);
	    	prop.setProperty("DAEMON_TYPE2", daemon_type2);
	    	
	    	String execDaemonQuery = StringConvertUtil.ConvertString( QUERY_UPSERT_SYSTEM_DAEMON_INFO, prop, "${", "}", true, false);
	    	
	    	connection = ConnectionPool.getConnection();
	    	
	    	stmt = connection.createStatement();
	    	stmt.executeUpdate(execDaemonQuery);
	    	
	    	if( canUpdateServerInfo() ) {
	    		// The server name is filled with the server id.
	    		prop.setProperty("SERVER_NAME", server_id);
	    		
	    		long totalHdd = GetMaxHddSpace( hdd_path );
	    		prop.setProperty("MAX_HDD", String.valueOf(totalHdd) );
	    		// Warning level is a share of total space, e.g. 500000 MB at 80 gives "400000.0".
	    		prop.setProperty("WARNING_HDD", String.valueOf(totalHdd * warning_hdd_percent/100));
	    		prop.setProperty("MAX_DB", String.valueOf(max_db) );
	    		prop.setProperty("WARNING_DB", String.valueOf(max_db * warning_db_percent/100));
	    		prop.setProperty("HDD_PATH", hdd_path);
                prop.setProperty("CURRENT_HDD", String.valueOf(GetFreeHDDSpace( hdd_path )) );
	    		prop.setProperty("CURRENT_DB", String.valueOf(GetDBSpace(db_type, db_url, db_id, db_pw)));
                
	    		String execServerQuery = StringConvertUtil.ConvertString( QUERY_UPSERT_SYSTEM_SERVER_INFO, prop, "${", "}", true, false);
	    		stmt.execute(execServerQuery);	    	
	    	}
		} catch (Exception e) {
			log.error("error", e);
		}  finally {
			if(stmt != null) 			stmt.close();
			if(connection != null) 		connection.close();
		}
		
	}
	
	@Override
	public void execute_initiate() throws Exception {
		setName("SystemCheck_at_".concat(Cal.getSerialDate()));
		EMS_CONNECTION = ConnectionPool.getConnection();
		__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(" Request Connection Error");
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			// The statement is recycled before its connection.
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}
	
	@Override
	public void execute() throws Exception {
		check_system();
	}
	
	/**
	 * Synchronized so that runs on the same instance do not interleave their shifts of `c`.
	 */
	private synchronized void check_system() throws Exception {
		c = Calendar.getInstance(); // the log cutoff counts back from this run, not from the task's creation
		Properties SYSTEM_INFO = new Properties();
        SYSTEM_INFO.setProperty("SERVER_ID", server_id);
        SYSTEM_INFO.setProperty("DAEMON_ID", daemon_id);
        
        // Server mode refreshes current free disk and database space before the daemon figures are
        // gathered.
        if( canUpdateServerInfo() ) {
        	log.debug(" is "+"GetFreeHDDSpace"+" method  START...");
        	long freeHdd = GetFreeHDDSpace( hdd_path );
        	log.debug(" is "+"GetFreeHDDSpace"+" method  END...");
        
        	log.debug(" is "+"GetDBSpace"+" method  START...");
        	long freeDb = GetDBSpace( db_type, db_url, db_id, db_pw );
        	log.debug(" is "+"GetDBSpace"+" method  END...");
        	
	        SYSTEM_INFO.setProperty("CURRENT_HDD", String.valueOf(freeHdd));
	        SYSTEM_INFO.setProperty("CURRENT_DB", String.valueOf(freeDb));

	        String execServerQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_SERVER_INFO, SYSTEM_INFO, "${", "}", true, false);
	        log.debug(" is "+"UPDATE SERVER QUERY ..." + execServerQuery);
	        __SELECT_STATEMENT__.executeUpdate(execServerQuery);         
        }
		
        // Only the first returned row is read; it supplies one delete cycle per configured log
        // path.
        String exceLogStateQuery = StringConvertUtil.ConvertString(QUERY_SELECT_SYSTEM_DAEMON_INFO, SYSTEM_INFO,"${", "}", true, false);
        log.debug("is "+"SELECT LOG FILE INFO QUERY ..."+exceLogStateQuery);
        eMsResultSet resultSet = null;
        
        resultSet = __SELECT_STATEMENT__.executeQuery(exceLogStateQuery);
        
        resultSet.next();
        
        long totalSize = 0L;
        int deleteCycle;
        long logSize = 0;
        log.info(" LogFileSizeCheckTask "+" Start...");
        for(String fileName : pathMap.keySet()) {
        	logSize = 0;
        	// For key "mail_log" this reads column MAIL_LOG_DELETE_CYCLE; a null or non-numeric
        	// value throws and stops the run before the daemon update.
        	deleteCycle = Integer.parseInt(resultSet.getString(fileName.toUpperCase() + "_DELETE_CYCLE"));
        	logSize = check_daemon_file_size(pathMap.get(fileName), deleteCycle);
        	log.debug(fileName.toUpperCase() + "_LOG_SIZE : " + logSize);
        	SYSTEM_INFO.setProperty(fileName.toUpperCase() + "_DATA", String.valueOf(logSize));
        	
        	totalSize += logSize;
        }
        
        // Sum in bytes of every counted log file across all paths.
        SYSTEM_INFO.setProperty("TOTAL_DATA", Long.toString(totalSize));
        
        String execDaemonQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_DAEMON_INFO, SYSTEM_INFO,"${", "}", true, false);
        log.debug(" is "+"UPDATE DAEMON QUERY ..."+execDaemonQuery);
        __SELECT_STATEMENT__.executeUpdate(execDaemonQuery);
          
        log.info(" LogFileSizeCheckTask "+" End...");
	}
	
	/**
	 * Free space in whole megabytes by integer division, e.g. 5368709120 bytes gives 5120; returns
	 * 0 when the lookup throws.
	 */
	public static long GetFreeHDDSpace( String path )
    {
        long freeSpace = 0L;
        try {
            File TEMP_FILE = new File( path );
            freeSpace = TEMP_FILE.getFreeSpace() / 1024L / 1024L;                
        } catch( Exception e ) {
            log.error( "hdd free space error" , e );
        }
        return freeSpace;
    }
	
	/**
	 * Same conversion as `GetFreeHDDSpace`, but over the volume's total size.
	 */
	public static long GetMaxHddSpace( String path )
    {
        long freeSpace = 0L;
        try {
            File TEMP_FILE = new File( path );
            freeSpace = TEMP_FILE.getTotalSpace() / 1024L / 1024L;                
        } catch( Exception e ) {
            log.error( "hdd max space error" , e );
        }
        return freeSpace;
    }
    
    /**
     * Opens its own JDBC connection outside the pool and closes it in finally. Only "mssql" and
     * "mysql" produce a figure; "oracle", any other type, and errors such as a null type all
     * return 0.
     */
    public static long GetDBSpace( String DB, String url, String id, String pw )
    {
        long rtn  = 0;
        Connection con = null;
        CallableStatement cstmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";
                
        try {
            con = DriverManager.getConnection(url, id, pw);
         
            if(DB.equalsIgnoreCase("mssql"))
            {
                cstmt = con.prepareCall("{call sp_spaceused}");
                rs = cstmt.executeQuery();
                if (rs.next())
                {
                    // The second column of sp_spaceused is text; spaces, commas and "MB" are
                    // stripped before parsing, e.g. "1,234.56 MB" becomes 1234.
                    rtn = (int)Float.parseFloat(rs.getString(2).replaceAll("MB", "").replaceAll(" ","" ).replaceAll(",","")); 
                }
            }
            else if(DB.equalsIgnoreCase("oracle"))
            {
            	// Oracle space is not collected
            }
            else if(DB.equalsIgnoreCase("mysql"))
            {
				stmt = con.createStatement();
				query = query + "SELECT";
				query = query + " SUM(data_length+index_length) used_MB";
				query = query + ", SUM(data_free) free_MB";
				query = query + "       ,(SUM(data_length+index_length)+SUM(data_free)) total_MB";
				query = query + "  FROM information_schema.tables";
				// The schema name is placed straight into the query text.
				query = query + " WHERE table_schema = '" + db_schema + "' ";
                
				rs = stmt.executeQuery(query);
                while (rs.next()) 
                {
                	rtn += rs.getLong("free_MB");
                }
                
                // Sums free_MB over the returned rows, then divides by 1024 twice, e.g. 2097152
                // becomes 2.
                rtn = rtn / 1024L / 1024L;
            }
        } catch(Exception e) {
            log.error("DB space error",e);
        } finally {
            if ( rs != null )    try {    rs.close();    } catch ( Exception e ) {    }
            if ( cstmt != null )    try {    cstmt.close();    } catch ( Exception e ) {    }
            if ( stmt != null )    try {    stmt.close();    } catch ( Exception e ) {    }
            if ( con != null )    try {    con.close();    } catch ( Exception e ) {    }
        }
        
        return rtn;
    }
    
    /**
     * Sums user_free_space bytes and converts to megabytes; returns 0 for a null connection or on
     * error, and leaves closing the connection to the caller.
     */
    public static long GetOracleDBSize( Connection con )
    {
        if(con == null) return 0;
        long rtn = 0;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select sum(bytes) from user_free_space");
            while (rs.next()) 
            {
            	rtn += rs.getLong(1);
            }
            rtn = rtn / 1024L / 1024L;
        } catch(Exception e) {
            log.error(e.getMessage());
        } finally {
            if ( rs != null )    try {    rs.close();    } catch ( Exception e ) {    }
            if ( stmt != null )    try {    stmt.close();    } catch ( Exception e ) {    }
        }
        return rtn;
    }
	
	/**
	 * Returns the bytes of files under the path last modified before the cutoff day, which is
	 * `cycle` days before `c`.
	 */
	public long check_daemon_file_size(String path, int cycle){
		long logFileSize = 0;
		
		log.debug("target-path : " + path);
		log.debug("target-cycle : " + cycle);

		// Moving back `cycle` days gives the cutoff; with cycle 7, files from the last seven days
		// plus today are not counted.
		c.add(Calendar.DAY_OF_MONTH, -(cycle)); 

		// As a yyyyMMdd integer, the cutoff compares in date order with plain integer comparison.
		int lastDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
		
	    logFileSize = get_file_size(path, lastDate);
	    
	    // Moving forward again restores `c`, so the next path counts back from the same day and
	    // not from an earlier cutoff.
	    c.add(Calendar.DAY_OF_MONTH, cycle);
	    
	    return logFileSize;
	}	
	
	/**
	 * Recursive directory walk. A path that is not a directory gives 0, and subdirectories use the
	 * same cutoff. Any exception, including a null listing, is logged, and the total gathered so
	 * far is returned.
	 */
	private long get_file_size(String path, int lastDate) {
		long logFileSize = 0;
		int modifyDate;
		File file = null;

		try {
			file = new File(path);
			
			if( !file.isDirectory() ) {
				return 0;
			}
			
			File[] fileList = file.listFiles();
			for(File f:fileList){
				if(f.isFile()){
	              // 파일의 마지막 수정 날짜를 가져옴
	              
		          modifyDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(f.lastModified())));
		          
		          // Only files modified strictly before the cutoff day count; files from the
		          // cutoff day itself are skipped.
		          if(modifyDate < lastDate) {
		        	  log.debug("lastDate : " + lastDate);
		        	  log.debug("modifyDate : " + modifyDate);
		        	  logFileSize += f.length();
		          }
		          
		        // 폴더라면 하위파일까지 가져오기 위해 재귀함수 호출
				} else {
					logFileSize += get_file_size(path + "/" + f.getName(), lastDate);
				}
			}
		} catch(Exception e) {
            log.error("get_file_size error");
		}
		return logFileSize;
	}

}
