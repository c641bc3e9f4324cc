/*
 * Searches hourly log files for one or two words and streams the matching lines back over a
 * telnet-style output stream. init loads static paths, commands and limits from properties.
 * execute asks file_list for the existing log files between START and END and groups them
 * add_file_cnt at a time into a cat-and-grep pipeline. Each pipeline is written to a temporary
 * script and handed to commuRuntime, which runs it and forwards each output line through send.
 * Between and during batches, the static stop_list (filled by SendLogFindStopActor) and the
 * per-instance send_cnt line counter are checked to end the search early; init must run before any
 * search.
 */
package pluto.net.communicator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import pluto.io.TelnetOutputStream;
import pluto.util.Cal;

public class SendLogFindActor extends pluto.lang.Name implements InfoActor {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SendLogFindActor.class.getName());
    /**
     * Directory that holds the temporary script and pattern files and, when os_str is "win", the
     * cat and grep executables.
     */
    public static String act_dir  = null;
    public static String log_dir  = null;
    public static String os_str   = "win";
    public static final String  space_str = " ";
    public static String log_head  = "send_";
    public static String log_tail  = ".log";
    public static final String  chmod_str = "chmod 777";
    public static String cmd_cat  = "cat";
    public static String cmd_grep = "grep";
    public static String cmd_pipe = " | ";
    /**
     * Number of log files concatenated into one script run; a value of zero would make the modulo
     * in execute throw ArithmeticException.
     */
    public static int    add_file_cnt        = 2;
    /**
     * Ceiling on lines sent per instance; the checks use >, so max_commu_line_cnt + 1 lines are
     * delivered before stopping.
     */
    public static int    max_commu_line_cnt  = 1000;
    public static int    MAX_EXE_CNT         = 5;
    /**
     * Compared against MAX_EXE_CNT at the start of execute; a search is refused only when this is
     * strictly greater.
     */
    public static int    NOW_ACT_CNT         = 0;
    /**
     * Lines forwarded so far by this instance; it is not reset here, so it keeps counting across
     * batches and across repeated execute calls on the same instance.
     */
    public int send_cnt = 0;
    public String thread_name = "";
    /**
     * Names whose search should end; SendLogFindStopActor adds to it and stopYN checks it, and a
     * name stays until removeThreadName takes it out.
     */
    protected static java.util.ArrayList stop_list = new java.util.ArrayList();
    /** the names searches run under (CommandListener); a stop is taken only for one of them */
    protected static java.util.Vector run_list = new java.util.Vector();

    /**
     * Every key read here must be present: a missing os.str makes equals throw
     * NullPointerException, and a missing or non-numeric count key makes parseInt throw
     * NumberFormatException. On "win" the directories have / turned into the platform separator
     * and cat and grep are run from act_dir; otherwise they are run by name.
     */
    public static void init (Object tmp) throws Exception {
          Properties prop =   (Properties)tmp;
          os_str   =  prop.getProperty("os.str");
          if(os_str.equals("win")){
              act_dir =  separatorReplace(prop.getProperty("grep.dir"), "/");
              log_dir =  separatorReplace(prop.getProperty("log.dir") , "/");
              cmd_cat = act_dir+File.separator+"cat ";
              cmd_grep = act_dir+File.separator+"grep ";
          }else{
              act_dir =  prop.getProperty("grep.dir");
              log_dir =  prop.getProperty("log.dir");
              cmd_cat = "cat ";
              cmd_grep = "grep ";
          }
          log_head  = prop.getProperty("log.head");
          log_tail  = prop.getProperty("log.tail");
          add_file_cnt  = Integer.parseInt(prop.getProperty("add.file.cnt"));
          max_commu_line_cnt     = Integer.parseInt(prop.getProperty("max.commu.line"));
          MAX_EXE_CNT    =  Integer.parseInt(prop.getProperty("max.exe.cnt"));
          cmd_pipe          = " | ";
    }


    /**
     * Must be called before execute so that stopYN and removeThreadName look for the same name a
     * stop request carries.
     */
    public void setThreadName(String name){
           thread_name     =  name;
    }

    public boolean stopYN(){
       return (stop_list.contains(thread_name));
    }

    /**
     * ArrayList.remove drops one occurrence, so a name added twice stays stopped after one
     * removal.
     */
    public void removeThreadName() {
         stop_list.remove(thread_name);
    }

    public SendLogFindActor(){
            this.setName("SendLogFindActor"+Cal.getSerialDate());
   }

   public void execute(InfoBeans args) throws Exception {
   }

   /**
    * Refuses to start when NOW_ACT_CNT exceeds MAX_EXE_CNT or a stop is already pending, and
    * reports its outcome only through the RESULT property. SRH_WORD, SRH_WORD2, START and END must
    * be set: a null word fails at trim or equals, and START and END must parse as yyyymmddhh
    * integers.
    */
   public void execute(InfoBeans args, TelnetOutputStream SMTP_BINARY_OUTSTREAM) throws Exception {
          log.info("[execute]...[start]");
          log.info("[THREAD NAME]..."+"["+thread_name+"]");
          Properties prop   =  args.getArgs();

          send("[NOW_ACT_CNT]"+NOW_ACT_CNT, SMTP_BINARY_OUTSTREAM);

           if(NOW_ACT_CNT > MAX_EXE_CNT){
              prop.setProperty("RESULT", "[act]over act user=>[max:"+MAX_EXE_CNT+"]");
              return ;
           }

           if(this.stopYN()){
              prop.setProperty("RESULT", "[act]stop order command - excute front");
              return ;
           }

          // USER_ID plus the current millisecond keeps the script and pattern file names of
          // concurrent searches apart.
          String grep_key  =  prop.getProperty("USER_ID", "test")+ System.currentTimeMillis();
          String srh_word  =  prop.getProperty("SRH_WORD");
          String srh_word2 =  prop.getProperty("SRH_WORD2");
          String start     =  prop.getProperty("START");
          String end       =  prop.getProperty("END");
          StringBuffer bat_buffer = new StringBuffer();
          String bat_file         = "";
          String msg              = "";
          BufferedWriter out      = null;
          StringBuffer  search_files = new StringBuffer();
          java.util.ArrayList  file_list = file_list(start, end);

          // file_list returns null only when START is after END; a range with no existing files
          // gives an empty list, the loop does nothing and RESULT reports completion.
          if ( file_list == null){
                prop.setProperty("RESULT", "[act]log_file not found:"+start+"~"+end);
                return ;
          }

          int file_list_size = file_list.size();
          for (int i = 0; i < file_list_size; i++){
             log.debug("[NOW_ACT_CNT]"+NOW_ACT_CNT+"[I]"+i);
             // Starts a new batch every add_file_cnt files: with add_file_cnt 2 and five files,
             // the batches are indexes 0-1, 2-3 and 4, run when i is 1, 3 and 4.
             if( i % add_file_cnt == 0){
                 bat_buffer.setLength(0);
                 bat_buffer.append(cmd_cat);
                 bat_buffer.append((log_dir+File.separator+((String)file_list.get(i))+" "));
                 search_files.setLength(0);
                 search_files.append((String)file_list.get(i));
             }else{
                 bat_buffer.append(log_dir+File.separator+((String)file_list.get(i))+" ");
                 search_files.append(" "+((String)file_list.get(i)));
             }

             // Runs the batch on its last member or on the final file; the pattern file names
             // carry that index, so each batch gets its own files.
             if( i % add_file_cnt == add_file_cnt - 1 || i == file_list_size-1 ){
                 String pattern_file1 = act_dir+File.separator+grep_key+"_"+i+"_1.pat";
                 String pattern_file2 = act_dir+File.separator+grep_key+"_"+i+"_2.pat";
                 bat_buffer.append(cmd_pipe);
                 bat_buffer.append(cmd_grep);
                 bat_buffer.append(grepPattern(srh_word.trim(), pattern_file1));

                 // A second non-empty word adds another grep stage, so an output line must contain
                 // both words.
                 if(!srh_word2.equals("")){
                    bat_buffer.append(cmd_pipe);
                    bat_buffer.append(cmd_grep);
                    bat_buffer.append(grepPattern(srh_word2.trim(), pattern_file2));
                 }

                if(os_str.equals("win")){
                   // The script name adds a second timestamp to grep_key; the file is written and
                   // deleted within this iteration.
                   bat_file =  act_dir+File.separator+grep_key+"_"+System.currentTimeMillis()+".bat";
                }else{
                   bat_file =  act_dir+File.separator+grep_key+"_"+System.currentTimeMillis()+".sh";
                }

                if(log.isDebugEnabled())
                    log.debug("[bat==>]"+bat_buffer.toString()); 

                 // The outer finally deletes the script and both pattern files even when writing
                 // or running fails; deleting a pattern file grepPattern never created just
                 // returns false.
                 try{
                 try{
                   out = new BufferedWriter(new FileWriter(bat_file));
                   out.write(bat_buffer.toString());
                   out.newLine();
                 }catch(Exception e){
                   log.error("Exception", e);
                   throw e;
                 }finally{
                   if(out != null) out.close();
                 }
                 send(" ", SMTP_BINARY_OUTSTREAM);
                 send("***** [FILE]"+search_files.toString()+" *****", SMTP_BINARY_OUTSTREAM);
                 msg = commuRuntime(bat_file, SMTP_BINARY_OUTSTREAM);
                 log.debug("[SCRIPT]"+bat_buffer.toString());
                 log.debug("[SEND_CNT]"+send_cnt);
                 }finally{
                 File  act_bat = new File(bat_file);
                            boolean fileDel = act_bat.delete();
                            if(!fileDel) {
                                log.error("File deletion failed");
                            }
                 new File(pattern_file1).delete();
                 new File(pattern_file2).delete();
                 if(log.isDebugEnabled())
                      log.debug("[delete bat==>]"+bat_file); 
                 }
 
                 // commuRuntime stops reading once the limit or a stop is hit, and this check then
                 // skips the remaining batches; the RESULT text carries its returned status.
                 if( send_cnt > max_commu_line_cnt  || this.stopYN()){

                    if(this.stopYN()) {
                       prop.setProperty("RESULT", "[act]stop order command - loof file list "+msg);
                    }else{
                       prop.setProperty("RESULT", "[act]over max line=>[max:"+max_commu_line_cnt+"] "+msg);
                    }
                    return ;
                 }
             }
          }

          // A stop that arrives after the last check is consumed here, so the name does not block
          // a later search run under the same name.
          if( this.stopYN()) this.removeThreadName();
          prop.setProperty("RESULT", "[act]complate");

          log.debug("[execute]...[end]");
    }

    // on windows the search word goes to a pattern file read by grep -f, so the batch line never contains it
    private static String grepPattern(String word, String pattern_file) throws IOException {
        // Outside "win" the word is placed inline in the script, escaped; on "win" an empty word
        // yields an empty quoted pattern and no file is written.
        if(!os_str.equals("win")) return " \""+escapeQuoted(word)+"\"";
        if(word.length() == 0) return " \"\"";
        BufferedWriter pattern_out = new BufferedWriter(new FileWriter(pattern_file));
        try{
            pattern_out.write(word);
        }finally{
            pattern_out.close();
        }
        return " -f \""+pattern_file+"\"";
    }

    // keeps a search word literal inside the double quotes of a shell script
    protected static String escapeQuoted(String word){
        if(os_str.equals("win")) return word;
        // Backslashes are doubled first so that the backslashes added before quote, dollar and
        // backtick are not doubled again.
        return word.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * A null source sends nothing; an empty one sends only a line break.
     */
    protected void send(String  source, pluto.io.TelnetOutputStream  SMTP_BINARY_OUTSTREAM) throws IOException {
        if ( source == null) return;
        if(source.length() == 0) {
          SMTP_BINARY_OUTSTREAM.writeln();
        }else{
          SMTP_BINARY_OUTSTREAM.write(source);
          SMTP_BINARY_OUTSTREAM.writeln();
          if(log.isDebugEnabled()) log.info("[COMMU_RESULT]"+source);
        }
    }

    /**
     * Returns a short status that execute appends to RESULT: complate, over send_cnt, or one of
     * the stop messages. A failure to start or read the process is logged and rethrown as
     * RuntimeException, which ends execute after its file cleanup.
     */
    protected String commuRuntime(String    cmd
                            , pluto.io.TelnetOutputStream  SMTP_BINARY_OUTSTREAM){
        if(send_cnt > max_commu_line_cnt || this.stopYN()){
            if(this.stopYN()){
                return "stop order front commuRuntime";
            }else{
                return "over send_cnt";
            }
        }

          Process process    =  null;
          try{
            // Outside "win" the script is first made executable with chmod 777, and that process
            // is awaited and closed before the script itself is started.
            if(!os_str.equals("win")){
               String chmod_exe = chmod_str+" "+cmd;
               process    =  Runtime.getRuntime().exec(chmod_exe);
               log.debug("[chmod_str ==>]"+chmod_exe); 
                process.waitFor();
                closeProcess(process);
            }
            process    =  Runtime.getRuntime().exec(cmd);
            BufferedReader br =  new BufferedReader (new InputStreamReader(process.getInputStream()));
            String         line =  null;
            while ( (line = br.readLine()) != null )  {
                 // Output lines containing "cat " or "Cat " anywhere are dropped and not counted
                 // against the limit.
                 if(  line.indexOf("Cat ") >= 0 || line.indexOf("cat ") >= 0) continue;
                 send(line, SMTP_BINARY_OUTSTREAM);
                 // The limit check follows the send, so the line that crosses max_commu_line_cnt
                 // is still delivered.
                 send_cnt++;
                 if(send_cnt > max_commu_line_cnt  || this.stopYN()){
                    if(this.stopYN()){
                         return "stop order sending";
                    }else{
                         return "over send_cnt";
                    }
                 }
            }
          }catch (Exception ioe) {
             log.error("Exception", ioe);
             throw new RuntimeException(ioe);
          }finally{
             closeProcess(process);
          }
          return "complate";
   }

    /**
     * Closes all three streams, logging each failure at debug so one failure does not leave the
     * others open, then destroys the process; null is ignored.
     */
    public static void closeProcess(Process p){
        if(p == null) return;
        try{ p.getOutputStream().close(); }catch(IOException e){ log.debug("close", e); }
        try{ p.getInputStream().close(); }catch(IOException e){ log.debug("close", e); }
        try{ p.getErrorStream().close(); }catch(IOException e){ log.debug("close", e); }
        p.destroy();
    }

   /**
    * Walks hour by hour from START to END inclusive, both yyyymmddhh integers, collecting in time
    * order the names log_head + key + log_tail of files that exist in log_dir. Keys come from
    * change_date, so invalid values such as hour 24 are never tried: after month 3, day 31, hour
    * 23 the next key has month 4, day 1, hour 0.
    */
   protected java.util.ArrayList file_list(String start, String end){
      int s_time = Integer.parseInt(start);
      int e_time = Integer.parseInt(end);

      if(s_time > e_time) return null;
      
      java.util.Calendar cal = java.util.Calendar.getInstance();
      int year  = s_time/1000000;
      // Calendar months count from zero, hence the minus one; change_date adds it back.
      int month = (s_time%1000000)/10000-1;
      int date  = (s_time%10000)/100;
      int hour  = (s_time%100);
      cal.set(year, month, date, hour, 0);

      java.util.ArrayList   fileList  = new java.util.ArrayList();
      java.io.File log_file  = null;
      String log_name  = "";
      for(int yyyymmddhh = s_time;  e_time >= yyyymmddhh;  yyyymmddhh = change_date(cal, 1)   ){
            log_name = log_head+yyyymmddhh+log_tail;
            log_file = new File(log_dir+ File.separator +log_name);
            if(log_file.exists()){
              fileList.add(log_name);
              if(log.isDebugEnabled()) log.debug("[yyyymmddhh]"+yyyymmddhh); 
            }
      }
      return fileList;
   }

    /**
     * Advances the given Calendar in place by shour hours, so the caller's loop state moves too,
     * then packs it as year*1000000 + month*10000 + day*100 + hour; with shour 0 it only reads the
     * current key.
     */
    public static int change_date(java.util.Calendar cal, int shour) {
        java.util.Calendar ch_day = cal;
        if (shour != 0)
            ch_day.add(java.util.Calendar.HOUR_OF_DAY, shour);

        int year  = ch_day.get(java.util.Calendar.YEAR);
        int month = ch_day.get(java.util.Calendar.MONTH) + 1;
        int day   = ch_day.get(java.util.Calendar.DAY_OF_MONTH);
        int hour  = ch_day.get(java.util.Calendar.HOUR_OF_DAY);

        return  (year*1000000)+(month*10000)+(day*100)+hour;
    }

   /**
    * Swaps each occurrence of tag for File.separator, one pass per occurrence; only one character
    * is cut at each match, so tag must be a single character. With / and a backslash separator,
    * c:/a/b becomes c:\a\b.
    */
   public static String separatorReplace(String path, String tag){
        String path_str = path;
        int point  = 0;
        while(  path_str.indexOf(tag)  >= 0 ){
            point     =  path_str.indexOf(tag);
            path_str  =  path_str.substring(0, point)+ File.separator +path_str.substring(point + 1);
        }
        return path_str;
   }
}
