/*
 * Extends the agent's blame-point tracing so that, when a traced call starts, its first argument,
 * if present and non-null, is written as an "LDAP tokenId" parameter onto a new VirtualStack and
 * logged at debug level.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class LdapTaskExecutorTracer extends BlamePointTracer {
	private static final String CLASS_NAME = LdapTaskExecutorTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);

	private IModuleFeedbackChannel logger;
	
	public LdapTaskExecutorTracer(IAgent agent, AttributeListing configParameters, ProbeIdentification probeId, 
			Object sampleTracedObject) 
	{
		super(agent, configParameters, probeId, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();						
	}

	@Override 
	public void ITracer_startTrace(int templateIndex, InvocationData invocationData) {
		// The superclass runs first, so the standard blame-point tracing starts even if the
		// tokenId lookup below fails.
		super.ITracer_startTrace(templateIndex, invocationData);
		try {
			// Calls with no arguments are skipped, which keeps index 0 below in range.
			if (invocationData.getInvocationParameterCount() > 0)
			{
				Object tokenId = invocationData.getInvocationParameterAsObject(0);
				// Get LDAP's tokenId from parameters
				if (null != tokenId)
				{
					VirtualStack tokenIdStack = new VirtualStack(getAgent());
					// A non-String argument makes this cast throw ClassCastException, which the
					// catch below logs instead of propagating out of the tracer.
					tokenIdStack.addRootParameter("LDAP tokenId", (String)tokenId);
					tokenIdStack.IBlameStack_addExtraParameter("LDAP tokenId", (String)tokenId);
					logger.debug(module, "found LDAP tokenId '" + tokenId + 
						"' in task");
				}
			}
		} catch (Exception e) {
			logger.error(module, "LdapTaskExecutorTracer error in getting tokendId from TaskExecutor", e);
		} 
	}
}
