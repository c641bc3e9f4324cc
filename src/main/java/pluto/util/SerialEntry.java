/*
 * Contract for an entry whose value can be read and replaced.
 */
package pluto.util;

public interface SerialEntry {
    public Object getValue();
    public boolean equals(Object o);
    public Object setValue(Object value);
}
