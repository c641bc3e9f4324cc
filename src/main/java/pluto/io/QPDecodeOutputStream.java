/*
 * Decodes quoted-printable style data on its way to the wrapped stream: "=" plus two hex digits
 * becomes one byte, "=" before LF, CR or CRLF is dropped, and spaces directly before CR or LF are
 * dropped. Only the array form of write decodes. An escape cut off at the end of one call is held,
 * put in front of the next call's data, and written out by close.
 */
package pluto.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import pluto.util.ASCiiUtil;

public class QPDecodeOutputStream extends FilterOutputStream {
	
	public QPDecodeOutputStream(OutputStream o){
		super(o);
	}
	
	protected byte[] ba = new byte[2];
	/**
	 * Spaces still owed after the first space of a run; the loop writes them out before it reads
	 * on.
	 */
	protected int spaces;
	// An escape cut off at the end of one write is kept here until the next write.
	private byte[] hold = new byte[2];
	private int held;
	
	@Override
    public void write(int i) throws java.io.IOException{
		throw new RuntimeException("NOT IMPLEMENTS...");
	}
	
	@Override
    public void close() throws java.io.IOException{
		// An escape still held at close is cut off: it is written as it is, unless it is "=" before a
		// break.
		if(held<2 || (hold[1]!='\r' && hold[1]!='\n')) for(int n=0;n<held;n++) super.write(hold[n]);
		held=0;
		super.close();
	}
	
	@Override
    public void write(byte[] source,int current_point,int end_point) throws java.io.IOException{
		byte i,j,k;
		end_point+=current_point;
		// The held bytes and the new data are joined and decoded by a recursive call, so held "=4"
		// plus new "1x" is decoded as "=41x".
		if(0<held){
			byte[] b=new byte[held+end_point-current_point];
			System.arraycopy(hold,0,b,0,held);
			System.arraycopy(source,current_point,b,held,end_point-current_point);
			held=0;
			write(b,0,b.length);
			return;
		}
		while(true){
	        if(0<spaces){
	            spaces--;
	            super.write(' ');
	            continue;
	        }
	        if(current_point >= end_point){ break; }
	        i=source[current_point++];
	        if(i==' '){
	            while(current_point<end_point && (i=source[current_point++])==' ') spaces++;
	            if(i==' '){ super.write(i); continue; }
	            // Before any other byte, the run is kept and that byte is read again. Before CR,
	            // LF or 0xFF, only that byte is written, so "a  \r" gives "a\r".
	            if(
	            		i!='\r' && 
	            		i!='\n' &&
	            		i!=-1
	            ){
	                current_point--;
	                source[current_point]=i;
	                i=' ';
	            }else{
	            	spaces=0;
	            }
	            super.write(i);
	            continue;
	        }else if(i=='='){
	            if(end_point-current_point<2){
	            	hold[0]=i;
	            	held=1;
	            	while(current_point<end_point) hold[held++]=source[current_point++];
	            	break;
	            }
	            j=source[current_point++];
	            if(j=='\n'){ continue; }
	            if(j=='\r'){
	            	k=source[current_point++];
		            if(k!='\n') current_point--;
		            continue;
	            }
	            // A 0xFF byte after "=" stops this call, and the rest of the chunk is not written.
	            if(j==-1){
	            	break;
	            }
	            ba[0]=j;
	            ba[1]=source[current_point++];
	            try{
	                super.write(ASCiiUtil.parseInt(ba,0,2,16));
	                continue;
	            }catch(NumberFormatException ex){
	                // When parseInt rejects the digits, "=" is written as it is and the two bytes
	                // are read again as plain input.
	                current_point-=2;
	                super.write(i);
	                continue;
	            }
	        }
            super.write(i);
		}
	}
}
