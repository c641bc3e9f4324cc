package pluto.lang;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.util.StringConvertUtil;
import pluto.util.xml.XMLUtil;

/**
 * A static facade over slf4j. Every entry point ends in put(short, String), which maps the level
 * to a logger method.
 */
public class Tracer {

    private static final Logger log = LoggerFactory.getLogger( Tracer.class);

    ////////////////////////////////////////////////////////////////////////////
    // LOG LEVEL
    ////////////////////////////////////////////////////////////////////////////
    public static final short LOG_LEVEL_NETWORK										= 5;
    /**
     * Higher numbers mean more detail.
     */
    public static final short LOG_LEVEL_DEBUG 									    = 4;
    public static final short LOG_LEVEL_INFO 										= 3;
    public static final short LOG_LEVEL_NORMAL 										= 2;
    public static final short LOG_LEVEL_ERROR 										= 1;

    ////////////////////////////////////////////////////////////////////////////
    // LOGGER
    ////////////////////////////////////////////////////////////////////////////


    /**
     * LOG WRITER CHANNEL INSTNACE
     */
    private static LogChannel LOG_CHANNEL_INSTANCE = null;

    /**
     * DEFAULT LOG LEVEL.(NORMAL)
     */
    private static short LOG_LEVEL = LOG_LEVEL_NORMAL;

    ////////////////////////////////////////////////////////////////////////////
    // INNER BUFFER
    ////////////////////////////////////////////////////////////////////////////

    /** INNER BUFFER */
    private static StringBuffer __INNER_BUFFER__ = new StringBuffer( 1024);

    /** CONSTRUCTOR */
    protected Tracer() {
        super();
        return;
    }

    /**
     * prop must be an org.w3c.dom.Element, or the cast throws ClassCastException.
     */
    public static synchronized void  init( Object prop) throws Exception {
        Element ELEMENT = (Element)prop;
        XMLUtil.getSubElementAttribute( ELEMENT, "level", "value");
        String LOGCHANNEL_ID = XMLUtil.getSubElementAttribute( ELEMENT, "LOGGER", "ID");
        // Without a LOGGER ID, the channel set earlier is kept.
        if( LOGCHANNEL_ID == null) return;
        LOG_CHANNEL_INSTANCE = LogChannelContainer.get( LOGCHANNEL_ID);
    }

    public static void setLogChannel( LogChannel channel) {
        LOG_CHANNEL_INSTANCE = channel;
    }

    /**
     * detail message.
     * @param src Exception
     */
    public static synchronized void network( Throwable src) {
        // The network methods log at DEBUG level, the same as detail.
        put( LOG_LEVEL_DEBUG, src);
    }

