/*
 * Reads back rows written by ResultSetFileStore from gzip files named base.0, base.1, … in
 * sequence. next pulls one type byte at a time: a header record fills HEADER_LIST with column
 * names, and a body record fills the caller's Properties with name → value pairs and returns true.
 * An end record returns false. The end of one compressed file moves on to the next numbered file,
 * and throws if that file does not exist. Counts and lengths arrive as 4 BASE64 bytes decoded by
 * readNumericType, and strings are read by readString in READ_CHAR_SET.
 */
package pluto.dbutil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.util.PlutoLinkedList;
import pluto.util.convert.BASE64;

/**
 * 이것은 ResultSetFileStore 으로부터 저장된 결과를 읽습니다.
 */
public class ResultSetFileReader {
    /**
     * the LOGGER instance
     */
    private static final Logger log = LoggerFactory.getLogger(ResultSetFileReader.class);

    private String sBaseFileName = null;
    /**
     * Suffix of the next file to open; openNextFile increments it after each successful open.
     */
    private int iMakeSeq = 0;
    protected String READ_CHAR_SET = null;
    protected BufferedInputStream stream = null;

    /**
     * Scratch buffers shared by every readNumericType call: 4 encoded bytes in, 3 raw bytes out.
     */
    protected byte[] DEC_INT_SOURCE = new byte[4];
    protected byte[] DEC_INT_TARGET = new byte[3];
    protected byte[] LINE_SKIP_DUMMY = null;

    //헤더 정보를 담고 있어야합니다.
    protected PlutoLinkedList HEADER_LIST = null;

    /**
     * Pooled buffer used only for strings of 256 bytes or more; openNextFile takes one and close
     * returns it.
     */
    protected eMsByteArrayOutputStream bufferByteStream = null;
    protected byte[] readByteArray = new byte[256];

    protected static final byte[] LINE_DELIM = {0x0D, 0x0A};
    protected static final int LINE_DELIM_LENGTH = LINE_DELIM.length;

    public ResultSetFileReader(String base_name, String charset) throws Exception {
        sBaseFileName = base_name;
        iMakeSeq = 0;
        READ_CHAR_SET = charset;
        HEADER_LIST = new PlutoLinkedList();
        LINE_SKIP_DUMMY = new byte[LINE_DELIM_LENGTH];
        // The first file, base.0, must exist, or construction fails.
        if (!openNextFile()) throw new RuntimeException("MISSING FILE");
    }

