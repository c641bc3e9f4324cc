package pluto.DNS;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * An interface to a DNS resolver.  A resolver implementing this interface
 * could do a one-one lookup or queue the request to be done at another time.
 * 
 */

public
interface Resolver {

/**
 * Sets the port to communicate  on
 * @param port The port to send messages to
 */
public void setPort(int port);

/**
 * Sets whether TCP connections will be sent by default
 * @param flag A value indicating whether TCP connections will be made
 */
public void setTCP(boolean flag);

/**
 * Sets whether truncated responses will be ignored.  If not ignored, a
 * truncated response over UDP will cause a retransmission over TCP.
 * @param flag A value indicating whether truncated messages should
 * be ignored
 */
public void setIgnoreTruncation(boolean flag);

/**
 * Controls the use of EDNS for this resolver.
 * @param level The EDNS setting to use.
 */
public void setEDNS(int level);

/**
 * Specifies the TSIG key that messages to this resolver should be signed with.
 * @param key The key used to sign messages
 * @see TSIG
 */
public void setTSIGKey(TSIG key);

/**
 * Specifies the TSIG key that messages to this resolver should be signed with.
 * @param name The name of the TSIG key
 * @param key The TSIG key
 * @see TSIG
 */
public void setTSIGKey(Name name, byte [] key);

/**
 * Same as the Name and byte array form, but both are given as text. How the strings are converted
 * is left to the implementation.
 */
public void setTSIGKey(String name, String key);

/**
 * Single-string form. Unlike the other setTSIGKey forms, it declares UnknownHostException, so
 * callers must catch or declare it.
 */
public void setTSIGKey(String key) throws UnknownHostException;

/**
 * Sets the amount of time to wait for a response before giving up.
 * @param secs The number of seconds to wait.
 */
public void setTimeout(int secs);

/**
 * Sends a message and waits for a response.
 * @param query The query to send.
 * @return The response.
 * @throws IOException An error occurred while sending or receiving.
 */
public Message send(Message query) throws IOException;

/**
 * Asychronously sends a message to a resolver.
 * @param query The query to send.
 * @param listener The object containing the callbacks.
 * @return An identifier, which is also a parameter in the callback
 */
public Object sendAsync(final Message query, final ResolverListener listener);

}
