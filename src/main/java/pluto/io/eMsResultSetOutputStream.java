/*
 * Writes result-set rows in a record format through a pooled buffer: an optional header record
 * with the column names, then one body record per row, each column written as a length followed by
 * its bytes, and TYPE_END at close. Counts and lengths are written as three bytes of a 24-bit
 * number, turned into four bytes by BASE64.encode_sep. Bytes collect in buf and reach the wrapped
 * stream when it is full, on flush, or on close.
 */
package pluto.io;

import java.sql.ResultSetMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsResultSet;
import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;

public class eMsResultSetOutputStream extends java.io.FilterOutputStream implements eMsResultSetStream {
	private static final Logger log = LoggerFactory.getLogger(eMsResultSetOutputStream.class);

    /**
     * buf[0..count) holds bytes written but not yet passed to out.
     */
    protected byte[] buf;
    protected int count;

	// 4byte 3byte変換用ワーク
    /**
     * ３バイトを４バイトに変換するので一塊４バイトにしている。
     */
    protected byte ENC_INT_SOURCE[];
    protected byte ENC_INT_TARGET[];
    
	/**
	 * 出力ストリームをラップし、書き込みバッファを取得する。
	 *
	 * @param o 書き込み先の出力ストリーム
	 */
	public eMsResultSetOutputStream(java.io.OutputStream o){
		super(o);
		buf = ByteArrayContainer.getInstance();
        // 4byte 3byte変換用ワーク
        ENC_INT_SOURCE = new byte[3];
        ENC_INT_TARGET = new byte[4];
	}
	
	private void flushBuffer() throws java.io.IOException {
		if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
	}

	public synchronized void write(int b) throws java.io.IOException {
		if (count >= buf.length) {
            flushBuffer();
        }
		buf[count++] = (byte)b;
	}
	
	public synchronized void write(byte b[], int off, int len) throws java.io.IOException {
		// A chunk at least as large as buf skips it, after the pending bytes so that order is
		// kept. A chunk that does not fit in the free space flushes first.
		if (len >= buf.length) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
		if (len > buf.length - count) {
            flushBuffer();
        }
		System.arraycopy(b, off, buf, count, len);
        count += len;
	}
	
    public synchronized void flush() throws java.io.IOException {
        flushBuffer();
        out.flush();
    }
    
    /**
     * 終端を書き込んでクローズする。<br>
     */
	public void close() throws java.io.IOException {
		// FilterOutputStream.close calls flush, so the end marker and buffered bytes reach out
		// before it is closed. buf is then handed back to the pool.
		write(TYPE_END);
        super.close();
        //--
        //-- 読み込んでいたバッファをバックする。
        //--
        ByteArrayContainer.recycleInstance(buf);
	}

	public synchronized void writeResultSet(eMsResultSet rs,boolean header_print)
        throws Exception{
        if(header_print){
		    appendHeader(rs);
        }
        // This local count is the column count and hides the buffer fill field within this method.
        int count = (rs.getColumnCount());
        byte[] value = null;
		while(rs.next()){
			write(TYPE_BODY);
			writeNumericType(count);
			for(int i = 1;i <= count;i++){
				value = rs.getStringAsByteArray(i);
				writeNumericType(value.length);
				// FilterOutputStream.write(byte[]) goes through the buffered
				// write(byte[],int,int).
				write(value);
			}
		}
	}
	
	protected void appendHeader(eMsResultSet rs)
		throws Exception{
			
		write(TYPE_HEADER);
		int count = rs.getColumnCount();
		if(count > 32767) throw new IllegalArgumentException("TOO MANY COLUMNS:" + String.valueOf(count));
		writeNumericType(count);
		if(log.isDebugEnabled()){
			log.debug("HEADER LENGTH : " + count);
		}
		String charset = rs.getOUT_CHARSET();
		ResultSetMetaData rsmt = rs.getMetaData();
		for(int i = 1;i <= count;i++){
			byte[] colname = null;
			if(eMsLocale.DB_TYPE.equals("mysql")){
				//--
				//-- mysql の場合は Alias(ラベル)で取得する
				//--
				colname = rsmt.getColumnLabel(i).getBytes(charset);
			}
			else{
				colname = rsmt.getColumnName(i).getBytes(charset);
			}
			writeNumericType(colname.length);
			if(log.isDebugEnabled()){
				log.debug("WRITE HEADER LENGTH : " + colname.length);
			}
			write(colname);
		}
	}
	
    protected void writeNumericType(int val)
        throws java.io.IOException{
        // Keeps the low 24 bits big-endian, so 258 gives 0x00 0x01 0x02. Higher bits are dropped,
        // so 0x01000005 is encoded the same as 5.
        ENC_INT_SOURCE[0] = (byte)(val >>> 16);
        ENC_INT_SOURCE[1] = (byte)(val >>> 8);
        ENC_INT_SOURCE[2] = (byte)(val >>> 0);
        BASE64.encode_sep(ENC_INT_SOURCE,3,ENC_INT_TARGET);
        write(ENC_INT_TARGET[0]);
        write(ENC_INT_TARGET[1]);
        write(ENC_INT_TARGET[2]);
        write(ENC_INT_TARGET[3]);
    }

}
