/*
 * Turns Java strings into bytes for mail: body text goes through base64, quoted-printable or
 * uuencode streams, and header text becomes "=?charset?B?...?=" or "?Q?" encoded words.
 * getMimeText picks the header or body path, writes into a pooled byte stream and decodes the
 * result with mimeCharset. For SJIS or ISO-2022-JP headers, the bytes first pass through sjis2jis,
 * which rewrites Shift_JIS pairs as 7-bit JIS with escape sequences before the encoder sees them.
 * putSubjectToStream cuts long subjects into folded pieces and sends each one through
 * putHeaderToStream.
 */
package pluto.util.convert;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.QPEncodeOutputStream;
import pluto.io.UUEncodeOutputStream;
import pluto.io.eMsByteArrayOutputStream;

public class MimeConvertor {

	private static final Logger log = LoggerFactory.getLogger(MimeConvertor.class);
	
	/**
	 * Characters per subject piece in putSubjectToStream: 15 when each piece becomes a base64
	 * encoded word, 30 when the piece is written as is.
	 */
	public static final int ENCODE_SUBJECT_HEADER_SPLIT_LIMIT = 15;
	public static final int NORMAL_SUBJECT_HEADER_SPLIT_LIMIT = 30;
	/**
	 * Padded with spaces so that both names are found at a positive index by the indexOf test in
	 * putHeaderToStream.
	 */
	private static final String JIS_CONVERT = " SJIS ISO-2022-JP ";
	private static final byte[] JIS_ESC ={0x1b,0x28,0x42,	//ESC ASCII
	    									  		 0x1b,0x24,0x42,	//ESC KANJI
	    									  		 0x1b,0x28,0x49};	//ESC HANKANA
	
	/**
	* 出力終了用
	**/
	private static final int EQUAL = 0x3d;	// '='

	
	/**
   * 出力区切り用
   **/
	private static final int QUESTION = 0x3f;	// '?'
	
	
	/**
   * base64 通知用
   **/
	private static final int BASE64_OUT = 0x42;	// 'B'
	
	
	/**
   * QP 通知用
   **/
	private static final int QP_OUT = 0x51;	// 'Q'
	
