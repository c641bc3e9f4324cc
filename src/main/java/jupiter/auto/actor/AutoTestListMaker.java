/*
 * Builds the recipient list for a test send in two file stages. inner_init reads the schedule
 * properties and fixes a work file id, execute_BasicInfoProcess splits SEND_LIST into
 * TEST_MSG_LIST and writes each TEST_QUERY row as a '|' delimited line into a .base file, and
 * execute_DBInsertProcess reads that file back and writes one composed spool line per row and test
 * recipient into an .infoadd file. NEXT_BASE_INFO_FILE_NAME carries the current file from stage to
 * stage and is what getTargetList returns, so the stages must run in that order. The MAPPINGHEADER
 * property written in the first stage is what the second stage uses to parse each line.
 */
package jupiter.auto.actor;

import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.util.Cal;
import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.NoTargetListException;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

/**************************************************************************************************************
 * TEST 발송을 위한 리스트 마련
 *************************************************************************************************************/
public class AutoTestListMaker extends BasicListMaker {

	private static final Logger log = LoggerFactory.getLogger(AutoTestListMaker.class);
	
	protected String LIST_TABLE = null; 
	/**
	 * Header name whose column value is replaced by PWD_STR in every row written to the .base
	 * file.
	 */
	protected String PA = "PWD";
	protected String PWD_STR = "1111111";
	
	/**************************************************************************************************************
	 * init
	 *************************************************************************************************************/
	@Override
	protected void inner_init(Properties prop) throws Exception
	{	
		SCHEDULE_INFO  = prop;
		
		composer = Composer.getComposerInstance(); 
		AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|"); 

		POST_ID = prop.getProperty("POST_ID");
		LIST_TABLE = prop.getProperty("LIST_TABLE");

		setName(POST_ID + "'s TestListMaker");

		// The current time in milliseconds keeps each run's file names apart, e.g. POST_ID "P1" at
		// millis 1700 gives "P1_test_1700".
		WORK_FILE_ID =  POST_ID + "_test_" + System.currentTimeMillis();
		WORKDAY = null; 
		SEQNO = null;	
	}

	/**
	 * Filled from SEND_LIST; each entry becomes the token ID of one spool line for every source
	 * row.
	 */
	protected List<String> TEST_MSG_LIST = new LinkedList<String>();	

	/**
	 * clob 데이타 읽기 함수
	 */

	public static String readClobData(Reader reader) throws IOException {
		// Reads the reader to its end in 1024-char chunks; a null reader yields an empty string.
		StringBuffer data = new StringBuffer();
		char[] buf = new char[1024];
		int cnt = 0;
		if (null != reader) {	
			while ((cnt = reader.read(buf)) != -1) {
				data.append(buf, 0, cnt);
			}
		}
		return data.toString();
	}

	/**
	 * Loads SPOOL_DATA for the schedule's ID from EMS_AUTO_SAMPLING using only the first row. It
	 * returns an empty string when there is no connection or no row, or when any step fails (the
	 * error is logged).
	 */
	protected String getSpoolData() {
		String spool_data = "";
		String lobGetQuery = "";
		String sample_id = "";

		String clobData;
		sample_id = SCHEDULE_INFO.getProperty("ID");

		lobGetQuery = "SELECT SPOOL_DATA FROM EMS_AUTO_SAMPLING WHERE ID=?";

		eMsConnection con = null;

		try {

			// A failed connection is only logged, leaving con null so the query block is skipped.
			con = ConnectionPool.getConnection();

		} catch (Exception e1) {
			log.error("connection error" ,e1);
		}

		PreparedStatement psmt = null;
        ResultSet rs_docs = null;

		try {
			if (con != null) {

				psmt = con.prepareStatement(lobGetQuery);
				psmt.setString(1, sample_id);
				rs_docs = psmt.executeQuery();

				if (rs_docs.next()) {

					clobData = readClobData(rs_docs.getCharacterStream("SPOOL_DATA"));
					// Re-decodes the text by taking its bytes in FILE_SYSTEM_IN_CHAR_SET and
					// reading them as FILE_SYSTEM_OUT_CHAR_SET.
					spool_data = new String(clobData.getBytes(eMsLocale.FILE_SYSTEM_IN_CHAR_SET),
																			 		eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);					
				}

			}

		} catch(Exception e) {
			log.error("error" , e);
		} finally {

			if(rs_docs!=null) { try { rs_docs.close(); } catch(Exception e) { } } 
			if(psmt!=null) 	  { try { psmt.close(); }    catch(Exception e) { } }
			// This pooled connection is recycled, whereas the target connection in
			// execute_BasicInfoProcess_basic is destroyed.
			if(con!=null) 	  { con.recycle();  }     

        } 

        return spool_data;

	}

