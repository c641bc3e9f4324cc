/*
 * Writes a send job's target lines into a spool file, optionally zips it, and registers the
 * resulting file list as a SpoolInfo. execute() runs execute_Startup, makeSpoolFile and
 * makeSpoolInfo in that order, then calls execute_Finish with the outcome and rethrows any failure
 * afterwards. makeSpoolFile opens the writer and lets the execute_ListLoad hook feed rows, which
 * subclasses write through appendSpooler, then closes it. Closing records each file name and its
 * URL in two parallel Vectors. The writer, its file names and LIST_APPEND_FLAG are instance state
 * shared by the open, append, close and delete methods, so these must run on one task at a time.
 */
package venus.spool.common.task;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.schedule.Task;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * 발송 스풀 파일을 생성하고 <br>
 * 다음 스케줄 작업 생기는 Task <br>
 */
public abstract class SpoolControlTask extends Task implements Log {

	private static final Logger log = LoggerFactory.getLogger(SpoolControlTask.class);

	/**
	 * Root directory for spool files; closeSpooler strips this prefix plus one separator character
	 * to build the URL, so every spool path must lie under it.
	 */
	public static String SPOOL_WORKING_DIRECTORY 	= null;
	/**
	 * Base URL joined with the path relative to SPOOL_WORKING_DIRECTORY to form each entry of
	 * SPOOL_FILE_URL_LIST.
	 */
	public static String SPOOL_WORKING_URL 			= null;
	/**
	 * Overwritten from spool.limit at class load, falling back to 100000 when the property is
	 * absent.
	 */
	public static int 	SPOOL_LIMIT 			= 100000;
	
	/**
	 * Fallback used by getMappingHeader when the task's MAPPINGHEADER is missing, blank or the
	 * literal text null.
	 */
	public static String DEFAULT_SINGLE_MAPPING_HEADER = null;


	/**
	 * PROPERTY FILE SUCKING...
	 */
	static {
		// Any failure here, such as a non-numeric spool.limit, is logged and then ends the JVM, so
		// bad configuration stops the process at class load rather than at first use.
		try {
			SPOOL_WORKING_DIRECTORY = eMsSystem.getProperty("spool.store.directory");
			SPOOL_WORKING_URL 		= eMsSystem.getProperty("spool.store.url");
			SPOOL_LIMIT 			= Integer.parseInt(eMsSystem.getProperty("spool.limit","100000"));
			DEFAULT_SINGLE_MAPPING_HEADER = eMsSystem.getProperty("default.single.mapping.header");			
        } catch (Exception e) {
        	log.error(e.getMessage());
        	System.exit(1);
        }
	}


	protected String 		POST_ID 				= null;
	protected String 		CHANNEL_TYPE 			= null;
	protected String 		rowid 					= null;
	protected String 		os 						= null;
	protected String 		notiflag 				= null;

	protected boolean 		APPEND_TOTAL_SPOOL 		= false;


	/**
	 * Null until openSpooler runs and again after deleteSpooler; closeSpooler closes the writer
	 * but leaves this reference set.
	 */
	protected eMsFileWriter BUFFERED_SPOOL_WRITER = null;
	/**
	 * Name of the file currently being written; after openNextSpooler it carries a numeric suffix
	 * and differs from the base name.
	 */
	protected String BUFFERED_SPOOL_WRITER_FILE_NAME 		= null;
	/**
	 * Name passed to openSpooler; openNextSpooler appends .N to it so rolled files share one stem.
	 */
	protected String BASE_BUFFERED_SPOOL_WRITER_FILE_NAME 	= null;


	/**
	 * Becomes true on the first appended line after openSpooler; closeSpooler registers the file
	 * only when it is set, and makeSpoolFile deletes the file when it is not.
	 */
	protected boolean 		LIST_APPEND_FLAG 			= false;
	/**
	 * Only the exact text true in spool.compress turns on zipping in closeSpooler.
	 */
	protected boolean 		COMPRESS_FLAG 				= false;

