package pluto.mail.mx;

/**
 * Holds one host entry. ip, mx and errorTime use -1 for unset and errorCnt starts at 0; reset
 * returns all of them to these values.
 */
public class MXDomain {
    private String host = null; 
    private int ip = -1 ;
    private int mx = -1 ;
    private long errorTime = -1 ;
    private int errorCnt = 0;

    public void reset(){
        host = null;
        ip = -1; 
        mx = -1;
        errorTime = -1;
        errorCnt = 0;
    }
    
    /**
     * @return the errorCnt
     */
    public int getErrorCnt() {
        return errorCnt;
    }

    /**
     * @param errorCnt the errorCnt to set
     */
    public void setErrorCnt(int errorCnt) {
        this.errorCnt = errorCnt;
    }


    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the ip
     */
    public int getIp() {
        return ip;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(int ip) {
        this.ip = ip;
    }

    /**
     * @return the mx
     */
    public int getMx() {
        return mx;
    }

    /**
     * @param mx the mx to set
     */
    public void setMx(int mx) {
        this.mx = mx;
    }

    /**
     * @return the errorTime
     */
    public long getErrorTime() {
        return errorTime;
    }

    /**
     * @param errorTime the errorTime to set
     */
    public void setErrorTime(long errorTime) {
        this.errorTime = errorTime;
    }

}
