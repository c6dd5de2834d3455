/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.properties;

import java.util.Properties;

/** The agent's properties, read as lists under key.0, key.1, ... */
public class IndexedProperties {

	private final Properties props;

	public IndexedProperties(Properties props) {
		this.props = props;
	}

	/**
	 * Values of key.0, key.1, ... trimmed, as long as the highest index + 1, with null at gaps;
	 * null when there is none.
	 */
	public String[] getTrimmedIndexedProperties(String key) {
		String prefix = key + ".";
		int highest = -1;
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d{1,9}")) {
				highest = Math.max(highest, Integer.parseInt(name.substring(prefix.length())));
			}
		}
		if (highest < 0) {
			return null;
		}
		String[] values = new String[highest + 1];
		for (int i = 0; i <= highest; i++) {
			String value = props.getProperty(prefix + i);
			values[i] = value == null ? null : value.trim();
		}
		return values;
	}

	public void setProperty(String key, String value) {
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
	}
}
