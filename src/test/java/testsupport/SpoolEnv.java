package testsupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfoManager;
import pluto.config.eMsSystem;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * The spool and content settings of the venus/mercury tests (the PARAM keys and the INIT targets
 * SpoolInfoManager and ContentInfoManager of a config), under one temporary directory per JVM.
 */
public final class SpoolEnv {

	private static File dir = null;

	private SpoolEnv() {
	}

	/** Sets the PARAM keys again on each call (other tests replace them) and returns the directory. */
	public static synchronized File init() throws Exception {
		TestDb.init();
		if (dir == null) {
			dir = Files.createTempDirectory("venus").toFile();
			dir.deleteOnExit();
		}
		Properties param = new Properties();
		param.setProperty("spool.store.directory", new File(dir, "spool").getPath());
		param.setProperty("spool.store.url", new File(dir, "spool").getPath());
		param.setProperty("spool.info.save.dir", new File(dir, "info").getPath());
		param.setProperty("content.store.directory", new File(dir, "content").getPath());
		param.setProperty("tracking.url", "http://track.test/tr");
		eMsSystem.init(param);

		Properties spoolInfo = new Properties();
		spoolInfo.setProperty("base.dir", new File(dir, "info").getPath());
		spoolInfo.setProperty("info.xml.charset", "UTF-8");
		SpoolInfoManager.init(spoolInfo);

		Properties contentInfo = new Properties();
		contentInfo.setProperty("base.dir", new File(dir, "content_info").getPath());
		ContentInfoManager.init(contentInfo);
		return dir;
	}
}
