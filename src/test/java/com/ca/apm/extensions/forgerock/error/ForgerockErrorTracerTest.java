/*
 * Checks what ForgerockErrorTracer records on the agent when the traced service call ends with a
 * given HTTP status. JUnit makes a new instance for each test method, so every test starts with
 * its own agent and tracer and with empty recorded lists and counts. trace runs one whole call in
 * start, return, finish order, with the Response as the only argument.
 */
package com.ca.apm.extensions.forgerock.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Properties;

import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.junit.Test;

public class ForgerockErrorTracerTest {

	private final IAgent agent = new IAgent(new Properties());
	/**
	 * The probe's class and method form the fault metric prefix AmServlet|service, and its method
	 * name starts each snapshot text.
	 */
	private final ProbeIdentification probe = new ProbeIdentification("AmServlet", "service");
	private final ForgerockErrorTracer tracer = new ForgerockErrorTracer(agent, new AttributeListing(), probe, null);

	private void trace(Status status) {
		InvocationData data = new InvocationData(agent, probe, null, new Response(status));
		tracer.ITracer_startTrace(0, data);
		data.methodReturned(null);
		tracer.ITracer_finishTrace(0, data);
	}

	@Test
	public void errorResponseGivesSnapshotsAndOneFaultCount() {
		trace(Status.NOT_FOUND);

		assertEquals(Collections.singletonList("service: Not Found"), agent.errorSnapshots);
		assertEquals(Collections.singletonList("service: Not Found"), agent.faultSnapshots);
		assertEquals("[Error: Not Found, Fault: Not Found]", agent.decorations.toString());
		// The 404 code becomes part of the metric name, and that name is counted exactly once.
		assertEquals(Collections.singletonMap("AmServlet|service:404 Responses Per Interval", 1), agent.faultCounts);
	}

	@Test
	public void successResponseGivesNone() {
		trace(Status.OK);

		assertTrue(agent.errorSnapshots.isEmpty());
		assertTrue(agent.faultSnapshots.isEmpty());
		// A 200 response leaves no snapshots and no fault count.
		assertTrue(agent.faultCounts.isEmpty());
	}

	@Test
	public void concurrentErrorResponsesEachCountUnderTheirOwnCode() {
		// A 503 response is traced on another thread while the 404 one is between reading its
		// status and naming its fault metric.
		InvocationData data = new InvocationData(agent, probe, null, new Response(Status.NOT_FOUND)) {
			@Override
			public void put(String key, Object value) {
				// join makes the whole 503 trace finish before put returns, so that trace begins
				// and ends in the middle of the 404 call.
				super.put(key, value);
				if ("faultMessage".equals(key)) {
					Thread other = new Thread(() -> trace(Status.SERVICE_UNAVAILABLE));
					other.start();
					try {
						other.join();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
		data.methodReturned(null);
		tracer.ITracer_finishTrace(0, data);

		// If the status read by one call were seen by the other, both counts would fall under one
		// code and one of these lookups would return null.
		assertEquals(Integer.valueOf(1), agent.faultCounts.get("AmServlet|service:404 Responses Per Interval"));
		assertEquals(Integer.valueOf(1), agent.faultCounts.get("AmServlet|service:503 Responses Per Interval"));
	}
}
