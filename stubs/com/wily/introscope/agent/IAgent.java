/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.config.ConfigurationManager;
import com.wily.introscope.agent.extension.ExtensionAdministrator;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The agent, made by the host from its properties. What the tracers report is kept here for the
 * host to read back.
 */
public class IAgent {

	public final Map<String, String> rootParameters = new LinkedHashMap<String, String>();
	public final Map<String, String> extraParameters = new LinkedHashMap<String, String>();
	public final List<String> errorSnapshots = new ArrayList<String>();
	public final List<String> faultSnapshots = new ArrayList<String>();
	public final List<String> decorations = new ArrayList<String>();
	public final List<URI> backendCalls = new ArrayList<URI>();
	public final Map<String, Integer> faultCounts = new LinkedHashMap<String, Integer>();

	private final IndexedProperties properties;
	private final IModuleFeedbackChannel feedback;
	private final ConfigurationManager configurationManager;
	private final ExtensionAdministrator extensionAdministrator = new ExtensionAdministrator();

	/** Property agent.debug=true turns on debug logging. */
	public IAgent(Properties props) {
		properties = new IndexedProperties(props);
		feedback = new IModuleFeedbackChannel(Boolean.parseBoolean(props.getProperty("agent.debug")));
		configurationManager = new ConfigurationManager(properties);
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public IndexedProperties IAgent_getIndexedProperties() {
		return properties;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public ExtensionAdministrator IAgent_getExtensionAdministrator() {
		return extensionAdministrator;
	}
}
