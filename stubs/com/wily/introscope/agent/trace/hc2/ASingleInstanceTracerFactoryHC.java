/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** A tracer of which one instance serves every probe it is mapped to. */
public abstract class ASingleInstanceTracerFactoryHC {

	private final IAgent agent;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		this.agent = agent;
	}

	public IAgent getAgent() {
		return agent;
	}
}
