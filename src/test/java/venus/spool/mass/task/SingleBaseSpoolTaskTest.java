package venus.spool.mass.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import freemarker20.template.SimpleHash;
import mercury.contents.common.basic.ContentInfo;
import pluto.mail.MailSendingInstanceFactory;
import testsupport.SpoolEnv;
import testsupport.TestDb;
import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.popper.NoSpoolFileException;
import venus.spool.common.popper.Popper;
import venus.spool.parallel.task.SpoolControlTask;

class SingleBaseSpoolTaskTest {

	static final String LIST = "TMS_EMAIL_LIST_12";

	@BeforeAll
	static void env() throws Exception {
		SpoolEnv.init();
		String config = "<INIT><type value=\"M\" state=\"20\"><Instance name=\"SpoolTask\" class=\"" + SingleBaseSpoolTask.class.getName()
				+ "\"/></type></INIT>";
		MailSendingInstanceFactory.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(config.getBytes("UTF-8"))).getDocumentElement());
		Properties popper = new Properties();
		popper.setProperty("target.class", "venus.spool.common.popper.StringPopper");
		Popper.init(popper);
	}

	/** The schedule row and targets of one mass send; returns the send task's hand-over properties. */
	static Properties send(String post, String... targets) throws Exception {
		TestDb.update("DELETE FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", post);
		TestDb.update("DELETE FROM " + LIST + " WHERE POST_ID=?", post);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, TARGET_CNT) VALUES (?, '91', ?)", post, targets.length);
		for (String t : targets) {
			String[] f = t.split(",");
			TestDb.update("INSERT INTO " + LIST + " (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, MAP1, MAP2, MAP3, SEND_STATUS) VALUES (?,?,?,?,?,?,?,?)",
					post, f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
		}
		Properties prop = new Properties();
		prop.setProperty("POST_ID", post);
		prop.setProperty("SEND_STATE", "20");
		prop.setProperty("SEND_TYPE", "M");
		prop.setProperty("CHANNEL_TYPE", "EM");
		prop.setProperty("LIST_TABLE", LIST);
		prop.setProperty("AB_ID", "0");
		prop.setProperty("REAL_POST_ID", post);
		prop.setProperty("QUE_CLOSE_DATE", "20261231");
		prop.setProperty("MAPPINGHEADER", "TMS_M_TOKEN|TMS_M_ID|TMS_M_NAME|GRADE|POINT|CITY");
		return prop;
	}

	/** As SingleBaseSendTask.execute_ListLoad: the spool task of the send's key, run inline. */
	static SpoolInfo spool(Properties prop) throws Exception {
		SpoolControlTask task = (SpoolControlTask) InstanceFactory.getInstance(prop, (short) 7);
		task.setTaskProperty(prop);
		task.internal_execute();
		return task.getSpoolInfo();
	}

	static List<String> lines(SpoolInfo info) throws Exception {
		Popper popper = Popper.getInstance();
		popper.init(null, info.getSpoolFilesInfo());
		List<String> lines = new ArrayList<>();
		for (Object line = popper.next(); line != null; line = popper.next()) lines.add(line.toString());
		popper.close();
		return lines;
	}

	@Test
	void massSpoolWritesTheTargetsWhoseLinesRenderIntoEachMessage() throws Exception {
		String post = "202612170001";
		spool(send(post, "u1,kim@a.test,Kim,Gold,10,Seoul,R", "u2,lee@b.test,Lee,Silver,20,Busan,R", "u3,old@c.test,Old,-,0,-,S"));

		assertEquals("30", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", post));
		// the send task's ListLoad reads the spool info back from SPOOL_CONF
		SpoolInfo info = SpoolInfo.XmlToSpoolInfo(TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", post));
		assertEquals(1, info.getSpoolFilesInfo().size());

		ContentInfo content = new ContentInfo();
		content.setContent("${TMS_M_NAME} <${TMS_M_TOKEN}>: ${GRADE}, ${POINT} points, ${CITY}");
		SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
		SpoolHashParser parser = new SpoolHashParser();
		List<String> result = new ArrayList<>();
		for (String line : lines(info)) {
			analyzer.parse(line);
			SimpleHash member = new SimpleHash();
			parser.setDelim(info.getSpoolDelimit());
			parser.parse(member, analyzer.getMapping(), info.getHEADER_KEY_MAP("|"), info.getDefaultSimpleHashMapping());
			result.add(analyzer.getSendType() + "|" + analyzer.getPostID() + "|" + analyzer.getMemberID() + "|" + analyzer.getTokenID() + "|"
					+ analyzer.getLimitDate() + "|" + content.getResultMailBody(member, info.getDefaultMapping(), new Properties()));
		}
		assertEquals(List.of("MASS|" + post + "|u1|kim@a.test|20261231|Kim <kim@a.test>: Gold, 10 points, Seoul",
				"MASS|" + post + "|u2|lee@b.test|20261231|Lee <lee@b.test>: Silver, 20 points, Busan"), result);
	}

	@Test
	void spoolRollsOverToTheNextFileAtTheLimit() throws Exception {
		String post = "202612170003";
		int limit = SpoolControlTask.SPOOL_LIMIT;
		SpoolControlTask.SPOOL_LIMIT = 1;
		SpoolInfo info;
		try {
			info = spool(send(post, "r1,a@a.test,A,x,1,x,R", "r2,b@a.test,B,x,2,x,R", "r3,c@a.test,C,x,3,x,R", "r4,d@a.test,D,x,4,x,R"));
		} finally {
			SpoolControlTask.SPOOL_LIMIT = limit;
		}
		List files = info.getSpoolFilesInfo();
		assertTrue(files.size() > 1, files.toString());
		assertTrue(files.get(1).toString().endsWith(".spool.0"), files.toString());
		List<String> ids = new ArrayList<>();
		for (String line : lines(info)) ids.add(line.split("\\|")[12]);
		assertEquals(List.of("r1", "r2", "r3", "r4"), ids);
	}

	@Test
	void targetQueryWithoutRowsLeavesNoSpoolFile() throws Exception {
		String post = "202612170004";
		SpoolInfo info = spool(send(post, "s1,s@a.test,S,x,1,x,S"));
		assertEquals("30", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", post));
		assertTrue(info.getSpoolFilesInfo().isEmpty());
		assertThrows(NoSpoolFileException.class, () -> Popper.getInstance().init(null, info.getSpoolFilesInfo()));
	}
}
