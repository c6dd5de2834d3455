/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.spec.metric;

public class AgentMetric {

	private final String name;

	public AgentMetric(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
