/*
 * Base for the log composers: generate_success and generate_fail both fall back to the subclass's
 * generate_full, and getLock clears inherited state before returning a per-instance lock.
 */
package pluto.common.log;

import pluto.log.Composer;

public abstract class ComposerImpl extends Composer {
    protected Object __LOCK__ = null;

    public ComposerImpl() {
        super();
        __LOCK__ = new Object();
    }

    public void setComposingRules(Object tmp) throws Exception {
    }

    public String generate_fail() {
        return generate_full();
    }

    public abstract String generate_full();

    public String generate_success() {
        return generate_full();
    }

    public synchronized Object getLock() {
        super.clear();
        return __LOCK__;
    }
}
