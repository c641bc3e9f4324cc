package jupiter.mass.log.updator.sync;

/**
 * A named lock that updators sharing one table take before they work on it.
 */
public interface SwitchingService {

	public void doLock() throws Exception;

	public void unLock() throws Exception;
}
