/*
 * Builds spool files from a target list and then registers a SpoolInfo that describes them.
 * execute runs execute_Startup, makeSpoolFile and makeSpoolInfo in that order, and always ends
 * with execute_Finish, which receives the success flag. makeSpoolFile opens a spool file in a
 * per-day directory and hands control to a subclass list loader, chosen by PARALLEL_FLAG; that
 * loader calls addSpool once per target and openNextSpooler to roll over to a new file. Each time
 * closeSpooler closes a written file, it records the file's path and URL, and makeSpoolInfo later
 * attaches these to the SpoolInfo. The writer, the file names, the append flag and the counters
 * are all shared instance fields, so these steps depend on running in this order.
 */
package venus.spool.parallel.task;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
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
import venus.spool.mass.basic.MassBasicDefaultMappingGenerator;

/**
 * 리스트를 가지고 스풀을 만들게 된다. 리스트를 SPOOL_LIMIT 수 별로 나눠 생성한다. 스풀을 만드는 Task는
 * 이 클래스를 extends 받도록 한다.
 *
 *
 */
public abstract class SpoolControlTask extends Task implements Log {

    private static final Logger log = LoggerFactory.getLogger(SpoolControlTask.class);

    public static String SPOOL_WORKING_DIRECTORY = null;
    public static String SPOOL_WORKING_URL = null;
    /**
     * Maximum number of targets per spool file before a loader rolls over to the next file;
     * replaced by spool.limit when that setting is read.
     */
    public static int SPOOL_LIMIT = 100000;
    public static String DEFAULT_SINGLE_MAPPING_HEADER = null;

