/*
 * Reads a log file line by line with an ApacheLogParser set to the Check.html? marker and writes
 * one output line per input line. That line is the parsed properties in Hashtable's "{key=value,
 * ...}" form, or the raw line when parse returns null. Null lines and lines shorter than ten
 * characters produce no output.
 */
package mars.tracking.parser;

import pluto.io.eMsFileReader;
import pluto.io.eMsFileWriter;

public class TestApacheLogParser
{
  public TestApacheLogParser()
  {
  }

  public static void main(String arg[]) throws Exception
  {
      ApacheLogParser parser = new ApacheLogParser();
      java.util.Properties prop = new java.util.Properties();
      prop.setProperty("script.index","Check.html?");
      prop.setProperty("check.debug","false");
      parser.setParsingRules(prop);
      eMsFileReader reader = new eMsFileReader("E:/tmpwork/log.txt");
      eMsFileWriter  writer = new eMsFileWriter("E:/tmpwork/convert.txt");
      String line = null;

      try {
      while(reader.ready()) {
          line = reader.readLine();
          if (line == null) continue;
          if (line.length() < 10) continue;
          Object tmp = parser.parse(line);
          writer.println(tmp ==null?line:tmp.toString());
      }
      } finally {
          // The nested finally closes the writer even when closing the reader throws.
          try {
              reader.close();
          } finally {
              writer.close();
          }
      }
  }
}
