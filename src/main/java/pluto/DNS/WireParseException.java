package pluto.DNS;

import java.io.IOException;

/**
 * A DNS wire format parsing exception.
 * 
 */

public class WireParseException extends IOException {

/**
 * A checked IOException, so wire readers that declare IOException can throw it directly.
 */
public
WireParseException() {
	super();
}

public
WireParseException(String s) {
	super(s);
}

}
