package pluto.DNS;

import java.util.EventListener;

/**
 * Callbacks for sendAsync. The id passed to each method is the object that sendAsync returned.
 */
public
interface ResolverListener extends EventListener {

/**
 * Notifies the callback of a received message
 */
public void receiveMessage(Object id, Message m);

/**
 * Notifies the callback of an exception
 */
public void handleException(Object id, Exception e);

}
