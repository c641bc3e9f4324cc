package pluto.lang;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serial keys unique within the process: yyyyMMddHHmmssSSS plus a 6-digit counter.
 */
public class UniqueKey {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	public static String getSerial() {
		int n = COUNTER.getAndIncrement() % 1000000;
		if (n < 0) n += 1000000;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%06d", n);
	}
}
