/*
 * Accepts every record and answers "OK" without doing any work.
 */
package jupiter.mass.log.updator;

import pluto.common.log.LogUpdatorImpl;

public class MassTestLogUpdator extends LogUpdatorImpl {
	@Override
	public String update(Object obj) throws Exception {
		return "OK";
	}
}
