package pluto.DNS;

/**
 * An invalid DNS DClass was used.
 *
 * @see DClass
 * 
 */

public class InvalidDClassException extends IllegalArgumentException {

/**
 * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
 */
public
InvalidDClassException(int dclass) {
	super("Invalid DNS class: " + dclass);
}

}
