package venus.spool.common.basic;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.schedule.ScheduledMonitor;

/**
 * SPOOL_ID 단위로 SpoolInfo 데이터를 메모리에 담아두는 자료구조이다.
 * 일정 주기마다 체크를 통해서 만료된 데이터는 제거한다.
 * 
 */
public class SpoolInfoManager extends ScheduledMonitor {
	
	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(SpoolInfoManager.class);
	
	/** 체크 주기 */
	public final static long CHECK_INTERVAL = 1000 * 60;
	
	/** 스풀 정보를 저장할 기본 디렉토리 */
	private static String INFO_SAVE_BASE_DIR = null;
	
	/** 스풀 정보를 저장할 기본 URL */
	private static String INFO_SAVE_BASE_URL = null;
	
	/** 스풀 정보로 저장할 파일의 기본 확장자명 */
	private static String INFO_SAVE_FILE_EXT = null;
	
	/** 
	 * 스풀 정보로 저장할 XML 문서가 참조하게 되는 DTD 위치
	 * base.url 설정이 있으면 DTD 파일을 기본 디렉토리로 복사하고 URL 경로를 사용한다.
	 * base.url 설정이 없으면 이 값을 그대로 DTD 위치로 사용한다.
	 */
	private static String INFO_DTD_LOCATION = null;
	
	/** 스풀 정보 XML 문서를 위한 문서 인코딩 설정 */
	private static String INFO_XML_CHARSET = null;
	
	/** 스풀 정보 출력 파일 인코딩 설정 */
	private static String INFO_XML_OUT_CHARSET = null;
	
	/** 로컬에서 락 클래스를 사용하기 위한 변수 */
	public static Object lock = new Object();
	
	/** SpoolInfo 데이터 저장소를 위한 해시테이블 */
	private static Hashtable SPOOL_INFO_HASH = null;
	
	/** 체크할 때의 모니터명을 지정하기 위함 */
	public static String name = "SpoolInfoManager";
	
	/** 자체적으로 사용하기 위한 클래스 멤버 변수 데이터 */
	private static SpoolInfoManager INNER_MANAGER = null;
	
	/** 이중화 환경을 위해 스풀 ID와 서버명별로 스풀 정보 경로를 담기 위한 해시테이블 */	
	private static Hashtable PARALLEL_SVR_SPOOLINFO = null;

	static {
		// The manager and both tables are created when the class loads, before init() runs, and
		// the check thread starts at once with CHECK_INTERVAL of 60,000 ms (1000 * 60).
		INNER_MANAGER = new SpoolInfoManager();
		INNER_MANAGER.start();
	}
	
	/**
	 * 로딩 되는 클래스가 해제될 때 호출되는 메소드이다.
	 * 
	 * @throws Exception
	 */
    public static synchronized void unload() throws Exception {
    	INNER_MANAGER.close();
    }
    
	/**
	 * 최초라이브러리 로딩시 호출되는 메소드로 초기화가 실행되는 부분이다.
	 * 
	 * @param prop	Properties
	 * @throws Exception
	 */
    public static synchronized void init(Object prop) throws Exception {
    	Properties tmp = (Properties)prop;
    	INFO_SAVE_BASE_DIR = tmp.getProperty("base.dir");	
    	INFO_SAVE_BASE_URL = tmp.getProperty("base.url");	
    	INFO_SAVE_FILE_EXT = tmp.getProperty("file.ext", ".xml");		
    	INFO_DTD_LOCATION = tmp.getProperty("dtd.location");		    	
    	INFO_XML_CHARSET = tmp.getProperty("info.xml.charset", "euc-kr");		
		INFO_XML_OUT_CHARSET = tmp.getProperty("info.out.charset", "KSC5601");		

		//URL 설정이 null이 아닌경우에는 위치까지 복사.
		if (INFO_SAVE_BASE_URL != null && !INFO_SAVE_BASE_URL.trim().equals("")) {
			//URL 설정이 있으면 로컬에 DTD 파일을 복사한다.
			String xmlDtd = FileElement.getFileBody(INFO_DTD_LOCATION);
			// The DTD file name is whatever follows the last '/' or '\\'; "../conf/a.dtd" gives
			// "a.dtd", and with neither separator max(-1,-1)+1 = 0 keeps the whole string.
			int i = INFO_DTD_LOCATION.lastIndexOf("/");
			int j = INFO_DTD_LOCATION.lastIndexOf("\\");
			String xmlDtdFileOnlyName = INFO_DTD_LOCATION.substring(java.lang.Math.max(i,j) + 1);
			FileElement.toFile(INFO_SAVE_BASE_DIR + File.separator + xmlDtdFileOnlyName, xmlDtd);
			SpoolInfo.setDTDLocation(INFO_SAVE_BASE_URL + "/" + xmlDtdFileOnlyName);
			
		}
		else {
			SpoolInfo.setDTDLocation(INFO_DTD_LOCATION);	    	
		}
		
    	// The SpoolInfo settings are applied before the base.dir check, so they stay set even when
    	// init() throws below.
    	SpoolInfo.setEncoding(INFO_XML_CHARSET);		
    	SpoolInfo.setFileEncoding(INFO_XML_OUT_CHARSET);
    	    	    	
    	if (INFO_SAVE_BASE_DIR == null) {
    		throw new RuntimeException("SpoolBaseDirectory  parameter is not set!!!");
    	}
    }

