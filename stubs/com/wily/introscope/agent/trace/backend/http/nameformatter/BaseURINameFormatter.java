/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.backend.http.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;

/** Names a backend metric after its type and the URI of the call. */
public abstract class BaseURINameFormatter {

	private final IAgent agent;

	public BaseURINameFormatter(IAgent agent) {
		this.agent = agent;
	}

	public abstract String getType(InvocationData data);

	public abstract HttpDataResolver getURIResolver();

	public String INameFormatter_format(String name, InvocationData data) {
		return name + "|" + getType(data) + "|" + getURIResolver().getUri(agent, data);
	}
}
