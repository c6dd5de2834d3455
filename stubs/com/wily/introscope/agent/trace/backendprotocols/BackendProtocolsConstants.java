/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace.backendprotocols;

import java.net.URI;

public class BackendProtocolsConstants {

	/** The backend of a call whose target cannot be told. */
	public static final URI UNKNOWN_URI = URI.create("unknown://unknown/");
}