	/**
	 * 해당 클래스 하나의 서비스가 실제 종료될 경우에 호출 되는 부분이다.
	 */
    public static synchronized void destroy() throws Exception {
    	// Clears both tables only; the check thread keeps running until unload() closes it.
    	SPOOL_INFO_HASH.clear();
		PARALLEL_SVR_SPOOLINFO.clear();
    }
	
    /**
     * 기본 생성자는 외부클래스에서 생성하지 못하도록 만들었음
     * 외부클래스에서는 오직 init() 메소드를 통해서 초기화가 이루어진다.
     */
	private SpoolInfoManager() {
		super(CHECK_INTERVAL);
		SPOOL_INFO_HASH = new Hashtable();
		PARALLEL_SVR_SPOOLINFO = new Hashtable();
	}

	/**
	 * 일정 주기마다 호출되어 만료된 스풀 정보를 제거한다.
	 */
	protected void check() throws Exception {
		// Hashtable enumerations from elements() are not fail-fast, so removing entries inside
		// this loop does not throw ConcurrentModificationException.
		Enumeration ENUM = SPOOL_INFO_HASH.elements();
		SpoolInfo tmpInfo = null;
		
		if (log.isDebugEnabled()) {
			log.debug("SpoolInfoManager Scan start...");
		}
		
		while(ENUM.hasMoreElements()) {
			tmpInfo = (SpoolInfo)ENUM.nextElement();
			//만료될 경우에는 당연히 삭제해야하기 때문에 그냥 제거
			if (tmpInfo.expire()) {
				//락획득
				synchronized(lock) {
					if (SPOOL_INFO_HASH.get(tmpInfo.getID()) == tmpInfo) {
						log.info(tmpInfo.getID() + " is removed from SpoolManager");
						SPOOL_INFO_HASH.remove(tmpInfo.getID());
					}
				}
				//락해제
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("SpoolInfoManager Scan end...");
		}

	}
	
	/**
	 * 콜백 매니저 서비스에 등록할때 사용되는 메소드이다.
	 * 
	 * @param spool SpoolInfo
	 * @throws Exception
	 */
	public static synchronized void registSpoolInfo(SpoolInfo spool) throws Exception {
		
		// ID "ABCDEFGH01", send state "S" and divide seq 3 give "ABCDEFGH01_S_3", stored as
		// "ABCDEFGH01_S_3.xml" with the default extension.
		StringBuilder sb = new StringBuilder();
		sb.append(spool.getID()).append("_").append(spool.getSendState());
		sb.append("_").append(spool.getSpoolDivideScheduleSeq());
		
		//스풀 ID, 송신 상태, 분할 스케줄 순번을 XML 이름으로 사용
		registSpoolInfo(spool,sb.toString());
	}
	
	/**
	 * 콜백 매니저 서비스에 등록할때 사용되는 메소드인데 파일이름까지 지정할수 있다.
	 * 이 메소드로 저장하면 중복체크를 하지 않는다.
	 * 
	 * @param spool SpoolInfo
	 * @param file_name String
	 * @throws Exception
	 */
	public static synchronized void registSpoolInfo(SpoolInfo spool, String file_name) throws Exception {
		
	  //스풀 ID의 앞 8자리를 디렉토리로 만든다.
	  String store_file_name = 
	  	FileElement.CheckSubDirectory(
	  		INFO_SAVE_BASE_DIR, spool.getID().substring(0,8)
	  	)  
	  	+ "/";
	  
	  // The sub directory is the first 8 characters of the ID, so an ID shorter than 8 characters
	  // throws StringIndexOutOfBoundsException above.
	  file_name = file_name + INFO_SAVE_FILE_EXT;
	  	
	  File __OUT_FILE__ = null;
	  boolean fileDel = false;
		
	  //기존의 파일을 삭제해 준다.
	  __OUT_FILE__= new File( store_file_name + file_name );
	  // A failed delete is only logged; toXmlFile still writes to the same path.
	  if( __OUT_FILE__.exists() )
	    { 
	  	fileDel = __OUT_FILE__.delete();
	     	if(!fileDel) log.error("File deletion failed");
	    }
		
		//파일변수(filename)의 경로로 XML파일생성
		SpoolInfo.toXmlFile(store_file_name + file_name, spool);
		
		//저장된 XML을 다시 읽어 객체를 리턴 받는다.
		SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(store_file_name + file_name);					
		
		// The object kept in memory is the one read back from the written file, not the caller's
		// instance.
		String path = (store_file_name + file_name);
		
		//URL 설정이 있으면 기본 디렉토리 부분을 URL로 바꾼 경로를 사용한다.
		if(INFO_SAVE_BASE_URL != null && !INFO_SAVE_BASE_URL.trim().equals("")) {
			// Assumes store_file_name starts with the base.dir string; with base dir D,
			// "D/ABCDEFGH/" becomes URL + "/ABCDEFGH/" + file name. A blank value counts as
			// unset, as in init().
			int i = INFO_SAVE_BASE_DIR.length();
			path = INFO_SAVE_BASE_URL + 
				store_file_name.substring(i) + 
				file_name;
		}
		
		//입력된 경로로 셋팅
		returnValue.setSpoolInfoPath(path);
		
		//복사
		SpoolInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);
		
		//마지막으로 이 시스템에 등록
		putSpoolInfo(returnValue, false);
		
		log.info(spool.getID() + " is registered in SpoolManager");
		
	}

