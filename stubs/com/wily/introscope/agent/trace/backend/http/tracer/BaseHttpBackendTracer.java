/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.backend.http.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/** Records each traced call as a call to the backend its data resolver names. */
public abstract class BaseHttpBackendTracer extends ASingleInstanceTracerFactoryHC {

	public BaseHttpBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public abstract HttpDataResolver getDataResolver();

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		getAgent().backendCalls.add(getDataResolver().getUri(getAgent(), data));
	}
}
