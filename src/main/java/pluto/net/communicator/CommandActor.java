package pluto.net.communicator;

/**
 * Implementations run one requested command and return its result as text.
 */
public abstract interface CommandActor
{
    /**
    * 요청 명령을 수행합니다.
    */
	public abstract String exec() throws Exception;
}
