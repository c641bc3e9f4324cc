package pluto.DNS;

/**
 * An invalid DNS TTL was used.
 *
 * @see Record
 * 
 */

public class InvalidTTLException extends IllegalArgumentException {

/**
 * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
 */
public
InvalidTTLException(long ttl) {
	super("Invalid DNS TTL: " + ttl);
}

}
