package pluto.DNS;

/**
 * A DNS zone transfer failure exception
 * 
 */

public class ZoneTransferException extends Exception {

/**
 * Checked, but not an IOException, so handlers for IOException will not catch it.
 */
public ZoneTransferException() {
	super();
}

public ZoneTransferException(String s) {
	super(s);
}

}
