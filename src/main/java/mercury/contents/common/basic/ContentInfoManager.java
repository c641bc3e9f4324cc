package mercury.contents.common.basic;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;

/**
 * Keeps the ContentInfo of each POST_ID in memory and on disk, as SpoolInfoManager does for
 * SpoolInfo. Config (init): base.dir (required), base.url, file.ext (".xml").
 */
public class ContentInfoManager {

	private static final Logger log = LoggerFactory.getLogger(ContentInfoManager.class);

	private static String INFO_SAVE_BASE_DIR = null;
	private static String INFO_SAVE_BASE_URL = null;
	private static String INFO_SAVE_FILE_EXT = ".xml";

	private static final Hashtable CONTENT_INFO_HASH = new Hashtable();

	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties) prop;
		INFO_SAVE_BASE_DIR = tmp.getProperty("base.dir");
		INFO_SAVE_BASE_URL = tmp.getProperty("base.url");
		INFO_SAVE_FILE_EXT = tmp.getProperty("file.ext", ".xml");
		if (INFO_SAVE_BASE_DIR == null) {
			throw new RuntimeException("ContentBaseDirectory parameter is not set!!!");
		}
	}

	/**
	 * Writes the info to <base.dir>/<ID[0..8]>/<ID>.xml, keeps the read-back copy in memory and
	 * sets its path (the base.url form when base.url is set).
	 */
	public static synchronized void registContentInfo(ContentInfo info) throws Exception {
		String file_name = info.getID() + INFO_SAVE_FILE_EXT;
		String dir = getStoreDirectory(info.getID());
		String store_file_name = dir + "/" + file_name;
		ContentInfo.toXmlFile(store_file_name, info);

		ContentInfo returnValue = ContentInfo.XmlToContentInfo(store_file_name);
		if (INFO_SAVE_BASE_URL != null && INFO_SAVE_BASE_URL.trim().length() > 0) {
			returnValue.setContentInfoPath(INFO_SAVE_BASE_URL + dir.substring(INFO_SAVE_BASE_DIR.length()) + "/" + file_name);
		}
		putContentInfo(returnValue, false);
		log.info(info.getID() + " is registered in ContentInfoManager");
	}

	/**
	 * @param check true: an entry already held under the same ID is kept
	 */
	public static synchronized void putContentInfo(ContentInfo info, boolean check) {
		info.execute();
		removeExpired();
		if (check && CONTENT_INFO_HASH.containsKey(info.getID())) {
			return;
		}
		CONTENT_INFO_HASH.put(info.getID(), info);
	}

	/**
	 * From memory, else from the file registContentInfo wrote; null when neither exists.
	 */
	public static synchronized ContentInfo getContentInfo(String key) throws Exception {
		if (key == null) return null;
		ContentInfo returnValue = (ContentInfo) CONTENT_INFO_HASH.get(key);
		if (returnValue == null && INFO_SAVE_BASE_DIR != null) {
			File file = new File(getStoreDirectory(key), key + INFO_SAVE_FILE_EXT);
			if (!file.exists()) {
				return null;
			}
			returnValue = ContentInfo.XmlToContentInfo(file.getPath());
			CONTENT_INFO_HASH.put(key, returnValue);
		}
		if (returnValue != null) returnValue.execute();
		return returnValue;
	}

	public static boolean checkContentInfo(String key) {
		try {
			return getContentInfo(key) != null;
		} catch (Exception e) {
			log.error("ContentInfoManager", e);
			return false;
		}
	}

	private static String getStoreDirectory(String id) throws Exception {
		return FileElement.CheckSubDirectory(INFO_SAVE_BASE_DIR, id.length() > 8 ? id.substring(0, 8) : id);
	}

	private static void removeExpired() {
		for (Enumeration e = CONTENT_INFO_HASH.elements(); e.hasMoreElements();) {
			ContentInfo tmpInfo = (ContentInfo) e.nextElement();
			if (tmpInfo.expire()) {
				CONTENT_INFO_HASH.remove(tmpInfo.getID());
			}
		}
	}
}
