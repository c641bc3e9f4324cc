package pluto.DNS;

/** 
 * An signature verifier
 *
 */

public
interface Verifier {
	
/**
 * Verifies an RRset using DNSSEC
 * @param rrset The data to be verified
 * @param cache The cache in which to look for the trusted key
 * @return The verification result
 */
public int verify(RRset rrset, Cache cache);
}
