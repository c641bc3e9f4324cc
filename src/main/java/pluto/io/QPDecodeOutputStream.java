package pluto.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import pluto.util.ASCiiUtil;

/**
 * Decodes written bytes: "=" plus two hex digits becomes one byte, and "=" before CR, LF or CRLF
 * is dropped with the break.
 */
public class QPDecodeOutputStream extends FilterOutputStream {
	
	public QPDecodeOutputStream(OutputStream o){
		super(o);
	}
	
	protected byte[] ba = new byte[2];
	protected int spaces;
	
	@Override
    public void write(int i) throws java.io.IOException{
		// Single-byte writes are not supported, so callers must use the array form.
		throw new RuntimeException("NOT IMPLEMENTS...");
	}
	
	@Override
    public void write(byte[] source,int current_point,int end_point) throws java.io.IOException{
		byte i,j,k;
		while(true){
	        // Spaces counted from an earlier run are written one per pass before more input is
	        // read.
	        if(0<spaces){
	            spaces--;
	            super.write(' ');
	            continue;
	        }
	        if(current_point >= end_point){ break; }
	        i=source[current_point++];
	        if(i==' '){
	            while((i=source[current_point++])==' ') spaces++;
	            if(
	            		i!='\r' && 
	            		i!='\n' &&
	            		i!=-1
	            ){
	                // Steps back so the non-space byte is handled on a later pass, and one space
	                // is written now.
	                current_point--;
	                source[current_point]=i;
	                i=' ';
	            }else{
	            	// Spaces before CR or LF are dropped, so only the break byte is written.
	            	spaces=0;
	            }
	            super.write(i);
	            continue;
	        }else if(i=='='){
	            j=source[current_point++];
	            if(j=='\n'){ continue; }
	            if(j=='\r'){
	            	k=source[current_point++];
		            // Both "=\r\n" and a lone "=\r" count as one soft break.
		            if(k!='\n') current_point--;
		            continue;
	            }
	            if(j==-1){
	            	break;
	            }
	            ba[0]=j;
	            ba[1]=source[current_point++];
	            try{
	                super.write(ASCiiUtil.parseInt(ba,0,2,16));
	                continue;
	            }catch(NumberFormatException ex){
	                // If the digits are not hex, this steps back so both bytes are written as they
	                // are after the "=".
	                current_point-=2;
	                super.write(i);
	                continue;
	            }
	        }
            super.write(i);
		}
	}
}
