/*
 * Serialises a DOM Document as indented XML text to an eMsFileWriter. outResult writes the XML
 * declaration and, when the first child is an element, a DOCTYPE that points at the given DTD
 * file. It then calls print, which walks the tree recursively with one tab per depth level. Text
 * and attribute values pass through normalize for entity escaping, and the canonical flag switches
 * entity references and CDATA from literal output to expanded or escaped text. outResult stores
 * the writer and DTD path in fields, so print depends on it having run first.
 */
package pluto.util.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pluto.io.eMsFileWriter;

public class XMLWriter  {

	private static final Logger log = LoggerFactory.getLogger(XMLWriter.class);
	private static final String __TAB = "\t";
	private static final String __TAG_OPEN = "<";
	private static final String __END_TAG_OPEN = "</";
	private static final String __TAG_CLOSE = ">";
	private static final String __NO_CHILD_TAG_CLOSE = "/>";
	private static final String __ATTR_OPEN = "=\"";
	private static final String __ATTR_CLOSE = "\"";
	private static final String __BLANK = " ";
	private static final String __PROCESSING_INSTRUCTION_NODE_OPEN = "<?";
	private static final String __PROCESSING_INSTRUCTION_NODE_CLOSE = "?>";
	private static final String __N_PERCENT = "&";
	private static final String __SEMICOLON = ";";
	private static final String __CDATA_OPEN = "<![CDATA[";
	private static final String __CDATA_CLOSE = "]]>";



	/**
	 * Only written into the declaration line by outResult, so setEncoding must be called before
	 * outResult for the value to appear there.
	 */
	private String PRINTWRITER_ENCODING = "euc-kr";



	private boolean canonical = false;
	private eMsFileWriter WRITER = null;

	private String DTDFile = null;



	/**
	 * Reused by every normalize call, which is why normalize is synchronized.
	 */
	private StringBuffer __INNER_WORK_BUFFER = null;

	public XMLWriter() throws Exception {
		canonical = false;
		__INNER_WORK_BUFFER = new StringBuffer(256);
	}

	

 	public void outResult(eMsFileWriter __STREAM, Document myDoc, String df) throws Exception {
 		DTDFile = df;
 		WRITER = __STREAM;
 		
		WRITER.println("<?xml version=\"1.0\" encoding=\""+getWriterEncoding()+"\"?>");
		
		Node node = myDoc.getFirstChild() ;
		if (node.getNodeType()== Node.ELEMENT_NODE) {
			// When the first child is a DocumentType instead, print writes the DOCTYPE line itself
			// with the same DTD path.
			WRITER.println("<!DOCTYPE "+((Element)node).getTagName()+ " SYSTEM \"" + DTDFile + "\">");
		}
		
		print(myDoc,0);
 	}

	public void setEncoding(String enc) {
		PRINTWRITER_ENCODING = enc;
	}

	public void setCanonical(boolean can) {
		canonical = can;
	}






	/**
	 * Copies the attributes into an array in the map's own order, without reordering them; a null
	 * map yields an empty array.
	 */
	private Attr[] sortAttributes(NamedNodeMap attrs) {

		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		return array;
	}



