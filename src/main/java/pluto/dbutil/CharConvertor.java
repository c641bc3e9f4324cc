package pluto.dbutil;

////////////////////////////////////////////////////////////////////////////////
/**
 * CharConvertor Interface.
 * charset conversion of text going into (encode) and coming out of (decode) a DB;
 * pluto.db.eMsConnection implements it.
 */
////////////////////////////////////////////////////////////////////////////////
public interface CharConvertor {

	public String encode(String src);

	public String decode(String src);
}

/* eof */
