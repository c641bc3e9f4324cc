package pluto.util;

////////////////////////////////////////////////////////////////////////////////
/**
 * EmsLock Class.
 * THE LICENCE CHECK: no key format exists here and none is made, so check() always refuses.
 * Activator stops the engine ("Engine is Locked. Register a Key File!!") when a config sets spool.store.directory.
 */
////////////////////////////////////////////////////////////////////////////////
public class EmsLock {

	private final String companyId;
	private final String keyDirectory;

	public EmsLock(String companyId, String keyDirectory) {
		this.companyId = companyId;
		this.keyDirectory = keyDirectory;
	}

	/**
	 * always false: no key of companyId in keyDirectory can be verified.
	 */
	public boolean check() throws Exception {
		return false;
	}
}

/* eof */
