package jupiter.common.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import pluto.util.Cal;
import testsupport.AutoEnv;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * A que-retry file in work.dir: the task takes it through sending to end.dir and re-sends the lines
 * whose limit date has not passed (the engine set up as AutoEnv does behind the licence check).
 */
class SimpleQueRecycleMailSendTaskTest {

	static String line(String email, String limitDate, String postId, String name) {
		// TOKEN|STYPE|NEXT_GEN|LIMIT_DATE|STEP|POST_ID|LIST_TABLE|SECURE|ADD_INFO|ROW_ID|OS|NOTI|M_ID|M_NAME|MAPPING
		return email + "|MASS|N|" + limitDate + "|1|" + postId + "|TMS_EMAIL_LIST_12|||1|||" + name + "|" + name + "|#P#:[GOODS|tea]";
	}

	@Test
	void retryFileIsResentUpToItsLimitDateAndMovedToEndDir() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		String post = "2026121700020";
		ContentInfo content = new ContentInfo();
		content.setID(post);
		content.setReturnPath("bounce@sender.test");
		content.setContent("From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Again " + post + " for ${m_name}\r\n\r\nYour ${GOODS}.");
		content.setScheduleInfo(new Properties());
		ContentInfoManager.putContentInfo(content, false);
		SpoolInfo spoolInfo = new SpoolInfo();
		spoolInfo.setID(post);
		SpoolInfoManager.putSpoolInfo(spoolInfo, false);

		File work = Files.createTempDirectory("quework").toFile();
		File end = Files.createTempDirectory("queend").toFile();
		Files.write(new File(work, "Resending001.work").toPath(),
				List.of(line("fresh@rt.test", "20991231", post, "Fresh"), line("stale@rt.test", "20000101", post, "Stale")));
		Properties init = new Properties();
		init.setProperty("work.dir", work.getPath());
		init.setProperty("end.dir", end.getPath());
		SimpleQueRecycleMailSendTask.init(init);

		new SimpleQueRecycleMailSendTask().internal_execute();

		assertEquals(List.of("fresh@rt.test Again " + post + " for Fresh"), AutoEnv.received("Again " + post, 1, 30));
		assertEquals(0, work.list().length);
		String[] done = new File(end, Cal.getDayDate()).list();
		assertEquals(1, done.length);
		assertTrue(done[0].startsWith("ResendDone") && done[0].endsWith(".done"), done[0]);
		Thread.sleep(1000);
		assertEquals(1, AutoEnv.received("Again " + post, 1, 1).size());
	}
}
