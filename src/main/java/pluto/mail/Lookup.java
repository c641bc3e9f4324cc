package pluto.mail;

import java.util.List;

import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;

import pluto.util.PlutoLinkedList;

/**
 * dnsjava's Lookup with the two members DNSList and DNSGroupResolver use beyond it: the answers
 * as text ("10 mx.example.com." for MX, "1.2.3.4" for A) and an error text the caller can set.
 */
public class Lookup {

	private final org.xbill.DNS.Lookup lookup;

	private String errorString = null;

	public Lookup(Name name, int type, int dclass) {
		lookup = new org.xbill.DNS.Lookup(name, type, dclass);
	}

	public void setResolver(Resolver resolver) {
		lookup.setResolver(resolver);
	}

	public Record[] run() {
		errorString = null;
		return lookup.run();
	}

	public int getResult() {
		return lookup.getResult();
	}

	public String getErrorString() {
		return errorString != null ? errorString : lookup.getErrorString();
	}

	public void setErrorString(String error) {
		errorString = error;
	}

	public List getResultMxList() {
		PlutoLinkedList list = new PlutoLinkedList();
		Record[] answers = lookup.getAnswers();
		if (answers != null) {
			for (Record answer : answers) list.add(answer.rdataToString());
		}
		return list;
	}
}
