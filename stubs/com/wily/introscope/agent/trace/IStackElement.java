/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace;

/** One traced call on the agent's stack. */
public interface IStackElement {
}
