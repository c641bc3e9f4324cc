package pluto.lang;

////////////////////////////////////////////////////////////////////////////////
/**
 * NameInterface Class.
 */
////////////////////////////////////////////////////////////////////////////////
public interface NameInterface {

    /**
     * get a name.
     */
    public String getName();
    
    /**
     * set a name.
     */
    public void setName( String name);
}

/* eof */
