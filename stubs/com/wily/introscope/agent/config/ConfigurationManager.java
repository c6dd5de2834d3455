/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.config;

import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.PropertyGroupListner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells registered listeners when a property under their prefix changes. */
public class ConfigurationManager {

	private final IndexedProperties properties;
	private final List<PropertyGroupListner> listeners = new CopyOnWriteArrayList<PropertyGroupListner>();

	public ConfigurationManager(IndexedProperties properties) {
		this.properties = properties;
	}

	public void registerListener(PropertyGroupListner listener) {
		listeners.add(listener);
	}

	/** The host side: sets a property, or removes it when value is null, then notifies. */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
		for (PropertyGroupListner listener : listeners) {
			if (key.startsWith(listener.getKeyGroupPrefix())) {
				listener.onChange(properties);
			}
		}
	}
}
