/*
 * Class with no fields, constructors or methods; it carries no state or behavior.
 */
package pluto.mail;

public class DomainQutoaExtendProperties
{
}
