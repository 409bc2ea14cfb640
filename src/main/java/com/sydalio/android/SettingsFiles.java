package com.sydalio.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a settings file (a zip archive holding "app.sydalio" and the app's folder) into the
 * cache directory. Names that would leave the directory are skipped.
 */
final class SettingsFiles {

	static void write(String dirPath, InputStream settings, boolean overwrite) {
		ZipInputStream zip = new ZipInputStream(settings);
		byte[] buf = new byte[4096];
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dirPath, entry.getName());
				// Such entries are logged and skipped, and unpacking goes on with the next entry.
				if (entry.getName().contains("..")) {
					SydalioLogger.error("Invalid settings file entry: '%s'", entry.getName());
				} else if (entry.isDirectory()) {
					file.mkdirs();
				} else if (overwrite || !file.exists()) {
					// Parent folders are made here too, since an archive may list a file without
					// its directory entry.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					int len;
					// read stops at the end of the current entry, not at the end of the archive.
					while ((len = zip.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();
				}
			}
		} catch (IOException e) {
			// Unpacking stops at the first error; files already written stay.
			SydalioLogger.error("Error writing settings file. %s", e.getLocalizedMessage(), e);
		} finally {
			try {
				// This also closes the settings stream that was passed in.
				zip.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}
}
