/*
 * Returns a new CommonSendLogComposer on every call.
 */
package pluto.common.log;

import pluto.log.Composer;
import pluto.log.ComposerFactory;

public class DefaultComposerFactory implements ComposerFactory {
	public synchronized Composer getComposerInstance() {
		return new CommonSendLogComposer();
	}
}
