/*
 * Writes one spool line per address in the TEST_LIST property instead of loading targets from a
 * table. makeSpoolFile is replaced entirely: it opens a file, feeds each colon-separated address
 * through the shared analyzer, and closes the spool. This skips the parent's list load and its
 * empty-file deletion. setTaskProperty must run first to set WORK_FILE_ID and configure the
 * analyzer.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;
import pluto.util.Cal;
import pluto.util.StringUtil;

/** <code>BulkTestSpoolTask</code> 
 *  대량발송 테스트 발송시 스풀 파일을 작성하기 위해 호출된다.<br>
 *  생성된 구문 스풀파일을 테스트 대상자 리스트로 작성한다.
 * 
 */
public class BulkTestSpoolTask extends SingleTestSpoolTask {
    
	
	private static final Logger log = LoggerFactory.getLogger(BulkTestSpoolTask.class);
 
    public BulkTestSpoolTask()
       		throws Exception {
        		      
        super();
    }

  
	public void setTaskProperty(Properties prop) {	
		
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// The _TEST suffix makes the task id differ from that of the real send for the same post.
		setTaskID(POST_ID.concat("_TEST"));
		setName(POST_ID.concat("_BulkTestSpoolTask"));
		setSeq(TASK_PROPERTY.getProperty("SEQ"));

		WORK_FILE_ID = POST_ID.concat("_bulk_test_").concat(Cal.getSerialDate());

		
		SPOOL_ANALYZER.setSendType("MTEST");
 		SPOOL_ANALYZER.setNextSpoolGenerate("N");
 		// Send type MTEST with a fixed limit date and no next spool marks these lines as test
 		// sends.
 		SPOOL_ANALYZER.setLimitDate("19000101");
 		SPOOL_ANALYZER.setPostID(POST_ID);
 		SPOOL_ANALYZER.setListTable(LIST_TABLE);
 		SPOOL_ANALYZER.setStep(0);
	}
	
    
	/**
	 * TEST_LIST 의 대상자로 테스트 스풀파일을 작성한다.
	 */
	public void makeSpoolFile()
		throws Exception {
		
		String this_day = Cal.getDayDate();
		
		// 스풀파일 생성
		String __WORK_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day)
		                           + "/"+ WORK_FILE_ID + "_test.spool";

		if (log.isDebugEnabled()) { log.debug("spool filename:" + __WORK_FILE_NAME__); }
		
		openSpooler(__WORK_FILE_NAME__);
		
		
		// Example: a:b:c gives three entries; a null or empty result aborts with NO TEST LIST
		// before any line is written.
		List __TARGET_EMAILS__ = StringUtil.toStringList(TASK_PROPERTY.getProperty("TEST_LIST"), ":", new LinkedList());	

		if (__TARGET_EMAILS__ != null && __TARGET_EMAILS__.size() >= 1) {

			Iterator iter = __TARGET_EMAILS__.iterator();
				
			while (iter.hasNext()) {
				
				String _TARGET_EMAIL_ = iter.next().toString();

				// Entries that StringUtil.isError flags are skipped without stopping the loop.
				if (StringUtil.isError(_TARGET_EMAIL_)){
					continue;
				}
			
				SPOOL_ANALYZER.setTokenID(_TARGET_EMAIL_);
				// Every test line uses the address as token and the fixed member id testID.
				SPOOL_ANALYZER.setMemberID("testID");
								
				appendSpooler(SPOOL_ANALYZER.composeMultiRcptSend());
				
			}
		} else {
			throw new RuntimeException("NO TEST LIST...");
		}

		// Registers the file; if every entry was skipped, nothing was appended and the file is not
		// registered.
		closeSpooler();
		
	}
	

    
}
