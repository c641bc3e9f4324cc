/*
 * Builds named ReturnFilter instances from an XML configuration element and keeps them in one
 * static table keyed by name. init reads every "filter" element: its name attribute, the class
 * named by its first "class" child, and each "ext" child as a property; it instantiates the class
 * reflectively, hands it the properties through init, then registers it. get returns the filter
 * for a name or null; registering an existing name replaces the earlier filter.
 */
package pluto.mail.filter;

import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.xml.XMLUtil;

public class PatternFilterContainer
{
	private static Hashtable CHANNEL_CONTAINER = new Hashtable();
	
	static public void init(Object tmp) throws Exception
	{
		Element TargetNode = (Element)tmp;
		
		String ClassName = null;
		String ZoneName = null;
		
		NodeList TARGET_FILTER_LIST = TargetNode.getElementsByTagName("filter");
		for ( int i = 0; i < TARGET_FILTER_LIST.getLength(); i ++ )
		{
			Element TARGET_FILTER_NODE = (Element)TARGET_FILTER_LIST.item(i);
			
			ZoneName = TARGET_FILTER_NODE.getAttribute("name");
			
			// Each filter element needs a class child; item(0) returns null when there is none.
			Element FILTER_CLASS_NODE = (Element)TARGET_FILTER_NODE.getElementsByTagName("class").item(0);
			ClassName = FILTER_CLASS_NODE.getAttribute("name");

			NodeList TARGET_FILTER_VAR_NODE_LIST = TARGET_FILTER_NODE.getElementsByTagName("ext");
			
			Properties prop = new Properties();
			
			for ( int j = 0; j < TARGET_FILTER_VAR_NODE_LIST.getLength(); j ++ )
			{
				Element TARGET_FILTER_VAR_NODE_ELEMENT = (Element)TARGET_FILTER_VAR_NODE_LIST.item(j);
				String key = TARGET_FILTER_VAR_NODE_ELEMENT.getAttribute("name");
				if ( key != null )
				{
					String value = XMLUtil.getCDATA_SECTION_OR_TEXT_NODE(TARGET_FILTER_VAR_NODE_ELEMENT);
					// An ext element with no text is stored as an empty string.
					prop.setProperty(key, value == null ? "" : value);
				}
			}
			
			// The class needs a public no-argument constructor and must implement ReturnFilter, or
			// the cast fails.
			ReturnFilter returnValue = (ReturnFilter)Class.forName(ClassName).newInstance();
			returnValue.init(prop);
			
			regist(ZoneName, returnValue);
		}
	}

	synchronized public static void regist(String ID, ReturnFilter target) 
	{
		CHANNEL_CONTAINER.put(ID, target);
	}
	
	public static synchronized ReturnFilter get(String ID) 
	{
		Object target = CHANNEL_CONTAINER.get(ID);
		
		return target == null ? null:(ReturnFilter)target;
	}
}
