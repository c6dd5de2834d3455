/*
 * Names ForgeRock LDAP backend calls. getType gives the fixed type "Forgerock LDAP", and the base
 * formatter builds the rest of the name from LdapDataResolver's URI.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/**
 * Name formatter for Forgerock LDAP calls, resolving the URI through LdapDataResolver.
 */
public class LdapNameFormatter extends BaseURINameFormatter {
	protected IModuleFeedbackChannel log;
	private static final String CLASS_NAME = LdapNameFormatter.class
	.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	
	private static final String DEFAULT= "Forgerock LDAP";
	
	public LdapNameFormatter(IAgent agent) {
		super(agent);
		log = agent.IAgent_getModuleFeedback();
	}

	public String getType(InvocationData data) {
		return DEFAULT;
	}
	
	public HttpDataResolver getURIResolver() {
		return LdapDataResolver.getInstance();
	}
	
	@Override
	public String INameFormatter_format(String name,
			InvocationData data) {
		// The base formatter's result is returned unchanged; this override only adds a debug log
		// line.
		String path = super.INameFormatter_format(name, data);
		log.debug(module,"LdapNameFormatter returning "+path);
		return path;
	}
}
