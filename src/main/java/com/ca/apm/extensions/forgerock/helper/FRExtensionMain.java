package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.io.ExtendedFile;

import java.io.File;
import java.util.Map;

/**
 * This class handles the starting logic of this extension here the
 * IAgentService_startService will be called when the extension starts
 * 
 * 
 */
public class FRExtensionMain implements IDynamicService {

	private static IModuleFeedbackChannel logger;

	private static final Module module = new Module("FRExtensionMain");
	private static String extnBundle;

	/**
	 * Records where the extension's bundle.properties lives and has PropertyHelper set its
	 * introscope.agent.apache.nio.disable lines to false. It stops early, leaving the path
	 * null, when the extension directory is unknown.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void IAgentService_startService(IAgent agent, Map params) throws Exception {
		logger = agent.IAgent_getModuleFeedback();
		logger.debug(module, "Forgerock Extension Main Service is starting."); 
		ExtendedFile extensionDir = agent.IAgent_getExtensionAdministrator().getExtensionDirectoryFromServiceParameters(params);
		if (extensionDir == null) {
			logger.error(module, "Cannot determine extension directory. Forgerock Extension Service terminated.");
			return;
		}
		// For example, directory /opt/ext/forgerock gives /opt/ext/forgerock/bundle.properties on
		// Unix.
		extnBundle = extensionDir.getAbsolutePath() + File.separator + "bundle.properties";
		new PropertyHelper().updatePropertyAndUpdateFile(agent, extnBundle);
	}

	@Override
	public void IAgentService_stopService(IAgent agent) throws Exception {
		logger.debug(module, "Forgerock Extension Service is being stopped.");
	}

	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}
	
	
	/**
	 * Returns null until startService has run successfully.
	 */
	public static String getBundlePath() {
		return extnBundle;
	}

}
