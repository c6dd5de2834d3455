/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.cas;

/** A transaction element made by a blame point. */
public interface IBlameTransactionElement extends ITransactionElement {
}
