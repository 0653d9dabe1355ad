/*
 * Matches a text against a wildcard pattern and returns an int status code rather than a boolean.
 * matchCode walks pattern and text in step, and on '*' hands the rest to matchAfterStar, which
 * skips runs of '*' and '?' and then calls matchCode again at candidate text positions, so the two
 * recurse into each other. isValidPattern separately scans a pattern for escape and bracket-list
 * syntax and records the reason in errorType, while isMatch stores a matchCode status in that same
 * field, so its meaning depends on which ran last. Public methods log their calls through
 * FileLogger with the mode and file given at construction.
 */
package biz.calvovia.mqausx.utils;

import biz.calvovia.utils.handlers.FileLogger;

/**
 * The {code PatternMatcher} class is a Unix shell style wildcard matching class.
 * The matcher supports wildcards `?' and `*', and character lists `[...]' and
 * `[^...]'. Additionally, the pattern `#' is supported to match digits, and
 * the pattern `@' is provided to match for letters. In addition to the above
 * wildcards, the character `\' is supported to quote special characters.
 */
public class PatternMatcher {

	/**
	 * Prefixed to every log line from this class.
	 */
	private static final String logPrefix    = "Match.java: ";

	private String logMode = "N";
	private String logFile = "MQAUSXJ.log";

	public PatternMatcher(final String logMode, final String logFile) {
		this.logMode = logMode;
		this.logFile = logFile;
	}

