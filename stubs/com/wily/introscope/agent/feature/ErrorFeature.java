/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

/** Error snapshots and decorations, kept by the agent. */
public class ErrorFeature {

	public static void constructAndSendErrorSnapshotToServer(InvocationData data, String message, IAgent agent) {
		agent.errorSnapshots.add(data.getProbeInformation().getProbeIdentification().getProbeMethodName() + ": " + message);
	}

	public static void decorateTransactionsWithError(InvocationData data, String message) {
		data.getAgent().decorations.add("Error: " + message);
	}
}