	protected int 			SPOOL_ATTACH_COUNT 			= 0;
	/**
	 * Post-incremented by openNextSpooler, so the first rolled file ends in .0.
	 */
	protected int 			SPOOL_FILE_INDEX 			= 0;


	protected SpoolInfo 	mailSpoolInfo 				= null;

	protected Composer 		composer 					= null;
	protected SpoolAnalyzer SPOOL_ANALYZER 				= null;


	protected eMsFileWriter SPOOL_ERROR_STORE_WRITER 	= null;

	/* Popper Instance */
	protected Popper 		SPOOL_POPPER 				= null;


	/** spooler file */
	protected Vector 		SPOOL_FILE_LIST = new Vector();

	/** spooler file URL */
	protected Vector 		SPOOL_FILE_URL_LIST = new Vector();


	/*
	 ** WORK 파일 아이디 출력
	 */
	protected String WORK_FILE_ID = null;

	/**
	 * 업무별 각각 다른 Mapping Header를 가질수 있도록 처리
	 */
	protected Properties MAPPING_HEADER_INFO 	= null;
	/**
	 * Reported as the last member id by makeSpoolInfo, which turns null or empty into 0.
	 */
	protected String lastSpoolMemberId 			= "0";

	/**
	 * Reported as the total spool size by makeSpoolInfo.
	 */
	protected int addSpoolCount 				= 0;