	/**
	 * header true goes to putHeaderToStream, false to putMimeToStream. The stream is taken from
	 * the pool and handed back in finally, also when encoding throws, and the exception passes
	 * through unchanged.
	 */
	public static final String getMimeText(final String src,final String baseCharset , final String mimeCharset ,final short type,final boolean header) throws Exception{
		eMsByteArrayOutputStream out =null;
		try 
		{
			out =eMsByteArrayOutputStream.getInstance();
			if(header){ 
				putHeaderToStream(out,src,baseCharset,mimeCharset,type);
			}else{
				putMimeToStream(out,src,baseCharset,mimeCharset,type);
			}
			return out.toString(mimeCharset);
		}catch(Exception e){
			throw e;
		}finally{
			eMsByteArrayOutputStream.recycleInstance(out);
		}
	}
	/**
	 * 送信Byte配列の変換メソッド
	 * @param out
	 * @throws Exception
	 */
	public  static final void putMimeToStream(final OutputStream out,final String src,final String baseCharset , final String mimeCharset ,final short type) throws Exception
	{
		OutputStream ENC_STREAM=null;
		switch (type) 
		{
	  	case 1: //base64
	    	ENC_STREAM = new BASE64EncodeOutputStream(out) ;
	    	break;
	    case 2://qprint
	    	ENC_STREAM = new QPEncodeOutputStream(out,1024) ;
	    	break;
	    case 3://uuencode
	    	ENC_STREAM = new UUEncodeOutputStream(out) ;
	    	break;
	    default://no encode
	    	ENC_STREAM =out ;
	    	break;
		}
		// The body text is turned into bytes with mimeCharset, not baseCharset. The encoder is
		// flushed before out so that its buffered tail reaches out first.
		ENC_STREAM.write(src.getBytes(mimeCharset));
		ENC_STREAM.flush();
		out.flush();
	}
	/**
	 * ヘッダー用変換メソッド
	 * @param out
	 * @throws Exception
	 */
  public  static final void putHeaderToStream(final OutputStream out,final String src,final String baseCharset , final String mimeCharset ,final short type) throws Exception{
  	// Types 1 and 2 open an encoded word. For example, type 1 with charset UTF-8 writes
  	// "=?UTF-8?B?" and later the tail "?=". SJIS is announced as ISO-2022-JP because sjis2jis
  	// rewrites those bytes to JIS. Any other type, 3 included, writes the text with no wrapper.
  	OutputStream ENC_STREAM = null;
  	switch(type) 
			{
				case 1: //base64
					out.write(EQUAL);
					out.write(QUESTION);
					out.write(("SJIS".equalsIgnoreCase(mimeCharset) ? "ISO-2022-JP" : mimeCharset).getBytes());
					out.write(QUESTION);
					out.write(BASE64_OUT);
					out.write(QUESTION);
					ENC_STREAM = new BASE64EncodeOutputStream(out,1024) ;
					break;
				case 2://qprint
					out.write(EQUAL);
					out.write(QUESTION);
					out.write(("SJIS".equalsIgnoreCase(mimeCharset) ? "ISO-2022-JP" : mimeCharset).getBytes());
					out.write(QUESTION);
					out.write(QP_OUT);
					out.write(QUESTION);
					ENC_STREAM = new QPEncodeOutputStream(out,1024) ;
					break;
				default://no encode
					ENC_STREAM =out ;
					break;
			}
		// The test ignores case, so "sjis" or "iso-2022-jp" sends the bytes, taken in baseCharset,
		// through sjis2jis, which reads them as Shift_JIS. Other charsets write the baseCharset
		// bytes unchanged.
		if(JIS_CONVERT.indexOf(mimeCharset.toUpperCase()) > 0){
			if(log.isDebugEnabled()){
				log.debug("convert jis:" + src);
			}
			sjis2jis(src.getBytes(baseCharset), ENC_STREAM);
		}
		else{
			if(log.isDebugEnabled()){
				log.debug("normal split");
			}
			ENC_STREAM.write(src.getBytes(baseCharset));
		}
		// The encoder must be flushed before "?=" is written, or its buffered remainder would land
		// after the closing marker.
		ENC_STREAM.flush();
		switch(type) 
		{
			case 1: //base64
			case 2://qprint
				out.write(QUESTION);
				out.write(EQUAL);
				break;
			default://no encode
				break;
		}
		out.flush();
  }
  /**
   * Splits by char count, not bytes. Example: 40 chars with encode true gives pieces 0-14, 15-29
   * and 30-39, and the second and third are each preceded by CRLF and a space, which folds the
   * header line. A text of exactly limit chars is not split. encode false passes type 4, which
   * putHeaderToStream writes unencoded.
   */
  public static final void putSubjectToStream(final OutputStream out,final String src,final String baseCharset , final String mimeCharset ,final boolean encode) throws Exception{
  	//ENCODE時は15文字、通常は30文字ごとに分割する。
  	int limit = encode ? ENCODE_SUBJECT_HEADER_SPLIT_LIMIT : NORMAL_SUBJECT_HEADER_SPLIT_LIMIT;
  	int length = src.length();
  	String target =null;
  	if(length>limit){
			for(int idx=0;idx<length;idx+=limit){
				target =(idx+limit<length)?src.substring(idx, idx+limit): src.substring(idx);
				if(idx>0){
					out.write("\r\n ".getBytes());
				}
      	putHeaderToStream(out,target,baseCharset,mimeCharset,encode ? (short) 1 : (short) 4);
			}
  	}else{
  		putHeaderToStream(out,src,baseCharset,mimeCharset,encode ? (short) 1 : (short) 4);
  	}
  }
  /**
   * Shift states of sjis2jis. Each change of state writes the matching three-byte escape from
   * JIS_ESC, and the output always ends in the ASCII state.
   */
  private static final int ASCII = 0;
  private static final int JISH = 2;
  private static final int KANJI = 1;
  /**
   * 転送用JISコード変換
   * 
   * @param out
   * @throws Exception
   */
  public static void sjis2jis(final byte[] b,final OutputStream out) throws Exception{
    int b1,b2;	// 2bytes of input
    // c holds the current shift state and starts at ASCII, so plain text gets no leading escape.
    int c = 0;
    final int n = b.length;
    for (int i=0; i<n; i++) {
        // Java bytes are signed, so adding 256 maps negative values to 0x80-0xFF.
        b1 = (b[i] < 0)? (b[i]+256): (int)b[i];
        // Bytes 0xA1-0xDF are one-byte half-width kana, written as 7-bit codes after the kana escape.
        if (0xa1<=b1 && b1<=0xdf) {			/*--- kana ---*/
            if (c != JISH) {
                c = JISH;
                if(log.isDebugEnabled()){
	                System.out.print("/");
                }
                out.write(JIS_ESC[6]);
                out.write(JIS_ESC[7]);
                out.write(JIS_ESC[8]);
            }
            // Example: kana byte 0xB1 is written as 0x31.
            out.write(b1 - 0x80);
        }
        else if (b1 >= 0x80) {			/*--- kanji ---*/
            if (c != KANJI) {
                c = KANJI;
                if(log.isDebugEnabled()){
	                System.out.print("-");
                }
                out.write(JIS_ESC[3]);
                out.write(JIS_ESC[4]);
                out.write(JIS_ESC[5]);
            }
            // Any byte of 0x80 or above outside the kana range is taken as a lead byte. It
            // consumes the next byte as its trail, and the ++i below skips that trail.
            b2 = (b[i+1] < 0)? (b[i+1]+256): (int)b[i+1];
            // Doubling the lead and then adjusting both bytes maps a Shift_JIS pair to its JIS row
            // and cell. Example: for 0x88 0x9F the lead becomes 0x110; the trail is not below
            // 0x9F, so the pair becomes 0x110-0xE0=0x30 and 0x9F-0x7E=0x21. For 0x81 0x40 it
            // becomes 0x102-0xE1=0x21 and 0x40-0x1F=0x21.
            b1 <<= 1;
            if (b2 < 0x9f) {
             if (b1 < 0x13f)
                 b1 -= 0xe1;
             else
                 b1 -= 0x61;
             if (b2 > 0x7e)
                 b2 -= 0x20;
             else
                 b2 -= 0x1f;
            }
            else {
             if (b1 < 0x13f)
                 b1 -= 0xe0;
             else
                 b1 -= 0x60;
             b2 -= 0x7e;
            }
            out.write(b1);
            out.write(b2);
            ++i;
        }
        else {					/*--- ascii ---*/
            if (c != ASCII) {
                c = ASCII;
                if(log.isDebugEnabled()){
	                System.out.print("\\");
                }
                out.write(JIS_ESC[0]);
                out.write(JIS_ESC[1]);
                out.write(JIS_ESC[2]);
            }
            out.write(b1);
        }
    }
    // Returns to ASCII at the end so that whatever is written after this run starts in the default
    // state.
    if (c != ASCII) {
        if(log.isDebugEnabled()){
            System.out.print("*");
        }
        out.write(JIS_ESC[0]);
        out.write(JIS_ESC[1]);
        out.write(JIS_ESC[2]);
    }
  }
}
