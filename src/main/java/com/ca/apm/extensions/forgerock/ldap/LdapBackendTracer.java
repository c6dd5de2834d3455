/*
 * Traces ForgeRock LDAP backend calls through the HTTP backend tracer base, taking the backend URI
 * from the shared LdapDataResolver. After the base start-trace work, it inspects the first
 * invocation parameter. If that parameter's simple class name ends in RequestImpl, the DN from
 * getName is added as an extra and a root parameter. For search requests, the filter and scope are
 * added as extra parameters too.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backend.http.tracer.BaseHttpBackendTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class LdapBackendTracer extends BaseHttpBackendTracer {
	private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = LdapBackendTracer.class
			.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);

	public LdapBackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
	}

	/**
	 * The base tracer builds the backend URI, method and status from this resolver, so
	 * LdapDataResolver.getUri decides which backend a call is attributed to.
	 */
	public HttpDataResolver getDataResolver() {
		return LdapDataResolver.getInstance();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The base start work runs first; the parameters below are added on top of it.
		super.ITracer_startTrace(tracerIndex, data);
		logger.debug(module, "ldap backend start trace");
		try {
			if (data.getInvocationParameterCount() > 0) {
				Object request = data.getInvocationParameterAsObject(0);
				if (null != request) {
					String className = request.getClass().getSimpleName();
					// ldap request instances follow naming conventions
					if (className.endsWith("RequestImpl")) {
						VirtualStack stack = new VirtualStack(getAgent());
						Object name = ReflectionUtils.invokeMethodOnObject(request, "getName", true, logger);
						
						// Filter and scope each have their own try, so a failure reading one still
						// lets the other and the DN be recorded.
						if(className.contains("SearchRequest")){
							try{
								Object filter = ReflectionUtils.invokeMethodOnObject(request, "getFilter", true, logger);
							
							if(null!=filter) 
								stack.IBlameStack_addExtraParameter("LDAP Search Filter", filter.toString());
							
							}catch(Exception e){
								logger.error(module,"LdapBackendTracer error in getting filter from SearchRequest", e);
							}
							
							try{
								Object scope = ReflectionUtils.invokeMethodOnObject(request, "getScope", true, logger);
								
								if(null!=scope) 
									stack.IBlameStack_addExtraParameter("LDAP Search Scope", scope.toString());
					
								}catch(Exception e){
								logger.error(module,"LdapBackendTracer error in getting scope from SearchRequest", e);
								}
						}					
						if (null != name) {
							String nameStr = name.toString();
							// An empty DN string is logged but not added as a parameter.
							if (nameStr.length() > 0) {
								stack.IBlameStack_addExtraParameter("LDAP DN", nameStr);
								stack.addRootParameter("LDAP DN", nameStr);
								// Only logs when no user id is in this invocation's data; the DN
								// is recorded either way.
								if(null == data.get("User ID")) {
									logger.debug(module, "ldap - userId is still empty");
								}
							}
							logger.debug(module, "found DN '" + nameStr
									+ "' in request "
									+ request.getClass().getCanonicalName());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(module, "LdapBackendTracer error in getting DN from Request", e);
		}
		logger.debug("ldap backend end trace");
	}

}
