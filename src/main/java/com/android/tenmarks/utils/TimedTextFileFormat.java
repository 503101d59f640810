/*
 * Contract for timed-text formats: parseFile reads a named stream into a TimedTextObject, and
 * toFile renders one back.
 */
package com.android.tenmarks.utils;

import java.io.IOException;
import java.io.InputStream;

public interface TimedTextFileFormat {
	public abstract TimedTextObject parseFile(String fileName,
			InputStream is) throws IOException, FatalParsingException;

	public abstract Object toFile(TimedTextObject tto);

}
