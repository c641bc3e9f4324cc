/*
 * Reads log files line by line through a random-access reader, so reading can resume at a saved
 * byte offset. openFile closes any previous reader and opens the named file under the filter's
 * target directory. It then seeks to the offset and tells the filter which file is current. next
 * asks the filter for the following file name and opens that file from offset 0. getFilePoint
 * reports the offset to save for resuming, and getFileID takes the number out of a line's first
 * bracket pair.
 */
package moon.logprocess.module;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsRandomReader;

/**
 * FileReader for Raw data
 * 
 */ 
public class LineReadLogFileReader extends LogFileReader{
	
	private static final Logger log = LoggerFactory.getLogger(LineReadLogFileReader.class);
	
	protected eMsRandomReader _LOG_FILE_READER_		 = null;
	
	
	public LineReadLogFileReader(){
		setName("LineReadLogFileReader");
		if( log.isDebugEnabled() ){
		}
	}

	
	@Override
	public long getFilePoint()throws IOException{
		// Needs an open file; with no reader open this throws NullPointerException.
		return this._LOG_FILE_READER_.getFilePointer();
	}//getFilePoint
	
	
	/**
	 * Open a New File
	 * 
	 */
	@Override
	public void openFile( String filename , long filepoint )throws IOException{
		if(  this._LOG_FILE_READER_ != null ){
			try{ this._LOG_FILE_READER_.close(); }catch(Exception ex){}
		}
		
		this._CURRENT_LOG_FILENAME_ = filename;
		this._LOG_FILE_READER_ = new eMsRandomReader( this._LOG_FILE_FILTER_.getTargetDir() + "/" + this._CURRENT_LOG_FILENAME_ );
		
		// A negative offset is clamped to 0, so reading starts at the beginning of the file.
		filepoint = filepoint < 0 ?  0 : filepoint;
		
		
		this._LOG_FILE_READER_.seek( filepoint );//readPoint Start
		
		// The filter is told which file is open, so its getNextFilename can work from that file.
		this._LOG_FILE_FILTER_.setCurrFilename( this._CURRENT_LOG_FILENAME_ );

		
	}//openFile

	
	
	/**
	 * Close the reader
	 * 
	 */
	@Override
	public void close(){
		try{ this._LOG_FILE_READER_.close(); }catch(Exception ex){}
		this._LOG_FILE_READER_   	= null;
		this._CURRENT_LOG_FILENAME_ = null;
	}//close
	
	/**
	 * readLine
	 * 
	 */
	@Override
	public String readLine()throws IOException{
		return this._LOG_FILE_READER_.ConvertReadLine();
	}//readLine
	
	
	/**
	 * Opens the next log file, if any
	 * 
	 */
	@Override
	public boolean next(){
		// A null name means there are no more files. An open failure also returns false, so the
		// caller cannot tell the two cases apart.
		String tmpFile = this._LOG_FILE_FILTER_.getNextFilename();
		if( tmpFile == null ) return false;
		
		try{
			openFile( tmpFile , 0 );
		}catch( Exception ex ){ return false; }
		
		return true;
	}//next

	/**
	 * getFileID
	 * 
	 */
	public static long getFileID( String log ){
		// For "[123]\t[x]" this returns 123. A line with no "[", with "]" before "[", or with text
		// that is not a number, such as "[x1]", returns -1.
		int idx1 = log.indexOf("[");
		if( idx1 < 0 ) return -1;
		
		int idx2 = log.indexOf("]");
		if( idx2 < 0 || idx1 + 1 > idx2 ) return -1;
		
		String pointer = log.substring( idx1 + 1 , idx2 );
		
		try{
			return Long.parseLong( pointer );
		}catch(Exception ex){}
		
		return -1;
	}//getFileID
	
}//LineReadLogFileReader