	/**
	 * 콜백 매니저 서비스에 등록할때 송신 상태 및 서버명이 포함된 이름으로
	 * SpoolInfo를 구성하도록 만들어진다.
	 * 
	 * @param spool
	 * @param curSvrName
	 * @throws Exception
	 */
	public static synchronized void registParallelSpoolInfo(SpoolInfo spool, String curSvrName) throws Exception {
		// Unlike registSpoolInfo, the name carries the server name and no divide schedule seq, so
		// each server writes its own file per send state.
		String file_name;
		
		//자신의 고유한 서버명을 포함해서 XML 이름으로 사용한다.
		file_name = spool.getID()  + "_" + spool.getSendState() + "_" + curSvrName;

		//스풀 ID의 앞 8자리를 디렉토리로 만든다.
		String store_file_name = 
	  		FileElement.CheckSubDirectory(
	  			INFO_SAVE_BASE_DIR, spool.getID().substring(0,8)
	  		) 
	  		+ "/";
		
	  	file_name = file_name + INFO_SAVE_FILE_EXT;
	  	
	  	File __OUT_FILE__ = null;
	  	boolean fileDel = false;
		
		//기존의 파일을 삭제해 준다.
		__OUT_FILE__= new File( store_file_name + file_name );
		if( __OUT_FILE__.exists() ){ 
	    	fileDel = __OUT_FILE__.delete();
	     	if(!fileDel) log.error("File deletion failed");
		}

		//파일변수(filename)의 경로로 XML파일생성
		SpoolInfo.toXmlParallelFile(store_file_name + file_name, spool, curSvrName);

		//저장된 XML을 다시 읽어 객체를 리턴 받는다.
		SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(store_file_name + file_name);					
		
		String path = (store_file_name + file_name);
		
		//URL 설정이 있으면 기본 디렉토리 부분을 URL로 바꾼 경로를 사용한다.
		if(INFO_SAVE_BASE_URL != null && !INFO_SAVE_BASE_URL.trim().equals("")) {
			int i = INFO_SAVE_BASE_DIR.length();
			path = INFO_SAVE_BASE_URL + 
				store_file_name.substring(i) + 
				file_name;
		}
		
		//입력된 경로로 셋팅
		returnValue.setSpoolInfoPath(path);
		
		// The key "ID|server" is the same form read by getParallelSvrSpoolInfo.
		PARALLEL_SVR_SPOOLINFO.put(spool.getID() + "|" + curSvrName, path);

		//복사
		SpoolInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);
		
