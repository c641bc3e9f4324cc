/*
 * Groups recipients by domain in a chained hash table whose entries each hold a circular, doubly
 * linked list of recipient records. put adds a recipient to its domain's entry, creating the entry
 * with a per-domain limit taken from static tables that init fills from properties; once an entry
 * passes its limit it is unlinked and returned so the caller can handle that batch. The iterator
 * drains what remains, removing each entry it returns. put reports through its return value: the
 * full entry, EMPTY_DOMAIN_ENTRY for a plain add, or null for a null domain or a table past its
 * threshold.
 */
package venus.spool.common.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcptInfoHashList
{
    private static final Logger log = LoggerFactory.getLogger( RcptInfoHashList.class );

    static final int DEFAULT_INITIAL_CAPACITY = 100;

    static final int MAXIMUM_CAPACITY = 1 << 30;

    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Domain to Integer limit, filled by init from keys such as s.example.com=5; both tables are
     * null until init runs, so put and the size lookups need init first.
     */
    private static Hashtable __INNER_SINGLE_INFORM__ = null;

    private static Hashtable __INNER_MULTI_INFORM__ = null;

    private static int __SINGLE_DEFAULT_SIZE__ = 10;

    private static int __MULTI_DEFAULT_SIZE__ = 20;

    /**
     * Shared marker returned by put when a recipient was stored and nothing is ready; it has no
     * domain and no list.
     */
    public static final DomainEntry EMPTY_DOMAIN_ENTRY = new DomainEntry();


    /**
     * Each key starting with s. or m. is stored without its prefix; a value that is not an integer
     * is logged and skipped, while a non-integer default.single or default.multi throws out of
     * init.
     */
    public synchronized static void init( Object tmp )
            throws Exception
    {
        Properties prop = ( Properties ) tmp;

        __INNER_SINGLE_INFORM__ = new Hashtable();

        __INNER_MULTI_INFORM__ = new Hashtable();

        Enumeration names = prop.propertyNames();

        while ( names.hasMoreElements() ) {
            String key = names.nextElement().toString();

            String value = prop.getProperty( key );

            try {
                // single domain limit
                if ( key.startsWith( "s." ) ) __INNER_SINGLE_INFORM__.put( key.substring( 2 ), Integer.valueOf( value ) );

                // multi domain limit
                if ( key.startsWith( "m." ) ) __INNER_MULTI_INFORM__.put( key.substring( 2 ), Integer.valueOf( value ) );
            } catch ( Exception e ) {
                log.error( "DOMAIN KEY SETTING ERROR", e );
            }
        }

        __SINGLE_DEFAULT_SIZE__ = Integer.parseInt( prop.getProperty( "default.single", "10" ) );

        __MULTI_DEFAULT_SIZE__ = Integer.parseInt( prop.getProperty( "default.multi", "20" ) );

        log.error( "SINGLE SETTING" + __INNER_SINGLE_INFORM__.toString() );

        log.error( "MULTI SETTING" + __INNER_MULTI_INFORM__.toString() );
    }

    static final int getSingleSize( String domain )
    {
        if ( domain == null ) return -1;

        Integer ReturnValue = ( Integer ) __INNER_SINGLE_INFORM__.get( domain );

        if ( ReturnValue != null ) {
            // configured limit for this domain
            return ReturnValue.intValue();
        }

        // default limit
        return __SINGLE_DEFAULT_SIZE__;
    }

    static final int getMultipleSize( String domain )
    {
        if ( domain == null ) return -1;

        Integer ReturnValue = ( Integer ) __INNER_MULTI_INFORM__.get( domain );

        if ( ReturnValue != null ) {
            // configured limit for this domain
            return ReturnValue.intValue();
        }

        // default limit
        return __MULTI_DEFAULT_SIZE__;
    }

    /**
     * Bucket heads; indexFor masks with length - 1, which keeps only the low bits and equals the
     * remainder when the length is a power of two.
     */
    transient DomainEntry[] table;

    transient int size;

    int threshold;

    final float loadFactor;

    /**
     * Rounds the requested capacity up to a power of two: 100 becomes 128, giving a threshold of
     * 96 at load factor 0.75, and 0 becomes 1.
     */
    public RcptInfoHashList( int initialCapacity, float loadFactor )
    {
        if ( initialCapacity < 0 ) {
            throw new IllegalArgumentException( "Illegal initial capacity: " + initialCapacity );
        }

        if ( loadFactor <= 0 || Float.isNaN( loadFactor ) ) {
            throw new IllegalArgumentException( "Illegal load factor: " + loadFactor );
        }

        if ( initialCapacity > MAXIMUM_CAPACITY ) {
            initialCapacity = MAXIMUM_CAPACITY;
        }

        int capacity = 1;

        while ( capacity < initialCapacity ) {
            capacity <<= 1;
        }

        this.loadFactor = loadFactor;

        threshold = ( int ) ( capacity * loadFactor );
        table = new DomainEntry[capacity];
    }

    public RcptInfoHashList( int initialCapacity )
    {
        this( initialCapacity, DEFAULT_LOAD_FACTOR );
    }

    /**
     * Uses the default capacity as is, so the table has 100 slots and a threshold of 75.
     */
    public RcptInfoHashList()
    {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = ( int ) ( DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR );
        table = new DomainEntry[DEFAULT_INITIAL_CAPACITY];
    }

    /**
     * Mixes the high bits of hashCode into the low bits, since indexFor keeps only the low bits.
     */
    static int hash( Object x )
    {
        int h = x.hashCode();
        h += ~( h << 9 );
        h ^= ( h >>> 14 );
        h += ( h << 4 );
        h ^= ( h >>> 10 );
        return h;
    }

    static boolean eq( Object x, Object y )
    {
        return x == y || x.equals( y );
    }

    static int indexFor( int h, int length )
    {
        return h & ( length - 1 );
    }

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    // called when a domain entry is taken out of the table
    void minusSize()
    {
        size--;
    }

    /**
     * Finds the domain's entry in its bucket chain and appends the recipient. With limit 2, four
     * calls leave the entry holding 1, 2, 3 and 4 recipients; the fourth sees 3 > 2, so the entry,
     * now holding limit + 2 recipients, is unlinked from its chain, the size drops and the entry
     * is returned.
     */
    public DomainEntry put( String domain, int step, String mid, String email, String mapping, String etc )
    {
        if ( domain == null ) {
            if ( log.isDebugEnabled() ) {
                log.debug( "Domain Is Null" );
                Exception e = new Exception( "DEBUG" );
                log.error( "Exception", e );
            }
            return null;
        }

        int hash = hash( domain );
        int i = indexFor( hash, table.length );
        DomainEntry checkEntry = table[i];
        // Starting both pointers at the bucket head lets the unlink step tell a head entry, where
        // both are still equal, from one further down the chain.
        DomainEntry prevEntry = checkEntry;

        while ( checkEntry != null ) {
            if ( checkEntry.hash == hash && eq( domain, checkEntry.domain ) ) {
                // addSucess 
                if ( checkEntry.addListEntry( step, mid, email, mapping, etc ) ) {
                    // entry is full: unlink it from the table and hand it back
                    if ( prevEntry == checkEntry ) {
                        // entry is the head of the bucket
                        table[i] = checkEntry.next;
                    } else {
                        prevEntry.next = checkEntry.next;
                    }
                    minusSize();
                    return checkEntry;
                }

                // addFail 
                return EMPTY_DOMAIN_ENTRY;
            }
            prevEntry = checkEntry;
            checkEntry = checkEntry.next;
        }

        // entries with mapping use the single limit, others the multi limit
        int newLimit = ( mapping == null ) ? getMultipleSize( domain ) : getSingleSize( domain );

        // New entries go in front of the existing chain, and their first recipient is added
        // without checking the limit result.
        DomainEntry newEntry = new DomainEntry( hash, domain, table[i], newLimit );

        table[i] = newEntry;

        newEntry.addListEntry( step, mid, email, mapping, etc );

        size++;

        // Past the threshold null is returned, but the new entry and its recipient stay in the
        // table.
        if ( size > threshold ) return null;

        return EMPTY_DOMAIN_ENTRY;
    }

    public HashListIterator getIterator()
    {
        return new HashListIterator( this );
    }

    /**
     * Draining cursor: it re-reads owner.table on each call and stays on a bucket until its chain
     * is empty, so chained entries come out one by one, head first, and after the last slot every
     * call returns null.
     */
    public static class HashListIterator
    {
        private int current_check_index = -1;

        RcptInfoHashList owner = null;

        HashListIterator( RcptInfoHashList list )
        {
            owner = list;

            current_check_index = 0;
        }

        // returns null when no entries are left
        public DomainEntry nextEntry()
        {
            DomainEntry[] table = owner.table;

            DomainEntry target = null;

            while ( true ) {
                if ( current_check_index >= table.length ) break;

                target = table[current_check_index];
                if ( target != null ) break;

                current_check_index++;
            }

            if ( target == null ) return null;

            // remove the returned entry from the table
            table[current_check_index] = target.next;

            owner.minusSize();

            return target;
        }
    }

    /**
     * One domain's batch: a sentinel-headed recipient list, its recipient count and limit, the
     * chain link for its bucket, and public header fields that callers set.
     */
    public static class DomainEntry
    {
        public String POST_ID = null;

        public String SEND_KIND = null;

        public String MAIL_FROM = null;

        public String LIST_TABLE = null;

        final String domain;

        final int hash;

        ListEntry headOfList;

        DomainEntry next;

        int size;

        int limit;

        /**
         * Builds the empty marker: no domain, hash -1 and no list, so getListEntry returns null on
         * it.
         */
        DomainEntry()
        {
            domain = null;
            hash = -1;
        }

        DomainEntry( int hashValue, String d, DomainEntry n, int l )
        {
            domain = d;
            next = n;
            hash = hashValue;
            headOfList = new ListEntry();
            size = 0;
            limit = l;
        }

        public void setPOST_ID( String pid )
        {
            POST_ID = pid;
        }

        ;

        public void setSEND_KIND( String kind )
        {
            SEND_KIND = kind;
        }

        ;

        public void setMAIL_FROM( String mailfrom )
        {
            MAIL_FROM = mailfrom;
        }

        ;

        public void setLIST_TABLE( String listTable )
        {
            LIST_TABLE = listTable;
        }

        ;

        public String getDomain()
        {
            return domain;
        }

        ;

        public ListEntry getListEntry()
        {
            return headOfList;
        }

        //return true is full entry.
        //return false is adding entry.
        public synchronized boolean addListEntry( int step, String mid, String email, String mapping, String etc )
        {
            ListEntry newEntry = new ListEntry( step, mid, email, mapping, etc, headOfList, headOfList.previous );

            headOfList.previous.next = newEntry;

            headOfList.previous = newEntry;

            return ( size++ > limit );
        }

        @Override
        public int hashCode()
        {
            return domain.hashCode() ^ headOfList.hashCode();
        }

        @Override
        public String toString()
        {
            return domain + " entry";
        }
    }

    /**
     * Node of the circular recipient list; status starts at -1 for recipient nodes.
     */
    public static class ListEntry
    {
        public ListEntry next;

        public ListEntry previous;

        public String TMS_M_ID;

        public String TMS_M_TOKEN;

        public String MAPPING;

        public String ETC_INFOS;

        public int step;

        public short status;

        ListEntry( int s, String mid, String token, String mapping, String etc, ListEntry next, ListEntry previous )
        {
            TMS_M_ID = mid;
            TMS_M_TOKEN = token;
            MAPPING = mapping;
            ETC_INFOS = etc;
            step = s;
            this.next = next;
            this.previous = previous;
            status = -1;
        }

        /**
         * The sentinel links to itself, so an empty list has next and previous both pointing at
         * the head; a walk runs from head.next until the head comes back.
         */
        ListEntry()
        {
            next = this;
            previous = this;
        }
    }

}
