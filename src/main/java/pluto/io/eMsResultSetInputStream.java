/*
 * Reads the record format that eMsResultSetOutputStream writes. Each record starts with a type
 * byte, counts and lengths are four-byte groups decoded to 24-bit numbers, and strings are decoded
 * with eMsLocale.FILE_SYSTEM_IN_CHAR_SET. next stores header records in HEADER_LIST and fills a
 * Properties from the next body record, keyed by those column names. Reads go through a pooled
 * buffer that inner_read refills, and close hands the buffer and work stream back to their pools.
 */
package pluto.io;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.PlutoLinkedList;
import pluto.util.convert.BASE64;

public class eMsResultSetInputStream extends java.io.FilterInputStream implements eMsResultSetStream {
	private static final Logger log = LoggerFactory.getLogger(eMsResultSetInputStream.class);

	/**
	 * Unread bytes run from __BUFFER_INDEX__ to __BUFFER_SIZE__; a size of -1 marks the end of the
	 * stream.
	 */
	protected byte[] __READ_BUFFER__ = null;
	protected int __BUFFER_SIZE__ = 0;
	protected int __BUFFER_INDEX__ = 0;
	protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = null;
	
	// 4byte 3byte変換用ワーク
    /**
     * ４バイトを３バイトに変換するので一塊４バイトにしている。
     */
    protected byte DEC_INT_SOURCE[];
    protected byte DEC_INT_TARGET[];
	
	/**
	 * 入力ストリームをラップし、読み込みバッファとワークストリームを取得する。<br>
	 * <br>
	 */
	public eMsResultSetInputStream(java.io.InputStream in){
		super(in);
		__READ_BUFFER__ = ByteArrayContainer.getInstance();
		__INNER_WORK_BYTE_STREAM__ = eMsByteArrayOutputStream.getInstance();

        // 4byte 3byte変換用ワーク
        DEC_INT_SOURCE = new byte[4];
        DEC_INT_TARGET = new byte[3];

		if(log.isDebugEnabled()){
		}
	}
	
	/**
	 * バッファを読み込み、インデックスを先頭に戻す。<br>
	 * <br>
	 */
	protected void inner_read()
		throws java.io.IOException{
		// FilterInputStream.read(byte[]) reads from the wrapped stream and returns -1 at its end.
		__BUFFER_SIZE__ = super.read(__READ_BUFFER__);
		__BUFFER_INDEX__ = 0;
	}
	
	protected synchronized boolean ready()
		throws java.io.IOException{
		// The buffer is refilled only once every buffered byte is used. The method returns false
		// when available reports nothing or the refill gets no bytes.
		if(__BUFFER_INDEX__ >= __BUFFER_SIZE__){
			if(super.available() <= 0) return(false);
			inner_read();
			if(__BUFFER_SIZE__ < 1){
				return(false);
			}
		}
		return(true);
	}
	
