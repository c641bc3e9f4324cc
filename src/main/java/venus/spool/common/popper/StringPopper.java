package venus.spool.common.popper;

import java.io.IOException;

public class StringPopper extends Popper
{
	
	/**
	 * Moves on only one file per call. An empty next file ends reading with null.
	 */
	public Object next() throws Exception{
		String read_str = read_next();
		if(read_str == null){
			if(!check_next()){
				return null;
			}else{
				read_str = read_next();
			}
		}
		return read_str;
	}
	
	/**
	 * Not ready or an IOException yields null, which ends the current file.
	 */
	protected String read_next() throws IOException{
		String return_value = null;
			
		boolean ready = false;
		try{
			ready = innerReader.ready();
		}catch(IOException e){
			return null;
		}
		if(ready){
			return_value = innerReader.readLine();
		}
		return return_value;
	}
	
	
	public boolean check(){
		return true;
	}
}
