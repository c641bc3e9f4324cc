package pluto.DNS;

/**
 * A DNS wire format parsing exception due to a Name being too long.
 * 
 */

public class NameTooLongException extends WireParseException {

/**
 * Extends WireParseException, so handlers for wire parse errors also catch this.
 */
public
NameTooLongException() {
	super();
}

public
NameTooLongException(String s) {
	super(s);
}

}