    public void close() {
        // Returns the pooled buffer. openNextFile calls this before each switch, so every file
        // gets a fresh buffer from the pool.
        eMsByteArrayOutputStream.recycleInstance(bufferByteStream);
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false when the next numbered file is missing or is not a regular file. The raw
     * stream is closed if the gzip header cannot be read.
     */
    private final boolean openNextFile() throws Exception {
        close();
        File f = new File(sBaseFileName + "." + String.valueOf(iMakeSeq));
        if (!f.exists()) return false;
        if (!f.isFile()) return false;
        FileInputStream fis = new FileInputStream(f);
        GZIPInputStream gis;
        try {
            gis = new GZIPInputStream(fis);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        stream = new BufferedInputStream(gis);
        iMakeSeq++;
        bufferByteStream = eMsByteArrayOutputStream.getInstance();
        return true;
    }
    private final void skipLine() throws Exception {
    	// Skips the 2-byte CRLF the writer puts after each header and body record; a failed read
    	// is only logged.
    	int skipResult=stream.read(LINE_SKIP_DUMMY);
    	if(skipResult<0){
    		log.error("SKIP FAIL");
    	}
    }

    public boolean next(Properties prop) throws Exception {
        int type = -1;
        int colcount = 0;
        int col_length = 0;
        String col_value = null;
        for (;;) {
            // The writer starts a new file only before a whole row, so an EOF read here falls
            // between records, and reading simply goes on in the next file.
            type = stream.read();
            switch (type) {
                case ResultSetControlConstant.EOF:
                    if (openNextFile()) {
                        continue;
                    } else {
                        throw new RuntimeException("MISSING NEXT FILE");
                    }
                case ResultSetControlConstant.TYPE_END:
                    if (log.isDebugEnabled()) log.debug("#END");
                    return false;

                case ResultSetControlConstant.TYPE_HEADER:
                    if (log.isDebugEnabled()) log.debug("#HEADER");
                    // HEADER_LIST is not cleared on a file switch, so body rows in later files use
                    // the header read earlier.
                    HEADER_LIST.clear();
                    colcount = readNumericType();
                    if (log.isDebugEnabled()) log.debug("#HEADER COLUMN COUNT : " + colcount);
                    for (int i = colcount; i > 0; i--) {
                        col_length = readNumericType();
                        if (log.isDebugEnabled()) log.debug("#READ byte: " + col_length);
                        col_value = readString(col_length);
                        if (log.isDebugEnabled()) log.debug("#PRINT : " + col_value);
                        HEADER_LIST.addLast(col_value);
                    }
        	        // break only leaves the switch, so after a header the loop reads the next
        	        // record.
        	        skipLine();
                    break;
                case ResultSetControlConstant.TYPE_BODY:
                    if (log.isDebugEnabled()) log.debug("#BODY");
                    colcount = readNumericType();
                    if (log.isDebugEnabled()) log.debug("#COLUMN COUNT : " + colcount);
                    // Each row must have exactly as many columns as the last header. Values are
                    // then matched to names by position.
                    if (colcount != HEADER_LIST.size())throw new RuntimeException("INVALID COL COUNT HEADER: " + HEADER_LIST.size() + " DATA: " + colcount);
                    int i=0;
                    Iterator iter=HEADER_LIST.iterator();
                    while(iter.hasNext()){
                        col_length = readNumericType();
                        if (log.isDebugEnabled()) System.out.print(String.valueOf(col_length) + "/");
                        // A zero length yields an empty string without touching the stream.
                        if(col_length>0){
                        	col_value = readString(col_length);
                        }else{
                        	col_value = "";
                        }
                        if (log.isDebugEnabled()) System.out.print("\\");
                        // Properties keys are the header names, so a repeated column name keeps
                        // only the later value.
                        prop.setProperty(iter.next().toString(), col_value);
                        if (log.isDebugEnabled())log.debug(String.valueOf(++i)+".");
                    }
                    if (log.isDebugEnabled())log.debug("#SET RESULT : " + prop.toString());
        	        skipLine();
                    return true;
                default:
                    throw new RuntimeException("INVALID TYPE:" + type);
            }
        }
    }

    protected synchronized String readString(int size) throws IOException {
        int i = 0;
        byte[] buffer = readByteArray;
        if (size < 256) {
            // Short strings must arrive in a single read call; fewer bytes than asked throws
            // INVALID LENGTH.
            if (stream.read(buffer, 0, size) != size) throw new RuntimeException("INVALID LENGTH");
            if (log.isDebugEnabled()) System.out.print("-");
            return new String(buffer, 0, size, READ_CHAR_SET);
        } else {
            bufferByteStream.reset();
            if(size>10000) {
            	log.debug("KEK");
            }
            // Longer strings are gathered in 256-byte chunks into the pooled buffer. If read
            // returns 0 or less, the loop stops and returns what it has.
            while (size > 0) {
                i = stream.read(buffer, 0, size > 256 ? 256 : size);
                if (i <= 0) {
                    break;
                } else {
                	if (log.isDebugEnabled()){
                		String text=new String(buffer, 0, i, READ_CHAR_SET);
                		log.debug(text);
                	}
                	
                    bufferByteStream.write(buffer, 0, i);
                    size -= i;
                    if (log.isDebugEnabled()) System.out.print("=");
                }
            }
            if (log.isDebugEnabled())System.out.print("*:" + String.valueOf(bufferByteStream.size()));
            return bufferByteStream.toString(READ_CHAR_SET);
        }
    }

    /**
     * The 3 decoded bytes form a big-endian unsigned 24-bit value, 0 to 16,777,215; for example,
     * bytes 0x00 0x01 0x02 give 258.
     */
    protected synchronized int readNumericType() throws IOException {
        int returnValue = -1;
        if (stream.read(DEC_INT_SOURCE) != 4) throw new RuntimeException("INVALID FORMAT");
        BASE64.decode_sep(DEC_INT_SOURCE, DEC_INT_TARGET);
        returnValue = ((DEC_INT_TARGET[0]&0xFF) << 16)
                + ((DEC_INT_TARGET[1]&0xFF) << 8)
                + ((DEC_INT_TARGET[2]&0xFF) <<0);
        return returnValue;
    }
}
