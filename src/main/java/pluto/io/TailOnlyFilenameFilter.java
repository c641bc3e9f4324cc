/*
 * Accepts names that end with the given suffix; the directory argument is ignored.
 */
package pluto.io;

import java.io.File;
import java.io.FilenameFilter;

public class TailOnlyFilenameFilter implements FilenameFilter{

	private String end = null;

	public TailOnlyFilenameFilter(String arg){
		end = arg;
	}
	
	public boolean accept(	File file ,	String str  ){
	     return ( str.endsWith( end ) );
	}
}
