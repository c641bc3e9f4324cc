package mars.research.parser;

import java.util.Hashtable;

import pluto.log.LogParser;

/**
 * Base of the survey-answer parsers: the parser is itself the record (a Hashtable of the line's
 * fields) that ResearchLogFilter passes on and the research updators read.
 */
public abstract class ResearchLogParser extends Hashtable implements LogParser {
}
