/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace;

/** How a tracer treats calls nested in a call it already traces. */
public enum ReentrancyLevel {
	kNone
}
