package venus.spool.common.basic;

/**
 * 발송 대상 목록이 없을 때 발생하는 실행 시 예외.
 */
public class NoTargetListException extends RuntimeException {
	/**
	 * Unchecked exception, so callers need not declare or catch it.
	 */
	public NoTargetListException() {
		super();
	}
	
	public NoTargetListException(String msg) {
		super(msg);
	}
	
}
