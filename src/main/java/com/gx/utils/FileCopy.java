/*
 * Copies one file to a path, overwriting any file already at the destination.
 */
package com.gx.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileCopy {
	public static void copy(String src, String dest) throws IOException {
		Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
	}
}
