/*
 * Writes each spooled object's text as one line to a work file in a configured directory, and
 * rotates that file into a wait-named file once it holds more lines than the limit; storeNext
 * tells callers when the current file has grown older than the age limit. Static init must run
 * first: it loads the directory, name parts and limits shared by all instances, deletes leftover
 * working-named files and renames leftover work files to wait names. Each instance then owns one
 * writer, its file name, a line count and an opening time, which addSpool and switchSpool change
 * while holding the instance lock.
 */
package venus.spool.common.handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.HeadTailFilenameFilter;
import pluto.io.eMsFileWriter;
import pluto.util.Cal;

public class StandardSpooler implements Spooler
{
    private static final Logger log = LoggerFactory.getLogger( StandardSpooler.class );

    public final static String name = "StandardSpooler";

    public static final long DEFAULT_STORE_TIME = 1000 * 60 * 30;  // 30 minutes

    public static final int DEFAULT_MAX_STORE_COUNT = 10000;

    /**
     * Age in milliseconds after which storeNext reports true; init replaces it with max.age
     * minutes, so 45 gives 2,700,000.
     */
    public static long STORE_TIME = DEFAULT_STORE_TIME;

    /**
     * Rotation starts when the count goes above this, so with 10000 a file ends up with 10001
     * lines.
     */
    public static int MAX_STORE_COUNT = DEFAULT_MAX_STORE_COUNT;

    private static String STORE_BASE_DIR = null;

    private static String STORE_WORK_FILE_HEADER = null;

    private static String STORE_WORK_FILE_EXT = null;

    private static String STORE_WAIT_FILE_HEADER = null;

    private static String STORE_WAIT_FILE_EXT = null;

    private static String STORE_WORKING_FILE_HEADER = null;

    private static String STORE_WORKING_FILE_EXT = null;

    /**
     * Stays null until the first addSpool, and is set back to null when a rotation fails.
     */
    private eMsFileWriter writer = null;

    private String current_spool_file = null;

    private int spool_count = 0;

    private long create_time = -1;


    public StandardSpooler()
    {
        create_time = System.currentTimeMillis();
    }

    public static void init( Object prop )
            throws Exception
    {
        Properties tmp = ( Properties ) prop;

        STORE_BASE_DIR = tmp.getProperty( "work.dir" );

        if ( STORE_BASE_DIR == null ) {
            throw new RuntimeException( "store.dir param is not set... " );
        }

        try {
            // A missing or non-numeric value makes parsing throw, which is ignored and leaves the
            // previous age in place.
            STORE_TIME = Long.parseLong( tmp.getProperty( "max.age" ) ) * 60 * 1000;
        } catch ( Exception ignore ) {}

        if ( log.isDebugEnabled() ) log.debug( "MAX AGE:" + STORE_TIME );

        STORE_WORK_FILE_HEADER = tmp.getProperty( "work.file.header", "ResendQue" );

        STORE_WORK_FILE_EXT = tmp.getProperty( "work.file.ext", ".spooling" );

        STORE_WAIT_FILE_HEADER = tmp.getProperty( "wait.file.header", "Resending" );

        STORE_WAIT_FILE_EXT = tmp.getProperty( "wait.file.ext", ".work" );

        STORE_WORKING_FILE_HEADER = tmp.getProperty( "send.file.header", "QueProcess" );

        STORE_WORKING_FILE_EXT = tmp.getProperty( "send.file.ext", ".sending" );

        try {
            MAX_STORE_COUNT = Integer.parseInt( tmp.getProperty( "store.limit" ) );
        } catch ( Exception ignore ) {}

        if ( log.isDebugEnabled() ) log.debug( "MAX_STORE_COUNT:" + MAX_STORE_COUNT );

        log.debug( "DELETE BEFORE WORKING FILES" );
        // Working-named files left by an earlier run are deleted; a failed delete is only logged.
        FilenameFilter workingFileFilter = new HeadTailFilenameFilter( STORE_WORKING_FILE_HEADER, STORE_WORKING_FILE_EXT );

        File base = new File( STORE_BASE_DIR );

        String[] working_files = base.list( workingFileFilter );

        // File.list returns null when the path is not a directory or cannot be read.
        if ( working_files == null ) {
            throw new RuntimeException( "work.dir is not a readable directory: " + STORE_BASE_DIR );
        }

        for ( int i = 0; i < working_files.length; i++ ) {
            String tmpFilename = STORE_BASE_DIR + File.separator + working_files[i];

            if ( log.isDebugEnabled() ) log.debug( "StandardSpooler before working file delete=>" + tmpFilename );

            File source = new File( tmpFilename );

            boolean fileDel = source.delete();

            if ( !fileDel ) {
                log.error( "File deletion failed" );
            }
        }

        log.debug( "RENAME BEFORE SPOOLING FILES" );
        FilenameFilter tmpFilter = new HeadTailFilenameFilter( STORE_WORK_FILE_HEADER, STORE_WORK_FILE_EXT );

        File dir = new File( STORE_BASE_DIR );

        String[] files = dir.list( tmpFilter );

        for ( int i = 0; i < files.length; i++ ) {
            String tmpFilename = STORE_BASE_DIR + File.separator + files[i];

            // Each leftover work file gets a fresh wait name built from the configured header,
            // Cal.getSerialDate() and extension; a failed rename is logged and the file keeps its
            // old name.
            String TargetFileName = STORE_BASE_DIR + File.separator + STORE_WAIT_FILE_HEADER + Cal.getSerialDate() + STORE_WAIT_FILE_EXT;

            File source = new File( tmpFilename );

            File target = new File( TargetFileName );

            boolean fileRename = source.renameTo( target );

            if ( !fileRename ) {
                log.error( "File name rename failed" );
            }

            ;

            try {

                Thread.currentThread();
                Thread.sleep( 500 );
            } catch ( Exception e ) {}
        }
    }

