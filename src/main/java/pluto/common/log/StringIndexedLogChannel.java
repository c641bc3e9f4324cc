/*
 * Writes log strings to a file whose name comes from a date pattern and switches to a new file
 * when the formatted time changes. The active file carries an extra '.ing' suffix. On rollover,
 * and in setRule for files left over, that file is renamed to the prefix plus Cal.getSerialDate()
 * plus the suffix. setRule must run before the first write because it supplies the directory, name
 * parts and pattern. The time is checked at most once a minute.
 */
package pluto.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.io.eMsSizeIndexedOutputStream;
import pluto.log.LogChannel;
import pluto.util.Cal;
import pluto.util.xml.XMLUtil;

public class StringIndexedLogChannel extends LogChannel {
    private static final Logger log = LoggerFactory
            .getLogger(StringIndexedLogChannel.class);

    /**
     * Reused Date, set to the current time on each check.
     */
    protected Date DATE_INSTANCE = new Date();

    protected String BASE_DIRECTORY = null;
    protected String FILE_NAME_PREFIX = null;
    protected String FILE_NAME_SURFIX = null;
    protected String TIME_STAMP = null;
    protected SimpleDateFormat TIME_STAMP_INSTANCE = null;
    /**
     * Starting value that the formatted time is not expected to match, so the first check opens a
     * file.
     */
    protected String CURRENT_DATE = "^^";
    protected eMsSizeIndexedOutputStream WRITER_INSTANCE = null;

    protected long NEXT_CHECK_TIME = -1;
    protected String CURRENT_LOG_FILE_NAME = null;
    /**
     * The active file's name without the suffix and '.ing'.
     */
    protected String CURRENT_LOG_FILE_SWITCHED_NAME = null;
    
    protected Object __LOCK__ = new Object();

    public StringIndexedLogChannel() {
        super();
        // Set one day in the past so the first write runs the check at once.
        NEXT_CHECK_TIME = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
        if (log.isDebugEnabled()) {
        }
    }

    protected void setRule(Object info) throws Exception {
        // <INFO>
        // <DIRECTORY value="C:/" ></DIRECTORY>
        // <PREFIX value="Receiver_" ></PREFIX>
        // <SURFIX value=".out" ></SURFIX>
        // <TIMESTAMP value="yyyyMMddHHmmss" ></TIMESTAMP>
        // </INFO>

        Element LOGGER_ELEMENT = (Element) info;

        BASE_DIRECTORY = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT,
                "DIRECTORY", "value");
        FILE_NAME_PREFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT,
                "PREFIX", "value");
        FILE_NAME_SURFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT,
                "SURFIX", "value");
        TIME_STAMP = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT,
                "TIMESTAMP", "value");
        TIME_STAMP_INSTANCE = new SimpleDateFormat(TIME_STAMP);

        // 시작할 때 남아 있는 *.ing 파일의 이름을 바꾼다.
        final String prefix = FILE_NAME_PREFIX;
        // Leftover active files end in the suffix plus '.ing'; with prefix 'Receiver_' and suffix
        // '.out', 'Receiver_S.out.ing' matches.
        final String surfix = FILE_NAME_SURFIX.concat(".ing");
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(surfix);
            }
        };

        File base_dir = new File(BASE_DIRECTORY);
        // list returns null when the directory is missing or cannot be read, and the loop's null
        // test handles that.
        String[] files = base_dir.list(filter);
        int idx = -1;
        for (int i = 0; files != null && i < files.length; i++) {
            idx = files[i].indexOf(surfix);
            if (idx >= 0) {
                File source = new File(BASE_DIRECTORY + "/" + files[i]);
                // The new name comes from Cal.getSerialDate(), not from the stamp already in the
                // leftover file's name.
                File target = new File(BASE_DIRECTORY + "/" + FILE_NAME_PREFIX
                        + Cal.getSerialDate() + FILE_NAME_SURFIX);
                
                boolean fileRename = source.renameTo(target);
                if (!fileRename) {
                    log.error("File name rename failed");
                }

                try {
                    // Pauses two seconds after each leftover file is handled; an interruption is
                    // ignored.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Synchronized, so the rollover check and the write happen as one step for each record.
     */
    public synchronized void write(String log) throws Exception {
        setTargetFile();
        WRITER_INSTANCE.writeString(log);
    }

    protected void setTargetFile() throws Exception {
        // Skips the check until NEXT_CHECK_TIME; after a check at 12:00:00, the next one runs on
        // the first write at or after 12:01:00.
        if (NEXT_CHECK_TIME > System.currentTimeMillis())
            return;

        NEXT_CHECK_TIME = System.currentTimeMillis() + 60 * 1000;
        DATE_INSTANCE.setTime(System.currentTimeMillis());

        // Switches files only when the formatted time changes; with 'yyyyMMdd' that happens at the
        // first check after midnight, and a later switch can be up to a minute late.
        if (!CURRENT_DATE.equals(TIME_STAMP_INSTANCE.format(DATE_INSTANCE))) {
            synchronized (__LOCK__) {
                if (WRITER_INSTANCE != null) {
                    // A failed close is ignored, so the rename and the new file still go ahead.
                    try {
                        WRITER_INSTANCE.close();
                    } catch (Exception e) {
                        // ignore
                    }                    
                    
                    File fileSource = new File(CURRENT_LOG_FILE_NAME);
                    // The finished file loses '.ing' and gets a serial-date name instead of
                    // CURRENT_DATE.
                    File fileTarget = new File(BASE_DIRECTORY + "/"
                    		+ FILE_NAME_PREFIX + Cal.getSerialDate()
                    		+ FILE_NAME_SURFIX);
                    
                    boolean fileRename = fileSource.renameTo(fileTarget);
                    if (!fileRename) {
                        log.error("File name rename failed");
                    }                   
                }

                CURRENT_DATE = TIME_STAMP_INSTANCE.format(DATE_INSTANCE);

                // With directory 'C:', prefix 'Receiver_', stamp S and suffix '.out', the active
                // file is 'C:/Receiver_S.out.ing'.
                CURRENT_LOG_FILE_SWITCHED_NAME = BASE_DIRECTORY + "/"
                        + FILE_NAME_PREFIX + CURRENT_DATE;
                CURRENT_LOG_FILE_NAME = CURRENT_LOG_FILE_SWITCHED_NAME
                        + FILE_NAME_SURFIX + ".ing";
                WRITER_INSTANCE = new eMsSizeIndexedOutputStream(
                        CURRENT_LOG_FILE_NAME, false);
            }
        }
    }
    
}
