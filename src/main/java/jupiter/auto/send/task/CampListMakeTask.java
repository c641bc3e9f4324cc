/*
 * Prepares a campaign post for sending without sending it. Content is built and registered, its
 * content info path is written to the database, and a spool control task loads the target list
 * into spool info. The task state is set through the inherited updateTaskState with "41" and "10"
 * at startup and with "41" and "20" at finish. The list-send step does nothing, and the stop check
 * and pool lookup throw RuntimeException if called.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class CampListMakeTask extends AutoBaseSendTask  {
    private static final Logger log = LoggerFactory.getLogger(CampListMakeTask.class);
    
    /**
     * Loaded once at class initialization; the process exits if loading fails.
     */
    public static String QUERY_UPDATE_CONTENT_CONF = null;
    
    static {
        try {
            
            QUERY_UPDATE_CONTENT_CONF  = SqlManager.getQuery("COMMON", "QUERY_UPDATE_CONTENT_CONF");
        } catch (Exception e) {
        	log.error(e.getMessage());
        	System.exit(1);
        }
    }
 
    public CampListMakeTask() throws Exception {
    }

    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        // A missing POST_ID throws NullPointerException here; otherwise the work file ID is the
        // post ID, then _real_one_, then a serial date.
        WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(POST_ID + "_CampListMakeTask");
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    }
    
    
    protected void execute_ContentLoad() throws Exception {
        ContentPD targetContentPD = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
        targetContentPD.process(TASK_PROPERTY);
        // The content info is kept in the inherited SEND_CONTENT_INFO field, and after
        // registration it is read back from ContentInfoManager by POST_ID to get its path.
        SEND_CONTENT_INFO = targetContentPD.getContentInfo();
        ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);
        
        // store the content info path of this post in the database
        String content_conf = ContentInfoManager.getContentInfo(POST_ID).getContentInfoPath();
        eMsStatement stmt = null;
        eMsConnection emsConnection = null;
        try {
            emsConnection = ConnectionPool.getConnection();
            stmt = emsConnection.createStatement();
            
            // Holds only the three values the query substitutes; Properties rejects null values,
            // so a missing MSG_TYPE or content path throws NullPointerException before the query
            // runs.
            Properties prop = new Properties();
            prop.setProperty("CONTENT_CONF", content_conf);
            prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
            prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));

            // TMP_STRING_BUFFER is an inherited buffer, so it is emptied first or earlier text
            // would prefix the query.
            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, prop, "${", "}", true, false);
            stmt.executeUpdate(TMP_STRING_BUFFER.toString());
        } catch (Exception e) {
            log.error(this.getName(), e);
            // The same exception is rethrown after logging, so the caller still sees the failure.
            throw e;
        } finally {
            if (emsConnection != null) {
                emsConnection.recycleStatement(stmt);
                emsConnection.recycle();
            }
        }
    }
    
    
    protected void execute_ListLoad() throws Exception {
        // No TARGET_LIST_FILE is set here, so the spool control task works from whatever
        // TASK_PROPERTY already holds, together with the inherited MAPPING_HEADER_INFO.
        SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();
        mailSpoolInfo = targetTask.getSpoolInfo();
    }
    
    
    protected void execute_Startup() throws Exception {
        updateTaskState("41", "10");
    }

    
    protected void execute_SendStartUpdate() throws Exception {
        
    }
    
    protected void execute_Finish() throws Exception {
        updateTaskState("41", "20");
    }

    /**
     * Empty, so this task pops and sends no spool.
     */
    protected synchronized void execute_ListSend() throws Exception {
        
    }
    
    protected boolean execute_StopCheck() {
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }
    
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }
}
