package pluto.mgs.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MGS sequence ids: the post id, yyyyMMddHHmmssSSS and a 4-digit counter, unique within the process.
 */
public class TimeBasedSequenceIdFactory {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	public static String seq(String postId) {
		int n = COUNTER.getAndIncrement() % 10000;
		if (n < 0) n += 10000;
		return postId + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", n);
	}
}