    public static String getName()
    {
        return name;
    }

    /**
     * Flushes and closes the current file, ignoring every error, including the one thrown when no
     * file was opened yet and the writer is null.
     */
    @Override
    public void clean()
    {
        try {
            writer.flush();
        } catch ( Exception e1 ) {}
        ;

        try {
            writer.close();
        } catch ( Exception e2 ) {}

    }

    /**
     * Synchronized with switchSpool on the instance, so a rotation cannot start midway through a
     * write. A null spool is ignored; otherwise the file is opened on first use, the line is
     * written and flushed at once, and the count is checked afterwards.
     */
    @Override
    public synchronized void addSpool( Object spool )
            throws Exception
    {
        if ( spool == null ) return;

        if ( writer == null ) {
            current_spool_file = STORE_BASE_DIR + File.separator + STORE_WORK_FILE_HEADER + Cal.getSerialDate() + STORE_WORK_FILE_EXT;

            writer = new eMsFileWriter( current_spool_file );

            create_time = System.currentTimeMillis();

            spool_count = 0;
        }

        if ( writer != null ) {
            try {
                writer.println( spool.toString() );

                writer.flush();

                spool_count++;
            } catch ( Exception e ) {
                // On a write error the same file is reopened in append mode and the line written
                // once more; an error in this retry propagates to the caller.
                log.error( "SPOOLER", e );

                try {
                    writer.close();
                } catch ( Exception ignore ) {}

                // reopen the spool file in append mode
                writer = new eMsFileWriter( current_spool_file, true );

                writer.println( spool.toString() );

                writer.flush();

                spool_count++;
            }
        }

        if ( spool_count > MAX_STORE_COUNT ) switchSpool();
    }

    /**
     * Reports whether more than STORE_TIME has passed since the current file was opened. With no
     * lines written the start time moves to now, so an idle spooler never asks for rotation; with
     * 5 lines, a 1,800,000 ms limit and a file opened at T, it returns true from T + 1,800,001.
     */
    @Override
    public boolean storeNext()
    {
        if ( log.isDebugEnabled() ) {
            log.debug( "[Spooler] check next current : " + spool_count + " create time: " + create_time + " now : " + System.currentTimeMillis() );

            log.debug( "result:" + ( System.currentTimeMillis() - create_time > STORE_TIME ) );
        }

        log.info( "[Spooler] check next current : " + spool_count + " create time: " + create_time + " now : " + System.currentTimeMillis() );

        if ( spool_count == 0 ) create_time = System.currentTimeMillis();

        return ( System.currentTimeMillis() - create_time > STORE_TIME );
    }

    ;

    /**
     * Closes the current file, waits a second, renames it to a wait name, then opens a new work
     * file with count and start time reset.
     */
    @Override
    public synchronized void switchSpool()
            throws Exception
    {
        // close the current writer
        try {
            writer.flush();
        } catch ( Exception e1 ) {}

        try {
            writer.close();
        } catch ( Exception e2 ) {}

        try {
            // sleep keeps this object's lock for a second.
            Thread.sleep( 1000 );
        } catch ( Exception ignore ) {}

        try {
            File tmpFile = new File( current_spool_file );

            String swap_filename = STORE_BASE_DIR + File.separator + STORE_WAIT_FILE_HEADER + Cal.getSerialDate() + STORE_WAIT_FILE_EXT;

            // A failed rename is only logged: the old file keeps its work name and a new work file
            // is opened anyway.
            if ( !tmpFile.renameTo( new File( swap_filename ) ) ) {
                log.info( "SWAPING FILE FAIL:" + current_spool_file + "=>" + swap_filename );
            }

            tmpFile = null;

            current_spool_file = STORE_BASE_DIR + File.separator + STORE_WORK_FILE_HEADER + Cal.getSerialDate() + STORE_WORK_FILE_EXT;

            writer = new eMsFileWriter( current_spool_file );

            create_time = System.currentTimeMillis();

            spool_count = 0;
        } catch ( Exception e ) {
            log.error( "SPOOLER", e );
            writer = null;
        }
    }
}
