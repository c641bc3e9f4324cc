/*
 * Reads a list of spool files one after another, and can first re-filter them against a deny
 * check. The static init(Object) stores the subclass name and the database and path settings in
 * static fields shared by all instances. getInstance creates a subclass through reflection.
 * setTaskProp should come before init(base, files): compressed files are unzipped there, and when
 * the task's settings ask for re-filtering, each spool is moved to a backup folder and rewritten
 * without denied members, and the counts go to the database. The first file is then opened in
 * innerReader, and subclasses implement next/check and call check_next to move to the next file.
 */
package venus.spool.common.popper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.io.eMsFileReader;
import pluto.util.StringUtil;

public abstract class Popper
{
	private static final Logger log = LoggerFactory.getLogger(Popper.class);
	/**
	 * Set by init(Object) and read by getInstance. If init(Object) was never called, Class.forName
	 * gets null and getInstance returns null.
	 */
	private static String class_name = null;
	/**
	 * Per-instance task settings. init reads SEND_STATE, REDENY_FLAG, MAIL_KIND and POST_ID from
	 * it, and remakeSpoolFile reads POST_ID and CHANNEL_TYPE.
	 */
	private Properties task_prop = null;
	private static String db_driver = "";
	private static String db_url    = "";
	private static String db_id = "";
	private static String db_pw = "";
	/**
	 * Folders relative to base: originals are moved into the backup one, and denied lines are
	 * written into the filter one.
	 */
	private static String filter_backup_path = "";
	private static String spool_filter_path = "";
	private static String server_id = "";
	/**
	 * SEND_STATE value that, together with REDENY_FLAG "Y", turns on re-filtering in init.
	 */
	private static String R_STATE = "20";
	/**
	 * Zero-based field index in a pipe-separated spool line. The member id is the 13th field (M_ID,
	 * StandardSpoolAnalyzer), so each line needs at least 13 fields.
	 */
	private static int MEMBER_ID_POINT =  12 ;
	/**
	 * Summed by remakeSpoolFile over every file in one init call, written to the schedule info,
	 * then reset to 0.
	 */
	private int total_deny_cnt = 0;

   	/**
	 * 내부에 ${} 같은걸 추가해야 하는 경우용
	 * @param tmpBuffer 길이가 넉넉한 StringBuffer
	 * @param src 대상이 되는 원본 스트링
	 * @param map 대체할때 참고할 properties
	 * @param start 프로퍼티 네임 시작 캐릭터
	 * @param end 프로퍼티 네임 끝 캐릭터
	 * @param query 값의 ' 를 '' 로 바꿀지 여부
	 * @param empty 빈필드를 어떻게 할까.. empty인 경우 start+end 즉 ${} 으로 둘러싼다
	 */
	public static final void ConvertString(StringBuffer tmpBuffer, String src, Properties map, String start, String end, boolean query, boolean empty ) {
		if( src == null ) return;
		if( map == null ) {
			tmpBuffer.append(src);
			return;
		}
		int idx1 = 0;
		int idx2 = 0;
		int idx3 = 0;
		String key = null;
		Object value = null;
		for( ; ; )
		{
			// idx3 marks the end of the last placeholder consumed. Example: src "A @{X} B", start
			// "@{", end "}", X=1 gives "A 1 B".
			idx1 = src.indexOf(start, idx3);
			if( idx1 < 0 ) break;
			idx2 = src.indexOf(end, idx1+start.length());
			// A start token with no closing end ends the loop, and the rest, token included, is
			// copied unchanged by the final append.
			if( idx2 < 0 ) break;
			key = src.substring( (idx1+start.length()) , idx2 );
			value = map.getProperty( key );

			tmpBuffer.append(src.substring(idx3, idx1));
			// An unknown key is written back as start+key+end when empty is true, and dropped
			// otherwise.
			if( value == null ) {	// 매칭되는 키워드를 찾을 수 없다면..
				if( empty ) {
					tmpBuffer.append(start);
					tmpBuffer.append(key);
					tmpBuffer.append(end);
				}
			} else {
				// For query text, single quotes are doubled, so the value O'Neil becomes O''Neil.
				if( query )
					ConvertString(tmpBuffer, value.toString(), "'","''");
				else
					tmpBuffer.append(value.toString());
			}
			idx3 = idx2 + end.length();
		}
		// 끝부분 복사
		tmpBuffer.append(src.substring(idx3));
	}

