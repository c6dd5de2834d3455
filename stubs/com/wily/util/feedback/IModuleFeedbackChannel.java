/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The agent's log. Warnings and errors go to stderr and are kept for the host to read back; the
 * rest goes to stdout only when debug is on.
 */
public class IModuleFeedbackChannel {

	public final List<String> problems = Collections.synchronizedList(new ArrayList<String>());
	private final boolean debugEnabled;

	public IModuleFeedbackChannel(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void debug(String message) {
		log("DEBUG", null, message, null);
	}

	public void debug(String message, Throwable t) {
		log("DEBUG", null, message, t);
	}

	public void debug(Module module, String message) {
		log("DEBUG", module, message, null);
	}

	public void trace(Module module, String message) {
		log("TRACE", module, message, null);
	}

	public void verbose(Throwable t) {
		log("VERBOSE", null, "", t);
	}

	public void warn(Module module, String message) {
		log("WARN", module, message, null);
	}

	public void error(String message) {
		log("ERROR", null, message, null);
	}

	public void error(String message, Throwable t) {
		log("ERROR", null, message, t);
	}

	public void error(Module module, String message) {
		log("ERROR", module, message, null);
	}

	public void error(Module module, String message, Throwable t) {
		log("ERROR", module, message, t);
	}

	private void log(String level, Module module, String message, Throwable t) {
		String line = "[" + level + "] " + (module == null ? "" : "[" + module + "] ") + message
				+ (t == null ? "" : " " + t);
		if (level.equals("WARN") || level.equals("ERROR")) {
			problems.add(line);
			System.err.println(line);
		} else if (debugEnabled) {
			System.out.println(line);
		}
	}
}
