/*
 * Runs the extension end to end in one process. It copies bundle.properties into a temporary
 * folder, builds an IAgent from those properties, and starts FRExtensionMain with that folder as
 * its extension directory. It then prints the bundle's nio-disable lines as the service left them
 * and makes one tracer per probe. Six scenes follow: authenticate, session info, a later request,
 * a 401, an LDAP search and an LDAP task. Each scene runs in start, return, finish order, and show
 * prints and clears what the agent recorded after each one, so every block of output belongs to a
 * single scene.
 */
package com.ca.apm.extensions.forgerock.example;

import com.ca.apm.extensions.forgerock.error.ForgerockErrorTracer;
import com.ca.apm.extensions.forgerock.helper.FRExtensionMain;
import com.ca.apm.extensions.forgerock.http.HttpUserIdTracer;
import com.ca.apm.extensions.forgerock.ldap.LdapBackendTracer;
import com.ca.apm.extensions.forgerock.ldap.LdapNameFormatter;
import com.ca.apm.extensions.forgerock.ldap.LdapTaskExecutorTracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.extension.ExtensionAdministrator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import org.forgerock.http.protocol.Request;
import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.forgerock.opendj.ldap.CachedConnectionPool;
import org.forgerock.opendj.ldap.LdapClientImpl;
import org.forgerock.opendj.ldap.LdapConnectionFactory;
import org.forgerock.opendj.ldap.LoadBalancer;
import org.forgerock.opendj.ldap.requests.SearchRequestImpl;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Does the agent's part: deploys the extension, starts its service, makes its tracers and drives
 * them with ForgeRock requests and responses, printing what the agent stand-in recorded.
 * Argument: the extension folder holding bundle.properties (default src/main/extension).
 */
public class AgentExample {

	/**
	 * Class name shared by the createRequest, writeResponse and service probes; the tracers get
	 * only this string and a method name through ProbeIdentification.
	 */
	private static final String SERVLET = "org.forgerock.http.servlet.HttpFrameworkServlet";

