package jupiter.mass.log.updator.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one SwitchingService per name, so every caller asking for the same name
 * ("push", ...) shares the same lock.
 */
public class SwitchingFactory {

	private static final SwitchingFactory INSTANCE = new SwitchingFactory();

	private final Map<String, SwitchingService> services = new HashMap<String, SwitchingService>();

	public static SwitchingFactory getSwitchingFactory() {
		return INSTANCE;
	}

	public synchronized SwitchingService getInstance(String name) {
		SwitchingService service = services.get(name);
		if (service == null) {
			service = new LocalSwitching();
			services.put(name, service);
		}
		return service;
	}

	/**
	 * Lock held within this engine: the server is always able to run, and no state is kept
	 * outside the lock itself.
	 */
	static class LocalSwitching extends SynchroSwitching {
		@Override
		public boolean isRunningState() {
			return true;
		}

		@Override
		public void takingState() {
		}

		@Override
		public void freeState() {
		}
	}
}