    /**
     * detail throwable trace.
     * @param name Target name.(class name, method name or other object id)
     * @param src throw.
     */
    public static synchronized void network( String name, Throwable src) {
        put( LOG_LEVEL_DEBUG, name, src);
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     */
    public static synchronized void network( String name, String src) {
        put( LOG_LEVEL_DEBUG, name, src);
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     * @param t Error Exception Or Throwable
     */
    public static synchronized void network( String name, String src, Throwable t) {
        put( LOG_LEVEL_DEBUG, name, src, t);
    }

    /**
     * debug string.
     * @param name debug message.
     */
    public static synchronized void network( String name) {
        put( LOG_LEVEL_DEBUG, name);
    }

    /**
     * detail message.
     * @param src Exception
     */
    public static synchronized void detail( Throwable src) {
        put( LOG_LEVEL_DEBUG, src);
    }

    /**
     * detail throwable trace.
     * @param name Target name.(class name, method name or other object id)
     * @param src throw.
     */
    public static synchronized void detail( String name, Throwable src) {
        put( LOG_LEVEL_DEBUG, name, src);
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     */
    public static synchronized void detail( String name, String src) {
        put( LOG_LEVEL_DEBUG, name, src);
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     * @param t Error Exception Or Throwable
     */
    public static synchronized void detail( String name, String src, Throwable t) {
        put( LOG_LEVEL_DEBUG, name, src, t);
    }

    /**
     * debug string.
     * @param name debug message.
     */
    public static synchronized void detail( String name) {
        put( LOG_LEVEL_DEBUG, name);
    }
    
    /**
     * 정보를 출력합니다.
     */
    public static synchronized void info( Throwable src) {
        put( LOG_LEVEL_INFO, src);
    }

    /**
     * 정보를 출력합니다.
     */
    public static synchronized void info( String name, Throwable src) {
        put( LOG_LEVEL_INFO, name, src);
    }

    /**
     * 정보를 출력합니다.
     */
    public static synchronized void info( String name, String src) {
        put( LOG_LEVEL_INFO, name, src);
    }

    /**
     * 정보를 출력합니다.
     */
    public static synchronized void info( Object name, String src, Object t) {
        put( LOG_LEVEL_INFO, name, src, t);
    }

    /**
     * 정보를 출력합니다.
     */
    public static synchronized void info( String name) {
        put( LOG_LEVEL_INFO, name);
    }

    /**
     * 중요한 사항만을 출력합니다.
     */
    public static synchronized void normal( Throwable src) {
        // The normal methods pass LOG_LEVEL_INFO, so they log through log.info.
        put( LOG_LEVEL_INFO, src);
    }

    /**
     * 중요한 사항만을 출력합니다.
     */
    public static synchronized void normal( String name, Throwable src) {
        put( LOG_LEVEL_INFO, name, src);
    }

    /**
     * 중요한 사항만을 출력합니다.
     */
    public static synchronized void normal( String name, String src) {
        put( LOG_LEVEL_INFO, name, src);
    }

    /**
     * 중요한 사항만을 출력합니다.
     */
    public static synchronized void normal( Object name, String src, Object t) {
        put( LOG_LEVEL_INFO, name, src, t);
    }

    /**
     * 중요한 사항만을 출력합니다.
     */
    public static synchronized void normal( String name) {
        put( LOG_LEVEL_INFO, name);
    }
    
    /**
     * 오류메세지를 출력합니다.
     */
    public static synchronized void error( Throwable src) {
        put( LOG_LEVEL_ERROR, src);
    }

    /**
     * 오류메세지를 출력합니다.
     */
    public static synchronized void error( String name, Throwable src) {
        put( LOG_LEVEL_ERROR, name, src);
    }

    /**
     * 오류메세지를 출력합니다.
     */
    public static synchronized void error( String name, String src) {
        put( LOG_LEVEL_ERROR, name, src);
    }

    /**
     * 오류메세지를 출력합니다.(무조건)
     */
    public static synchronized void error( Object name, String src,
            Object t) {
        put( LOG_LEVEL_ERROR, name, src, t);
    }

    /**
     * 오류메세지를 출력합니다.
     */
    public static synchronized void error( String name) {
        put( LOG_LEVEL_ERROR, name);
    }
    
    
    /**
     * detail message.
     * @param src Exception
     */
    public static synchronized void debug( Throwable src) {
        // The debug methods check isDebugEnabled before building the message. The detail methods
        // always build it and leave the filtering to the logger.
        if( log.isDebugEnabled() == true) {
            put( LOG_LEVEL_DEBUG, src);
        }
    }

    /**
     * detail throwable trace.
     * @param name Target name.(class name, method name or other object id)
     * @param src throw.
     */
    public static synchronized void debug( String name, Throwable src) {
        if( log.isDebugEnabled() == true) {
            put( LOG_LEVEL_DEBUG, name, src);
        }
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     */
    public static synchronized void debug( String name, String src) {
        if( log.isDebugEnabled() == true) {
            put( LOG_LEVEL_DEBUG, name, src);
        }
    }

    /**
     * debug string.
     * @param name Target name.(class name, method name or other object id)
     * @param src debug message.
     * @param t Error Exception Or Throwable
     */
    public static synchronized void debug( Object name, String src, Object t) {
        if( log.isDebugEnabled() == true) {
            put( LOG_LEVEL_DEBUG, name, src, t);
        }
    }

    /**
     * debug string.
     * @param name debug message.
     */
    public static synchronized void debug( String name) {
        if( log.isDebugEnabled() == true) {
            put( LOG_LEVEL_DEBUG, name);
        }
    }

    
    /**
     * throwable trace.
     * @param src Exception
     */
    protected static synchronized void put( short logLevel, Throwable src) {
        // "ECHO Stack" becomes the message text, and no name prefix is added.
        put( logLevel, null, "ECHO Stack", src);
    }

    /**
     * throwable trace.
     * @param name Target name.(class name, method name or other object id)
     * @param src throw.
     */
    protected static void put( short logLevel, String name, Throwable src) {
        // name is passed as the message text rather than as the name, so no " => " prefix appears.
        put( logLevel, null, name, src);
    }

    /**
     * debug 용도의 로그를 기록합니다.
     * @param src debug message.
     */
    protected static void put( short logLevel, String name, String src) {
        put( logLevel, name, src, null);
    }
    
    /**
     * 로그를 기록합니다.
     */
    protected static synchronized void put( short logLevel, Object name,
            String src, Object t) {
        // One static buffer is shared by all callers, so this method must stay synchronized and
        // clear the buffer on every call.
        __INNER_BUFFER__.setLength( 0);

        // A NameInterface contributes getName(), and any other object contributes toString().
        if( name != null) {
            if( name instanceof NameInterface) {
                __INNER_BUFFER__.append( ((NameInterface)name).getName());
            }
            else {
                __INNER_BUFFER__.append( name.toString());
            }
            __INNER_BUFFER__.append( " => ");
        }
        // A null src appends "null".
        __INNER_BUFFER__.append( src);
        if( t != null) {
            __INNER_BUFFER__.append( " : ");
            if( t instanceof Throwable) {
                // A Throwable is rendered through StringConvertUtil.exToString, and any other
                // object through toString().
                __INNER_BUFFER__.append( StringConvertUtil.exToString(
                        (Throwable)t));
            }
            else {
                __INNER_BUFFER__.append( t.toString());
            }
        }
        // toString copies the text out before the shared buffer can be reused.
        put( logLevel, __INNER_BUFFER__.toString());
    }
    
    /**
     * put a log.
     */
    protected static synchronized void put( short logLevel, String src) {
        // LOG_LEVEL_NETWORK (5) and unknown levels fall to default and log at info.
        switch( logLevel) {
        case( LOG_LEVEL_DEBUG):
            log.debug( src);
            break;
        case( LOG_LEVEL_INFO):
            log.info( src);
            break;              
        case( LOG_LEVEL_NORMAL):
            log.info( src);
            break;                  
        case( LOG_LEVEL_ERROR):
            log.error( src);
            break;
        default:
            log.info( src);
            break;
        }
    }

}

/* eof */
