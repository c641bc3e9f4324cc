/*
 * Abstract line reader over a byte stream. It keeps a 1024-byte buffer of the stream, and
 * readLineByte collects bytes into a work stream up to a delimiter, refilling the buffer as
 * needed, then hands the line to an eMsByteArray. Subclasses decide what a delimiter is through
 * findNextLineDelimIndex, skipLineDelim and skipLineFirst. The constructor fills the first buffer,
 * so construction already reads from the stream. The plain read methods pass straight to STREAM
 * and bypass the buffer.
 */
package pluto.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamFileReader extends java.io.InputStream {
    /**
     * ＣＲＬＦ以外の行区切り
     */
    public static final int OTHER_LINE_DELIM_TYPE = 0;

    /**
     * ＣＲＬＦ(<code>\r\n</code>)の行区切り
     */
    public static final int CRLF_LINE_DELIM_TYPE = 1;

    //--------------------------------
    //--
    //-- インスタンス変数
    //--
    //--------------------------------
    /**
     * デフォルト・ファイル読み取り
     */
    protected InputStream STREAM = null;
    /**
     * Bytes of the current buffer are valid from __BUFFER_INDEX__ up to __BUFFER_SIZE__; a size of
     * -1 means the stream has ended.
     */
    protected byte[] __READ_BUFFER__ = new byte[1024];
    protected int __BUFFER_SIZE__ = 0;
    protected int __BUFFER_INDEX__ = 0;
    /**
     * When true, readLineByte moves the index to __SKIP_REMAIN_COUNT__ after a delimiter split
     * across two buffers.
     */
    protected boolean __SKIP_REMAIN_FLAG__ = false;
    protected int __SKIP_REMAIN_COUNT__ = 0;
    protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = new eMsByteArrayOutputStream(512);

    /**
     * @param fileName ファイル名
     * @exception IOException
     */
    public StreamFileReader(
        String    fileName
        )throws IOException{
        this(new File(fileName));
    }

    /**
     * @param fileName ファイル
     * @exception IOException
     */
    public StreamFileReader(
        File    fileName
        )throws java.io.IOException{
        this(new java.io.FileInputStream(fileName));
    }

    /**
     * @param stream 入力ストリーム
    */
    public StreamFileReader(
        InputStream stream
        ) throws IOException {
        STREAM = stream;
        inner_read();
    }

    @Override
    public void close()
        throws IOException {
        STREAM.close();
    }

    @Override
    public int read()
        throws IOException{
        return(STREAM.read());
    }

    @Override
    public int read(byte[] b)
        throws IOException{
        return(STREAM.read(b));
    }

    @Override
    public int read(byte[] b,int off,int len)
        throws IOException{
        return(STREAM.read(b,off,len));
    }

    @Override
    public synchronized void reset()
        throws IOException{
        STREAM.reset();
    }

    protected void inner_read()
        throws IOException{
        // InputStream.read(byte[]) goes through the overridden read(byte[],int,int), so this fills
        // the buffer from STREAM.
        __BUFFER_SIZE__ = super.read(__READ_BUFFER__);
        __BUFFER_INDEX__ = 0;
        }

    /**
    * 読み込み準備ができている状態かどうかをboolean型で
    * 取得する。
    */
    public synchronized boolean ready()
        throws IOException{
        // The buffer is refilled only after the last read returned nothing or hit the end. When
        // available reports no bytes, false is returned without reading, and readLineByte then
        // returns -1.
        if(__BUFFER_SIZE__ < 1){
            if(super.available() <= 0) return(false);
            inner_read();
            if(__BUFFER_SIZE__ < 1){
                return(false);
            }
        }
        return(true);
    }

    /**
     * 1行分のバイトを toBuffer に読み込む。
     * 読み込めない場合は -1 を返す。
     */
    public synchronized int readLineByte(eMsByteArray toBuffer)
        throws IOException{
        int idx = 0;
        __INNER_WORK_BYTE_STREAM__.reset();
        if (!ready()) {
            return -1;
        }
        while (__BUFFER_SIZE__ >= 1) {
            // Example: a buffer "ab\r\ncd" read from index 0 gives idx 2. "ab" is kept, and
            // skipLineDelim moves the index to 4.
            idx = findNextLineDelimIndex(__BUFFER_INDEX__);
            // With no delimiter, the rest is kept and the buffer is refilled. At end of stream the
            // size becomes -1, the loop ends, and the collected bytes form the last line.
            if( idx < 0 ){
                // デリミタが見つからない
                if(__BUFFER_SIZE__ > __BUFFER_INDEX__){
                    // 残りを貯めこむ
                    __INNER_WORK_BYTE_STREAM__.write(
                        __READ_BUFFER__,
                        __BUFFER_INDEX__,
                        __BUFFER_SIZE__ - __BUFFER_INDEX__
                        );
                }
                inner_read();
            }else{
                // デリミタがあるインデックスより手前までをwrite
                __INNER_WORK_BYTE_STREAM__.write(
                    __READ_BUFFER__,
                    __BUFFER_INDEX__,
                    idx - __BUFFER_INDEX__ // length
                    );
                // インデックスを変更する
                __BUFFER_INDEX__ = skipLineDelim(idx);
                // The delimiter reached the end of the buffer and may continue in the next one, so
                // the buffer is refilled and skipLineFirst drops the delimiter's remaining bytes.
                if(__BUFFER_INDEX__ < 0){
                    // バッファを溜め込む
                    inner_read();
                    // 次のバッファ先頭の改行コードを読み飛ばす
                    skipLineFirst();
                    if(__SKIP_REMAIN_FLAG__){
                        __BUFFER_INDEX__ = __SKIP_REMAIN_COUNT__;
                    }
                }
                break;
            }
        }
        
        // 内部の処理中文字列の型をバイナリ換で取得する。
        return(__INNER_WORK_BYTE_STREAM__.toByteArray(toBuffer));
    }

    /**
     * 次の改行コードの位置を返す。見つからない場合は -1 を返す。
     */
    protected abstract int findNextLineDelimIndex(int OFFSET);

    /**
     * バッファ先頭の改行コードを読み飛ばす
     */
    protected abstract void skipLineFirst();

    /**
     * ＣＲＬＦ型もしくはＬＦのみのデリミタを飛ばす(readLine関数内で使用)
     */
    protected abstract int skipLineDelim(int OFFSET);
}