	/**
	 * Appends source with every target replaced by dest. Example: "a'b" with "'" to "''" gives
	 * "a''b".
	 */
	public static final void ConvertString(StringBuffer tmpBuffer, String source, String target, String dest) {
		if( source == null ) return;
		int idx1 = 0;
		int idx2 = 0;
		for( ; ; ) {
			idx1 = source.indexOf(target, idx2);
			if( idx1 < 0 ) {
				tmpBuffer.append(source.substring(idx2));
				break;
			}
			tmpBuffer.append(source.substring(idx2, idx1));
			tmpBuffer.append(dest);
			idx2 = idx1 + target.length();
		}
	}

	public void setTaskProp(Properties prop)
	{
		this.task_prop = prop;
	}

	/**
	 * prop must be a Properties. Creating target.class once here makes a bad class name throw at
	 * startup, while getInstance would only return null. All settings are static, so one
	 * configuration serves every instance.
	 */
	public static synchronized void init(Object prop) throws Exception{
		Properties tmp = (Properties)prop;
		class_name = tmp.getProperty("target.class");
		Class.forName(class_name).newInstance();	

    	db_driver = tmp.getProperty("db.driver");
    	db_url    = tmp.getProperty("db.url");
    	db_id     = tmp.getProperty("db.id");
    	db_pw     = tmp.getProperty("db.pw");
    	filter_backup_path = tmp.getProperty("back.spool.path");
		spool_filter_path = tmp.getProperty("spool.filter.path");
		server_id = tmp.getProperty("server.id");
    }

	/**
	 * Each call returns a new subclass object from its no-argument constructor, or null on any
	 * reflection failure.
	 */
	public static synchronized Popper getInstance(){
		Popper instance = null;
		try{
			instance = (Popper)Class.forName(class_name).newInstance();
		}
		catch(Exception e){
			return null;
		}
		return instance;
	}

	/**
	 * Reader over files[file_index]. It is replaced by check_next and released by close.
	 */
	protected eMsFileReader innerReader = null;
	protected String dir = null;
	protected String[] files = null;
	protected int file_index = 0;

	protected Popper(){}

	/**
	 * Wraps a single path in an array so the array overload does the work.
	 */
	public void init(String base, String file) throws Exception{
		String[] files = new String[1];
		files[0] = file;
		init(base, files);
	}
	
