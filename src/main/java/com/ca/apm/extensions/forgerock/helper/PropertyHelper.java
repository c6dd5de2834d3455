/*
 * Rewrites an extension bundle file so every introscope.agent.apache.nio.disable= line gets the
 * value false: it reads the whole file, substitutes the values, and writes the text back.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyHelper {
	private FileHelper fileHelper = new FileHelper();
	 String fApacheEnable = "true";
	 
	private static final Pattern nioDisablePattern = Pattern.compile("(introscope.agent.apache.nio.disable=)(.*)");
	
	public void updatePropertyAndUpdateFile(IAgent agent, String bundleFile)  throws IOException {
		String fileData = fileHelper.readFileAsString(bundleFile);	
		String updatedFile = updateProperty(fileData);
		updateFile(agent, bundleFile, updatedFile);
	}
	
	
	
	private void updateFile(IAgent agent, String file, String updatedContent) throws IOException {
		fileHelper.reWriteFile(agent.IAgent_getModuleFeedback(), file, updatedContent);
	}
	
	
	/**
	 * Without DOTALL, .* stops at the end of the line, so
	 * "introscope.agent.apache.nio.disable=true" becomes
	 * "introscope.agent.apache.nio.disable=false" and other lines are copied unchanged; with no
	 * match the text is returned as read.
	 */
	private String updateProperty(String fileData) {
		StringBuffer stringBuffer = new StringBuffer();
		Matcher myMatcher = nioDisablePattern.matcher(fileData);
		while (myMatcher.find()) {
			myMatcher.appendReplacement(stringBuffer, myMatcher.group(1) + "false");
		}
		myMatcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}

}
