package pluto.DNS;

/**
 * An invalid DNS type value was used.
 *
 * @see Type
 * 
 */

public class InvalidTypeException extends IllegalArgumentException {

/**
 * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
 */
public
InvalidTypeException(int type) {
	super("Invalid DNS type: " + type);
}

}