	/**
	 * Reads the backup copy line by line and takes field MEMBER_ID_POINT of the '|'-split line as
	 * the member id. If the first column of the query's result is "0", the member is denied. Other
	 * lines are written back to spool_path, so later reading sees the filtered file. Denied lines
	 * go to the filter folder and their list-table row is updated. Each line is written with CRLF.
	 */
	public void remakeSpoolFile(	Connection 	conn, 			// 발송DB conn
							eMsConnection 	EMS_CONNECTION,	// Temps conn
							String 			base_path, 		// spool기본path
							String 			spool_name, 	// spool file 명
							String 			spool_path, 	// 다시 쓸 spool file full path
							String 			spool_back_path,// 백업된 원본 spool 경로
							String			query			// 회원id로 deny여부 체크하는 쿼리   
							) throws SQLException 
	{
		FileReader fr = null;
		try {
			fr = new FileReader(spool_back_path);
		}
		catch (FileNotFoundException e) {
			log.error(" [ File not found Exception ] "+e.toString());
		}
		BufferedReader br = new BufferedReader(fr);

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;			// 수신거부 아닌 대상
		FileOutputStream filter_fos = null;
		OutputStreamWriter filter_osw = null; 	// 수신거부 대상

		// Example: base "/d", spool_filter_path "flt", spool_name "a.txt" gives "/d/flt/a.txt".
		String filter_full_path = base_path+"/"+spool_filter_path+"/"+spool_name;
		try {
			fos = new FileOutputStream(spool_path);
			osw = new OutputStreamWriter(fos);
			filter_fos = new FileOutputStream(filter_full_path); 
			filter_osw = new OutputStreamWriter(filter_fos);
		}
		catch (FileNotFoundException e1) {
			log.error("file not found error",e1);			
			try { br.close(); if (fos != null) fos.close(); } catch (IOException e) {}
			throw new SQLException(e1.toString(), e1);
		}

		String line = "";
		ResultSet rs = null;
		String checkDeny = "";
		String[] spool_info = null;
		String member_id = "";

		PreparedStatement	pstmt 					= null;
		eMsPreparedStatement	listtable_update	= null;

		// 리스트table 업데이트용 쿼리
		String updateListQuery = "";
		// Substitution happens in two stages. @{LIST_TABLE} is filled here by ConvertString, and
		// ${...} placeholders are left for eMsPreparedStatement to fill from each member's prop.
		updateListQuery 	= SqlManager.getQuery("ReFilter", "QUERY_UPDATE_ERRORCODE_LISTTABLE");

		Properties prop = new Properties();
		String post_id	= task_prop.getProperty("POST_ID").trim();		
		String list_table = "";
		// The table suffix is characters 4 and 5 of POST_ID, so a POST_ID of "ABCD07X" with
		// channel EM gives TMS_EMAIL_LIST_07. Any other channel leaves the table name empty.
		if (task_prop.getProperty("CHANNEL_TYPE").equals("EM"))   // 이메일 채널
			list_table = "TMS_EMAIL_LIST_"+post_id.substring(4,6);
		else if (task_prop.getProperty("CHANNEL_TYPE").equals("SM")) // sms 채널
			list_table = "TMS_SMS_LIST_"+post_id.substring(4,6);
		prop.setProperty("LIST_TABLE", list_table);

		StringBuffer buffer = new StringBuffer(512);
		buffer.setLength(0);

		// empty is false, so @{...} keys not found in prop are removed rather than kept.
		ConvertString(buffer,updateListQuery, prop, "@{", "}", false, false);
		updateListQuery =  buffer.toString();
		log.debug("[DENY_UPDATE_QUERY]"+updateListQuery);
		
		int updateCnt = 0;
		int total_cnt = 0;	//전체건수
		int send_cnt = 0;	//발송대상 건수
		int deny_cnt  = 0;	//수신거부 건수
		int result_update = 0;

		try {
			while ( (line = br.readLine()) != null ) // 메일 스풀 라인에서..
			{
				if(log.isDebugEnabled()) log.debug("dbg0831 =="+">"+line);	                                  

				spool_info = line.split("\\|");
				member_id = spool_info[MEMBER_ID_POINT];
				// Prepared on the first line and reused for every later line, with only its
				// parameter reset.
				if (pstmt == null) pstmt = conn.prepareStatement(query); // 수신거부 체크
				pstmt.clearParameters();
				pstmt.setString(1, member_id); // member_id로 deny 체크
				rs    = pstmt.executeQuery();

				// The query must return one row per member. Only the first column of that row is
				// read.
				rs.next();
				checkDeny = rs.getString(1);

				if(log.isDebugEnabled()) log.debug("[member_id]"+member_id+"[checkDeny]"+checkDeny);
				// Any value other than "0", including null, keeps the line for sending.
				if(!"0".equals(checkDeny)) { // 수신거부 아닌 케이스 정상발송 처리
					osw.write(line+"\r\n");
					osw.flush();
					send_cnt++;
				}
				else {
					// prop is cleared so LIST_TABLE from earlier does not stay in it. Only
					// MEMBER_ID and POST_ID feed the ${} placeholders.
					prop.clear();	
					prop.setProperty("MEMBER_ID", member_id);
					prop.setProperty("POST_ID", post_id);

					// Prepared on the first denied line only, so a file with no denied members
					// never prepares it.
					if (listtable_update == null) {
						try {
							listtable_update	= EMS_CONNECTION.prepareStatement(updateListQuery,"${","}");
						}
						catch(Exception e) {
							log.error("Exception", e);
							log.error(e.getMessage());
							throw e;
						}
					}
					if(log.isDebugEnabled()) log.debug("member_id =="+">"+member_id);	                                  
					result_update = listtable_update.executeUpdate(prop);
				
					//재수신거부처리 대상 파일에 대한 백업처리를 위해 동일하게 file write하고...
					filter_osw.write(line+"\r\n");
					filter_osw.flush();
					deny_cnt++ ;
				}
				total_cnt++;
					if(rs != null ){
						rs.close();
					}
			}
			// Added only after the whole file has been read without an exception.
			total_deny_cnt = total_deny_cnt+ deny_cnt;
			
		}catch (IOException e) {
			log.error("IOException", e);
			log.error(" [ File Read Fail _io] "+e.toString());
			throw new SQLException(e.toString(), e);
		}
		catch (SQLException se) {
			log.error("SQLException", se);
			log.error(" [ File Read Fail _sql] "+se.toString());
			throw se;
		}
		catch (Exception e) {
			log.error("Exception", e);
			log.error(" [ Exception] "+e.toString());
			throw new SQLException(e.toString(), e);
		}finally {
 				try{
					if (filter_fos != null) filter_fos.close();
				}catch(IOException e){
 				log.error("error",e);
 			}
 			try{
				if (filter_osw != null) filter_osw.close();
			}catch(IOException e){
 				log.error("error",e);
			}
			
				try{ if (fos != null)    fos.close();    }catch(IOException e){
 				log.error("error",e);
 			}
				try{ if (osw != null)    osw.close();    }catch(IOException e){
 				log.error("error",e);
 			}

				try{ if (fr != null)     fr.close();     }catch(IOException e){
 				log.error("error",e);
 			}
				try{ if (fr != null)     br.close();     }catch(IOException e){
 				log.error("error",e);
 			}

				try{ if (rs != null)     rs.close();     }catch(SQLException e){}
				try{ if (pstmt != null) 
												 {pstmt.close();
													pstmt=null;} }catch(SQLException e){}

				if (listtable_update != null) 
												 {listtable_update.close();
													listtable_update=null;}
		}
		log.debug("[spool_path]"+spool_path+"[total_cnt]"+total_cnt+"[send_cnt]"+send_cnt+"[deny_cnt]"+deny_cnt);
	}
	/**
	 * An empty array throws NoSpoolFileException. Closing a previous reader lets one instance be
	 * initialized again.
	 */
	public void init(String base, String[] files) throws Exception{
		boolean queue_yn = false;
		if(files.length < 1 ){
			throw new NoSpoolFileException("NO Files");
		}

		if(innerReader != null){
			close();
		}

		int files_cnt = files.length; 
		String[] convert_files = new String[files_cnt]; 
		for(int i = 0; i < files_cnt; i++){
			// Compressed files are unzipped into base. If unzipping fails, the original path is
			// kept.
			if(ZipFileManager.isCompressed(files[i])){
				try{
					convert_files[i] = ZipFileManager.unZip(files[i], base, true);
				}catch(Exception ex){
					log.error(" Unzip Error "+ex.toString());
					convert_files[i] = files[i];
				}
			}else{
				convert_files[i] = files[i];
			}
			// A path containing "mqueue" after its first character marks a queue run, and
			// re-filtering is skipped for it.
			if(convert_files[i].indexOf("mqueue") > 0){
				queue_yn = true;
			}
		}//end of for
		String rstate = "";
		String redeny = "";

		if(queue_yn){
			rstate = "";
			redeny = "N";
		}else if(task_prop != null ){
			rstate = task_prop.getProperty("SEND_STATE","").trim();
			redeny = task_prop.getProperty("REDENY_FLAG","").trim(); 

			if(	R_STATE.equals(rstate) && "Y".equals(redeny)) 
			{
				String mail_kind = task_prop.getProperty("MAIL_KIND","").trim(); 
				if("A".equals(mail_kind) || "B".equals(mail_kind)){
					Connection      deny_conn = null;
					eMsConnection	EMS_CONNECTION =  null;
	        		File ori_spool = null;
	        		File rename_spool = null;
	        		String query = "";
	        		String spool_path = "";
	        		String spool_name = "";
	        		eMsPreparedStatement	UPDATE_TYPE_97_SCHD_INFO = null; // 97 droperror 건수 업데이트
					try{
						String sql = "";
						// Deny checks go over a direct JDBC connection built from the static
						// settings, while list and schedule updates go over a pooled connection.
						Class.forName(db_driver).newInstance();
						deny_conn         =  DriverManager.getConnection(db_url, db_id, db_pw);
						EMS_CONNECTION  	=  ConnectionPool.getConnection();
			     		if("A".equals(mail_kind)){
			                query        = SqlManager.getQuery("ReFilter", "QUERY_SELECT_DENY_COUNT_PERIOD");
			            } else if("B".equals(mail_kind)){
			                query        = SqlManager.getQuery("ReFilter", "QUERY_SELECT_DENY_COUNT_ADVERTISE");
			            }

			            for(int i = 0; i < convert_files.length; i++){
			            	ori_spool = new File(convert_files[i]);
			            	// spool_path ends just before the slash of the last "spool/". Example:
			            	// "/x/spool/a.dat" gives "/x/spool", and spool_name is "a.dat".
			            	spool_path = convert_files[i].substring(0,convert_files[i].toString().lastIndexOf("spool/")+5);
			            	spool_name = convert_files[i].substring(convert_files[i].toString().lastIndexOf("/")+1,convert_files[i].toString().length());

			            	// base is replaced once here and later also becomes this.dir.
			            	if (StringUtil.isNull(base))  // base 미지정 시 spool 파일의 경로를 사용
	        				{
	        					base = spool_path;
	        				}
	        				rename_spool =  new File(base+"/"+filter_backup_path+"/"+spool_name);
			            	boolean fileRename = ori_spool.renameTo(rename_spool); 
			            	if (!fileRename) {
			                    log.error("File name rename failed");
			            	}
				        	// If the original still exists after the rename, processing stops, so
				        	// the spool is never rewritten while it is still in place.
				        	if (ori_spool.exists() == true) {
				        		throw new Exception("[ERROR][RENAME][FILE EXIST]"+convert_files[i]);
				        	}

				        	// Rebuilds the spool at its original path from the copy just moved to
				        	// the backup folder.
				        	remakeSpoolFile(deny_conn, EMS_CONNECTION, base, spool_name, convert_files[i], base+"/"+filter_backup_path+"/"+spool_name,query);
			            }

						// 재수신거부(97) 건수를 스케줄 정보에 업데이트
			     		String QUERY_UPDATE_FILTER_CNT_SCHD_INFO 		= SqlManager.getQuery("ReFilter", "QUERY_UPDATE_FILTER_CNT_SCHD_INFO");		     		
			     		UPDATE_TYPE_97_SCHD_INFO = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_FILTER_CNT_SCHD_INFO, "${","}");
			     		Properties prop = new Properties();
			     		String postId = task_prop.getProperty("POST_ID");
			     		if (postId.length() >= 13) postId = postId.substring(0,13);
			     		prop.setProperty("POST_ID",task_prop.getProperty("POST_ID"));
			     		prop.setProperty("TYPE_97_ERROR", String.valueOf(total_deny_cnt));
			     		prop.setProperty("SERVER_ID", server_id);
			     		total_deny_cnt = 0;
			     		UPDATE_TYPE_97_SCHD_INFO.executeUpdate(prop);
					} catch(Exception e){
					  	log.error("[ERROR][reDenyFilter]",e);
					  	throw e;
					}finally{
						if(deny_conn != null){ 
						       try{deny_conn.close(); deny_conn     = null; }catch(Exception e){}
						}
						if (EMS_CONNECTION != null) { 
							  try{EMS_CONNECTION.recycle() ; EMS_CONNECTION = null; }catch(Exception e){}
						}
						if (UPDATE_TYPE_97_SCHD_INFO != null) { // 97 droperror 건수 업데이트
							UPDATE_TYPE_97_SCHD_INFO.close();
							UPDATE_TYPE_97_SCHD_INFO = null;
						}
					}
				} else {
					if(log.isDebugEnabled()) log.debug("[SKIP reDenyFilter][POST_ID]"+task_prop.getProperty("POST_ID")+"[mail_kind]:"+mail_kind);
				}
			} else {
				if(log.isDebugEnabled()) log.debug("[SKIP reDenyFilter][POST_ID]"+task_prop.getProperty("POST_ID")+"[rstate]:"+rstate+"[rstate]:"+redeny);
			}
		}
		// Holds the converted (unzipped) paths, which are also what getFiles returns.
		this.files = convert_files;
		if(!queue_yn && task_prop != null){
			if(log.isDebugEnabled()) log.debug("[convert_files][POST_ID]"+task_prop.getProperty("POST_ID")+"[convert_files]:"+Arrays.toString(convert_files));
			if(log.isDebugEnabled()) {
				for(int i=0;i < this.files.length;i++){
					log.debug("[POST_ID]"+task_prop.getProperty("POST_ID")+"[this.files]"+i+":"+this.files[i]);
				}
			}
		}
		
