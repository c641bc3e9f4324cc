package pluto.io;

import java.io.IOException;
import java.io.Writer;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsStringWriter Class.
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsStringWriter extends Writer {

    ////////////////////////////////////////////////////////////////////////////
    // INNER CONTAINER .....
    ////////////////////////////////////////////////////////////////////////////

    /**
     * inner work buffer.
     */
    private StringBuffer __INNER_WORK_BUFFER__ = null;

    /**
     * constructor.
     */
    public eMsStringWriter() {
        this( 1024);
    }

    /**
     * constructor.
     *
     * @param size size.
     */
    public eMsStringWriter( int size) {
        __INNER_WORK_BUFFER__ = new StringBuffer( 1024);
        // The buffer itself is the Writer lock, so Writer methods that synchronize share one
        // monitor with it.
        lock = __INNER_WORK_BUFFER__;
    }

    /**
     * constructor.
     *
     * @param buffer string buffer.
     */
    public eMsStringWriter( StringBuffer buffer) {
        __INNER_WORK_BUFFER__ = buffer;
        // The caller's StringBuffer is used directly, and writes appear in it at once.
        lock = __INNER_WORK_BUFFER__;
    }

    /**
     * 문자행을 초기화 합니다.
     */
    public void open() {
        if( __INNER_WORK_BUFFER__ ==  null) {
            __INNER_WORK_BUFFER__ = new StringBuffer( 1024);
        }
        // lock is reassigned so it always tracks the current buffer.
        lock = __INNER_WORK_BUFFER__;
    }

    /**
     * 지정된 문자열의 형식으로 쓰기 작업을 수행합니다.
     *
     * @param text 쓰기작업을 수행 할 문자열.
     */
    public void write( String text) throws IOException {
        // A null text appends "null", following StringBuffer.append.
        __INNER_WORK_BUFFER__.append( text);
    }

    /**
     * 지정된 문자열의 형식으로 쓰기 작업을 수행합니다.
     *
     * @param ch 쓰기작업을 수행 할 문자.
     */
    public void write( int ch) {
        // The char cast keeps only the low 16 bits of ch.
        __INNER_WORK_BUFFER__.append( (char)ch);
    }

    /**
     * 지정된 문자열의 형식으로 쓰기 작업을 수행합니다.
     *
     * @param cbuf 문자배열
     * @param off 시작인덱스.
     * @param len Length of
     */
    public void write( char cbuf[], int off, int len) {
        __INNER_WORK_BUFFER__.append( cbuf, off, len);
    }

    /**
     * 지정된 문자열의 형식으로 쓰기 작업을 수행합니다.
     *
     * @param text 쓰기작업을 수행 할 문자열.
     * @param off 시작인덱스
     * @param len Length of
     */
    public void write( String text, int off, int len) {
        // When off + len is past the end of text, substring throws
        // StringIndexOutOfBoundsException.
        __INNER_WORK_BUFFER__.append( text.substring( off, off + len));
    }

    /**
     * string 출력.
     */
    public String toString() {
        return( __INNER_WORK_BUFFER__.toString());
    }

    /**
     * get string buffer.
     */
    public StringBuffer getBuffer() {
        // Returns the live buffer, so changes made through it show up in this writer.
        return( __INNER_WORK_BUFFER__);
    }

    /**
     * flush method.
     */
    public void flush() {
    }

    /**
     * 현재 문자열을 닫습니다.
     */
    public void close() throws IOException {
        // After close, write, toString and reset all throw NullPointerException.
        __INNER_WORK_BUFFER__ = null;
    }

    /**
     * reset.
     */
    public void reset() {
        __INNER_WORK_BUFFER__.setLength( 0);
    }
}

/* eof */