	@Override
	protected synchronized void execute_BasicInfoProcess() throws Exception {

		// SEND_LIST holds recipients separated by ':', e.g. "a:b" adds two entries.
		String testMsgTo = SCHEDULE_INFO.getProperty("SEND_LIST");
		String[]testList = testMsgTo.split(":");

		for (int i=0; i < testList.length; i++) {
			TEST_MSG_LIST.add(testList[i]);
		}

		// Stops before any query runs when the split leaves no recipients.
		if(TEST_MSG_LIST.isEmpty())
			throw new NoTargetListException("NO TARGET LIST => " + SCHEDULE_INFO.getProperty("SEND_LIST"));

		execute_BasicInfoProcess_basic();
	}
	
	protected synchronized void execute_BasicInfoProcess_basic() throws Exception
	{

		String today = Cal.getDayDate();

		// The .base file sits in a subdirectory named by today's date under TMP_WORKING_DIRECTORY;
		// NEXT_BASE_INFO_FILE_NAME points to it for the next stage.
		LIST_STORE_FILE_NAME =  FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY, today) + "/" + WORK_FILE_ID + ".base";
		openWriter(LIST_STORE_FILE_NAME);
		NEXT_BASE_INFO_FILE_NAME = LIST_STORE_FILE_NAME;
		
		String targetQuery = null;
		eMsConnection targetCon = null;
		eMsStatement stmt = null;
		eMsResultSet rs = null;

		// Cleared first, so a failure before the header is built leaves MAPPINGHEADER empty.
		SCHEDULE_INFO.setProperty("MAPPINGHEADER" , "");
		// Only the first connection info of the list is queried.
		ConnectInfo tmpConnectionInfo = VECTOR_QUERY_LIST_INFO.get(0);
		StringBuffer buffer = new StringBuffer(1024);

