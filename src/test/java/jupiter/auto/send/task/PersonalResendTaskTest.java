package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import testsupport.AutoEnv;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * A personal resend work row (the PersonalResendTask TASK, run twice): its member's list row (SEND_STATUS
 * P) is re-spooled under the post's spool info and mailed through the "single" pool, once.
 */
class PersonalResendTaskTest {

	@Test
	void workRowIsDeliveredOnce() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		String post = "20261217_701";
		// what the post's first send left registered
		ContentInfo content = new ContentInfo();
		content.setID(post);
		content.setReturnPath("bounce@sender.test");
		content.setContent("From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Resent for ${m_name}\r\n\r\nresent");
		content.setScheduleInfo(new Properties());
		ContentInfoManager.putContentInfo(content, false);
		SpoolInfo spool = new SpoolInfo();
		spool.setID(post);
		spool.setMappingHeader("TMS_M_ID|TMS_M_NAME|TMS_M_EMAIL");
		SpoolInfoManager.putSpoolInfo(spool, false);

		TestDb.update("INSERT INTO TMS_EMAIL_LIST_03 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, MAPPING, SEND_STATUS)"
				+ " VALUES (?, 'p1_1', 'pyo@rt.test', 'Pyo', 'p1|Pyo|pyo@rt.test', 'P')", post);
		TestDb.update("INSERT INTO TMS_RESEND_TABLE_INFO (RESEND_ID, POST_ID, LIST_TABLE) VALUES ('R701', ?, 'TMS_EMAIL_LIST_03')", post);
		TestDb.update("INSERT INTO TMS_PERSONAL_RESEND_WORK (POST_ID, SEND_STATE, SEND_TYPE, WORKDAY, SEQNO, LIST_TABLE)"
				+ " VALUES (?, 'PERSONAL', 'A', '20261217', '701', 'TMS_EMAIL_LIST_03')", post);

		new PersonalResendTask().internal_execute();
		new PersonalResendTask().internal_execute();

		assertEquals("S", TestDb.scalar("SELECT SEND_STATUS FROM TMS_EMAIL_LIST_03 WHERE POST_ID = ?", post));
		assertEquals(List.of("pyo@rt.test Resent for Pyo"), AutoEnv.received("Resent", 1, 30));
		assertEquals(List.of("pyo@rt.test Resent for Pyo"), AutoEnv.received("Resent", 2, 2));
	}
}
