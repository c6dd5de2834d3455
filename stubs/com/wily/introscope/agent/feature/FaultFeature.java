/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.Map;

/** Fault elements, snapshots, decorations and counts, kept by the agent. */
public class FaultFeature {

	@SuppressWarnings("rawtypes")
	public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName, int blameStatus,
			boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
			Map metrics, Object a, Object b, Object c, Object d, Object e, ProbeInformation probeInformation,
			AgentMetric[] faultMetrics, boolean f, boolean g, boolean h) {
		return new WilyTransactionElement(faultMetrics);
	}

	public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
		agent.faultSnapshots.add(data.getProbeInformation().getProbeIdentification().getProbeMethodName() + ": " + message);
	}

	public static void decorateTransactionsWithFault(InvocationData data, String message) {
		data.getAgent().decorations.add("Fault: " + message);
	}

	/** Counts one fault on each fault metric of the element the call started. */
	public static void incrementFaultMetric(InvocationData data) {
		WilyTransactionElement element = (WilyTransactionElement) data.getStartElement();
		if (element != null) {
			for (AgentMetric metric : element.getFaultMetrics()) {
				data.getAgent().faultCounts.merge(metric.getName(), 1, Integer::sum);
			}
		}
	}
}
