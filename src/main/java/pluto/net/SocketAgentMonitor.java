/*
 * Keeps a static set of sessions. A single monitor, made with a period of 10000, checks them and
 * calls killSession on each session that reports isIdle.
 */
package pluto.net;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.ScheduledMonitor;

/**
 * Watches the registered sessions: every 10 s each idle one is killed. The watch thread starts
 * with the first registration.
 */
public class SocketAgentMonitor extends ScheduledMonitor {

	private static final Logger log = LoggerFactory.getLogger(SocketAgentMonitor.class);

	/**
	 * A set, so registering the same session twice keeps one entry. Checks run in order of
	 * registration.
	 */
	private static final Set<NetworkMonitorable> AGENTS = new LinkedHashSet<NetworkMonitorable>();

	private static SocketAgentMonitor INSTANCE = null;

	private SocketAgentMonitor() {
		super(10000L, "SocketAgentMonitor");
	}

	public static void registSocketAgent(NetworkMonitorable agent) {
		synchronized (AGENTS) {
			AGENTS.add(agent);
			// The monitor is created and started under the same lock as the set, so only one is
			// made. Nothing here sets INSTANCE back to null, so the monitor keeps running after
			// all sessions have been removed.
			if (INSTANCE == null) {
				INSTANCE = new SocketAgentMonitor();
				INSTANCE.start();
			}
		}
	}

	public static void removeSocketAgent(NetworkMonitorable agent) {
		synchronized (AGENTS) {
			AGENTS.remove(agent);
		}
	}

	protected void check() throws Exception {
		List<NetworkMonitorable> targets;
		synchronized (AGENTS) {
			// Checks a copy so that killSession runs without the lock and the loop is not affected
			// by sessions added or removed meanwhile.
			targets = new ArrayList<NetworkMonitorable>(AGENTS);
		}
		for (NetworkMonitorable agent : targets) {
			if (agent.isIdle()) {
				log.info("IDLE SESSION KILLED " + agent.getName() + " " + agent.getConnectHost());
				agent.killSession();
			}
		}
	}
}
