/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.hc2;

/**
 * The agent's cache of transaction structures. This stand-in builds none, so ageing them has
 * nothing to drop.
 */
public class WilyTransactionStructure {

	private static final WilyTransactionStructure instance = new WilyTransactionStructure();

	public static WilyTransactionStructure getInstance() {
		return instance;
	}

	public void ageAllImmediately() {
	}
}
