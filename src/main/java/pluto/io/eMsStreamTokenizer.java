/*
 * Splits the text of an eMsFileReader into tokens at a delimiter string, working line by line.
 * Instances are pooled through getInstance and recycleInstance, and parse must be called before
 * nextToken because it sets the source and delimiter and clears the carried text. Lines without
 * the delimiter are collected with "\r\n" after each. The text after a delimiter is kept as the
 * start of the next token. When the source runs out, the collected text is returned as the last
 * token and hasMoreTokens becomes false.
 */
package pluto.io;

import java.io.IOException;

import pluto.util.FIFOBuffer;

////////////////////////////////////////////////////////////////////////////////
/**
 * 해당클래스는 특정 파일을 Spliter 서명에 의해 Split 처리합니다.
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsStreamTokenizer {
    public static final boolean DEBUG = false;
    
    ////////////////////////////////////////////////////////////////////////////
    // CONTAINER ....
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Object Container max count.
     */
    private static final int MAX_CONTAIN_SIZE = 10;

    /**
     * Object inner container.
     */
    private static FIFOBuffer INNER_CONTAINER = null;

    /**
     * get instance.
     */
    public static eMsStreamTokenizer getInstance() {
        Object returnValue = INNER_CONTAINER.pop();
        if( returnValue == null) {
            return( new eMsStreamTokenizer());
        }
        return( (eMsStreamTokenizer)returnValue);
    }

    /**
     * recycle a be used instance.
     */
    public static void recycleInstance( eMsStreamTokenizer tokenizer) {
        // A recycled instance keeps its old source and text until parse is called again.
        if( tokenizer == null) return;
        INNER_CONTAINER.push( tokenizer);
    }

    /**
     * init container.
     */
    static {
        // The pool holds up to 10 instances.
        INNER_CONTAINER = new FIFOBuffer( MAX_CONTAIN_SIZE);
    }

     /** 파일소스 */    
    private eMsFileReader _SOURCE_ = null;

     /** DELIM */    
    private String _DELIM_ = null;

    /** STRING BUFFER */
    private StringBuffer STRING_BUFFER = null;
    
    /** _INDEX_ */
    private int _INDEX_ = 0;
    
    /** REACH END */
    private boolean _REACH_END_ = false;
    
    public eMsStreamTokenizer() {
        super();
        _REACH_END_ = false;
        return;
    }
    
    public eMsStreamTokenizer( eMsFileReader file, String delimit) {
        this();
        parse( file, delimit);
        return;
    }

    public void close() {
        // parse recreates the buffer, so a closed tokenizer needs parse again before nextToken.
        STRING_BUFFER = null;
    }

    /**
     * 파일을 구문해석합니다.
     */
    public void parse( eMsFileReader src, String delimit) {
        if( STRING_BUFFER == null) {
            STRING_BUFFER = new StringBuffer( 256);
        }
        STRING_BUFFER.setLength( 0);
        _SOURCE_ = src;
        _DELIM_ = delimit;
        _REACH_END_ = false;
        // A null or empty delimiter is rejected only after the fields are already set.
        if( (_DELIM_ == null) || (_DELIM_.length() < 1)) {
            throw new RuntimeException( "DELIM IS NULL OR ZERO LENGTH");
        }
    }
    
    /**
     * has more token.
     */
    public boolean hasMoreTokens() {
        return( !_REACH_END_);
    }

    /**
     * 구문해석된 내용을 추출합니다.
     */
    public String nextToken() throws IOException {
        return( nextToken( _DELIM_));
    }
    
    /**
     * 구문해석된 내용을 추출합니다.
     */
    public String nextToken( String delim) throws IOException {
        if( _REACH_END_) {
            return( null);
        }
        
        String line = null;
        while( true) {
            // An empty source still yields one token, the empty string, before the end is flagged.
            if( !_SOURCE_.ready()) {
                _REACH_END_ = true;
                String returnValue = STRING_BUFFER.toString();
                STRING_BUFFER.setLength( 0);
                return( returnValue);
            }
            line = _SOURCE_.readLine();
            if( line == null) {
                _REACH_END_ = true;
                String returnValue = STRING_BUFFER.toString();
                STRING_BUFFER.setLength( 0);
                return( returnValue);
            }
            // _INDEX_ is never changed here, so each search starts at column 0. Only the first
            // delimiter in a line splits it, and the carried remainder is not searched again.
            int idx = line.indexOf( delim, _INDEX_);
            // A line that begins with the delimiter splits too: the lines collected before it
            // are the token.
            if( idx >= 0) {
                // With delimiter "|" and lines "a" then "b|c", the token is "a\r\nb", and "c\r\n"
                // is carried into the next token.
                STRING_BUFFER.append( line.substring( 0, idx));
                String returnValue = STRING_BUFFER.toString();
                STRING_BUFFER.setLength( 0);
                
                // remain point.
                String remain = line.substring( idx + delim.length());
                STRING_BUFFER.append( remain);
                if( remain.length() > 0) {
                    STRING_BUFFER.append( "\r\n");
                }
                return( returnValue);
            }
            else {
                STRING_BUFFER.append( line);
                STRING_BUFFER.append( "\r\n");
            }
        }
    }
}

/* eof */
