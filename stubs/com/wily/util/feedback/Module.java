/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.feedback;

/** Names the part of the code a log line comes from. */
public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
