package pluto.live.monitor;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the monitor records that MonitorLogUpdator could neither update nor insert.
 */
public class MonitorInfoCollector {

	private static final Logger log = LoggerFactory.getLogger(MonitorInfoCollector.class);

	private static final AtomicLong CNT_UPDATE_FAIL = new AtomicLong();

	public static void addCntUpdateFail() {
		log.warn("monitor record not stored; failures so far: {}", CNT_UPDATE_FAIL.incrementAndGet());
	}
}
