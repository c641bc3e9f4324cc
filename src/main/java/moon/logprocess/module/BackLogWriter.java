/*
 * Writes back-log lines to one file at a time in the filter's target directory. openFile flushes
 * and closes any current writer. It then derives the new file name from an id through
 * _LOG_FILE_NAME_PATCH_.getInverseInfo and opens that file in append mode. append writes one
 * bracketed line and flushes it at once. close releases the writer and clears the file name, and
 * append needs an earlier openFile call.
 */
package moon.logprocess.module;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsFileWriter;

/**
 * Back Logs Writer Module
 * 
 */ 
public class BackLogWriter extends LogProcessor{
	
	private static final Logger log = LoggerFactory.getLogger(BackLogWriter.class);
	
	protected eMsFileWriter _BACK_LOG_WRITER_		 = null;
	
	
	public BackLogWriter(){
		setName("BackLogWriter");
		if( log.isDebugEnabled() ){
		}
	}

	/**
	 *Initializes  
	 *@return boolean
	 *@throws Exception *
	 */
	@Override
	public boolean init( Object initial )throws Exception{
		return true;
	}//init
	
	/**
	 * Open a New File
	 * 
	 */
	public void openFile( String id )throws IOException{
		// Errors from flushing or closing the old writer are swallowed, so a broken previous file
		// does not stop the new one from opening.
		if(  this._BACK_LOG_WRITER_ != null ){
			try{ this._BACK_LOG_WRITER_.flush(); }catch(Exception ex){}
		}
		
		try{
			if(  this._BACK_LOG_WRITER_ != null ){
				this._BACK_LOG_WRITER_.close();
			}
		}catch(Exception ex ){}
		
		this._CURRENT_LOG_FILENAME_ = this._LOG_FILE_NAME_PATCH_.getInverseInfo( id );
		open();
	}//openFile

	/**
	 * Open a New File
	 * 
	 */
	protected void open()throws IOException{
		//eMsFileWriter Declaration
		this._BACK_LOG_WRITER_ = new eMsFileWriter( this._LOG_FILE_FILTER_.getTargetDir() + "/" + this._CURRENT_LOG_FILENAME_ , true );
	}//open
	
	/**
	 * Append a log line
	 * 
	 */
	public void append( String info , String log )throws IOException{
		// Each entry becomes one tab-separated line, so info "12" and log "abc" are written as
		// "[12]\t[abc]", then flushed.
		this._BACK_LOG_WRITER_.write("["+info+"]\t[" + log + "]");
		this._BACK_LOG_WRITER_.newLine();
		this._BACK_LOG_WRITER_.flush();
	}//append
	
	
	/**
	 * Close the writer
	 * 
	 */
	public void close(){
		// Any exception is swallowed, including the NullPointerException thrown when no writer is
		// open, so calling close twice does no harm.
		try{ this._BACK_LOG_WRITER_.flush(); }catch(Exception ex){}
		try{ this._BACK_LOG_WRITER_.close(); }catch(Exception ex){}
		this._BACK_LOG_WRITER_   = null;
		this._CURRENT_LOG_FILENAME_ = null;
	}//close
}//BackLogWriter
