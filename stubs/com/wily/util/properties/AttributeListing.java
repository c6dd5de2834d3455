/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.properties;

/** A tracer's configuration parameters from its probe directive; none are read here. */
public class AttributeListing {
}
