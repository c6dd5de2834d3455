/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.IAgent;

/** The blame stack of the current transaction; its parameters are kept by the agent. */
public class VirtualStack {

	private final IAgent agent;

	public VirtualStack(IAgent agent) {
		this.agent = agent;
	}

	public void addRootParameter(String name, String value) {
		agent.rootParameters.put(name, value);
	}

	public void IBlameStack_addExtraParameter(String name, String value) {
		agent.extraParameters.put(name, value);
	}
}
