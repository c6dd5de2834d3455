/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace;

/** The class and method a probe is placed on. */
public class ProbeIdentification {

	private final String className;
	private final String methodName;

	public ProbeIdentification(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public String getProbeClassName() {
		return className;
	}

	public String getProbeMethodName() {
		return methodName;
	}
}
