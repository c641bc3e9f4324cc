/*
 * Boots the engine from one XML configuration file. init resolves the file path and parses it into
 * a DOM, then exits if an engine already answers on the configured listener port. It then walks
 * the sections in a fixed order: MAP, PARAM, the optional lock check, LOCALE, LOGCHANNEL with
 * WATCHCHANNEL, INIT targets and finally TASK entries. MAP builds a placeholder table that later
 * sections pass through convert, so names must be defined in MAP before other sections use them.
 * Each configured class is reached by reflection through a static init(Object) method and receives
 * either a Properties object or its own DOM element.
 */
package pluto.init;

import com.humuson.tms.common.security.HumusonDecryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.lang.eMsLocale;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.EmsLock;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.xml.DOMParser;
import pluto.util.xml.XMLUtil;

/*******************************************************************
 *
 * <pre>
 *
 * 엔진 기동을 위한 기본 클래스.
 *
 * 기동시에 넘겨받은 설정 파일(XML)을 파싱하여 DOM Document를 만들고,
 * 이 DOM을 이용하여 MAP, PARAM, LOCALE, LOGCHANNEL, INIT, TASK 섹션 순으로
 * 시스템 기동에 필요한 일련의 작업을 처리한다.
 *
 * ex) java pluto.init.Activator fullpath/everything.xml
 * </pre>
 */

public class Activator {

    private static final Logger log = LoggerFactory.getLogger(Activator.class);
    /**
     * Seed placeholders copied into the local mapping at the start of each init call; set it
     * beforehand through setStatic_mapping so MAP values and later sections can refer to these
     * names. A null table is skipped.
     */
    public static Hashtable static_mapping = new Hashtable();
    private static final String local_ip = "127.0.0.1";
    /**
     * Appended after the offending path when two WATCH entries share a NAME_ID key or a file path.
     */
    public static String duplicate_msg = "Duplicate Config File! Check your WatchDog Config File!";
    /**
     * Appended after a watched path that does not exist on disk.
     */
    public static String file_error_msg = "File Not Found Exception! Check your WatchDog Config File!";

    /**
     * Maps the NAME_ID key of each WATCH entry to its trimmed FILEPATH. Being static, it keeps
     * entries from earlier init calls, so running init twice in one JVM with the same WATCHCHANNEL
     * section throws the duplicate exception.
     */
    private static Hashtable config_file_list = new Hashtable();    //중복 Config파일 적용 체크.

    /**
     * Hands src, the table and the ${ and } delimiters to StringConvertUtil for placeholder
     * expansion; the two trailing flags take the meaning StringConvertUtil gives them.
     */
    public static String convert(Hashtable default_mapping, String src) {
        return StringConvertUtil.ConvertString(src, default_mapping, "${", "}", false, true);
    }

