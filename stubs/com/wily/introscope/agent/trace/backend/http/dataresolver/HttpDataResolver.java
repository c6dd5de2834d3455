/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.backend.http.dataresolver;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.net.URI;

/** Tells which backend a traced call goes to. */
public interface HttpDataResolver {

	URI getUri(IAgent agent, InvocationData data);
}
