/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/** A service the agent starts with its parameters and stops at shutdown. */
public interface IDynamicService {

	@SuppressWarnings("rawtypes")
	void IAgentService_startService(IAgent agent, Map params) throws Exception;

	void IAgentService_stopService(IAgent agent) throws Exception;

	int IAgentService_getServiceVersion();
}