    /**
     * Scans every TARGET under the first INIT element, skipping those of type xml
     * (case-insensitive), and returns the value of the last var named listener.port. For example,
     * two plain targets declaring 9000 then 9100 give "9100". Returns an empty string when INIT or
     * the var is absent, and the value is not passed through convert.
     */
    public static String getAlivePort(Document ConfDocument) throws Exception{
		
		//INIT Section parsing
		Element INITNode = (Element)ConfDocument.getElementsByTagName("INIT").item(0);
		String init_type = null;
		//init section을 담기 위한 temp variable
		NodeList TargetNodeList = null;
		Element TargetNode = null;
		NodeList VarNodeList = null;
		Element SubNode = null;
		
		String alive_port = "";
		int TargetNodeCount = 0;
		int VarNodeCount = 0;
		
		if(INITNode != null) {
			TargetNodeList = INITNode.getElementsByTagName("TARGET");
			TargetNodeCount = TargetNodeList.getLength();
			
			for(int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element)TargetNodeList.item(i);
				// getAttribute yields an empty string for a missing type, so targets without a
				// type are searched too.
				init_type = TargetNode.getAttribute("type");
				//xml type이 아닌 TARGET의 var에서만 listener.port를 찾는다.
				if(init_type == null || !init_type.equalsIgnoreCase("xml")) {
					VarNodeList = TargetNode.getElementsByTagName("var");
					VarNodeCount = VarNodeList.getLength();
					
					for(int j = 0; j < VarNodeCount; j++) {
						SubNode = (Element)VarNodeList.item(j);
						if("listener.port".equals(SubNode.getAttribute("name"))) {
							alive_port = SubNode.getAttribute("value");
						}						
					}
				}					
			}
		}
		return alive_port;
	}
    /**
     * Connects to the port from getAlivePort on the loopback address and reads one line. Only a
     * reply of OK after trimming counts as a live engine, and then the process exits with -1. A
     * refused connection, a read failure or an empty port string that cannot be parsed is logged,
     * and startup continues.
     */
    public static void check_port(Document ConfDocument) throws Exception {

        //같은 설정의 엔진이 이미 기동 중인지 listener 포트로 확인한다.
        String alive_port = getAlivePort(ConfDocument);
        String line = "";
        boolean ALIVE_CHECK = false;
        //alive port 떠있는지 체크한다.
        try {
            try {
                Socket soc = null;
                try {
                    soc = new Socket(local_ip, Integer.parseInt(alive_port));
                    // readLine waits until the peer sends a line or closes; a close without data
                    // leaves line null, which the final check treats as not alive.
                    try (InputStream in = soc.getInputStream()) {
                        try (BufferedReader br1 = new BufferedReader(new InputStreamReader(in))) {
                            line = br1.readLine();
                            ALIVE_CHECK = true;
                        }
                    }
                } finally {

                    if (soc != null) {
                        soc.close();
                    }
                }
            } catch (Exception ex) {
                log.error("Exception", ex);
            }
        } catch (Exception e) {
            ALIVE_CHECK = false;
        }

        //같은 port 떠있고, alive check에 응답이 있기 때문에 활성화 된 엔진이 있는 상태.
        if (ALIVE_CHECK && line != null && "OK".equals(line.trim())) {

            log.error("[ Already run ] Check your sending process. [port number] : " + alive_port);
            System.exit(-1);
        }

    }

    /**
     * Accepts either a Map holding the path under conf.file or any object whose toString is the
     * path. Exceptions from parsing, reflection or the called init methods propagate to the
     * caller. Sections run in a fixed order because later ones read what earlier ones set up.
     */
    public static void init(Object arg) throws Exception {

		if (arg == null) {
			throw new RuntimeException("Null Parameter");
		}
		
		String args = "";
		if(arg instanceof Map) {
			args = (String)((Map)arg).get("conf.file");
		} else {
			args = arg.toString();
		}
		
		Hashtable default_mapping = new Hashtable();
		// Copying keeps MAP entries from this run out of static_mapping, so the shared seed table
		// stays unchanged.
		if(static_mapping != null) 	default_mapping.putAll(static_mapping);
		log.debug("Activator Start!");
		log.debug("[DEFAULT ENCODING NAME] "+Charset.defaultCharset());

        //설정 파일 확인
        log.debug("[ check ] Configuration File .... => ".concat(args));

        File tmpCheckFile = new File(args);
        // The process ends with status 1 rather than throwing, so a caller of init cannot recover
        // from a wrong path.
        if (!tmpCheckFile.exists()) {
            log.debug("[ERROR] [" + arg + "] does not exist");
            System.exit(1);
        }
        log.debug("[ check ] Configuration File .... [OK]");

        //Document parsing from configuration file path.
        log.debug("[ check ] Parsing File .... ");

        Document ConfDocument = DOMParser.getDocumentFromUrl(args);

        log.debug("[ check ] Parsing File .... [OK]");

        // Runs before any section is applied, so a second engine with the same listener port exits
        // without touching logs, locks or tasks.
        check_port(ConfDocument);
        log.debug("[ check ] Duplicate Check [OK]");

        //SERVER section parsing
        Element TargetNode = null;
        Element SubNode = null;
        //NAME section을 담기 위한 temp variable
        NodeList TargetNodeList = null;
        //var section을 담기 위한 temp variable
        NodeList VarNodeList = null;
        int TargetNodeCount = 0;
        int VarNodeCount = 0;

        String ClassName = null;
        String mapping = null;
        String key = null;
        String value = null;

        Properties prop = new Properties();

        //초기화 대상 클래스는 모두 static "init"(Object) method를 가진다.
        //해당 method를 reflect하여 호출하기 위한 method 오브젝트들..
        Class TargetClass = null;
        Method TargetMethod = null;
        // Every reflected init must be declared on the class itself with a single Object
        // parameter, because getDeclaredMethod skips inherited methods. It must also be static,
        // since invoke is called with a null receiver.
        Class[] method_args = new Class[1];
        method_args[0] = java.lang.Object.class;

        //TARGET 과 VAR을 위한 TEMP OBJECT
        Object[] target_arg = new Object[1];

        // A SERVER element is required; its name is used only in log output.
        TargetNode = (Element) ConfDocument.getElementsByTagName("SERVER").item(0);

        //Server name을 받아온다.
        String ServerName = TargetNode.getAttribute("name");

        log.debug("[ START ] " + ServerName + " INITIALIZATION .... ");

        log.debug("[SECTION] DEFAULT MAPPING SECTION .... ");

        // MAP elements are taken from anywhere in the document, in document order.
        TargetNodeList = ConfDocument.getElementsByTagName("MAP");

        //	MAP section parsing
        if (TargetNodeList != null) {

            TargetNodeCount = TargetNodeList.getLength();

            log.debug("[INFO] DEFAULT MAPPING SECTION has " + TargetNodeCount + " MAPPINGS");

            //Static Mapped variable을 위한 Default Mapping HashTable Configuration
            for (int i = 0; i < TargetNodeCount; i++) {
                TargetNode = (Element) TargetNodeList.item(i);

                log.debug("[INIT] " + TargetNode.getAttribute("name") + " TARGET");

                mapping = TargetNode.getAttribute("name");
                value = TargetNode.getAttribute("value");

                // Each value is expanded against the entries added before it, so a MAP may refer
                // only to earlier names. For example, home=/opt followed by logs=${home}/log
                // stores /opt/log. A later entry with the same name replaces the earlier one.
                default_mapping.put(mapping, convert(default_mapping, value));

                log.debug("[INFO] defult map " + mapping + " is setting for " + value);

            }

        } else {
            log.debug("HAVE NO DEFAULT MAPPING SECTION ELEMENT");
        }

        log.debug("[SECTION] DEFAULT MAPPING SECTION .... [COMPLETE]");


        log.debug("[SECTION] PARAM SECTION .... ");

        TargetNode = (Element) ConfDocument.getElementsByTagName("PARAM").item(0);

        //	PARAM section parsing
        if (TargetNode != null) {

            // Only the first class child is used, and unlike INIT class names its name is expanded
            // through the mapping first.
            SubNode = (Element) TargetNode.getElementsByTagName("class").item(0);
            ClassName = convert(default_mapping, SubNode.getAttribute("name"));
            //PARAM section의 class는 instance를 생성하지 않고 static init만 호출한다.
            TargetClass = Class.forName(ClassName);
            // The method is resolved before any ext value is read, so a wrong class name fails
            // before any decryption runs.
            TargetMethod = TargetClass.getDeclaredMethod("init", method_args);

            TargetNodeList = TargetNode.getElementsByTagName("ext");
            TargetNodeCount = TargetNodeList.getLength();

            log.debug("[INFO] ext  has " + TargetNodeCount + " VALUES");

            for (int i = 0; i < TargetNodeCount; i++) {


                key = null;
                value = null;
                TargetNode = (Element) TargetNodeList.item(i);

                key = TargetNode.getAttribute("name");
								
				// The text or CDATA content of each ext is trimmed and expanded; its key is the
				// name attribute.
				value = XMLUtil.getCDATA_SECTION_OR_TEXT_NODE(TargetNode).trim();
				value	= convert(default_mapping, StringUtil.trimNull(value));

				//pass로 끝나는 key의 값은 암호화되어 있으므로 복호화한다.
				if (key != null && key.endsWith("pass")) {
					// Keys ending in pass are decrypted after expansion; if decryption throws, the
					// expanded value is kept unchanged.
					try {
						value = HumusonDecryptor.decrypt(value);
					} catch (Exception ignored) {}
				}
                prop.setProperty(StringUtil.trimNull(key), value);

            }
            target_arg[0] = prop;
            // The static init receives the whole Properties object once, after all ext entries are
            // collected.
            TargetMethod.invoke(null, target_arg);

        } else {
            log.debug("HAVE NO PARAM SECTION ELEMENT");
        }

        log.debug("[SECTION] PARAM SECTION .... [COMPLETE]");

        // prop still holds the PARAM values during the lock check below, so that check must stay
        // before the LOCALE section clears it.
        boolean lockCheck = false;
        boolean lockThreadSize = false;

        //engine locked routine
        //spool 저장 디렉토리가 설정된 경우에만 엔진 lock을 확인한다.
        if (prop.getProperty("spool.store.directory") != null) {



            // The lock is looked up in the directory of the configuration file; for example,
            // /opt/ems/conf/everything.xml gives /opt/ems/conf. The / fallback covers paths
            // written with forward slashes where the platform separator differs.
            int idx = args.lastIndexOf(File.separator);
            if (idx == -1) {
                idx = args.lastIndexOf("/");
            }

            // The company id comes from the PARAM value ems.company.id, with a fixed default.
            EmsLock lockChk = new EmsLock(prop.getProperty("ems.company.id", "Amail"), args.substring(0, idx));

            try {
                // An exception from check leaves lockCheck false, so any failure to verify the
                // lock stops the engine with status 0, as if it were locked.
                lockCheck = lockChk.check();
            } catch (Exception e) {
            }

            if (!lockCheck) {
                log.info("Engine is Locked. Register a Key File!!");
                System.exit(0);
            }

        }

        //3. LOCALE Section parsing
        log.debug("[SECTION] LOCALE SECTION .... ");
        TargetNode = (Element) ConfDocument.getElementsByTagName("LOCALE").item(0);

        if (TargetNode != null) {
            VarNodeList = TargetNode.getElementsByTagName("var");
            VarNodeCount = VarNodeList.getLength();

            // The same Properties object that was passed to the PARAM class is cleared here and
            // refilled with LOCALE values.
            prop.clear();

            for (int j = 0; j < VarNodeCount; j++) {
                SubNode = (Element) VarNodeList.item(j);

                prop.setProperty(SubNode.getAttribute("name"), convert(default_mapping, SubNode.getAttribute("value")));
                log.info(SubNode.getAttribute("name") + "=" + convert(default_mapping, SubNode.getAttribute("value")));
            }

            eMsLocale.init(prop);

        } else {
            log.debug("HAVE NO LOCALE SECTION ELEMENT");
        }

        log.debug("[SECTION] LOCALE SECTION .... [COMPLETE]");

        //4. LOGCHANNEL Section parsing
        log.debug("[SECTION] LOG CHANNEL SECTION .... ");

        TargetNode = (Element) ConfDocument.getElementsByTagName("LOGCHANNEL").item(0);

        if (TargetNode != null) {
            TargetNodeList = TargetNode.getElementsByTagName("CHANNEL");
            TargetNodeCount = TargetNodeList.getLength();

            log.debug("[INFO] LOG CHANNEL HAS " + String.valueOf(TargetNodeCount) + " CHANNELS");

            for (int i = 0; i < TargetNodeCount; i++) {

                TargetNode = (Element) TargetNodeList.item(i);

                //Directory setting에 mapped variable 방식을 적용한다.
                NodeList sublist = TargetNode.getElementsByTagName("DIRECTORY");
                // The first DIRECTORY child is expanded and written back into the DOM before
                // LogChannel.getInstance reads the element, so channel directories may use MAP
                // names. Each CHANNEL needs a DIRECTORY.
                String dir_value = ((Element) sublist.item(0)).getAttribute("value");
                ((Element) sublist.item(0)).setAttribute("value", convert(default_mapping, dir_value));

                // Channels are registered under their ID attribute.
                LogChannelContainer.regist(TargetNode.getAttribute("ID"), LogChannel.getInstance(TargetNode));

                log.debug("[INFO] <" + TargetNode.getAttribute("ID") + "> CHANNEL IS REGIST");

            }
			
			// WATCHCHANNEL is looked up anywhere in the document, but only when a LOGCHANNEL
			// element exists.
			TargetNode = (Element)ConfDocument.getElementsByTagName("WATCHCHANNEL").item(0);
		
			if(TargetNode != null) {	//Watch Channel Set True
				TargetNodeList = TargetNode.getElementsByTagName("WATCH");
				TargetNodeCount = TargetNodeList.getLength();
				String proc_value = "";
				String proc_key = "";

				for(int i = 0; i < TargetNodeCount; i++) {
					TargetNode = (Element)TargetNodeList.item(i);
					// The key is NAME and ID joined with an underscore, both trimmed; for example,
					// NAME engine and ID 1 give engine_1.
					proc_key = TargetNode.getAttribute("NAME").trim()+"_"+TargetNode.getAttribute("ID").trim();
					NodeList sublist = TargetNode.getElementsByTagName("FILEPATH");
					proc_value = ((Element)sublist.item(0)).getAttribute("value").trim();

					// A repeated key or a repeated file path throws, which aborts init before the
					// INIT and TASK sections run.
					if(config_file_list.containsKey(proc_key) || config_file_list.containsValue(proc_value)) {	//List내에 같은 key값, ConfigFilePath값이 존재할때.
						throw new Exception(proc_value+"\r\n"+duplicate_msg);
					} else {
						config_file_list.put(proc_key, proc_value);	//등록해줌.
					}
					log.debug("[WATCHCHANNEL] <" + TargetNode.getAttribute("ID") + "> WATCHCHANNEL IS REGIST");
				}

				File file = null;
				// Existence is checked after all WATCH entries are recorded, and also covers paths
				// stored by earlier init calls.
				Enumeration enu = config_file_list.elements();
				String tmp_path = "";

				while(enu.hasMoreElements()) {
					tmp_path = (String)enu.nextElement();	
					file = new File(tmp_path);
					if(!file.exists()){	//등록된 경로의 파일이 없을때
						throw new Exception(tmp_path+"\r\n"+file_error_msg);
					}
				}
			}
		} else {
            log.debug("HAVE NO LOG CHANNEL SECTION ELEMENT");
        }

        log.debug("[SECTION] LOG CHANNEL SECTION .... [COMPLETE]");

        //5. INIT MODULE, TASK REG SECTION Parsing
        log.debug("[SECTION] INIT SECTION .... ");

        Element INITNode = (Element) ConfDocument.getElementsByTagName("INIT").item(0);
        String init_type = null;

        if (INITNode != null) {

            TargetNodeList = INITNode.getElementsByTagName("TARGET");
            TargetNodeCount = TargetNodeList.getLength();

            log.debug("[INFO] TARGET SECTION has " + TargetNodeCount + " TARGETs");

            for (int i = 0; i < TargetNodeCount; i++) {

                TargetNode = (Element) TargetNodeList.item(i);

                log.debug("[INIT] <" + TargetNode.getAttribute("name") + "> TARGET");
                if (log.isDebugEnabled()) log.debug("[INIT] <" + TargetNode.getAttribute("name") + "> TARGET");

                init_type = TargetNode.getAttribute("type");

                SubNode = (Element) TargetNode.getElementsByTagName("class").item(0);
                // INIT class names are used as written, without mapping expansion.
                ClassName = SubNode.getAttribute("name");

                TargetClass = Class.forName(ClassName);
                log.info("TargetClass Name : " + TargetClass.getName());
                TargetMethod = TargetClass.getDeclaredMethod("init", method_args);
                log.info("TargetClass Method : " + TargetMethod.getName());

                //					field inner section 처리부분
                if (init_type != null && init_type.equalsIgnoreCase("xml")) {
                    log.info(" => elements setting ");

                    // Targets of type xml receive their own TARGET element, so the class reads its
                    // nested markup itself.
                    target_arg[0] = TargetNode;

                    TargetMethod.invoke(null, target_arg);

                } else {
                    log.info(" => property setting ");

                    //Variable Iteration
                    VarNodeList = TargetNode.getElementsByTagName("var");
                    VarNodeCount = VarNodeList.getLength();

                    // A fresh Properties object per target keeps the vars of one target from
                    // leaking into the next.
                    Properties targetProp = new Properties();

                    for (int j = 0; j < VarNodeCount; j++) {
                        SubNode = (Element) VarNodeList.item(j);

                        targetProp.setProperty(SubNode.getAttribute("name"), convert(default_mapping, SubNode.getAttribute("value")));

                        log.info(SubNode.getAttribute("name") + "=" + convert(default_mapping, SubNode.getAttribute("value")));
                    }

                    VarNodeList = TargetNode.getElementsByTagName("blob");
                    VarNodeCount = VarNodeList.getLength();

                    for (int j = 0; j < VarNodeCount; j++) {
                        SubNode = (Element) VarNodeList.item(j);

                        // blob entries take their CDATA section as the value and are added after
                        // the var entries, so a blob with the same name as a var overrides it.
                        targetProp.setProperty(SubNode.getAttribute("name"), convert(default_mapping, (XMLUtil.getCDATA_SECTION(SubNode))));

                        log.debug(SubNode.getAttribute("name") + "=" + convert(default_mapping, (XMLUtil.getCDATA_SECTION(SubNode))));
                    }

                    target_arg[0] = targetProp;

                    TargetMethod.invoke(null, target_arg);

                }

                log.debug("[INIT] <" + TargetNode.getAttribute("name") + "> TARGET" + "...[OK]");
            }

        } else {
            log.debug("HAVE NO INIT SECTION ELEMENT");
        }

        log.debug("[SECTION] INIT SECTION .... [COMPLETE]");

        //6. REGIST Section parsing
        //MODULE,TASK들을 begin시킬 차례.

        log.debug("[SECTION] TASK REGIST SECTION .... ");
        //REGIST SECTION은 sub SECTION이 안따르므로 여기서 init객체또한 생성시키고 schedule에
        //사용될 object도 만들어 넣는다.
        TargetNodeList = INITNode != null ? INITNode.getElementsByTagName("TASK") : null;

        // TASK elements are searched under INIT, so tasks start only after every INIT target has
        // been initialised, and none start when INIT is absent.
        if (TargetNodeList != null) {
            TargetNodeCount = TargetNodeList.getLength();
            log.debug("[INFO] TASK SECTION has " + TargetNodeCount + " TASK");
            if (log.isDebugEnabled())
                log.debug("[INFO] TASK SECTION has " + TargetNodeCount + " TASK");

            String exec_interval = null;

            for (int i = 0; i < TargetNodeCount; i++) {

                TargetNode = (Element) TargetNodeList.item(i);

                log.debug("[INIT] " + TargetNode.getAttribute("name") + " TARGET");
                
                if (log.isDebugEnabled())
                    log.debug("[INIT] " + TargetNode.getAttribute("name") + " TARGET");

                //mapping은 지난 섹션에서 이미 끝냈으므로..

                //class regist
                init_type = TargetNode.getAttribute("type");
                // cycle is read as raw text, without expansion, and is used only by interval
                // tasks.
                exec_interval = TargetNode.getAttribute("cycle");

                SubNode = (Element) TargetNode.getElementsByTagName("class").item(0);
                ClassName = SubNode.getAttribute("name");

                // A missing type reads as an empty string, so such tasks take the plain Task path.
                // Every class here needs a no-argument constructor for newInstance.
                if (init_type.equalsIgnoreCase("thread")) {
                    // thread entries must extend Thread; they are started directly rather than
                    // through TaskManager.
                    Thread work = (Thread) (Class.forName(ClassName)).newInstance();
                    work.start();
                } else {
                    if (init_type.equalsIgnoreCase("interval")) {
                        // Interval tasks get execution type 2 and the cycle text before being
                        // handed to TaskManager; other Task entries are handed over without that
                        // call.
                        Task work = (Task) (Class.forName(ClassName).newInstance());
                        //interval 실행 type
                        work.setExecutionType((short) 2, exec_interval);
                        TaskManager.executeTask(work);
                    } else {
                        Task work = (Task) (Class.forName(ClassName).newInstance());
                        TaskManager.executeTask(work);
                    }
                }
                log.debug("[INIT] <" + TargetNode.getAttribute("name") + "> REGIST" + "...[OK]");
            }

        }

        log.debug("[SECTION] TASK REGIST SECTION .... [COMPLETE]");
        if (log.isDebugEnabled())
            log.debug("[SECTION] TASK REGIST SECTION .... [COMPLETE]");

    }

    public static void main(String args[]) throws Exception {

        // Only the first argument is used, as the configuration file path.
        init(args[0]);

    }

    /**
     * Returns the shared table itself, so changes made through it affect later init calls.
     */
    public static Hashtable _getStatic_mapping() {
        return static_mapping;
    }

    /**
     * Replaces the seed table used by later init calls; null turns seeding off.
     */
    public static void setStatic_mapping(Hashtable static_mapping) {
        Activator.static_mapping = static_mapping;
    }

    /**
     * Returns the static table of watched configuration paths keyed by NAME_ID, including entries
     * from every init call so far.
     */
    public static Hashtable getConfigFileList() {
        return config_file_list;
    }

}
