package pluto.mail;

/**
 * @class RelayDNSList
 * 
 * @type Dynamic Library
 * 
 * @usage Relay server 처리시 의 DNS 관리클래스
 * 
 */
public class RelayDNSList extends DNSList {

	public RelayDNSList(String ip) {
		super();
		sRelayDomain = ip;
		defThrowable = new Throwable();
	}

	private Throwable defThrowable = null;

	private String sRelayDomain = null;


	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.mail.DNSList#getList(int, int)
	 */
	public synchronized String getList(int AGENT_INDEX, int SERVER_INDEX) {

		return sRelayDomain;

	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.mail.DNSList#isError()
	 */
	public boolean isError() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.mail.DNSList#getErrorMsg()
	 */
	public Throwable getErrorMsg() {
		return defThrowable;
	}

	public String toString() {
		return "RelayDNSList";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.mail.DNSList#log(java.lang.String)
	 */
	public void log(String log) {
		LookupContainer.log(log);
	}

	public void log(Throwable thw) {
		LookupContainer.log(thw);
	}

}
