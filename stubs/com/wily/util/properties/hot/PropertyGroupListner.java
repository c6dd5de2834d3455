/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

public interface PropertyGroupListner {

	String getKeyGroupPrefix();

	void onChange(IndexedProperties props);
}
