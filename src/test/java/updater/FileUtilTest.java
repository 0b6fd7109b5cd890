/*
 * Checks that unZipIt rejects an entry named ../outside.txt, which would resolve into the
 * temporary root just above the output folder, by returning false and writing no file there.
 */
package updater;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unZipItWritesNoEntryOutsideTheOutputFolder() throws Exception {
		File zipFile = temp.newFile("update.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			out.putNextEntry(new ZipEntry("../outside.txt"));
			// One byte is enough, since the entry is rejected before any content is read.
			out.write(1);
		}
		File folder = temp.newFolder("out");
		assertFalse(FileUtil.unZipIt(zipFile.getPath(), folder.getPath()));
		assertFalse(new File(temp.getRoot(), "outside.txt").exists());
	}
}
