package pluto.DNS;

import java.io.IOException;

/**
 * A DNS text format parsing exception.
 * 
 */

public class TextParseException extends IOException {

/**
 * A checked IOException, so text parsers that declare IOException can throw it directly.
 */
public
TextParseException() {
	super();
}

public
TextParseException(String s) {
	super(s);
}

}
