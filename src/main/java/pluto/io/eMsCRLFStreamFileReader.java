/*
 * Line reader that ends lines at CR, LF or CRLF, filling in the delimiter hooks of
 * StreamFileReader. A run of CR bytes followed by at most one LF counts as one delimiter. A
 * delimiter cut off by the buffer's end is finished in the next buffer by skipLineFirst.
 */
package pluto.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * ＣＲ、ＬＦ、もしくはＣＲＬＦで終わる行を読み込むクラス<br>
 * readLineByte() メソッドで1行ずつ読み取る。<br>
*/
public class eMsCRLFStreamFileReader extends StreamFileReader{
    //--
    //-- 定数
    //--
    protected static final byte CR = 0x0D;
    protected static final byte LF = 0x0A;

    /**
     * @param fileName ファイル名
     * @exception IOException
     */
    public eMsCRLFStreamFileReader(
        String fileName
        )throws IOException{
        super(fileName);
    }

    /**
     * @param fleName ファイル
     * @exception IOException
     */
    public eMsCRLFStreamFileReader(
        File fleName
        )throws java.io.IOException{
        super(fleName);
    }

    /**
     * @param fleName 入力ストリーム
     * @exception IOException
     */
    public eMsCRLFStreamFileReader(
    	InputStream fleName
    	)throws java.io.IOException{
    	super(fleName);
    }
    
    /**
     * ＣＲもしくはＬＦの位置を返す。見つからない場合は -1 を返す。
     */
    @Override
    protected int findNextLineDelimIndex(int OFFSET){
        // Scans only the bytes read so far, from OFFSET up to __BUFFER_SIZE__.
        for(;OFFSET < __BUFFER_SIZE__;OFFSET++){
            if((__READ_BUFFER__[OFFSET]==CR )
            || (__READ_BUFFER__[OFFSET]==LF)){
                return(OFFSET);
            }
        }
        return(-1);
    }

    /**
     * ＣＲ．ＬＦの場合読み飛ばす。バッファの終わりに達した場合は -1 を返す。<br>
     */
    @Override
    protected int skipLineDelim(int OFFSET){
        // Example: "\r\r\nx" from 0 returns 3, while "\n\nx" returns 1. So two LFs give an empty
        // line, but two CRs do not.
        for(;OFFSET < __BUFFER_SIZE__;){
            if(__READ_BUFFER__[OFFSET]==CR ){
                OFFSET++;
                continue;
            }else if(__READ_BUFFER__[OFFSET]==LF){
                OFFSET++;
            }
            return(OFFSET);
        }
        // バッファ越え
        return(-1);
    }

    /**
     * バッファ先頭の改行コードを読み飛ばす
     */
    @Override
    protected void skipLineFirst(){
        // Applies the same rule as skipLineDelim to the fresh buffer: leading CRs and then one LF
        // are skipped, so a CRLF split across two reads is not taken as a second line.
        for(;__BUFFER_INDEX__ < __BUFFER_SIZE__;){
            if(__READ_BUFFER__[__BUFFER_INDEX__]==CR ){
                __BUFFER_INDEX__++;
                continue;
            }else if(__READ_BUFFER__[__BUFFER_INDEX__]==LF){
                __BUFFER_INDEX__++;
                return;
            }else{
                return;
            }
        }
    }
}
