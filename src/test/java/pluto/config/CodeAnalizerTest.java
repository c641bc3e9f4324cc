/*
 * Checks how SMTP reply lines map to result codes for each command stage, and how a SendState
 * rates those codes.
 */
package pluto.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pluto.mail.SendState;

class CodeAnalizerTest {

	@Test
	void smtpRepliesMapToResultCodesAndLevels() {
		// A '250-' line is a continued multi-line reply, so the stage is not finished yet.
		assertEquals("continue", CodeAnalizer.searchReturnCode("helo", "250-mx.example.test Hello", "example.test"));
		assertEquals("00", CodeAnalizer.searchReturnCode("helo", "250 OK", "example.test"));
		assertEquals("00", CodeAnalizer.searchReturnCode("datainit", "354 End data with <CR><LF>.<CR><LF>", "example.test"));
		// 354 counts as success only for datainit; for rcpt it maps to null.
		assertNull(CodeAnalizer.searchReturnCode("rcpt", "354 go on", "example.test"));
		assertNull(CodeAnalizer.searchReturnCode("init", "000 SEND NULL", "example.test"));
		assertNull(CodeAnalizer.searchReturnCode("init", "hello", "example.test"));

		SendState state = new SendState();
		state.set("450 mailbox busy", CodeAnalizer.searchReturnCode("rcpt", "450 mailbox busy", "example.test"));
		// A 4xx reply yields level 4.
		assertEquals(4, state.getLogLevel(), "4xx is temporary: retried");
		state.set("550 no such user", CodeAnalizer.searchReturnCode("rcpt", "550 no such user", "example.test"));
		assertEquals(3, state.getLogLevel(), "5xx is permanent");
	}
}
