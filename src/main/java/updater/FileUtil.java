/*
 * Static helpers for the updater: one extracts a zip archive into a folder and refuses any entry
 * whose resolved path falls outside it, the other copies a whole directory tree. Both report
 * failure by printing the stack trace and returning false, never by throwing.
 */
package updater;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	public static boolean unZipIt(String zipFile, String outputFolder) {
		File folder = new File(outputFolder);
		try (ZipFile zip = new ZipFile(zipFile)) {
			// The trailing separator stops a sibling folder such as out2 from passing the prefix
			// check meant for out.
			String folderPath = folder.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File newFile = new File(folder, entry.getName());
				// an entry may not be written outside the output folder
				if (!newFile.getCanonicalPath().startsWith(folderPath)) {
					// Entries extracted before the rejected one stay on disk.
					return false;
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(newFile);
				} else {
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), newFile);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized boolean copyFiles(String sourceFolder, String targetFolder) {
		try {
			FileUtils.copyDirectory(new File(sourceFolder), new File(targetFolder));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
