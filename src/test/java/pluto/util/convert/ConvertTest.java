/*
 * Round-trip tests of the converters. They cover MimeConvertor's QP and BASE64 bodies and its
 * encoded-word header, TrackingInfoConvertor's BASE64 values, and DelimConvertor's escaping
 * through StringConvertUtil's key/value format and a pipe-separated line. Each test encodes a
 * value and checks that decoding gives back the exact input.
 */
package pluto.util.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import pluto.io.QPDecodeOutputStream;
import pluto.util.StringConvertUtil;

class ConvertTest {

	/**
	 * Mixes an equals sign, Korean text, a question mark, an underscore, a tab and CRLF with a run
	 * of 1100 x's, which is longer than any allowed encoded line.
	 */
	private static final String TEXT = "Hello = 안녕? a_b\tend and a long line " + "x".repeat(1100) + "\r\nsecond line";

	/** MimeConvertor's QP output decodes back through the tree's QPDecodeOutputStream; its BASE64 output through the JDK decoder. */
	@Test
	void mimeEncodersRoundTrip() throws Exception {
		// As the decoders used on each result show, (short) 2 yields QP and (short) 1 yields
		// BASE64, while true as the last argument yields a header encoded word.
		String qp = MimeConvertor.getMimeText(TEXT, "UTF-8", "UTF-8", (short) 2, false);
		// No line may exceed 1024 chars even with the 1100-char run, and since the decode restores
		// TEXT exactly, any inserted breaks are soft.
		for (String line : qp.split("\r\n")) assertTrue(line.length() <= 1024);
		assertFalse(qp.contains(" "));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		byte[] bytes = qp.getBytes(StandardCharsets.US_ASCII);
		new QPDecodeOutputStream(decoded).write(bytes, 0, bytes.length);
		assertEquals(TEXT, decoded.toString(StandardCharsets.UTF_8));

		String b64 = MimeConvertor.getMimeText(TEXT, "UTF-8", "UTF-8", (short) 1, false);
		// BASE64 body lines wrap at 76 characters.
		assertTrue(b64.split("\r\n")[0].length() == 76);
		assertEquals(TEXT, new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));

		String header = MimeConvertor.getMimeText("제목 subject", "UTF-8", "UTF-8", (short) 1, true);
		assertEquals("=?UTF-8?B?" + Base64.getEncoder().encodeToString("제목 subject".getBytes(StandardCharsets.UTF_8)) + "?=", header);
	}

	/** tracking values: BASE64 of KEY=value; text that is not BASE64 comes back unchanged. */
	@Test
	void trackingValues() {
		assertEquals("CID=7", TrackingInfoConvertor.decode(TrackingInfoConvertor.enc_CID("7")));
		// The asterisk is outside the BASE64 alphabet, so the text comes back as given.
		assertEquals("not*base64", TrackingInfoConvertor.decode("not*base64"));
	}

	/** values escaped by DelimConvertor survive the [key|value] mapping and a | split of a spool line. */
	@Test
	void delimiterEscaping() {
		String value = "a|b[c]{d}&LIST& 100%\r\nnext";
		Properties map = new Properties();
		map.setProperty("K", value);
		StringBuffer buffer = new StringBuffer();
		StringConvertUtil.ConvertMapToString(buffer, map);
		Properties parsed = new Properties();
		StringConvertUtil.ConvertStringToProperty(parsed, buffer.toString());
		assertEquals(value, DelimConvertor.decode(parsed.getProperty("K")));

		String line = DelimConvertor.encode(value) + "|" + DelimConvertor.encode("x|y");
		// The escaped values hold no raw pipe, so the split gives exactly two fields.
		String[] fields = line.split("\\|");
		assertEquals(2, fields.length);
		StringBuffer out = new StringBuffer();
		DelimConvertor.decodeToBuffer(out, fields[1]);
		assertEquals("x|y", out.toString());
		// A percent sign without a recognised escape after it stays as it is.
		assertEquals("50%4", DelimConvertor.decode("50%4"));
	}
}
