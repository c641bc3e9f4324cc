/*
 * Each instance carries an empty list-result query list, replacing the one DurUpdator's
 * constructor set.
 */
package mars.tracking.mass.updator;

import java.util.LinkedList;

public class BulkDurUpdator extends DurUpdator {

	public BulkDurUpdator() {
		QUERY_UPDATE_LIST_RESULT_QUERYS = new LinkedList();
	}
}
