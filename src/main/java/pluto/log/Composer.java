/*
 * Abstract log-line composer that stores its fields as Properties entries and builds full, success
 * and fail text from them, behind a static factory switch. A class-load initializer creates the
 * default factory by reflection. init or setComposerFactory installs an override factory, and
 * getComposerInstance uses the override when one is set, otherwise the default. Callers fill
 * fields through setProperty and then call a generate method. The abstract getLock hands callers
 * an object to synchronize on.
 */
package pluto.log;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Composer extends Properties implements Log
{
    private static final Logger log = LoggerFactory.getLogger( Composer.class );


	private static ComposerFactory __DEFAULT_COMPOSER_FACTORY__ = null;
	private static ComposerFactory __INNSER_COMPOSER_FACTORY__ 	= null;

	static
	{
		try
		{
			__DEFAULT_COMPOSER_FACTORY__ 	= (ComposerFactory)Class.forName("pluto.common.log.DefaultComposerFactory").newInstance();
		}
		catch(Exception e)
		{
			log.error("query init error", e );

			// Ending the JVM here means class loading never completes with a null default factory,
			// so the no-argument getComposerInstance always has a factory to call.
			System.exit(1);
		}
		__INNSER_COMPOSER_FACTORY__		= null;
	}

	public static synchronized void init(Object prop) throws Exception
	{
		Properties tmp = (Properties)prop;

		String class_name = tmp.getProperty("composer.factory.class");

		// A missing key gives a null name, and Class.forName then throws NullPointerException. In
		// that case, or when loading or casting fails, the previous override factory stays in
		// place.
		__INNSER_COMPOSER_FACTORY__ = (ComposerFactory)Class.forName(class_name).newInstance();
	}

	public static final synchronized Composer getComposerInstance()
	{
		// Once set, the override wins; passing null to setComposerFactory falls back to the
		// default factory.
		return getComposerInstance(
				(__INNSER_COMPOSER_FACTORY__== null)?__DEFAULT_COMPOSER_FACTORY__:__INNSER_COMPOSER_FACTORY__);
	}

	public static final synchronized Composer getComposerInstance(ComposerFactory factory)
	{
		return factory.getComposerInstance();
	}

	public static final synchronized void setComposerFactory(ComposerFactory factory)
	{
		__INNSER_COMPOSER_FACTORY__ = factory;
	}

	// null values are stored as the text "NULL"
	@Override
	public synchronized Object setProperty( String key, String value)
	{
        // Properties is a Hashtable, which throws NullPointerException on a null value, so the
        // substitution keeps null fields from aborting composition.
        return super.setProperty(key, value==null?"NULL":value);
	}

	// methods
	public abstract void	setComposingRules(Object rules) throws Exception;

	public abstract String 	generate_full();
	public abstract String 	generate_success();
	public abstract String 	generate_fail();

	public abstract Object getLock();
}