    static {
        // These settings are read once, when the class loads; any failure here, such as a
        // non-numeric spool.limit, is logged and the JVM exits with status 1.
        try {
            SPOOL_WORKING_DIRECTORY = eMsSystem.getProperty("spool.store.directory");
            SPOOL_WORKING_URL = eMsSystem.getProperty("spool.store.url");
            SPOOL_LIMIT = Integer.parseInt(eMsSystem.getProperty("spool.limit", "100000"));
            DEFAULT_SINGLE_MAPPING_HEADER = eMsSystem.getProperty("default.single.mapping.header");
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    protected String POST_ID = null;
    protected String CHANNEL_TYPE = null;
    protected String AB_ID = null;
    protected String REAL_POST_ID = null;

    protected boolean APPEND_TOTAL_SPOOL = false;

    protected eMsFileWriter BUFFERED_SPOOL_WRITER = null;
    protected String BUFFERED_SPOOL_WRITER_FILE_NAME = null;
    protected String BASE_BUFFERED_SPOOL_WRITER_FILE_NAME = null;
    /**
     * Becomes true once anything is written to the spool, and only openSpooler resets it.
     * closeSpooler registers a file only when it is true, and makeSpoolFile deletes the file when
     * it is still false.
     */
    protected boolean LIST_APPEND_FLAG = false;
    protected boolean COMPRESS_FLAG = false;

    // Parallel flag and info
    protected boolean PARALLEL_FLAG = false;
    /**
     * Server names in the order setParallelInfo parsed them. PARALLEL_SERVER_SPOOLINFO maps each
     * name to its percentage, kept as a string.
     */
    protected Vector PARALLEL_SERVER_NAME_LIST = new Vector<>();
    protected Properties PARALLEL_SERVER_SPOOLINFO = new Properties();
    protected String PARALLEL_SPOOL_CURRENT_SVRNAME = "";
    /**
     * Index of the next server to take from PARALLEL_SERVER_NAME_LIST; Parallel_Svr_Cnt advances
     * it each time it switches server.
     */
    protected int PARALLEL_CURRENT_SVR_CNT = 0;
    /**
     * Goes up by one for every parallel file registered, across all servers, so every "server|n"
     * key in SPOOL_PARALLEL_FILE_URL_LIST is unique.
     */
    protected int PARALLEL_CURRENT_SPOOL_CNT = 0;

    /**
     * SPOOL_ATTACH_COUNT counts the targets in the current file. SPOOL_FILE_INDEX is the suffix
     * for the next rolled file and starts at 0.
     */
    protected int SPOOL_ATTACH_COUNT = 0;
    protected int SPOOL_FILE_INDEX = 0;
    protected SpoolInfo mailSpoolInfo = null;

    protected Composer composer = null;
    protected SpoolAnalyzer SPOOL_ANALYZER = null;
    protected eMsFileWriter SPOOL_ERROR_STORE_WRITER = null;
    protected Popper SPOOL_POPPER = null;

    protected Vector SPOOL_FILE_LIST = new Vector<>();
    protected Vector SPOOL_FILE_URL_LIST = new Vector<>();
    protected Properties SPOOL_PARALLEL_FILE_URL_LIST = new Properties();
    protected String WORK_FILE_ID = null;
    protected Properties MAPPING_HEADER_INFO = null;

    /**
     * @throws Exception
     */
    public SpoolControlTask() throws Exception {
        this(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
    }

    /**
     * @param type
     * @throws Exception
     */
    public SpoolControlTask(short type) throws Exception {
        this(type, Task.DEFAULT_EXECUTE_INTERVAL);
    }

    /**
     * @param type
     * @param interval
     * @throws Exception
     */
    public SpoolControlTask(short type, long interval) throws Exception {
        super(type, interval);
        composer = Composer.getComposerInstance();
        SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
        // The constructor replaces the collections made by the field initializers with new empty
        // ones. COMPRESS_FLAG is true only when spool.compress is exactly "true".
        SPOOL_FILE_LIST = new Vector<>();
        SPOOL_FILE_URL_LIST = new Vector<>();
        PARALLEL_SERVER_NAME_LIST = new Vector<>();
        PARALLEL_SERVER_SPOOLINFO = new Properties();
        SPOOL_PARALLEL_FILE_URL_LIST = new Properties();
        COMPRESS_FLAG = "true".equals(eMsSystem.getProperty("spool.compress"));
    }
    /**
     * parallel spool 작업을 위하여 server cnt 정보를 setting 한다.
     *
     * @param parallelFlag
     * @param svrPerInfo
     * @throws Exception
     */
    public void setParallelInfo(boolean parallelFlag, String svrPerInfo) throws Exception {
        // svrPerInfo has the form "names=percentages", each side separated by colons. For example,
        // "svrA:svrB=60:40" gives the list [svrA, svrB] and the map svrA→60, svrB→40. When the
        // flag is false, nothing but the flag changes.
        PARALLEL_FLAG = parallelFlag;
        if (PARALLEL_FLAG) {

            StringTokenizer st = new StringTokenizer(svrPerInfo, "=");
            int svrCnt = 0;
            if(st.hasMoreTokens()) {
                StringTokenizer st2 = new StringTokenizer(st.nextToken().trim(), ":");
                while(st2.hasMoreTokens()) {
                    PARALLEL_SERVER_NAME_LIST.add(svrCnt++, st2.nextToken().trim());
                }
            }

            // The loop runs once per parsed name, so extra percentages are ignored and missing
            // ones become "0". With no '=' part, the names are listed but the map stays empty.
            if(st.hasMoreTokens()) {
                StringTokenizer st2 = new StringTokenizer(st.nextToken().trim(), ":");
                for(int i=0;i<svrCnt;i++) {
                    if(st2.hasMoreTokens()) {
                        PARALLEL_SERVER_SPOOLINFO.setProperty((String)PARALLEL_SERVER_NAME_LIST.get(i), st2.nextToken().trim());
                    }else {
                        PARALLEL_SERVER_SPOOLINFO.setProperty((String)PARALLEL_SERVER_NAME_LIST.get(i), "0");
                    }
                }
            }
        }
    }

    /**
     * 지정된 이름으로 스풀을 만든다.
     *
     * @param filename
     * @throws Exception
     */
    protected void openSpooler(String filename) throws Exception {
        // Any open file is closed first, and registered if it was written. The new name also
        // becomes the base that openNextSpooler adds suffixes to.
        closeSpooler();
        BUFFERED_SPOOL_WRITER = new eMsFileWriter(filename);
        BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
        BASE_BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
        LIST_APPEND_FLAG = false;
    }

    /**
     * 열고있는 파일의 인덱스로 이름하여 지정된 이름으로 스풀을 만든다.
     *
     * @return
     * @throws Exception
     */
    protected String openNextSpooler() throws Exception {
        closeSpooler();
        // For a base of ".../W1.spool", successive calls give ".../W1.spool.0", then
        // ".../W1.spool.1", and so on. The base file keeps its own name.
        BUFFERED_SPOOL_WRITER_FILE_NAME = BASE_BUFFERED_SPOOL_WRITER_FILE_NAME.concat(".").concat(String.valueOf(SPOOL_FILE_INDEX++));
        BUFFERED_SPOOL_WRITER = new eMsFileWriter(BUFFERED_SPOOL_WRITER_FILE_NAME, false);
        return BUFFERED_SPOOL_WRITER_FILE_NAME;
    }

    /**
     * 스풀 파일에 한 줄을 붙인다.
     *
     * @param spool
     * @throws Exception
     */
    protected void appendSpooler(String spool) throws Exception {
        // Each line is flushed at once, so it reaches the writer's target before the method
        // returns.
        BUFFERED_SPOOL_WRITER.write(spool);
        BUFFERED_SPOOL_WRITER.newLine();
        BUFFERED_SPOOL_WRITER.flush();
        LIST_APPEND_FLAG = true;
    }

    /**
     * 스풀 파일을 닫는다.
     */
    protected void closeSpooler() {
        if (BUFFERED_SPOOL_WRITER != null) {
            try {
                BUFFERED_SPOOL_WRITER.flush();
            } catch (Exception e) {
                // ignore exception
            }
            try {
                BUFFERED_SPOOL_WRITER.close();
            } catch (Exception e) {
                // ignore exception
            }

            // Errors from flush and close are ignored. Nothing is registered unless something was
            // appended.
            String realFileName = BUFFERED_SPOOL_WRITER_FILE_NAME;
            if (!LIST_APPEND_FLAG) {
                return;
            }
            // The path is split at its last '/'; for example "/data/spool/d/W1.spool" gives base
            // "/data/spool/d" and name "W1.spool". If zipping fails, the error is logged and the
            // uncompressed name is registered.
            if (COMPRESS_FLAG) {
                int i = BUFFERED_SPOOL_WRITER_FILE_NAME.lastIndexOf("/");
                String base = i == -1 ? "" : BUFFERED_SPOOL_WRITER_FILE_NAME.substring(0, i);
                String fileName = BUFFERED_SPOOL_WRITER_FILE_NAME.substring(i + 1);
                try {
                    realFileName = ZipFileManager.makeZip(base, fileName, false);
                } catch (final Exception ex) {
                    log.error(" Error while creating zip file - " + BUFFERED_SPOOL_WRITER_FILE_NAME, ex);
                }
            }
            // The URL is built by removing the working directory and its separator from the path.
            // With directory "/data/spool", the file "/data/spool/d/W1.spool" becomes
            // SPOOL_WORKING_URL + "/d/W1.spool", so every file must lie under
            // SPOOL_WORKING_DIRECTORY.
            final String __SPOOL_FILE_URL_NAME__ = SPOOL_WORKING_URL + "/" + realFileName.substring(SPOOL_WORKING_DIRECTORY.length() + 1);
            // In parallel mode the URL is stored under the key "currentServer|count". Otherwise it
            // is appended to SPOOL_FILE_URL_LIST, which keeps the order of the files.
            if (PARALLEL_FLAG) {
                SPOOL_FILE_LIST.addElement(realFileName);
                SPOOL_PARALLEL_FILE_URL_LIST.setProperty(PARALLEL_SPOOL_CURRENT_SVRNAME + "|" + PARALLEL_CURRENT_SPOOL_CNT, __SPOOL_FILE_URL_NAME__);
                PARALLEL_CURRENT_SPOOL_CNT++;
            } else {
                SPOOL_FILE_LIST.addElement(realFileName);
                SPOOL_FILE_URL_LIST.addElement(__SPOOL_FILE_URL_NAME__);
            }
            if (log.isDebugEnabled()) {
                log.debug(" Spool Registered : " + realFileName);
            }

            if (LIST_APPEND_FLAG) {
                return;
            }
            try {
                boolean fileDel = new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
                if (!fileDel) {
                    log.error("File deletion failed");
                }
                BUFFERED_SPOOL_WRITER = null;
            } catch (Exception x) {
                log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, x);
            }
        }
    }

    /**
     * Spool 파일을 닫고 삭제한다.
     */
    protected void deleteSpooler() {
        // Unlike closeSpooler, this method clears the writer and removes the current file from
        // disk. If the delete fails, the failure is only logged.
        if (BUFFERED_SPOOL_WRITER != null) {
            try {
                BUFFERED_SPOOL_WRITER.flush();
            } catch (Exception e) {
                // ignore exception
            }
            try {
                BUFFERED_SPOOL_WRITER.close();
            } catch (Exception e) {
                // ignore exception
            }
            BUFFERED_SPOOL_WRITER = null;
            try {
                boolean fileDel = new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
                if (!fileDel) {
                    log.error("File deletion failed");
                }
            } catch (Exception x) {
                log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, x);
            }
        }
    }

    /**
     * Resources are released by closing the current spool file through closeSpooler, which also
     * registers it if anything was written.
     */
    public void release_Resource() {
        closeSpooler();
    }

    /**
     * make spool file and spool info.
     *
     * @throws Exception
     */
    public void execute() throws Exception {
        // Task 내용을 정의한다.
        boolean success = true;
        // The exception is held so that execute_Finish runs with success=false before it is
        // rethrown. If execute_Finish throws, that exception propagates instead of the held one.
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
     * returns the spool info made by this task
     *
     * @return
     */
    public SpoolInfo getSpoolInfo() {
        // Returns null until makeSpoolInfo has completed.
        return mailSpoolInfo;
    }

    /**
     * If MAPPINGHEADER is missing, blank, or the literal "null", the configured default is used,
     * and that default may itself be null.
     */
    protected String getMappingHeader() throws Exception {
        // task property 에서 mapping header 구하는 부분 가져옴
        final String value = TASK_PROPERTY.getProperty("MAPPINGHEADER");

        if (null == value || value.trim().equals("null") || value.trim().equals("")) {
            return DEFAULT_SINGLE_MAPPING_HEADER;
        } else {
            return value;
        }
    }

    /**
     * The ID comes from POST_ID. The spool delimiter and the serial delimiter both default to "|".
     */
    protected void makeSpoolInfo() throws Exception {
        // 스풀 정보 셋팅 생성 어떤 리스트 파일에서 만들었는지 스풀의 정보(매핑 및 스풀 separate 정보들과 기타 정보들) 스풀자체
        // 알기위해 필요한 정보들 등록
        this.mailSpoolInfo = new SpoolInfo();
        this.mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
        this.mailSpoolInfo.setSendState(this.TASK_PROPERTY.getProperty("SEND_STATE"));
        this.mailSpoolInfo.setMappingHeader(getMappingHeader());
        this.mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
        final String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
        this.mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
        // In parallel mode this list stays empty, because closeSpooler adds URLs to it only when
        // PARALLEL_FLAG is false.
        this.mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_URL_LIST);
        // 디폴트 설정을 위한 맵핑 생성
        final MassBasicDefaultMappingGenerator __KEYVALUE_MAPPING_GENERATOR__ = new MassBasicDefaultMappingGenerator();
        __KEYVALUE_MAPPING_GENERATOR__.process(TASK_PROPERTY);
        this.mailSpoolInfo.setDefaultMapping(__KEYVALUE_MAPPING_GENERATOR__.getMapOfDefaultMapping());
        // In parallel mode the same SpoolInfo is registered once for each server name, carrying
        // the "server|n" URL map.
        if (PARALLEL_FLAG) {
            mailSpoolInfo.setSpoolParallelFilesInfo(SPOOL_PARALLEL_FILE_URL_LIST);

            for (int i = 0; i < PARALLEL_SERVER_NAME_LIST.size(); i++) {
                SpoolInfoManager.registParallelSpoolInfo(mailSpoolInfo, (String) PARALLEL_SERVER_NAME_LIST.get(i));
            }
        } else {
            // 스풀 전체 정보 등록
            SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
        }
    }

    public void makeSpoolFile() throws Exception {

        final String this_day = Cal.getDayDate();
        // The spool file is placed under the day's subdirectory of the working directory and named
        // WORK_FILE_ID plus ".spool"; rolled files take this name as their base.
        final String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";
        try {
            openSpooler(__SPOOL_FILE_NAME__);
            if (log.isDebugEnabled()) {
                log.debug("OPEN Spool=>" + __SPOOL_FILE_NAME__);
            }

            // In parallel mode, setParallelInfo must be called before execute, because that sets
            // both PARALLEL_FLAG and the server data the loader uses.
            if (this.PARALLEL_FLAG) {
                execute_Parallel_ListLoad(TASK_PROPERTY);
            } else {
                execute_ListLoad(TASK_PROPERTY);
            }
        } catch (Exception x) {
            log.error("{} {}", getName(), x.toString());
            throw x;
        } finally {
            // The last file is always closed, even after a failure. The spool is deleted only if
            // no target was appended since openSpooler.
            closeSpooler();
            if (!LIST_APPEND_FLAG) {
                deleteSpooler(); // 리스트에 하나라도 추가되면 유지
                if (log.isDebugEnabled()) {
                    log.debug("NO APPEND LIST FILE");
                }
            }
        }
    }

    /**
     * * execute spoolTask Analyzing 작업 이전 작업 *
     *
     * @throws Exception
     */
    protected void execute_Startup() throws Exception {
    }

    /**
     * * execute spoolTask Analyzing 작업 이후 작업 *
     *
     * @throws Exception
     */
    protected void execute_Finish(final boolean success) throws Exception {
    }

    /**
     * * execute spoolTask ListLoad 작업 내용 *
     *
     * @throws Exception
     */
    protected void execute_ListLoad(final Properties prop) throws Exception {
    }

    /**
     * * Parallel execute spoolTask ListLoad 작업 내용 *
     *
     * @throws Exception
     */
    protected void execute_Parallel_ListLoad(final Properties prop) throws Exception {
    }

    /**
     * Called by the list loaders once per target, with that row's values plus REAL_POST_ID copied
     * from the task properties.
     */
    protected abstract void addSpool(Properties targetInfo) throws Exception;

    /**
     * set for MAPPINGHEADER branching
     *
     * @param prop
     */
    public void setMAPPING_HEADER_INFO(final Properties prop) {
        // Stores a copy of prop; a null argument leaves the previous value in place.
        if (prop != null) {
            MAPPING_HEADER_INFO = new Properties();
            MAPPING_HEADER_INFO.putAll(prop);
        }
    }
}
