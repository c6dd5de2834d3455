/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.extension;

import com.wily.util.io.ExtendedFile;

import java.util.Map;

public class ExtensionAdministrator {

	/** The service parameter that names the extension's directory. */
	public static final String EXTENSION_DIRECTORY = "extension.directory";

	/** Returns null when the parameters name no directory. */
	@SuppressWarnings("rawtypes")
	public ExtendedFile getExtensionDirectoryFromServiceParameters(Map params) {
		Object dir = params == null ? null : params.get(EXTENSION_DIRECTORY);
		return dir == null ? null : new ExtendedFile(dir.toString());
	}
}
