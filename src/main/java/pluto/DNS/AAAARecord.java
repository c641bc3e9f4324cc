package pluto.DNS;

import java.io.IOException;

/**
 * IPv6 Address Record  - maps a domain name to an IPv6 address
 *
 */

public class AAAARecord extends Record {

/**
 * Set by the constructor or by one of the parse methods; it stays null on an instance made by
 * getObject until it is parsed.
 */
private Inet6Address address;

AAAARecord() {}

Record
getObject() {
	return new AAAARecord();
}

/**
 * Creates an AAAA Record from the given data
 * @param address The IPv6 address
 */
public
AAAARecord(Name name, int dclass, long ttl, Inet6Address address) {
	super(name, Type.AAAA, dclass, ttl);
	this.address = address;
}

void
rrFromWire(DNSInput in) throws IOException {
	// AAAA rdata is always exactly 16 bytes, the length of an IPv6 address.
	address = new Inet6Address(in.readByteArray(16));
}

void
rdataFromString(Tokenizer st, Name origin) throws IOException {
	try {
		address = new Inet6Address(st.getString());
	}
	catch (TextParseException e) {
		// Rethrown through the tokenizer so the text error is reported by the tokenizer.
		throw st.exception(e.getMessage());
	}
}

String
rrToString() {
	return address.toString();
}

/** Returns the address */
public Inet6Address
getAddress() {
	return address;
}

void
rrToWire(DNSOutput out, Compression c, boolean canonical) {
	// Written without compression; c and canonical are not used for this rdata.
	byte [] b = address.toBytes();
	out.writeByteArray(b);
}

}