		//마지막으로 이 시스템에 등록
		putSpoolInfo(returnValue, false);
		
		log.info(spool.getID() + " is registered in SpoolManager");
		
	}
	
	/**
	 * 테스트 파일을 등록한다.
	 * 
	 * @param spool SpoolInfo
	 * @throws Exception
	 */
	public static synchronized void registTestSpoolInfo(SpoolInfo spool) throws Exception {		
		if (log.isDebugEnabled()) {
			log.debug("REGISTRATION ID => " + spool.getID());
		}
		
		// No XML file is written, so this entry exists only in memory and is lost after expiry or
		// restart.
		putSpoolInfo(spool,false);
		
		log.info(spool.getID() + " is registered in SpoolManager");

	}

	/**
	 * 콜백서비스 사용을 위해서 SpoolInfo를 서비스 객체에 등록한다.
	 * 
	 * @param spool SpoolInfo
	 * @param check true면 같은 아이디가 이미 있을 때 덮어쓰지 않는다.
	 * @throws Exception
	 */
	public static synchronized void putSpoolInfo(SpoolInfo spool,boolean check) throws Exception {
		
		//일단 미리 한번 실행해서 객체 구조를 만듬
    	spool.execute();
    	
		//락획득
		synchronized(lock) {
			// execute() has already run on the new object even when an existing ID makes this
			// return without storing it; all register methods pass false and overwrite.
			if (check) {
				if (SPOOL_INFO_HASH.containsKey(spool.getID())) {
					return;
				}
			}
			SPOOL_INFO_HASH.put(spool.getID(),spool);
		}
		//락해제

	}
	
	/**
	 * 키값이 주어졌을때, 콜백 서비스의 SpoolInfo 객체를 돌려준다.
	 * 
	 * @param key String
	 * @return SpoolInfo
	 * @throws Exception
	 */
	public static SpoolInfo getSpoolInfo(String key) throws Exception {
		
		SpoolInfo returnValue = null;
		
		// A key of 2 to 7 characters passes here but fails at substring(0,8) below, which the
		// catch turns into null.
		if (key == null || key.length() < 2) {
			log.error("{} INVALID KEY[{}]", INNER_MANAGER.getName(), key);
			return null;
		}
		else {
			if (log.isDebugEnabled()) {				
				log.debug("{} REQUEST ID => {}", INNER_MANAGER.getName(), key);
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("{} CHECK ID => {}", INNER_MANAGER.getName(), key);
		}
		
			// Read without the lock; Hashtable methods are synchronized on the table itself.
			returnValue = (SpoolInfo)SPOOL_INFO_HASH.get(key);
			if (returnValue != null) {
				if (log.isDebugEnabled()) {
					log.debug("{} ALREADY CONTAIN => {}", INNER_MANAGER.getName(), key);
				}
				returnValue.execute();
				return returnValue;
			}
			
		//메모리에 없으면 저장 디렉토리에서 해당 스풀 정보 파일을 찾는다.
		String scan_file_name = null;
		
		// A missing directory makes list() return null; the resulting exception is caught and null
		// returned.
		try{
			// Files are searched under the spool.info.save.dir system property, not the base.dir
			// given to init(), so both must name the same directory for lookups to find registered
			// files.
			File f = new File(FileElement.CheckSubDirectory(
					eMsSystem.getProperty("spool.info.save.dir"), key.substring(0,8)));
			String[] fNames=f.list();
			
			for(int u=0;u<fNames.length;u++){
				// Key "ABCDEFGH01" matches "ABCDEFGH01_S_3.xml" or "ABCDEFGH01.xml" but not
				// "ABCDEFGH012_S.xml" or "copy_" files; only ".xml" counts whatever file.ext is,
				// and the first match in list() order wins.
				if( (fNames[u].startsWith(key+"_") || fNames[u].startsWith(key+".") ) && fNames[u].endsWith(".xml")) { 
					scan_file_name = FileElement.CheckSubDirectory(
						eMsSystem.getProperty("spool.info.save.dir"), key.substring(0,8)) 
						+ File.separator + fNames[u];
					break;
				}
			}
		}
		catch (Exception ex){return null; }
			
		if (scan_file_name == null) {
			return null;
		}
			
		File tmpFile = new File(scan_file_name);
		if (tmpFile.exists()) {
			returnValue = SpoolInfo.XmlToSpoolInfo(scan_file_name);
			synchronized(lock) {
				// Cached under the requested key, which check() later removes by getID().
				SPOOL_INFO_HASH.put(key,returnValue);
			}
			returnValue.execute();
		}
		else {
   			log.info("{} SCAN FILE NOT EXISTS SO RETURN NULL...", INNER_MANAGER.getName());
			return null;
		}
			
		return returnValue;
	}
	
	/**
	 * 지정된 디렉토리에 해당 Key 값의 스풀이 존재하는지 확인한다.
	 * 
	 * @param key String(Spool ID)
	 * @return boolean
	 */
	public static boolean checkSpoolInfo(String key)  {
		String scan_file_name = null;
		boolean exist = false;

		synchronized(lock) {
			if (SPOOL_INFO_HASH.containsKey(key)) {
				return true;
			}
		}
		
		try {
			try {
				File f = new File(FileElement.CheckSubDirectory(
						eMsSystem.getProperty("spool.info.save.dir"), key.substring(0,8)));
				String[] fNames=f.list();
				
				for(int u=0;u<fNames.length;u++){
					if( (fNames[u].startsWith(key+"_") || fNames[u].startsWith(key+".") ) && fNames[u].endsWith(".xml")) { 
						scan_file_name = FileElement.CheckSubDirectory(
							eMsSystem.getProperty("spool.info.save.dir"), key.substring(0,8)) 
							+ File.separator + fNames[u];
						exist = true;
						break;
					}
				}
			}
			catch (Exception ex){
				return false;
			}
							
			// A file found on disk is loaded into the table as a side effect of this check.
			if (exist) {
				//해당 파일을 오픈해서 SpoolInfoManager에 저장해버림(자동 업데이트)
				SpoolInfo returnValue = SpoolInfo.XmlToSpoolInfo(scan_file_name);
				synchronized(lock) {
					SPOOL_INFO_HASH.put(key, returnValue);
				}
				returnValue.execute();
			}
			else {				
				return false;
			}
		} 
		catch (Exception e) {
			log.error("SpoolInfoManager",e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 이중화 서버별로 등록된 스풀 정보 파일 경로(path)를 돌려준다.
	 * 키는 "스풀ID|서버명" 형태이다.
	 * 
	 * @param key
	 * @return 스풀 정보 파일 경로
	 */
	public static String getParallelSvrSpoolInfo(String key) {
		return (String)PARALLEL_SVR_SPOOLINFO.get(key);
	}

	/**
	 * 이중화서버 별로 생성될 때 메모리에 저장하는 용도의 메소드
	 * 
	 * @param key
	 * @param path
	 */
	public static void setParallelSvrSpoolInfo(String key, String path) {
		PARALLEL_SVR_SPOOLINFO.put(key, path);
	}
	
	//TEST CODE ZONE
	public static void main(String[] args) throws Exception {
		
		new SpoolInfoManager();

        Properties prop = new Properties();
        prop.setProperty("base.dir", "C://asbc/spool_infos");
        prop.setProperty("file.ext", ".xml");
        prop.setProperty("dtd.location", "../../../../conf/venus_spoolinfo.dtd");
        prop.setProperty("info.xml.charset", "UTF-8");
        prop.setProperty("info.out.charset", "UTF-8");
        init(prop);
	}

}
