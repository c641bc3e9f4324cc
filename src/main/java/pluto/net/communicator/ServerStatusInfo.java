/*
 * Builds the status text KEY|time|pushed-count ending in CRLF and caches it, so it is rebuilt at
 * most once per refresh cycle. The pushed count rises without a lock through an AtomicLong, while
 * init and getStatusInfo share the class lock, which also guards the SimpleDateFormat, a class
 * that is not thread-safe.
 */
package pluto.net.communicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The status line sent to monitor clients: server.key|date (date.format)|pushed count, rebuilt at
 * most once per refresh.cycle ms.
 */
public class ServerStatusInfo {

	private static String SERVER_KEY = "";
	private static long REFRESH_CYCLE = 10000;
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final AtomicLong PUSHED_CNT = new AtomicLong();

	private static String STATUS = null;
	private static long NEXT_REFRESH = 0;

	public static synchronized void init(Object tmp) {
		Properties prop = (Properties) tmp;
		SERVER_KEY = prop.getProperty("server.key", "");
		REFRESH_CYCLE = Long.parseLong(prop.getProperty("refresh.cycle", "10000"));
		DATE_FORMAT = new SimpleDateFormat(prop.getProperty("date.format", "yyyy-MM-dd HH:mm:ss"));
		STATUS = null;
	}

	public static void plusPushedCnt() {
		PUSHED_CNT.incrementAndGet();
	}

	public static synchronized String getStatusInfo() {
		long now = System.currentTimeMillis();
		// With a 10000 ms cycle, text built at t=1000 is returned unchanged, whatever the count,
		// until t=11000; init clears STATUS to force a rebuild.
		if (STATUS == null || now >= NEXT_REFRESH) {
			STATUS = SERVER_KEY + "|" + DATE_FORMAT.format(new Date(now)) + "|" + PUSHED_CNT.get() + "\r\n";
			NEXT_REFRESH = now + REFRESH_CYCLE;
		}
		return STATUS;
	}
}
