package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and rewrites whole files. ISO-8859-1 both ways, so a properties file keeps its bytes.
 */
public class FileHelper {
	private static final String CLASS_NAME = FileHelper.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	private static final Charset charset = StandardCharsets.ISO_8859_1;

	public String readFileAsString(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), charset);
	}

	/**
	 * Writes the content in place of the file's old content.
	 */
	public void reWriteFile(IModuleFeedbackChannel logger, String file, String content) throws IOException {
		Files.write(Paths.get(file), content.getBytes(charset));
		logger.debug(module, "Rewrote " + file);
	}
}