	/**
	 * Writes one node and its subtree, indented by tabSize tabs; the writer is flushed after each
	 * node.
	 */
	private void print(Node node, int tabSize) throws Exception {

		if (node == null)
			return;

		NamedNodeMap attrs;
		int type = node.getNodeType();
		boolean __HAS_CHILD__ = false ;


		switch (type) {


			case Node.DOCUMENT_NODE :

				// Document children are printed at the same depth, so the root element gets no
				// indentation.
				NodeList nodelist=node.getChildNodes() ;
				for(int iChild=0;iChild<nodelist.getLength();iChild++) {
					print(nodelist.item(iChild),tabSize) ;
				}

				break;


			// Comments are dropped from the output.
			case Node.COMMENT_NODE: {
				break;
			}
			case Node.DOCUMENT_TYPE_NODE: {
			
				WRITER.println("<!DOCTYPE "+((DocumentType)node).getName()+ " SYSTEM \"" + DTDFile + "\">");
				break;
			}
			case Node.ELEMENT_NODE : {

				for (int i = 0; i < tabSize; i++) {
					WRITER.print(__TAB);
				}
				WRITER.print(__TAG_OPEN);
				WRITER.print(node.getNodeName());
				attrs = node.getAttributes();
				Attr[] attrArray = sortAttributes(attrs);
				for (int i = 0; i < attrArray.length; i++) {
					Attr attr = attrArray[i];
					WRITER.print(__BLANK);
					WRITER.print(attr.getNodeName());
					WRITER.print(__ATTR_OPEN);
					WRITER.print(normalize(attr.getNodeValue()));
					WRITER.print(__ATTR_CLOSE);
				}

				NodeList children = node.getChildNodes();

				if (children != null) {
					int len = children.getLength();
					// An element with children gets ">" and a newline here and its closing tag
					// after the switch; an element without children is closed as "<name/>".
					if(len > 0)
					{
						__HAS_CHILD__ = true ;

						WRITER.println(__TAG_CLOSE);
						for (int i = 0; i < len; i++) {
							print(children.item(i), tabSize + 1);
						}
					}
					else
					{
						__HAS_CHILD__ = false ;

						WRITER.println(__NO_CHILD_TAG_CLOSE);

					}
				}

				break;
			}
			case Node.ENTITY_REFERENCE_NODE: {
				// In canonical mode the reference is replaced by its expanded children, one level
				// deeper; otherwise it is written back as "&name;".
				if (canonical) {
					NodeList children = node.getChildNodes();
					if (children != null) {
						int len = children.getLength();
						for (int i = 0; i < len; i++) {
							print(children.item(i), tabSize + 1);
						}
					}
				} else {
					WRITER.print(__N_PERCENT);
					WRITER.print(node.getNodeName());
					WRITER.print(__SEMICOLON);
				}
				break;
			}
			case Node.CDATA_SECTION_NODE: {

				for (int i = 0; i < tabSize; i++) {
					WRITER.print(__TAB);
				}

				if (canonical) {
					WRITER.print(normalize(node.getNodeValue()));
				} else {

					WRITER.print(__CDATA_OPEN);
					if (log.isDebugEnabled()) {
						log.debug("CDATA:" + node.getNodeValue());
					}
					WRITER.print(node.getNodeValue());
					WRITER.println(__CDATA_CLOSE);
				}
				break;
			}
			case Node.TEXT_NODE : {

				String nodeValue = node.getNodeValue();

				// Whitespace-only text, such as the newlines between elements, is skipped because
				// print supplies its own indentation and line breaks.
				if(nodeValue.trim().length() == 0)
				{
					break ;
				}

				for (int i = 0; i < tabSize; i++) {
					WRITER.print(__TAB);
				}

				WRITER.println(normalize(nodeValue));
				break;

			}
			case Node.PROCESSING_INSTRUCTION_NODE : {

				for (int i = 0; i < tabSize; i++) {
					WRITER.print(__TAB);
				}

				WRITER.print(__PROCESSING_INSTRUCTION_NODE_OPEN);
				WRITER.print(node.getNodeName());


				String data = node.getNodeValue();
				if (data != null && data.length() > 0) {
					WRITER.print(__BLANK);
					WRITER.print(data);
				}

				WRITER.println(__PROCESSING_INSTRUCTION_NODE_CLOSE);
				break;
			}
		}



		// The end tag is needed only when the opening tag was closed with ">", and it is indented
		// to line up with that opening tag.
		if (type == Node.ELEMENT_NODE && __HAS_CHILD__) {

			for (int i = 0; i < tabSize; i++) {
				WRITER.print(__TAB);
			}

			WRITER.print(__END_TAG_OPEN);
			WRITER.print(node.getNodeName());
			WRITER.println(__TAG_CLOSE);
		}

		WRITER.flush();
	}



	/**
	 * Escapes <, >, & and " as entities, so "a<b" becomes "a&lt;b"; in canonical mode a carriage
	 * return or line feed becomes "&#13;" or "&#10;". A null string gives an empty result.
	 */
	private synchronized String normalize(String s) {

		__INNER_WORK_BUFFER.setLength(0) ;

		int len = (s != null) ? s.length() : 0;

		for (int i = 0; i < len; i++) {

			char ch = s.charAt(i);

			switch (ch) {

				case '<': {
					__INNER_WORK_BUFFER.append("&lt;");
					break;
				}
				case '>': {
					__INNER_WORK_BUFFER.append("&gt;");
					break;
				}
				case '&': {
					__INNER_WORK_BUFFER.append("&amp;");
					break;
				}
				case '"': {
					__INNER_WORK_BUFFER.append("&quot;");
					break;
				}
				case '\\': {
					__INNER_WORK_BUFFER.append(ch);
					break;
				}
				default: {

					if (canonical) {
						if (ch == 0xd || ch == 0xa) {

							__INNER_WORK_BUFFER.append("&#");
							__INNER_WORK_BUFFER.append(Integer.toString(ch));
							__INNER_WORK_BUFFER.append(';');
							break;
						}
					}

					__INNER_WORK_BUFFER.append(ch);
				}

			}

		}

		return __INNER_WORK_BUFFER.toString();
	}






	private String getWriterEncoding() {
		return PRINTWRITER_ENCODING;
	}

}
