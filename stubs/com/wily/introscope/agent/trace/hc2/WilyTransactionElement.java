/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

/** A blame point's transaction element, with the fault metrics it counts. */
public class WilyTransactionElement implements IBlameTransactionElement {

	private final AgentMetric[] faultMetrics;

	public WilyTransactionElement(AgentMetric[] faultMetrics) {
		this.faultMetrics = faultMetrics;
	}

	public AgentMetric[] getFaultMetrics() {
		return faultMetrics;
	}
}
