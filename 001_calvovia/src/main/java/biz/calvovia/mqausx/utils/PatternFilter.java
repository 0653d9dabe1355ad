/*
 * Tests one text against a semicolon-separated list of wildcard patterns and reports whether any
 * of them matches. For each trimmed pattern it makes a new PatternMatcher, gets the match status
 * from matchCode, then runs isValidPattern so that a syntax failure can be logged with a specific
 * reason. Patterns are tried in list order and the loop stops at the first match. Every outcome is
 * written through FileLogger with the log mode and file given to the constructor, and name only
 * labels the text in those messages.
 */
package biz.calvovia.mqausx.utils;

import biz.calvovia.utils.handlers.FileLogger;
import java.util.StringTokenizer;

/**
 * Checks a string against a list of semicolon-separated wildcard patterns.
 */

public class PatternFilter {

	/**
	 * Prefixed to every line this class writes to the log.
	 */
	private static final String logPrefix    = "FilterIt.java: ";

	/**
	 * These defaults are replaced by the constructor's arguments, and both values are passed on to
	 * each PatternMatcher created.
	 */
	private String logMode = "N";
	private String logFile = "MQAUSXJ.log";

	public PatternFilter(final String logMode, final String logFile) {
		this.logMode = logMode;
		this.logFile = logFile;
	}

	public boolean matchesAny(final String text, final String filters, final String name) {
    	boolean match = false;
    	String filter;
    	
    	String method = logPrefix + "FilterStringAgainstPattern()";
    	FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());

        // StringTokenizer drops empty tokens, so ";;A*" yields only "A*", and an empty filters
        // string gives no pass at all. Example: filters "ABC*; X?" and text "XY": "ABC*" fails
        // with ERROR_LITERAL at 'A' against 'X', then the trimmed "X?" returns MATCHED and the
        // loop stops.
        for (StringTokenizer st = new StringTokenizer(filters, ";"); st.hasMoreTokens() && !match;) {
        	filter = st.nextToken ().trim ();
        	// Each pattern gets its own matcher, so the error type read below comes from this
        	// pattern's validation.
        	PatternMatcher m = new PatternMatcher(this.logMode, this.logFile);
            int ret = m.matchCode (filter, text);
            /* the result is ignored; validating sets the error type read for syntax errors below */
            m.isValidPattern (filter);
            
            // Only MATCHED changes the result; every other status is just logged and the next
            // pattern is tried.
            switch (ret) {
            	case PatternMatcher.MATCHED:
                match = true;
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression matched " + name + " of " + text + " to pattern: " + filter).getBytes ());
                break;
                
            	case PatternMatcher.ERROR_PATTERN_END:
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed on early pattern termination : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                break;
                
            	case PatternMatcher.ERROR_TEXT_END:
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed on early text termination : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                break;
                
            	case PatternMatcher.ERROR_BRACKET:
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed on [..] : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                break;
                
            	case PatternMatcher.ERROR_LITERAL:
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed on literal: " + name + " is " + text + " and pattern is " + filter).getBytes ());
                break;
                
            	case PatternMatcher.ERROR_SYNTAX:
                // The reason comes from isValidPattern above; if that scan reported nothing,
                // errorType is still ERROR_NONE and the failure is logged as internal.
                switch (m.getErrorType()) {
                	case PatternMatcher.ERROR_NONE:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression internal failure on pattern: " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                    
                	case PatternMatcher.ERROR_ESCAPE_AT_END:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed with literal escape at the end of the pattern : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                    
                	case PatternMatcher.ERROR_NO_RANGE_END:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed with no end range in construct : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                    
                	case PatternMatcher.ERROR_CONSTRUCT_OPEN:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed because the construct is open : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                    
                	case PatternMatcher.ERROR_EMPTY_CONSTRUCT:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed because construct is empty : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                    
                	default:
                    FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression failed with internal error in IsValidPattern() : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                    break;
                }
                
                break;
                
            	default:
                FileLogger.logBytesLine (this.logMode, this.logFile, true, (logPrefix + "Regular expression has an internal error : " + name + " is " + text + " and pattern is " + filter).getBytes ());
                break;
            }
        }
        // False when no pattern matched or when filters held no tokens.
        return match;
	}
}
