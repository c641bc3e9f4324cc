package pluto.mail.mx.exception;

/**
 * Checked exception, unrelated to the DNSSearchException hierarchy; signals malformed cache file
 * contents.
 */
public class InvalidCacheFileFormatException extends Exception {
  
  
  /**
   * Constructor with message
   * 
   * @param msg 
   */
  public InvalidCacheFileFormatException(String msg){
    super(msg);
  }
	/**
	 * Constructor with message attached size info
	 * @param msg message starter prefix string 
	 * @param expect expected byte size of binary 
	 * @param readSize actual readSize of binary 
	 */
	public InvalidCacheFileFormatException(String msg, int expect, int readSize) {
		super(msg + " expect [" + expect + "]bytes but available is [" + readSize + "]bytes");
	}
}