	protected synchronized String readString(int size)
		throws java.io.IOException{
		__INNER_WORK_BYTE_STREAM__.reset();
		if (!ready()) {
		    throw new RuntimeException("INVALID FORMAT");
		}
    	// Example: with 10 unread bytes, a size of 4 is cut from the buffer and the index moves 4
    	// on. A size of 25 copies the 10, refills, copies 15 more, and leaves the index at 15.
    	if(size < (__BUFFER_SIZE__ - __BUFFER_INDEX__)){
    		String returnValue = new String(__READ_BUFFER__,__BUFFER_INDEX__,size,eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
    		__BUFFER_INDEX__ += size;
			return(returnValue);
    	}else{
    		int __REMAIN_SIZE__ = 0;
    		__INNER_WORK_BYTE_STREAM__.write(__READ_BUFFER__,__BUFFER_INDEX__,__BUFFER_SIZE__ - __BUFFER_INDEX__);
    		__REMAIN_SIZE__ = size - (__BUFFER_SIZE__ - __BUFFER_INDEX__);
    		while(true){
    			inner_read();
    			// At end of stream, the bytes collected so far are returned as the string.
    			if(__BUFFER_SIZE__ < 0) break;
    			if(__REMAIN_SIZE__ > __BUFFER_SIZE__){
    				__INNER_WORK_BYTE_STREAM__.write(__READ_BUFFER__,0,__BUFFER_SIZE__);
    				__REMAIN_SIZE__ -= __BUFFER_SIZE__;
    			}else{
    				__INNER_WORK_BYTE_STREAM__.write(__READ_BUFFER__,0,__REMAIN_SIZE__);
    				__BUFFER_INDEX__ = __REMAIN_SIZE__;
    				__REMAIN_SIZE__ = -1;
    			}
    			if(__REMAIN_SIZE__ <= 0) break;
    		}
			return(__INNER_WORK_BYTE_STREAM__.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
    	}
	}
	
	
	/**
	 * Reads four bytes, checking for a refill before each one, decodes them with
	 * BASE64.decode_sep, and joins the three results big-endian, so decoded bytes 0x00 0x01 0x02
	 * give 258. The result is never negative and at most 0xFFFFFF.
	 */
	protected synchronized int readNumericType()
	    throws java.io.IOException{
	    int returnValue = -1;
	    if(!ready()) {
	        throw new RuntimeException("INVALID FORMAT");
	    }
	    DEC_INT_SOURCE[0] = __READ_BUFFER__[__BUFFER_INDEX__++];
	    if(!ready()) {
	        throw new RuntimeException("INVALID FORMAT");
	    }
	    DEC_INT_SOURCE[1] = __READ_BUFFER__[__BUFFER_INDEX__++];
	    if(!ready()) {
	        throw new RuntimeException("INVALID FORMAT");
	    }
	    DEC_INT_SOURCE[2] = __READ_BUFFER__[__BUFFER_INDEX__++];
	    if(!ready()) {
	        throw new RuntimeException("INVALID FORMAT");
	    }
	    DEC_INT_SOURCE[3] = __READ_BUFFER__[__BUFFER_INDEX__++];
	    BASE64.decode_sep(DEC_INT_SOURCE,DEC_INT_TARGET);
	    returnValue = (DEC_INT_TARGET[0] & 0xFF) << 16;
	    returnValue += (DEC_INT_TARGET[1] & 0xFF) << 8;
	    returnValue += (DEC_INT_TARGET[2] & 0xFF) << 0;
	    return returnValue;
	}
	
	/**
	 * 制御用１バイトを読み込みます。<br>
	 * <br>
	 */
	public int read()
		throws java.io.IOException{
	    if(!ready()) {
	        throw new RuntimeException("INVALID FORMAT");
	    }
	    // The byte is masked to 0 to 255. A used-up stream throws here instead of returning -1.
	    return(__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF);
	}
	
	/**
	 * クローズ時の処理記述<br>
	 *<br>
	 */
    public void close()
        throws java.io.IOException {
        // The finally block returns both pooled buffers even when the wrapped close throws.
        try {
        	super.close();
        } catch (java.io.IOException e) {
        	throw e;
        } finally {
            //--
            //-- 中で利用したストリームをバックする。
            //--
            eMsByteArrayOutputStream.recycleInstance(__INNER_WORK_BYTE_STREAM__);
            //--
            //-- 読み込んでいたバッファをバックする。
            //--
            ByteArrayContainer.recycleInstance(__READ_BUFFER__);
        }
    }

    //--------------------------------
    //--
    //-- 次の行が存在するかどうかを返す
    //--
    //--------------------------------
    // ヘッダー保存用リスト
    protected PlutoLinkedList HEADER_LIST = new PlutoLinkedList();
    /**
     * A header record replaces HEADER_LIST, and the loop goes on to the next record. A body record
     * must have as many columns as the last header and sets one property per column name. TYPE_END
     * returns false, and any other type byte throws. A body that comes before any header passes
     * only with zero columns.
     */
    public boolean next(java.util.Properties prop) throws Exception{
        int col_length = 0;
        int colcount = 0;
        int type = 0;
        String col_value = "";
        while(true){
            type = read();
            switch(type){
                case TYPE_END:{
                    return(false);
                }
                case TYPE_HEADER:{
                    HEADER_LIST.clear();
                    colcount = readNumericType();
                    for(int i = colcount;i > 0;i--){
                        col_length = readNumericType();
                        col_value = readString(col_length);
                        HEADER_LIST.addLast(col_value);
                    }
                    break;
                }
                case TYPE_BODY:{
                    colcount = readNumericType();
                    if(colcount != HEADER_LIST.size()){
                        throw new RuntimeException("INVALID COL COUNT HEADER: " + HEADER_LIST.size() + " DATA: " + colcount);
                    }
                    Iterator iter = HEADER_LIST.iterator();
                    while(iter.hasNext()){
                        col_length = readNumericType();
                        col_value = readString(col_length);
                        prop.setProperty(iter.next().toString(),col_value);
                    }
                    return(true);
                }
                default:
                    throw new RuntimeException("INVALID TYPE:" + type);
            }
        }
    }

}
