package venus.spool.auto.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.eMsFileReader;
import pluto.util.Cal;

import venus.spool.auto.basic.TestDefaultMappingGenerator;
import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

/**
 * The spool of a test send (TestSendTask, AutoTestSendTask, ...): the test list maker (AutoTestListMaker)
 * leaves in TARGET_LIST_FILE one finished spool line per test recipient; they are copied into the spool
 * and its SpoolInfo is registered as POST_ID_TEST_SEQ.
 */
public class TestListSpoolTask extends AbstractDbSpoolTask {

	private final static Logger log = LoggerFactory.getLogger(TestListSpoolTask.class);

	public TestListSpoolTask() throws Exception {
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		WORK_FILE_ID = POST_ID.concat("_real_test_").concat(Cal.getSerialDateMilli());

		setTaskID(POST_ID + "_TEST");
		setName(POST_ID + "_TestListSpoolTask");
	}

	/**
	 * The targets come from the list file, not from the database. A campaign's test (SmsCampTestSendTask and
	 * PushCampTestSendTask hand the file only for an auto schedule's POST_ID, one with "_") gets its list from
	 * the test list maker the map names for the row.
	 */
	protected void execute_ListLoad(Properties prop) throws Exception {
		String file = prop.getProperty("TARGET_LIST_FILE");
		if (file == null) {
			ListMaker maker = (ListMaker) InstanceFactory.getInstance(prop, (short) 6);
			maker.process(prop);
			file = (String) maker.getTargetList();
		}
		log.info("test list {} => spool", file);

		eMsFileReader reader = new eMsFileReader(file);
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					appendSpooler(line);
					addSpoolCount++;
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Unused: the list file's lines are spool lines already (execute_ListLoad).
	 */
	protected void addSpool(Properties prop) throws Exception {
	}

	protected void makeSpoolInfo() throws Exception {
		mailSpoolInfo = new SpoolInfo();
		mailSpoolInfo.setID(POST_ID);
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
		mailSpoolInfo.setMappingHeader(getMappingHeader());
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		mailSpoolInfo.setSpoolSize(addSpoolCount);

		TestDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new TestDefaultMappingGenerator();
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);
		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());

		SpoolInfoManager.registSpoolInfo(mailSpoolInfo, POST_ID + "_TEST_" + TASK_PROPERTY.getProperty("SEQ"));
	}
}