		this.dir = base;
		this.file_index = 0;
		this.innerReader = new eMsFileReader(this.files[0]);
	}

	/**
	 * Every element of the list must be a String, or the cast throws.
	 */
	public void init(String base, List file) throws Exception{
		String[] files = new String[file.size()];
		for(int i=0; i < file.size(); i++ ){
			files[i] = (String)file.get(i);
		}
		init(base, files);
	}

	/**
	 * The post-increment compares the old index. With 3 files: 0 goes to 1 (true), 1 goes to 2
	 * (true), and 2 gives false, although the index still moves to 3. On true, the current reader
	 * is closed and the next file is opened.
	 */
	protected boolean check_next()throws Exception{
		if(file_index++ > files.length-2 ){ return false; };
		innerReader.close();
		if(log.isDebugEnabled()) log.debug("dir=["+dir+"] // file=["+files[file_index]+"]");

		if(log.isDebugEnabled()) log.debug("dir=["+dir+"] // file=["+files[file_index]+"]");
		innerReader = new eMsFileReader(files[file_index]);
		return true;
	}

	/**
	 * Errors from the reader are ignored. innerReader is set to null so init does not close it a
	 * second time.
	 */
	public void close(){
		try{
			innerReader.close();
		}catch(Exception e){
		}
		innerReader = null;
	}

	public String[] getFiles(){
		return files;
	}

	/**
	 * Subclasses read records from innerReader and call check_next when a file ends.
	 */
	public abstract Object next() throws Exception;
	public abstract boolean check();
}
