/*
 * Drives HttpUserIdTracer with HTTP requests and responses to check the User ID and JSON userID
 * root parameters it sets. A request rule takes the user from an authenticate request body. A
 * response rule takes the user from a session-info response and ties it to that request's
 * iPlanetDirectoryPro cookie. Agent and tracer are static and shared, and newTransaction clears
 * the root parameters before each test so one test's user cannot satisfy another test's checks.
 */
package com.ca.apm.extensions.forgerock.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Properties;

import org.forgerock.http.protocol.Request;
import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.junit.Before;
import org.junit.Test;

public class HttpUserIdTracerTest {

	// HttpUserIdTracer keeps one rule handler per class loader, so every test shares this agent.
	private static final IAgent agent = new IAgent(rules());
	private static final HttpUserIdTracer tracer = new HttpUserIdTracer(agent, new AttributeListing(), probe("createRequest"), null);

	private static Properties rules() {
		Properties props = new Properties();
		props.setProperty("introscope.agent.ext.forgerock.jsonurl.request.url.0", "/json/authenticate");
		// [^,}]+ stops the value at the next comma or closing brace in a map's text form.
		props.setProperty("introscope.agent.ext.forgerock.jsonurl.request.json.0", "username=[^,}]+");
		props.setProperty("introscope.agent.ext.forgerock.jsonurl.response.url.0", "/json/sessions");
		props.setProperty("introscope.agent.ext.forgerock.jsonurl.response.json.0", "username=[^,}]+");
		return props;
	}

	private static ProbeIdentification probe(String method) {
		return new ProbeIdentification("org.forgerock.http.servlet.HttpFrameworkServlet", method);
	}

	private static Request request(String uri, String session) throws Exception {
		// Every URI sits under /am, so the rules' /json paths are found inside the path rather
		// than at its start.
		Request request = new Request().setMethod("POST").setUri("http://localhost/am" + uri);
		if (session != null) {
			// With no session, no cookie header is set; the authenticate test relies on this.
			request.getHeaders().put("Cookie", "iPlanetDirectoryPro=" + session);
		}
		return request;
	}

	private static void createRequest(Request request) {
		InvocationData data = new InvocationData(agent, probe("createRequest"), null);
		tracer.ITracer_startTrace(0, data);
		data.methodReturned(request);
		tracer.ITracer_finishTrace(0, data);
	}

	@Before
	public void newTransaction() {
		agent.rootParameters.clear();
	}

	@Test
	public void userIdInRequestBodyBecomesRootParameters() throws Exception {
		Request authenticate = request("/json/authenticate", null);
		// A singleton map body, whose text form is {username=alice}.
		authenticate.setEntity(Collections.singletonMap("username", "alice"));

		createRequest(authenticate);

		assertEquals("alice", agent.rootParameters.get("User ID"));
		assertEquals("alice", agent.rootParameters.get("JSON userID"));
	}

	@Test
	public void userIdInResponseIsGivenToLaterRequestsOfTheSameSession() throws Exception {
		Response response = new Response(Status.OK);
		response.setEntity(Collections.singletonMap("username", "bob"));
		InvocationData data = new InvocationData(agent, probe("writeResponse"), null, request("/json/sessions", "S1"), response);
		// Only start is called for writeResponse; the test relies on the link between bob and S1
		// being in place after start alone.
		tracer.ITracer_startTrace(0, data);

		// A different session, S2, must not pick up bob.
		createRequest(request("/json/users/bob", "S2"));
		assertNull(agent.rootParameters.get("User ID"));

		createRequest(request("/json/users/bob", "S1"));
		assertEquals("bob", agent.rootParameters.get("User ID"));
		assertEquals("bob", agent.rootParameters.get("JSON userID"));
	}
}
