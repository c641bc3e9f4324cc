/*
 * Log channel that writes each record as one line to a single file opened in the constructor.
 * Writes are synchronized, close flushes before it closes, and setRule ignores its configuration.
 */
package pluto.common.log;

import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;

public class FixedFileLogChannel extends LogChannel {
    protected eMsFileWriter WRITER_INSTANCE = null;

    public FixedFileLogChannel(String file) throws Exception {
        super();
        WRITER_INSTANCE = new eMsFileWriter(file);

    }

    protected void setRule(Object info) throws Exception {

    }

    public synchronized void write(String log) throws Exception {
        WRITER_INSTANCE.println(log);
    }

    public void flush() {
        WRITER_INSTANCE.flush();
    }

    public void close() {
        WRITER_INSTANCE.flush();
        WRITER_INSTANCE.close();
    }

}
