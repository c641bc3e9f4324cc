package pluto.net.communicator;

/**
 * Implementations write their result back into the same InfoBeans passed in.
 */
public abstract interface InfoActor
{
	/**
    * 요청된 정보 결과를 request에 담아줍니다.
    */
	public abstract void execute(InfoBeans request) throws Exception;
}
