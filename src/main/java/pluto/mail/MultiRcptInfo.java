package pluto.mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class MultiRcptInfo 
 * @brief 대량메일 수신정렬 메일벙킹작업을 지원하기 위한 class
 *		   여러개의 수신자정보들을 담아두었다가 한번에 보내는 과정을 지원한다. 일종의 버퍼 구조
 * @type Dynamic Library
 * 
 * @usage 수신자정보정렬/scheduler
 * 
 */
public class MultiRcptInfo {

  private static final Logger log = LoggerFactory.getLogger(MultiRcptInfo.class); 
	
	private int size = 0;

	String domain = null;

	/**
	 * Always starts with the domain, then "<*>" plus one recipient per add, for example
	 * "a.com<*>r1<*>r2".
	 */
	StringBuffer INNER_CONTAINER = null;

	/**
	 * domain, size 정보를 받아 초기화를 시켜준다.
	 * @param domain 이벤트를 기울일 각각 속한 도메인의 이름이다.
	 * @param s 벙킹작업을 지원하는 size이다.
	 */
	public MultiRcptInfo(String domain, int s) {
		this.domain = domain;
		size = s;
		INNER_CONTAINER = new StringBuffer(256);
		INNER_CONTAINER.append(this.domain);
	}

	/**
	 * 현재 버퍼의 홀드된 수신자들을 한번에 넘겨주고 초기화시킨다.
	 * 형식: domain<*>src<*>src...
	 * @return 담긴 정보, 담긴 수신자가 없으면 null
	 */
	public synchronized String getResult() {
		// With nothing held this returns null and leaves the domain prefix in place.
		if (count < 1)
			return null;

		String returnValue = INNER_CONTAINER.toString();

		INNER_CONTAINER.setLength(0);
		INNER_CONTAINER.append(this.domain);
		count = 0;
		
		if(log.isDebugEnabled())
			log.debug("RCPT INFO GET RESULT...");
		
		return returnValue;

	}

	/**
	 * 초기화 기능을 제공한다.
	 * @param domain 각각 이벤트에 대한 domain 이다.
	 * @param s 벙킹작업을 위한 size 이다.
	 */
	public void reset(String domain, int s) {

		this.domain = domain;
		size = s;
		INNER_CONTAINER.setLength(0);
		INNER_CONTAINER.append(this.domain);
		count = 0;
	}


	public synchronized int getSize(){
		return count;
	}
	
	public String getDomain() {
		return domain;
	}

	int count = 0;

	/**
	 * 버퍼에 받아들인다.
	 * @param src 해당 document의 src
	 * @return 담긴 수가 size 이상이면 true
	 */
	public synchronized boolean addElement(String src) {

			INNER_CONTAINER.append("<*>").append(src);
			count++;

		return count >= size;

	}
	
	public void destroy(){
		INNER_CONTAINER = null;
	}
	
	protected void finalize() throws Throwable {
		destroy();
	}
}