		try{

			targetQuery = SCHEDULE_INFO.getProperty("TEST_QUERY");

			targetCon = ConnectionPool.getConnection(tmpConnectionInfo);

			if(log.isDebugEnabled())
			{
				log.debug(".execute_BasicInfoProcess() db url :" + tmpConnectionInfo.getDB_URL());
				log.debug(".execute_BasicInfoProcess() db id :" + tmpConnectionInfo.getDB_UID());
			}

			// 테스트 쿼리로 테스트 정보 추출.
			stmt = targetCon.createStatement();

			if(log.isDebugEnabled()) log.debug(".execute_BasicInfoProcess() exe test_query:" + targetQuery);

			rs = stmt.executeQuery(targetCon.encode(targetQuery));			

			if(log.isDebugEnabled()) log.debug(".execute_BasicInfoProcess() exe query:[OK]");
			
			// Rebuilds the result header into MAPPINGHEADER while recording the 1-based position
			// of the PWD column, e.g. "TMS_M_ID|TMS_M_NAME|PWD" gives pwd_index 3. Without that
			// column pwd_index stays 0, which matches no column.
			String[] header_list = StringUtil.split(rs.getHeaderString() , "|");

			buffer.setLength(0);
			int pwd_index = 0;

			String tempHeader = "";
			for(int i = 1 ; i <= header_list.length ; ++i)
			{	
				tempHeader = header_list[i - 1];

				if(tempHeader.equals(PA))  // PA 가 매핑되어 있다면
				{
					pwd_index = i;
				}

				if(i!=1)  buffer.append("|"); 

				buffer.append(tempHeader);
			}

			SCHEDULE_INFO.setProperty("MAPPINGHEADER" , buffer.toString());
			log.info( "TARGET MAPPINGHEADER : " + SCHEDULE_INFO.getProperty("MAPPINGHEADER") );

			int colcount = rs.getColumnCount();

			boolean appendCheck = false;

			String temp = "";
			while(rs.next())
			{

				buffer.setLength(0);

				temp = rs.getString(1);
       
				// Column 1 is masked only when PWD is the first header.
				if(pwd_index == 1)   // PA 가 첫번째이면
				{
					temp = PWD_STR;
				}
				else 
				{
					temp = rs.getString(1);
				}

				// Each value is trimmed, null becomes "", and DelimConvertor encodes it into the
				// '|' delimited line.
				DelimConvertor.encodeToBuffer(buffer , temp == null ? "" : temp.trim()); 

				// Remaining columns follow the same rule, so a row "u1","name1","x" with pwd_index
				// 3 yields u1|name1|1111111 before encoding.
				for(int count = 2 ; count <= colcount ; ++count)
				{
					buffer.append("|");

					// PA 가 두번째 이상 이면
					if(pwd_index == count)
					{
						temp = PWD_STR;
					}
					else 
					{
						temp = rs.getString(count);
					}

					DelimConvertor.encodeToBuffer(buffer , temp == null ? "" : temp.trim());
				}


				BUFFERED_WRITER.write(buffer.toString());
				BUFFERED_WRITER.newLine();
				// Flushed per row so every line written so far is in the file even if a later row
				// fails.
				BUFFERED_WRITER.flush();

				appendCheck = true;
				
				log.debug("LINE CREATE....");
			}

			// An empty result set is an error; the finally block still closes the writer and the
			// connection.
			if(!appendCheck)  // 레코드가 하나라도 공급되지 못하면 에러 처리
			{
				throw new NoTargetListException("NO TARGET LIST => " + POST_ID);
			}
			
		}
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
        	try { if(rs!=null) rs.close();}  	 catch(Exception e){}
        	try { if(stmt!=null) stmt.close();} catch(Exception e){}
            
