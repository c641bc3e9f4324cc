package testsupport;

import java.util.Properties;

/**
 * The PARAM class of the tests' engine (Engine): the config's values plus the spool store of a licensed site
 * (spool.store.directory / spool.store.url under the engine's home), handed to pluto.config.eMsSystem. The
 * tests begin behind the licence check this way; main code has no such way past it.
 */
public final class Param {

	private Param() {
	}

	public static void init(Object o) {
		Properties p = new Properties();
		p.putAll((Properties) o);
		p.setProperty("spool.store.directory", Engine.file("data/spool").getPath());
		p.setProperty("spool.store.url", Engine.file("data/spool").getPath());
		pluto.config.eMsSystem.init(p);
	}
}