	public SpoolControlTask()
		throws Exception {

		// Defaults to transaction priority and the default execute interval.
		this(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
	}



	public SpoolControlTask( short priority )
		throws Exception {

		this(priority, Task.DEFAULT_EXECUTE_INTERVAL);
	}


	public SpoolControlTask( short priority, long schedule )
		throws Exception {

		super(priority, schedule);

		// SPOOL_ANALYZER is only configured later, by each subclass's setTaskProperty.
		composer = Composer.getComposerInstance();
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();

		// Gives each task instance its own empty file and URL lists.
		SPOOL_FILE_LIST = new Vector();
		SPOOL_FILE_URL_LIST = new Vector();

		COMPRESS_FLAG = "true".equals(eMsSystem.getProperty("spool.compress"));
	}


	/**
	 * 
	 * @param filename
	 * @throws Exception
	 */
	protected void openSpooler(String filename)
		throws Exception {

		// Closing first registers any previous spool before the writer and names are replaced.
		closeSpooler();

		BUFFERED_SPOOL_WRITER = new eMsFileWriter(filename);
		BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
		BASE_BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
		
		// Reset so that a new file with no lines is neither registered nor kept.
		LIST_APPEND_FLAG = false;
	}


	/**
	 * Spooler를 닫고 새로운 Spooler를 오픈한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	protected String openNextSpooler()
		throws Exception {

		// Registers the current file before rolling over to the next one.
		closeSpooler();

		// Example: base a/b.spool with SPOOL_FILE_INDEX 2 opens a/b.spool.2 and leaves the index
		// at 3.
		BUFFERED_SPOOL_WRITER_FILE_NAME = BASE_BUFFERED_SPOOL_WRITER_FILE_NAME.concat(".").concat(String.valueOf(SPOOL_FILE_INDEX++));
		BUFFERED_SPOOL_WRITER = new eMsFileWriter(BUFFERED_SPOOL_WRITER_FILE_NAME , false);

		return BUFFERED_SPOOL_WRITER_FILE_NAME;
	}
	
	
	protected void appendSpooler(String spool)
		throws Exception {

		// One record per line, flushed after every line so the file on disk holds all lines
		// written before any later failure.
		BUFFERED_SPOOL_WRITER.write(spool);
		BUFFERED_SPOOL_WRITER.newLine();
		BUFFERED_SPOOL_WRITER.flush();

		LIST_APPEND_FLAG = true;
	}

	
	protected void closeSpooler() {
		
		// Flush and close errors are swallowed so the file can still be registered.
		if (BUFFERED_SPOOL_WRITER != null) {
		   	try {
		   		BUFFERED_SPOOL_WRITER.flush();
			} catch(Exception ignore) {
			}

			try {
		  		BUFFERED_SPOOL_WRITER.close();
			} catch(Exception ignore) {
			}
			
			String realFileName = BUFFERED_SPOOL_WRITER_FILE_NAME;

			/* 만약 List를 하나도 찾지 못했다면, */
			if (!LIST_APPEND_FLAG) {
				return ;
			} else {
				// Zip 파일 생성
				if (COMPRESS_FLAG) {
					// Splits at the last slash: for a/b/c.spool, base is a/b and fileName is
					// c.spool; with no slash, base is empty.
					int i = BUFFERED_SPOOL_WRITER_FILE_NAME.lastIndexOf("/");
					String base = i == -1 ? "" : BUFFERED_SPOOL_WRITER_FILE_NAME.substring(0, i);
					String fileName = BUFFERED_SPOOL_WRITER_FILE_NAME.substring(i + 1);				
					try {
						realFileName = ZipFileManager.makeZip(base, fileName, false);
					} catch (Exception ex) {
						// On a zip failure realFileName keeps the plain name, so the unzipped file
						// is registered instead.
						log.error(getName() + " Error while creating zip file - " + BUFFERED_SPOOL_WRITER_FILE_NAME, ex);
					}
				}
			}

			// Example: directory /data/spool, URL base U and file /data/spool/d/x.spool give
			// U/d/x.spool.
			String __SPOOL_FILE_URL_NAME__ = SPOOL_WORKING_URL + "/" + realFileName.substring(SPOOL_WORKING_DIRECTORY.length() + 1);

			// Kept in step: index i of the file list matches index i of the URL list.
			SPOOL_FILE_LIST.addElement(realFileName);
			SPOOL_FILE_URL_LIST.addElement(__SPOOL_FILE_URL_NAME__);

			if (log.isDebugEnabled()) {
			  log.debug(" Spool Registered : " + realFileName);
			}

			if (LIST_APPEND_FLAG) {
				return;
			}

			try {
	        	boolean fileDel = new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
	        	if (!fileDel) {log.error("File deletion failed");};
				BUFFERED_SPOOL_WRITER = null;
			} catch(Exception error) {
			  log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, error);
			}
		}
	}
		
	
	// SPOOL WRITER CONTROL...
	protected void deleteSpooler() {
		
		// Closes the writer and removes its file from disk; a failed delete is only logged.
		if (BUFFERED_SPOOL_WRITER != null) {		  	
			try {
		   		BUFFERED_SPOOL_WRITER.flush();
			} catch(Exception ignore) {
			}

			try {
		  		BUFFERED_SPOOL_WRITER.close();
			} catch(Exception ignore) {
			}

			// Cleared before deleting so a later close or delete call does nothing.
			BUFFERED_SPOOL_WRITER = null;

			try {
	        	boolean fileDel = new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
	        	if (!fileDel) {log.error("File deletion failed");};
			} catch(Exception error) {
			  log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, error);
			}
		}
		
		
	}

	// SPOOL WRITER CONTROL...
	public void release_Resource() {
		
		// Registers whatever spool is still open rather than discarding it.
		closeSpooler();
	}


	/**
	 * 오버라이딩....
	 *
	 * @throws Exception
	 */
	public void execute()
		throws Exception {

		// The failure is held so execute_Finish runs with false before the original exception is
		// rethrown; makeSpoolInfo runs only if makeSpoolFile succeeded, and an exception from
		// execute_Finish itself replaces the held one.
		boolean success = true;
		Exception x = null;

		try {
			execute_Startup();
			makeSpoolFile();
			makeSpoolInfo();

		} catch (Exception ex) {
			success = false;
			x = ex;

		} finally {

			execute_Finish(success);
		}

		if (x != null) {
			throw x;
		}
	}


	/**
	 * @return Spool Information
	 */
	public SpoolInfo getSpoolInfo() {
		return mailSpoolInfo;
	}


	/**
	 * PROPERTY Header 
	 * @return
	 * @throws Exception
	 */
	protected String getMappingHeader() throws Exception {
		// TASK_PROPERTY must be set before this runs; a whitespace-only value or the literal text
		// null counts as unset.
		String value = TASK_PROPERTY.getProperty("MAPPINGHEADER");
		if (value == null || value.trim().equals("null") || value.trim().equals("")) {
			value = DEFAULT_SINGLE_MAPPING_HEADER;
		}
		return value;		
	}
	

	/**
	 * 발송 정보를 생성한다...
	 *
	 * @throws Exception
	 */
	protected void makeSpoolInfo()
		throws Exception {

		// Builds a fresh SpoolInfo from task properties and the files collected by closeSpooler,
		// then registers it with SpoolInfoManager.
		mailSpoolInfo = new SpoolInfo();

		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));

		mailSpoolInfo.setMappingHeader(getMappingHeader());
		// A non-numeric DIVIDE_SCHD_SEQ throws NumberFormatException, which makes execute fail.
		mailSpoolInfo.setSpoolDivideScheduleSeq(
			Integer.parseInt(TASK_PROPERTY.getProperty("DIVIDE_SCHD_SEQ", "0"))
		);

		mailSpoolInfo.setStartMemberId(TASK_PROPERTY.getProperty("START_MEMBER_ID", "0"));

		if (lastSpoolMemberId == null || "".equals(lastSpoolMemberId)) {
			lastSpoolMemberId = "0";
		}
		mailSpoolInfo.setLastMemberId(lastSpoolMemberId);

		// The field delimiter comes from system config and the serial delimiter from the task;
		// both default to a pipe.
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
				
		// 스풀리스트
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		// 합산 스풀 사이즈 전송
		mailSpoolInfo.setSpoolSize(addSpoolCount);

		log.info("SpoolControlTask make SpoolInfo ["+mailSpoolInfo.toString()+"]");

		// 게시글 스풀 정보 적재
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
	}
	
	

	public void makeSpoolFile() throws Exception {
		
		// Names the file WORK_FILE_ID.spool inside a per-day subdirectory, so setTaskProperty must
		// have set WORK_FILE_ID first.
		String this_day = Cal.getDayDate();
		
		// 스풀파일 생성
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day)
		                            + "/"+ WORK_FILE_ID + ".spool";
		try {
			
			openSpooler(__SPOOL_FILE_NAME__);
	
			if (log.isDebugEnabled()) log.debug("OPEN Spool=>" + __SPOOL_FILE_NAME__);
	
			// The subclass hook loads targets and writes lines; the base hook does nothing,
			// leaving an empty file.
			execute_ListLoad(TASK_PROPERTY);
			
		} catch (Exception e) {
			log.error(getName(), e.toString());
			throw e;
		} finally {
			// 스풀파일생성 중 Exception 발생시
			closeSpooler();
			
			// closeSpooler returns early for an empty file without clearing the writer, so
			// deleteSpooler still finds it and removes the file.
			if (!LIST_APPEND_FLAG) {
				deleteSpooler();
				if (log.isDebugEnabled()) log.debug("NO APPEND LIST FILE");
			}
		}
	}
	
	
	/**
	 * Turns one target row into a spool line; each concrete subclass supplies this.
	 */
	protected abstract void addSpool(Properties prop) throws Exception;

	
	protected void execute_ListLoad(Properties prop)
		throws Exception {
	}

	
	protected void execute_Startup()
		throws Exception {
	}

	
	/**
	 * Called by execute in every case, receiving false when any earlier step threw.
	 */
	protected void execute_Finish(boolean b)
		throws Exception {
	}


	/**
	 * Copies the entries into a new Properties so later changes to the caller's object are not
	 * seen; null keeps the current value.
	 */
	public void setMAPPING_HEADER_INFO(Properties prop) {
		if (prop != null) {
			MAPPING_HEADER_INFO = new Properties();
			MAPPING_HEADER_INFO.putAll( prop);
		}
	}

}
