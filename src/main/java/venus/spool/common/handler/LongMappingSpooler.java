package venus.spool.common.handler;

import java.io.File;
import java.io.FileOutputStream;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;

/**
 * Appends long mappings to one file and hands back the pointer "isam://start,end@file" that
 * LongMappingSpoolReader reads. A relative file name is placed in the day directory under
 * spool.store.directory.
 */
public class LongMappingSpooler {

	private final String fileName;
	private FileOutputStream out;
	private long position;

	public LongMappingSpooler(String fileName) throws Exception {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("spool.store.directory"), Cal.getDayDate()), fileName);
		}
		this.fileName = file.getPath().replace('\\', '/');
		this.out = new FileOutputStream(file, true);
		this.position = file.length();
	}

	public synchronized String put(String mapping) throws Exception {
		byte[] bytes = mapping.getBytes(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
		out.write(bytes);
		out.flush();
		long start = position;
		position += bytes.length;
		return "isam://" + start + "," + position + "@" + fileName;
	}

	public synchronized void destroy() throws Exception {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