	/**
	 * True as soon as any of ? # @ * [ or \ occurs: "a.b" gives false, "a[b" gives true. A null
	 * str throws NullPointerException.
	 */
	public static boolean containsWildcard(final String str) {

		if (str.indexOf('?') == -1 && str.indexOf('#') == -1
				&& str.indexOf('@') == -1 && str.indexOf('*') == -1
				&& str.indexOf('[') == -1 && str.indexOf('\\') == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Shared status written by isValidPattern (zero or a negative syntax code), by isMatch (a
	 * positive matchCode status) and by setErrorType.
	 */
	private int errorType = 0;

	/**
	 * Zero and the positive codes are matchCode results; ERROR_NONE is also the state left after a
	 * pattern passes isValidPattern.
	 */
	public static final int ERROR_NONE = 0;
	public static final int MATCHED = 1;
	public static final int ERROR_PATTERN_END = 2;
	public static final int ERROR_TEXT_END = 3;
	public static final int ERROR_BRACKET = 4;
	public static final int ERROR_LITERAL = 5;
	public static final int ERROR_SYNTAX = 6;

	/**
	 * Negative codes are set only into errorType by isValidPattern and are never returned by
	 * matchCode.
	 */
	public static final int ERROR_ESCAPE_AT_END = -1;
	public static final int ERROR_NO_RANGE_END = -2;
	public static final int ERROR_CONSTRUCT_OPEN = -3;
	public static final int ERROR_EMPTY_CONSTRUCT = -4;


	/**
	 * Scans the pattern once without any text, skipping escaped characters and checking each [...]
	 * list. It returns false at the first problem with its code left in errorType, otherwise true
	 * with ERROR_NONE.
	 */
	public boolean isValidPattern(final String pattern) {

		String method = logPrefix + "isValidPattern()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());
		int p = 0;

		errorType = ERROR_NONE;
		int patternLen = pattern.length();
		while (p < patternLen) {
			switch (pattern.charAt(p)) {
			case '\\':
				// A backslash must be followed by a character, so "ab\" fails here.
				if (++p == patternLen) {
					errorType = ERROR_ESCAPE_AT_END;
					return false;
				}
				p++;
				break;

			case '[':
				p++;
				/* throw away the [.... construct, and it's contents */
				if (p < patternLen && pattern.charAt(p) == ']') {
					errorType = ERROR_EMPTY_CONSTRUCT;
					return false;
				}
				// A '[' in the last or next-to-last position cannot be closed: "x[" and "[a" both
				// fail as open.
				if (p >= patternLen - 1) {
					errorType = ERROR_CONSTRUCT_OPEN;
					return false;
				}
				while ((pattern.charAt(p) != ']')) {
					if (pattern.charAt(p) == '\\') {
						p++;
						if (p++ == patternLen - 1) {
							errorType = ERROR_ESCAPE_AT_END;
							return false;
						}
					} else {
						p++;
					}
					if (p == patternLen - 1) {
						errorType = ERROR_CONSTRUCT_OPEN;
						return false;
					}
					// A '-' after an element starts a range whose end may not be ']' or the last
					// character, so "[a-]" fails with ERROR_NO_RANGE_END.
					if (pattern.charAt(p) == '-') {
						p++;
						if (p == patternLen - 1
								|| pattern.charAt(p) == ']') {
							errorType = ERROR_NO_RANGE_END;
							return false;
						}
						if (pattern.charAt(p) == '\\') {
							p++;
						}
						if (p++ == patternLen - 1) {
							errorType = ERROR_ESCAPE_AT_END;
							return false;
						}
					}
				}
				// p is left on the closing ']', which the default case then steps over.
				break;

			default:
				p++;
				break;
			}
		}

		/* there were no syntax errors */
		/* we validated the pattern */
		return true;
	}


	/**
	 * Walks pattern index i and text index j together, matching one pattern element per text
	 * character.
	 */
	public int matchCode(final String pattern, final String text) {
		String method = logPrefix + "Matche()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());

		final String msg = logPrefix + "Matche() : pat='" + pattern + "' : target='" + text + "'";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, msg.getBytes());

		int c;
		int i = 0;
		int j;
		int k;
		int pSize = pattern.length();
		int tSize = text.length();

		for (i = 0, j = 0; i < pSize; i++, j++) {
			// The text ran out while pattern remains, and only a '*' that is the very last pattern
			// character still matches: "ab*" against "ab" gives MATCHED, and "ab?" against "ab"
			// gives ERROR_TEXT_END.
			if (j > tSize - 1) {
				if (pattern.charAt(i) == '*')
					if (i == (pSize - 1))
						return MATCHED;
				return ERROR_TEXT_END;
			}

			int found;

			switch (pattern.charAt(i)) {
			case '?':
				break;

			case '*':
				// The star stays at the front of the passed pattern, and its result is final for
				// this call.
				return matchAfterStar(pattern.substring(i), text.substring(j));

			case '[':
				if (i >= pSize - 1)
					return ERROR_SYNTAX;
				i++;
				k = 0;
				// k marks a negated list, opened with '!' or '^'.
				if (pattern.charAt(i) == '!' || pattern.charAt(i) == '^') {
					k = 1;
					i++;
				}
				if (pattern.charAt(i) == ']')
					return ERROR_SYNTAX;
				found = 0;
				c = 1;

				while (c != 0) {
					int rangeStart;
					int rangeEnd;

					if (pattern.charAt(i) == ']') {
						c = 0;
						continue;
					}

					if (pattern.charAt(i) == '\\') {
						i++;
						rangeStart = rangeEnd = pattern.charAt(i);
					} else {
						rangeStart = rangeEnd = pattern.charAt(i);
					}

					if (i >= pSize - 1) {

						return ERROR_SYNTAX;
					}
					i++;
					// A '-' turns the element into a range, and the range end may itself be
					// escaped.
					if (pattern.charAt(i) == '-') {
						i++;
						rangeEnd = pattern.charAt(i);
						if (i == pSize - 1 || rangeEnd == ']')
							return ERROR_SYNTAX;
						if (rangeEnd == '\\') {
							i++;
							rangeEnd = pattern.charAt(i);
							if (i >= pSize - 1)
								return ERROR_SYNTAX;
						}
						i++;
					}
					// Bounds are accepted in either order, so "[z-a]" covers the same characters
					// as "[a-z]"; 'm' against "[a-z]" sets found because 'a' <= 'm' <= 'z'.
					if (rangeStart < rangeEnd) {
						if (text.charAt(j) >= rangeStart && text.charAt(j) <= rangeEnd) {
							found = 1;
							c = 0;
						}
					} else {
						if (text.charAt(j) >= rangeEnd && text.charAt(j) <= rangeStart) {
							found = 1;
							c = 0;
						}
					}
				}

				// Fails when a negated list found the character or a plain list did not.
				if (k != 0 && found != 0 || k == 0 && found == 0)
					return ERROR_BRACKET;

				// After a hit the scan stopped mid-list, so the rest up to ']' is skipped; after a
				// miss i already sits on ']'. Either way the for loop's i++ then steps past it.
				if (found != 0) {
					while (pattern.charAt(i) != ']') {
						if (i >= pSize - 1) {
							return ERROR_SYNTAX;
						}

						if (pattern.charAt(i) == '\\') {
							i++;
							if (i >= pSize - 1) {
								return ERROR_SYNTAX;
							}
						}
						i++;
					}
				}
				break;

			// '@' needs a letter and '#' a digit, as judged by Character.isLetter and
			// Character.isDigit.
			case '@':
				if (!Character.isLetter(text.charAt(j)))
					return ERROR_LITERAL;
				break;

			case '#':
				if (!Character.isDigit(text.charAt(j)))
					return ERROR_LITERAL;
				break;

			// An escape falls through to default, so the next pattern character is compared
			// literally: "\*" matches only '*'.
			case '\\':
				i++;
				if (i >= pSize)
					return ERROR_SYNTAX;
			default:
				if (pattern.charAt(i) != text.charAt(j))
					return ERROR_LITERAL;
				break;
			}
		}

		// Once the pattern is used up, it matches only if the text is too, so "ab" against "abc"
		// gives ERROR_PATTERN_END.
		if (j == tSize)
			return MATCHED;
		else
			return ERROR_PATTERN_END;
	}

	/**
	 * Expects the pattern to start at a '*'. It retries matchCode on the remaining pattern at
	 * successive text positions until one matches, the text runs out, or a syntax error occurs.
	 */
	private int matchAfterStar(final String pattern, final String text) {
		String method = logPrefix + "MatcheAfterStar()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());

		int match = 0;
		int nextp;
		int i = 0;
		int j = 0;
		int pSize = pattern.length();
		int tSize = text.length();

		try {
			// && binds tighter than ||, so the '*' test still runs when i equals pSize; for a
			// pattern made only of '*' and '?', the resulting StringIndexOutOfBoundsException ends
			// the loop through the empty catch. Each '?' uses up one text character.
			while (i < pSize && pattern.charAt(i) == '?'
					|| pattern.charAt(i) == '*') {
				if (pattern.charAt(i++) == '?')
					if (j++ >= tSize)
						return ERROR_TEXT_END;
			}
		} catch (StringIndexOutOfBoundsException e) {
		}
		// Nothing is left after the wildcards, so any remaining text matches.
		if (i >= pSize)
			return MATCHED;
		if (j >= tSize)
			return ERROR_TEXT_END;
		// nextp points at the first literal to look for, past a leading backslash.
		nextp = i;
		if (pattern.charAt(nextp) == '\\') {
			nextp = i + 1;
			if (nextp >= pSize)
				return ERROR_SYNTAX;
		}

		do {
			// Only positions whose text character equals that literal are handed to matchCode, or
			// every position when a '[' list follows. Example "*c" against "abc": positions 0 and
			// 1 are skipped, and matchCode("c", "c") at position 2 returns MATCHED.
			if (pattern.charAt(nextp) == text.charAt(j)
					|| pattern.charAt(nextp) == '['
							)
				match = matchCode(pattern.substring(i), text.substring(j));
			// Once the last text position has been tried without a match, ERROR_TEXT_END ends the
			// search; other failures move on to the next position.
			if (j++ >= tSize - 1 && match != MATCHED)
				match = ERROR_TEXT_END;

		} while (match != MATCHED && match != ERROR_TEXT_END
				&& match != ERROR_SYNTAX);

		return match;
	}

	public boolean isMatch(final String pattern, final String text) {
		String method = logPrefix + "isMatch()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());
		// Stores matchCode's status in errorType, so getErrorType afterwards returns MATCHED or a
		// positive failure code.
		errorType = matchCode(pattern, text);

		return errorType == MATCHED;
	}

	public int getErrorType() {
		String method = logPrefix + "getErrorType()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());
		return errorType;
	}

	public void setErrorType(final int errorType) {
		String method = logPrefix + "setErrorType()";
		FileLogger.logBytesLine(this.logMode, this.logFile, true, method.getBytes());
		this.errorType = errorType;
	}
}