	public static void main(String[] args) throws Exception {
		// The argument names the folder, not the file; with no argument the path is
		// src/main/extension/bundle.properties relative to the working directory.
		Path source = Paths.get(args.length > 0 ? args[0] : "src/main/extension", "bundle.properties");
		// A fresh temporary folder is used because starting the service rewrites the bundle in
		// place (FRExtensionMainTest checks this), so the source file stays as it was across runs
		// and Files.copy never meets an existing target.
		Path extensionDir = Files.createTempDirectory("forgerock-extension");
		Path bundle = Files.copy(source, extensionDir.resolve("bundle.properties"));
		Properties props = new Properties();
		// ISO-8859-1 matches the encoding FileHelper uses to read and rewrite the bundle, so both
		// sides see the same characters.
		try (Reader reader = Files.newBufferedReader(bundle, StandardCharsets.ISO_8859_1)) {
			props.load(reader);
		}
		// The agent is built from the copied bundle, so any introscope.agent.ext.forgerock.jsonurl
		// rules in that file are the properties the tracers see through this agent.
		IAgent agent = new IAgent(props);

		// The parameter map holds only the extension-directory key that ExtensionAdministrator
		// looks up; with it, the service records the bundle path and sets every
		// introscope.agent.apache.nio.disable line to false.
		new FRExtensionMain().IAgentService_startService(agent,
				Collections.singletonMap(ExtensionAdministrator.EXTENSION_DIRECTORY, extensionDir.toString()));
		// Reads the bundle back from the path the service recorded, which is the copy in the
		// temporary folder, so the printed lines show the rewrite.
		for (String line : Files.readAllLines(Paths.get(FRExtensionMain.getBundlePath()), StandardCharsets.ISO_8859_1)) {
			if (line.startsWith("introscope.agent.apache.nio.disable")) {
				System.out.println("bundle: " + line);
			}
		}

		// The user-ID tracer is made with the createRequest probe, yet scene 2 hands it
		// writeResponse invocation data, so this one tracer instance serves both methods.
		HttpUserIdTracer userIdTracer = new HttpUserIdTracer(agent, new AttributeListing(), probe(SERVLET, "createRequest"), null);
		ForgerockErrorTracer errorTracer = new ForgerockErrorTracer(agent, new AttributeListing(), probe(SERVLET, "service"), null);
		// getName gives the nested connection class's binary name, with a $ between the outer and
		// inner class.
		ProbeIdentification search = probe(LdapConnectionFactory.LdapClientSocketConnection.class.getName(), "searchAsync");
		LdapBackendTracer ldapTracer = new LdapBackendTracer(agent, new AttributeListing(), search, null);
		// The search and task probes are kept in variables because the same objects go into the
		// invocation data of scenes 5 and 6.
		ProbeIdentification task = probe("org.forgerock.opendj.server.TaskExecutor", "execute");
		LdapTaskExecutorTracer taskTracer = new LdapTaskExecutorTracer(agent, new AttributeListing(), task, null);

		// Scenes 2 and 3 send this same cookie; that shared session is what lets the user learned
		// from the session-info response reach the later request.
		String cookie = "iPlanetDirectoryPro=AQIC5wM2LY4Sfcx";
		Request authenticate = new Request().setMethod("POST").setUri("http://localhost:8080/am/json/realms/root/authenticate");
		// A LinkedHashMap body keeps username before realm, so its text form is {username=demo,
		// realm=/} on every run.
		authenticate.setEntity(json("username", "demo", "realm", "/"));
		createRequest(agent, userIdTracer, authenticate);
		show("1. authenticate request", agent);

		Request sessionInfo = new Request().setMethod("POST").setUri("http://localhost:8080/am/json/sessions?_action=getSessionInfo");
		sessionInfo.getHeaders().put("Cookie", cookie);
		Response info = new Response(Status.OK);
		info.setEntity(json("username", "demo", "realm", "/"));
		// writeResponse data carries the request and the response as its two arguments; the
		// request's cookie ties the response body's user to that session.
		InvocationData data = new InvocationData(agent, probe(SERVLET, "writeResponse"), null, sessionInfo, info);
		// Start, then methodReturned, then finish, the order of a real call; writeResponse returns
		// nothing, so null is passed.
		userIdTracer.ITracer_startTrace(0, data);
		data.methodReturned(null);
		userIdTracer.ITracer_finishTrace(0, data);
		show("2. session-info exchange", agent);

		Request later = new Request().setMethod("GET").setUri("http://localhost:8080/am/json/realms/root/users/demo");
		later.getHeaders().put("Cookie", cookie);
		createRequest(agent, userIdTracer, later);
		show("3. later request with the session cookie", agent);

		// Only a 401 response is passed; ForgerockErrorTracerTest shows that an error status gives
		// error and fault snapshots, decorations and one fault count.
		data = new InvocationData(agent, probe(SERVLET, "service"), null, new Response(Status.UNAUTHORIZED));
		errorTracer.ITracer_startTrace(0, data);
		data.methodReturned(null);
		errorTracer.ITracer_finishTrace(0, data);
		show("4. 401 response", agent);

		// Client, cached pool, load balancer, then factory: LdapTracersTest shows the backend URI
		// being followed through such a chain down to the client's host and port, here port 1389.
		LoadBalancer balancer = new LoadBalancer("am-store", new CachedConnectionPool(new LdapClientImpl("localhost", 1389)));
		Object connection = new LdapConnectionFactory(balancer).getConnection();
		data = new InvocationData(agent, search, connection,
				new SearchRequestImpl("ou=people,dc=example,dc=com", "(uid=demo)", "sub"));
		// Scene 5 has no methodReturned or finish call, because starting the trace already records
		// the backend call and the DN, filter and scope parameters, and the formatter reads the
		// same invocation data.
		ldapTracer.ITracer_startTrace(0, data);
		System.out.println("name: " + new LdapNameFormatter(agent).INameFormatter_format("Backends", data));
		show("5. LDAP search", agent);

		// The task's single argument is the token ID that the task tracer records as the LDAP
		// tokenId parameter.
		data = new InvocationData(agent, task, null, "c6b1e2f0-token");
		taskTracer.ITracer_startTrace(0, data);
		data.methodReturned(null);
		taskTracer.ITracer_finishTrace(0, data);
		show("6. LDAP task", agent);
	}

	/** The servlet made the request: the tracer reads it from the return value at finish. */
	private static void createRequest(IAgent agent, HttpUserIdTracer tracer, Request request) {
		InvocationData data = new InvocationData(agent, probe(SERVLET, "createRequest"), null);
		tracer.ITracer_startTrace(0, data);
		data.methodReturned(request);
		tracer.ITracer_finishTrace(0, data);
	}

	private static ProbeIdentification probe(String className, String methodName) {
		return new ProbeIdentification(className, methodName);
	}

	/**
	 * Pairs arguments as key, value, key, value in insertion order; an odd count throws
	 * ArrayIndexOutOfBoundsException when the last key looks for its value.
	 */
	private static Map<String, Object> json(String... keysAndValues) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return json;
	}

	/** Prints what the agent recorded for one transaction, clearing it for the next. */
	private static void show(String step, IAgent agent) {
		System.out.println(step);
		// Every collection is cleared even when empty, so nothing from one scene shows up in the
		// next one's output.
		print("root parameters", agent.rootParameters);
		print("extra parameters", agent.extraParameters);
		print("error snapshots", agent.errorSnapshots);
		print("fault snapshots", agent.faultSnapshots);
		print("decorations", agent.decorations);
		print("backend calls", agent.backendCalls);
		print("fault counts", agent.faultCounts);
	}

	/**
	 * Prints only collections that are not empty, but always clears them, so an empty one produces
	 * no line.
	 */
	private static void print(String what, Collection<?> recorded) {
		if (!recorded.isEmpty()) {
			System.out.println("  " + what + ": " + recorded);
		}
		recorded.clear();
	}

	private static void print(String what, Map<?, ?> recorded) {
		// A map's entry set is a view, so clearing it clears the map itself; entries print as
		// key=value.
		print(what, recorded.entrySet());
	}
}
