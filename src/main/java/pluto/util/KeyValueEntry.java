/*
 * Adds a key and a hash code to the value contract of SerialEntry.
 */
package pluto.util;

public interface KeyValueEntry extends SerialEntry {

  public Object getKey();

  public int hashCode();

}
