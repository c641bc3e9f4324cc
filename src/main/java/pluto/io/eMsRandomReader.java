/*
 * Read-only random-access file whose ConvertReadLine rereads each line in
 * eMsLocale.FILE_SYSTEM_IN_CHAR_SET.
 */
package pluto.io;

import pluto.lang.eMsLocale;

public class eMsRandomReader extends java.io.RandomAccessFile{
    
    public eMsRandomReader( String name)
            throws java.io.FileNotFoundException{
        super(name,"r");
    }
    
   /**
     * ファイルにはJavaからみて非正常な文字列が含まれている。<BR>
     * したがって、一度8859_1に解釈させ抜き出し、内部文字列にString化（コンストラクターする）<BR>
     *<BR>
     */
    public String ConvertReadLine() throws java.io.IOException{
        String read = super.readLine();
        
        if(read == null) return(null);
        
        try{
            // readLine widens each byte to one char, so ISO-8859-1 encoding gives back the file's
            // bytes for decoding. If decoding fails, the raw line is returned.
            return new String(read.getBytes("8859_1"), eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
        }catch(Exception e){
            return(read);
        }
    }
}
