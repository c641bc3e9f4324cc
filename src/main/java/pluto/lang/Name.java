package pluto.lang;

////////////////////////////////////////////////////////////////////////////////
/**
 * Name Class.
 * base class of every named object of the engine.
 */
////////////////////////////////////////////////////////////////////////////////
public class Name implements NameInterface {

	private String name = null;

	public Name() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name == null ? super.toString() : this.name;
	}
}

/* eof */
