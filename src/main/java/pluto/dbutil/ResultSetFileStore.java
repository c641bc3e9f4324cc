/*
 * Writes a JDBC ResultSet to gzip files named base.0, base.1, … in the record format
 * ResultSetFileReader reads. writeResultSet writes one header record of column names, then one
 * body record per row, then an end byte; each record ends with CRLF. Counts and lengths go through
 * writeNumericType as 4 BASE64 bytes. lTotalWriteCount tracks uncompressed bytes in the current
 * file, and a new file is started before a row once it passes the limit. close must be called
 * afterwards to finish the gzip stream.
 */
package pluto.dbutil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;

public class ResultSetFileStore {
    /**
     * the LOGGER instance
     */
    private static final Logger log = LoggerFactory.getLogger(ResultSetFileStore.class);

    /**
     * Compared against uncompressed bytes written, so each compressed file is usually much smaller
     * than this.
     */
    public static final long DEFAULT_LIMIT_SIZE = 1024 * 1024 * 1024; //1기가
    protected static final byte[] LINE_DELIM = {0x0D, 0x0A};
    protected static final int LINE_DELIM_LENGTH = LINE_DELIM.length;

    String sBaseFileName = null;
    int iMakeSeq = 0;
    protected String WRITE_CHARSET = null;
    protected byte[] ENC_INT_SOURCE = new byte[3];
    protected byte[] ENC_INT_TARGET = new byte[4];

    protected BufferedOutputStream stream = null;
    protected long lTotalWriteCount = 0;

    public ResultSetFileStore(String base_name, String charset) throws Exception {
        sBaseFileName = base_name;
        iMakeSeq = 0;
        WRITE_CHARSET = charset;
        makeNextFile();
    }

    private final void makeNextFile() throws Exception {
        close();
        // Opening the file truncates any existing file with that name. The counter resets, so the
        // limit applies per file.
        FileOutputStream fos = new FileOutputStream(sBaseFileName + "." + String.valueOf(iMakeSeq));
        GZIPOutputStream gos = new GZIPOutputStream(fos);
        stream = new BufferedOutputStream(gos);
        iMakeSeq++;
        lTotalWriteCount = 0;
    }

    /**
     * Closing the gzip stream writes its trailer; a close failure is logged and rethrown
     * unchecked.
     */
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                log.error("CLOSE FAILED", e);
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void writeResultSet(ResultSet rs, CharConvertor convertor) throws Exception {
        byte[] byteArrayLineDelim = LINE_DELIM;
        int byteArrayLineDelimSize = LINE_DELIM_LENGTH;

        byte[] value = null;

        String sValue = null;

        int count = 0;

        ResultSetMetaData rsmt = rs.getMetaData();

        appendHeader(rsmt);

        count = rsmt.getColumnCount();
        while (rs.next()) {
            // The check runs only between rows, so a row never spans two files. The header is not
            // repeated in the new file.
            if (lTotalWriteCount > DEFAULT_LIMIT_SIZE) {
                makeNextFile();
            }
            stream.write(ResultSetControlConstant.TYPE_BODY);
            lTotalWriteCount++;
            writeNumericType(count);

            for (int i = 1; i <= count; i++) {
                // Each value passes through convertor.decode and is then stored as bytes in
                // WRITE_CHARSET; the length written is the byte length, not the character count.
                sValue = convertor.decode(rs.getString(i));
                value = sValue.getBytes(WRITE_CHARSET);

                writeNumericType(value.length);
                stream.write(value);

                lTotalWriteCount += value.length;
            }
            //각행끝을 표시해주기 위한 디미터
            stream.write(byteArrayLineDelim);
            lTotalWriteCount += byteArrayLineDelimSize;
        }
        // The end marker goes only into the last file, after all rows.
        stream.write(ResultSetControlConstant.TYPE_END);
    }

    protected void appendHeader(ResultSetMetaData rsmt) throws Exception {
        byte[] colname = null;
        byte[] byteArrayLineDelim = LINE_DELIM;
        int byteArrayLineDelimSize = LINE_DELIM_LENGTH;

        stream.write(ResultSetControlConstant.TYPE_HEADER);
        lTotalWriteCount++;
        int count = rsmt.getColumnCount();
        // Column count is limited to Short.MAX_VALUE, well below what the 24-bit number field can
        // hold.
        if (count > Short.MAX_VALUE) throw new IllegalArgumentException("TOO MANY COLUMNS:" + String.valueOf(count));
        writeNumericType(count);
        if (log.isDebugEnabled())log.debug("HEADER LENGTH : " + count);

        for (int i = 1; i <= count; i++) {
            // For MySQL the column label, which reflects an AS alias, is used as the key name; for
            // other databases the column name is used.
            if (eMsLocale.DB_TYPE.equals("mysql")) {
                colname = rsmt.getColumnLabel(i).getBytes(eMsLocale.DB_IN_CHAR_SET);
            } else {
                colname = rsmt.getColumnName(i).getBytes(eMsLocale.DB_IN_CHAR_SET);
            }
            writeNumericType(colname.length);
            if (log.isDebugEnabled())log.debug("WRITE HEADER LENGTH : " + colname.length);
            stream.write(colname);
            lTotalWriteCount += colname.length;
        }
        //각행끝을 표시해주기 위한 디미터
        stream.write(byteArrayLineDelim);
        lTotalWriteCount += byteArrayLineDelimSize;
    }

    /**
     * 숫자값을 기록합니다.(하위 24비트를 3바이트로 나누어 BASE64 로 인코딩한 4바이트로 기록합니다.)
     */
    protected void writeNumericType(int val) throws IOException {
        // Only the low 24 bits are kept, so a length of 16,777,216 or more wraps; for example,
        // 16,777,216 is written as 0.
        ENC_INT_SOURCE[0] = (byte) (val >>> 16 & 0xFF);
        ENC_INT_SOURCE[1] = (byte) (val >>> 8 & 0xFF);
        ENC_INT_SOURCE[2] = (byte) (val >>> 0 & 0xFF);
        BASE64.encode_sep(ENC_INT_SOURCE, 3, ENC_INT_TARGET);
        stream.write(ENC_INT_TARGET[0]);
        stream.write(ENC_INT_TARGET[1]);
        stream.write(ENC_INT_TARGET[2]);
        stream.write(ENC_INT_TARGET[3]);
        lTotalWriteCount += 4L;
    }

}
