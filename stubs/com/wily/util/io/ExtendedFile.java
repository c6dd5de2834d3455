/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.util.io;

import java.io.File;

public class ExtendedFile extends File {

	public ExtendedFile(String path) {
		super(path);
	}
}
