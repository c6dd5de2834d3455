/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.properties.AttributeListing;

/**
 * A tracer that opens a transaction element, named after the probe, when the traced call starts
 * and closes it when the call finishes.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		doStartBlamePointTrace(tracerIndex, data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// In this stub, finishing a trace only hands the start element to an empty hook, so
		// nothing is recorded, unlike the agent's own blame point tracer, which reports the call's
		// response time and counts.
		updateCustomMetricsIfAny((WilyTransactionElement) data.getStartElement(), data);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
		ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
		String metricName = probe.getProbeClassName() + "|" + probe.getProbeMethodName();
		WilyTransactionElement element = constructTransactionElement(data, metricName, 0, true, null, null, null, data.getProbeInformation());
		doOnStartTrace(tracerIndex, data, element);
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation) {
		return new WilyTransactionElement(new AgentMetric[0]);
	}

	protected void updateCustomMetricsIfAny(WilyTransactionElement element, InvocationData data) {
	}

	protected AgentMetric[] createErrorsMetric(String name) {
		return new AgentMetric[] { new AgentMetric(name) };
	}
}
