/*
 * Checks IAgentService_startService against a bundle in a JUnit temporary folder. With an
 * extension directory, it records the bundle's absolute path and sets every nio-disable line to
 * false. Without one, it logs a problem and leaves the recorded path as it was.
 */
package com.ca.apm.extensions.forgerock.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.extension.ExtensionAdministrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FRExtensionMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IAgent agent = new IAgent(new Properties());

	@Test
	public void startRewritesEveryNioLineOfTheBundle() throws Exception {
		File bundle = folder.newFile("bundle.properties");
		// The comment line mentions nio but is not a key line, and the last line has no trailing
		// newline; the expected text shows both kept exactly.
		String rest = "# nio\nintroscope.agent.ext.forgerock.jsonurl.request.url.0=/json\n";
		Files.write(bundle.toPath(), ("introscope.agent.apache.nio.disable=true\n" + rest
				+ "introscope.agent.apache.nio.disable=yes").getBytes(StandardCharsets.ISO_8859_1));

		new FRExtensionMain().IAgentService_startService(agent,
				Collections.singletonMap(ExtensionAdministrator.EXTENSION_DIRECTORY, folder.getRoot().getPath()));

		assertEquals(bundle.getAbsolutePath(), FRExtensionMain.getBundlePath());
		assertEquals("introscope.agent.apache.nio.disable=false\n" + rest + "introscope.agent.apache.nio.disable=false",
				new String(Files.readAllBytes(bundle.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void startWithoutDirectoryLogsAnErrorAndKeepsThePath() throws Exception {
		// The bundle path is static, so it is read before the call and compared afterwards; any
		// value left by another test still passes.
		String before = FRExtensionMain.getBundlePath();

		new FRExtensionMain().IAgentService_startService(agent, Collections.emptyMap());

		assertEquals(before, FRExtensionMain.getBundlePath());
		assertTrue(agent.IAgent_getModuleFeedback().problems.toString().contains("Cannot determine extension directory"));
	}
}
