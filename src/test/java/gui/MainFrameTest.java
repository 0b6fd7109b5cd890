/*
 * Drives MainFrame's update steps through reflection against a real HTTP server process on a free
 * loopback port. It checks that a good zip is laid over the editor folder, and that a missing
 * file, a broken zip or a window closed mid-update each leave the folder as it was. One server
 * serves the class, and each test rewrites or deletes the served file first. makeFrame gives each
 * test a fresh editor folder with a.txt and keep.txt and points MainFrame's static paths at it.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static Process server;
	private static File served;
	private MainFrame frame;
	private File editorFolder;

	// the stub update server serves whatever file lies at "served" when it is asked
	@BeforeClass
	public static void startServer() throws Exception {
		served = File.createTempFile("update", ".zip");
		// Binding port 0 gets a free port from the system, and closing the socket lets the server
		// process bind it.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		// Runs UpdateServer.java as a single-file source program under the same Java installation
		// that runs the tests.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/UpdateServer.java", String.valueOf(port), served.getPath()).redirectError(Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which it does only after starting, so no
		// request arrives before it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		Field serverAddress = MainFrame.class.getDeclaredField("serverAddress");
		serverAddress.setAccessible(true);
		// The field is private and static, so the base URL is set once for every test and every
		// frame.
		serverAddress.set(null, "http://127.0.0.1:" + port + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		served.delete();
	}

	@Before
	public void makeFrame() throws Exception {
		frame = new MainFrame("2.0");
		editorFolder = temp.newFolder("editor");
		// The trailing separator lets the folder path be joined directly to file names.
		MainFrame.filePath = editorFolder.getAbsolutePath() + File.separator;
		MainFrame.uyapEditorFileName = editorFolder.getName();
		write("a.txt", "old");
		write("keep.txt", "keep");
	}

	@After
	public void closeFrame() {
		frame.dispose();
	}

	@Test
	public void updateInstallsTheZipOverTheFolder() throws Exception {
		// lib/b.txt checks that nested entries create their folder, and keep.txt checks that files
		// absent from the zip survive.
		zip("a.txt", "new", "lib/b.txt", "b");
		assertTrue(update());
		assertEquals("new", read("a.txt"));
		assertEquals("b", read("lib/b.txt"));
		assertEquals("keep", read("keep.txt"));
	}

	@Test
	public void missingUpdateFailsAndLeavesTheFolder() throws Exception {
		// With the file gone the server answers 404.
		served.delete();
		assertFalse(update());
		assertFolderAsItWas();
	}

	@Test
	public void brokenZipFailsAndLeavesTheFolder() throws Exception {
		FileUtils.writeStringToFile(served, "not a zip", StandardCharsets.UTF_8);
		assertFalse(update());
		assertFolderAsItWas();
	}

	// the window is closed once the new files are copied, before the update is marked complete
	@Test
	public void closingTheWindowMidUpdatePutsTheFolderBack() throws Exception {
		zip("a.txt", "new");
		Method updateFile = MainFrame.class.getDeclaredMethod("updateFile", MainFrame.class);
		updateFile.setAccessible(true);
		updateFile.invoke(null, frame);
		// OKs the cancel dialog, and stops the System.exit that follows it
		Timer ok = new Timer(500, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog) {
					window.dispose();
				}
			}
		});
		ok.start();
		// Allows every permission except exit, which becomes a SecurityException caught below so
		// the JVM running the tests stays alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
			ok.stop();
			// Static state outlives this frame, so it is reset before later tests in the same JVM.
			MainFrame.exitFlag = false;
		}
		assertFolderAsItWas();
	}

	// the steps of the runnable that main starts, short of its dialogs and System.exit
	private boolean update() throws Exception {
		// The flag is static, so a previous test may have left it set.
		MainFrame.isUpdateCompleteFlag = false;
		Method updateFile = MainFrame.class.getDeclaredMethod("updateFile", MainFrame.class);
		updateFile.setAccessible(true);
		boolean result = (Boolean) updateFile.invoke(null, frame);
		Method restoreBackupIfNotCompleted = MainFrame.class.getDeclaredMethod("restoreBackupIfNotCompleted");
		restoreBackupIfNotCompleted.setAccessible(true);
		restoreBackupIfNotCompleted.invoke(null);
		return result;
	}

	private void assertFolderAsItWas() throws Exception {
		// Two entries means nothing was added, for example no lib folder.
		assertEquals(2, editorFolder.list().length);
		assertEquals("old", read("a.txt"));
		assertEquals("keep", read("keep.txt"));
	}

	/**
	 * Overwrites the served file with a zip built from name, content pairs, so zip("a.txt", "new")
	 * gives one entry a.txt holding "new".
	 */
	private void zip(String... namesAndContents) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(served))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private void write(String name, String content) throws Exception {
		FileUtils.writeStringToFile(new File(editorFolder, name), content, StandardCharsets.UTF_8);
	}

	private String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(editorFolder, name), StandardCharsets.UTF_8);
	}
}
