/*
 * Thrown by ByteLineReader when a line grows past the caller's limit.
 */
package pluto.nio;

import java.io.IOException;

public class LimitSizeExceedException extends IOException {

	public LimitSizeExceedException(String message) {
		super(message);
	}

}
