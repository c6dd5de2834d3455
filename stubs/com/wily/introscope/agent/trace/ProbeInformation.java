/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace;

public class ProbeInformation {

	private final ProbeIdentification probe;

	public ProbeInformation(ProbeIdentification probe) {
		this.probe = probe;
	}

	public ProbeIdentification getProbeIdentification() {
		return probe;
	}
}