        	try { if(targetCon != null) targetCon.destroy();}        catch(Exception e){}
            try{ BUFFERED_WRITER.flush();}    catch(Exception e){}
            try{ if(BUFFERED_WRITER != null)  BUFFERED_WRITER.close();}
            catch(Exception e)
			{ }
        }
	}

	@Override
	protected synchronized void execute_DBInsertProcess() throws Exception
	{
		String this_day = Cal.getDayDate();
		
		// Reads the .base file and writes the .infoadd file; advancing NEXT_BASE_INFO_FILE_NAME
		// makes getTargetList return the .infoadd path after this stage.
		INFO_ADDED_FINAL_FILE_NAME = FileElement.CheckSubDirectory(TMP_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".infoadd";
		if(log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set spool file :" + INFO_ADDED_FINAL_FILE_NAME);
		openWriter(INFO_ADDED_FINAL_FILE_NAME);

		if(log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set source file :" + NEXT_BASE_INFO_FILE_NAME);
		openReader(NEXT_BASE_INFO_FILE_NAME);

		NEXT_BASE_INFO_FILE_NAME = INFO_ADDED_FINAL_FILE_NAME;

		SpoolAnalyzer  spoolAnalyzer = SpoolAnalyzer.getSpoolAnalyzer();

		// Fixed settings for a test send; only token, member ID, member name and mapping change
		// per written line.
		spoolAnalyzer.setSendType("AUTOTEST");
		spoolAnalyzer.setNextSpoolGenerate("N");
		spoolAnalyzer.setLimitDate("19000000");
		spoolAnalyzer.setPostID(POST_ID);
		spoolAnalyzer.setListTable("NOTABLE");
		spoolAnalyzer.setStep(0);

		Map<String,String>headerMap = new HashMap<String, String>();
		String tmpReadLine = null;

		try
		{
			// headerMap is built from the MAPPINGHEADER of the previous stage, which lets each
			// line's values be keyed by column name.
			SpoolHeaderParser.parseSimple(SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", headerMap);

			log.info(" Source File Read Ready ");			

			String engineChannel = SCHEDULE_INFO.getProperty("ENGINE_CHANNEL");

			// Lines shorter than five characters after trimming are skipped.
			while(BUFFERED_READER.ready())
			{
				tmpReadLine = BUFFERED_READER.readLine();

				if(log.isDebugEnabled()) log.debug("engine => "+engineChannel+", read => "+tmpReadLine);

				if(tmpReadLine != null && tmpReadLine.trim().length() >= 5)
				{	

					try
					{		
						// Rows without TMS_M_ID or TMS_M_NAME produce nothing; a failure on one
						// line is logged and reading continues with the next.
						AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, headerMap);
																		
						// 한명이상 받을 수 있으므로 여기서 리스트를 뽑아서 추가해서 만들어주도록....
						if(__TMP_SIMPLE_HASH__.containsKey("TMS_M_ID") && __TMP_SIMPLE_HASH__.containsKey("TMS_M_NAME"))					
						{						
							log.info( " Source==> "+ TEST_MSG_LIST.size() );

							// The counter keeps member IDs distinct per recipient: member "M1"
							// with two recipients becomes "M1_1" and "M1_2".
							int idx = 1;
							for(Iterator<String> iter = TEST_MSG_LIST.iterator(); iter.hasNext(); ) 
							{
								spoolAnalyzer.setTokenID(iter.next().toString()); // 리스트에서 수신 대상 가져옴
								spoolAnalyzer.setMemberID(__TMP_SIMPLE_HASH__.get("TMS_M_ID").toString().concat("_"+idx));  // TMS_M_ID 뒤에 순번을 붙여 구분
								spoolAnalyzer.setMemberName(__TMP_SIMPLE_HASH__.get("TMS_M_NAME").toString());						
								spoolAnalyzer.setMapping(tmpReadLine);

								BUFFERED_WRITER.write(spoolAnalyzer.composeSingleRcptSend());
								
								log.info( " Source==> "+spoolAnalyzer.composeSingleRcptSend() );

								BUFFERED_WRITER.newLine();
                                BUFFERED_WRITER.flush();

                                idx++;
							}

						}

					}
					catch(Exception e)
					{
						log.error("TEST ID/NAME/MSGTO POPUP FAIL", e);
					}
				}
			}

			log.info( " Souce File Read Done " );

		}
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {

			try{if(BUFFERED_READER != null)  BUFFERED_READER.close();}
            catch(Exception e){}

            try{BUFFERED_WRITER.flush();}
            catch(Exception e){}

            try{if(BUFFERED_WRITER != null)  BUFFERED_WRITER.close();}
            catch(Exception e){}

			log.info( " Exit Souce File Read Routine " );
            
        }
	}
    

	/**
	 * No final step is done for test lists.
	 */
	@Override
	protected synchronized void execute_FinalProcess() throws Exception {
	}

	/**
	 * Returns the latest stage file: the .base path after the first stage, the .infoadd path after
	 * the second.
	 */
	@Override
	public Object getTargetList(){ 
		return NEXT_BASE_INFO_FILE_NAME;
	};

	@Override
	protected void updateTaskState(String state) throws Exception {}

	@Override
	protected void deleteCurrentList() throws Exception {}

	@Override
	public String getID()
	{
		// Returns POST_ID as set in inner_init, or null before then.
		return (POST_ID == null) ? null : POST_ID;
	}
}
