/*
 * Checks how LdapBackendTracer names the LDAP backend and which request details it adds as
 * parameters, and that LdapTaskExecutorTracer records a task's token ID. call only starts a trace,
 * with the connection as the traced object and the request as the single argument; that alone
 * makes the backend call and parameters appear on the agent. Each test gets a fresh agent.
 */
package com.ca.apm.extensions.forgerock.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Properties;

import org.forgerock.opendj.ldap.CachedConnectionPool;
import org.forgerock.opendj.ldap.LdapClientImpl;
import org.forgerock.opendj.ldap.LdapConnectionFactory;
import org.forgerock.opendj.ldap.LoadBalancer;
import org.forgerock.opendj.ldap.requests.DeleteRequestImpl;
import org.forgerock.opendj.ldap.requests.SearchRequestImpl;
import org.junit.Test;

public class LdapTracersTest {

	private final IAgent agent = new IAgent(new Properties());
	private final ProbeIdentification probe = new ProbeIdentification("Connection", "searchAsync");
	private final LdapBackendTracer tracer = new LdapBackendTracer(agent, new AttributeListing(), probe, null);

	private InvocationData call(Object connection, Object request) {
		InvocationData data = new InvocationData(agent, probe, connection, request);
		tracer.ITracer_startTrace(0, data);
		return data;
	}

	/**
	 * Clears earlier backend calls so index 0 is the call just traced; the request is null because
	 * only the connection decides the URI.
	 */
	private String uri(Object connection) {
		agent.backendCalls.clear();
		call(connection, null);
		return agent.backendCalls.get(0).toString();
	}

	@Test
	public void backendUriFollowsTheConnectionToItsServer() {
		LdapClientImpl server = new LdapClientImpl("ds.local", 1636);
		// The server is wrapped in a pool and a load balancer, yet the URI still reaches
		// ds.local:1636, so the tracer follows the chain down to the client.
		Object balanced = new LdapConnectionFactory(new LoadBalancer("cts", new CachedConnectionPool(server))).getConnection();
		Object internal = new Object() {
			public String toString() {
				return "InternalConnection(1)";
			}
		};

		assertEquals("ldap://ds.local:1636/searchAsync", uri(balanced));
		assertEquals("ldap://ds.local:1636/searchAsync", uri(new LdapConnectionFactory(server).getConnection()));
		// A connection printing as InternalConnection(1) is named internal on port 389.
		assertEquals("ldap://internal:389/searchAsync", uri(internal));
		// Any other object gives the host Unknown with no port, while a null connection gives the
		// agent's UNKNOWN_URI.
		assertEquals("ldap://Unknown/searchAsync", uri(new Object()));
		assertEquals(BackendProtocolsConstants.UNKNOWN_URI.toString(), uri(null));
		InvocationData data = call(balanced, null);
		// The formatter puts the same URI after the Backends segment and a Forgerock LDAP node.
		assertEquals("Backends|Forgerock LDAP|ldap://ds.local:1636/searchAsync", new LdapNameFormatter(agent).INameFormatter_format("Backends", data));
	}

	@Test
	public void searchRequestGivesDnFilterAndScope() {
		// A search request adds DN, filter and scope as extra parameters but only the DN as a root
		// parameter; the extra map holds filter, scope, then DN.
		call(null, new SearchRequestImpl("dc=example,dc=com", "(uid=demo)", "sub"));

		assertEquals(Collections.singletonMap("LDAP DN", "dc=example,dc=com"), agent.rootParameters);
		assertEquals("{LDAP Search Filter=(uid=demo), LDAP Search Scope=sub, LDAP DN=dc=example,dc=com}", agent.extraParameters.toString());
	}

	@Test
	public void otherRequestGivesDnAloneAndEmptyDnNothing() {
		// An empty DN adds nothing.
		call(null, new DeleteRequestImpl(""));
		assertTrue(agent.extraParameters.isEmpty());

		call(null, new DeleteRequestImpl("uid=demo,dc=example,dc=com"));
		assertEquals("{LDAP DN=uid=demo,dc=example,dc=com}", agent.extraParameters.toString());
		// For a request other than a search, root and extra parameters hold the same single DN.
		assertEquals(agent.extraParameters, agent.rootParameters);
	}

	@Test
	public void taskTokenIdBecomesRootAndExtraParameter() {
		ProbeIdentification task = new ProbeIdentification("TaskExecutor", "execute");
		// The token ID is the task's only argument and goes into both maps under LDAP tokenId.
		new LdapTaskExecutorTracer(agent, new AttributeListing(), task, null).ITracer_startTrace(0, new InvocationData(agent, task, null, "token-7"));

		assertEquals("token-7", agent.rootParameters.get("LDAP tokenId"));
		assertEquals("token-7", agent.extraParameters.get("LDAP tokenId"));
	}
}
