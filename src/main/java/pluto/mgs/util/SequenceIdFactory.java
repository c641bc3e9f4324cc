package pluto.mgs.util;

/**
 * Base of the sequence id issuers.
 */
public abstract class SequenceIdFactory {

	public abstract String createSequence();

	public void run() {
	}
}
