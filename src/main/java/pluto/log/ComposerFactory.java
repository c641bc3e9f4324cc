/*
 * Creates Composer instances; Composer.getComposerInstance delegates to whichever factory is
 * selected.
 */
package pluto.log;

public interface ComposerFactory
{
	public Composer getComposerInstance();
}
