/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.cas;

/** One element of a traced transaction. */
public interface ITransactionElement {
}
