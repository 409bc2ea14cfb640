/*
 * Static logging front end over android.util.Log that writes every message under one shared tag.
 * It drops messages below a process-wide minimum level and formats them with String.format in
 * Locale.US. If a message fails to format, it is still reported at error level with its raw
 * arguments instead of throwing. The level and the stack-trace switch are static, so all callers
 * share them.
 */
package com.sydalio.android;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;

final class SydalioLogger {
	
	/**
	 * Minimum level that gets logged. Each level method returns early when this value is greater
	 * than its own Log constant, so with the default INFO, verbose and debug calls are dropped.
	 */
	private static int logLevel = Log.INFO;
	/**
	 * When true, error() also prints the stack trace of every Exception found among its arguments.
	 */
	private static boolean stackTraceEnabled = false;
	
	static String tag = "Sydalio";
    /**
     * Fallback text used when formatting fails; it receives the unformatted message and
     * Arrays.toString of the arguments.
     */
    private static String errorFormat = "Error formatting log message: %s, with params: %s";
	
    static public int getLogLevel() {
    	return logLevel;
    }
    
    static private void setLogLevel(int newLevel) {
    	if (logLevel < Log.VERBOSE || logLevel > Log.ASSERT) {
    		error("Invalid LogLevel [%i] it should be Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR or Log.ASSERT", newLevel);
    		return;
    	}
    	logLevel = newLevel;
    }
    
    /**
     * Matching ignores case and accepts a one-letter code or a full name, so "W", "warn" and
     * "Warning" all map to Log.WARN. Any other string only logs an error and leaves the level
     * unchanged.
     */
    static public void setLogLevelByName(String newLevel) {
    	if (newLevel.compareToIgnoreCase("v") == 0 || newLevel.compareToIgnoreCase("verbose") == 0) {
    		setLogLevel(Log.VERBOSE);
    	} else if (newLevel.compareToIgnoreCase("d") == 0 || newLevel.compareToIgnoreCase("debug") == 0) {
    		setLogLevel(Log.DEBUG);
    	} else if (newLevel.compareToIgnoreCase("i") == 0 || newLevel.compareToIgnoreCase("info") == 0) {
    		setLogLevel(Log.INFO);
    	} else if (newLevel.compareToIgnoreCase("w") == 0 || newLevel.compareToIgnoreCase("warning") == 0 || newLevel.compareToIgnoreCase("warn") == 0) {
    		setLogLevel(Log.WARN);
    	} else if (newLevel.compareToIgnoreCase("e") == 0 || newLevel.compareToIgnoreCase("error") == 0) {
    		setLogLevel(Log.ERROR);
    	} else if (newLevel.compareToIgnoreCase("a") == 0 || newLevel.compareToIgnoreCase("assert") == 0) {
    		setLogLevel(Log.ASSERT);
    	} else {
    		error("Invalid LogLevel [%s] it should be 'V' (verbose), 'D' (debug), 'I' (info),'W' (warn), 'E' (error) or 'A' (assert)", newLevel);
    	}
    }
    
	/**
	 * Every level method below follows the same steps: return if below the current level, format,
	 * then log. A formatting exception is caught and reported at error level, so a bad format
	 * never reaches the caller.
	 */
	static public void verbose(String msg, Object... args) {
		if (logLevel > Log.VERBOSE) {return;}
		try {
			msg = String.format(Locale.US, msg, args);
			Log.v(tag, msg);
		} catch (Exception e) {
	        Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
	        return;
		}
	}

	static public void setStackTraceEnabled(boolean enabled) {
		stackTraceEnabled = enabled;
	}
	
	static public void debug(String msg, Object... args) {
		if (logLevel > Log.DEBUG) {return;}
		try {
			msg = String.format(Locale.US, msg, args);
			Log.d(tag, msg);
		} catch (Exception e) {
	        Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
	        return;
		}
	}
	
	static public void info(String msg, Object... args) {
		if (logLevel > Log.INFO) {return;}
		try {
			msg = String.format(Locale.US, msg, args);
			Log.i(tag, msg);
		} catch (Exception e) {
	        Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
	        return;
		}
	}
	
	static public void warn(String msg, Object... args) {
		if (logLevel > Log.WARN) {return;}
		try {
			msg = String.format(Locale.US, msg, args);
			Log.w(tag, msg);
		} catch (Exception e) {
	        Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
	        return;
		}
	}

	/**
	 * The finally block runs even when formatting failed, so stack traces of Exception arguments
	 * are still logged. Arguments beyond the format's placeholders are ignored by String.format,
	 * which lets callers append an exception only to get its trace.
	 */
	static public void error(String msg, Object... args) {
		if (logLevel > Log.ERROR) {
			return;
		}
		try {
			msg = String.format(Locale.US, msg, args);
			Log.e(tag, msg);
		} catch (Exception e) {
			Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
		} finally {
			if (stackTraceEnabled) {
				for (Object arg : args) {
					if (arg instanceof Exception) {
						StringWriter writer = new StringWriter();
						PrintWriter printer = new PrintWriter(writer);
						Exception exception = (Exception) arg;
						exception.printStackTrace(printer);
						Log.e(tag, writer.toString());
					}
				}
			}
		}
	}
	
	/**
	 * There is no level check, so assert messages are written whatever the current level is.
	 */
	static public void logAssert(String msg, Object... args) {
		try {
			msg = String.format(Locale.US, msg, args);
			Log.println(Log.ASSERT, tag, msg);
		} catch (Exception e) {
	        Log.e(tag, String.format(Locale.US, errorFormat, msg, Arrays.toString(args)));
	        return;
		}
	}
}
