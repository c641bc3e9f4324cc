/*
 * Splits a string on a delimiter of any length, taking the first field as the domain during parse
 * and handing out the remaining fields in order through nextToken.
 */
package venus.spool.common.parser;

// Tokenizer for multi spool lines; the first token is the domain
public class MultiSpoolTokenizer
{
    public static final boolean DEBUG = false;

    private String _SOURCE_ = null;

    private String _DELIM_ = null;

    private int _INDEX_ = 0;

    private int _STRING_SIZE_ = 0;

    private boolean _REACH_END_ = false;

    private String DOMAIN = null;

    public MultiSpoolTokenizer( String delim )
    {
        _DELIM_ = delim;
        _REACH_END_ = true;
    }

    public void parse( String src )
    {
        _SOURCE_ = src;

        _INDEX_ = 0;

        _STRING_SIZE_ = _SOURCE_.length();

        _REACH_END_ = false;

        DOMAIN = nextToken();
    }

    public String getDomain()
    {
        return DOMAIN;
    }

    public boolean hasMoreTokens()
    {
        return !_REACH_END_;
    }

    /**
     * Empty fields come back as empty strings: with delimiter "|", parse("a.com|x||y") sets the
     * domain to "a.com" and then yields "x", "" and "y", after which hasMoreTokens is false and
     * further calls return "". Before any parse the end flag is already set, so calls return "".
     */
    public String nextToken()
    {
        if ( _REACH_END_ ) return "";

        int idx = _SOURCE_.indexOf( _DELIM_, _INDEX_ );

        if ( idx < 0 ) {
            _REACH_END_ = true;

            return ( _INDEX_ == _STRING_SIZE_ ) ? "" : _SOURCE_.substring( _INDEX_ );
        }

        String returnValue = ( _INDEX_ == idx ) ? "" : _SOURCE_.substring( _INDEX_, idx );

        _INDEX_ = idx + _DELIM_.length();

        return returnValue;
    }
}
