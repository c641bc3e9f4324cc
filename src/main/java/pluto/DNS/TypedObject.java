/*
 * Lets implementing objects report their int type code via getType.
 */
package pluto.DNS;

interface TypedObject {

public int getType();

}
