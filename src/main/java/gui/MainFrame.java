/*
 * Runs a standalone updater window that replaces the files in the directory holding the running
 * code with the contents of a zip fetched from a server. main takes a version label, a server URL
 * and a fallback download address from its arguments, shows the frame, and runs updateFile on a
 * worker thread. updateFile backs up the install directory into a fresh temp directory, then
 * downloads, unzips and copies the new files over the install directory. Static fields are shared
 * by the frame, the worker and the window listener: exitFlag reports that the window was closed,
 * isUpdateCompleteFlag reports success, and tmpFile marks that a backup exists so a close or
 * failure can copy it back.
 */
package gui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import updater.FileUtil;

public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Created in the constructor, then updated from the worker thread as well as from the window
	 * listener.
	 */
	private JProgressBar pbar = null;
	private JLabel lblNotifier = null;
	/**
	 * Set by initURL and initConnection on each download, then read by downloadFile through the
	 * frame.
	 */
	private URL url;
	private HttpURLConnection http;
	/**
	 * Absolute path of the directory containing the code source, ending in a separator; stays null
	 * if getFilePath fails.
	 */
	public static String filePath = null;
	/**
	 * Name of that directory, also used as the backup folder name inside tmpFile.
	 */
	public static String uyapEditorFileName;
	public static String fileDownloading = "Dosyalar indiriliyor...";
	public static String fileCopy = "Dosyalar Kopyalan\u0131yor...";
	public static String updateComplete = "G\u00fcncelleme Ba\u015far\u0131yla Tamamland\u0131.\nEditor tekrar ba\u015flat\u0131labilir.";
	public static String updateFailure = "G\u00fcncellemede hata olu\u015ftu";
	public static String updateTitle = "Editor G\u00fcncelleme Ekran\u0131";

	private static String connection_Error = "Ba\u011flant\u0131 Hatas\u0131";
	private static String network_Error = "G\u00fcncelleme s\u0131ras\u0131nda Internet ba\u011flant\u0131s\u0131 kesildi";
	private static String updateCancel = "G\u00fcncelleme iptal edildi";
	private static String connection_Success = "SUCCESS";
	public static String updateVersionFile = null;
	/**
	 * Set from args[1] and args[2] in main before the frame is built.
	 */
	private static String serverAddress;
	private static String directDownloadAddress;
	public static String entryName = "updater.jar";
	public static String tempFileName = "temp";
	public static boolean isUpdateCompleteFlag = false;
	public static final String OK = "Tamam";
	public static final String CANCEL = "Vazge\u00e7";
	public static final String YES = "Evet";
	public static final String NO = "Hay\u0131r";
	/**
	 * Volatile because the window listener writes it on the event thread while the worker thread
	 * reads it between steps.
	 */
	public static volatile boolean exitFlag = false;
	public static File downloadedZipFile;
	/**
	 * Null until updateFile creates the temp directory; the window listener tests it to decide
	 * whether a backup must be restored.
	 */
	public static volatile File tmpFile;

	/**
	 * Takes the location of the jar or class folder and keeps its parent, e.g.
	 * /opt/app/lib/updater.jar gives filePath "/opt/app/lib/" and uyapEditorFileName "lib"; any
	 * exception leaves both fields as they were.
	 */
	private void getFilePath() {
		try {
			File f = new File(MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			f = f.getParentFile();
			filePath = f.getAbsolutePath();
			uyapEditorFileName = f.getName();
			filePath = filePath + File.separator;
		} catch (Exception e) {

		}
	}

	public MainFrame(String updateVersion) {

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Must run before the update starts, since updateFile and restoreBackupIfNotCompleted
		// build their paths from filePath.
		getFilePath();

		try {
			// Relative path, so it is resolved against the working directory; a missing icon only
			// prints a trace.
			setIconImage(ImageIO.read(new File("images/ude.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setTitle(updateTitle);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// exitFlag is set first so the worker skips its remaining steps and does not call
				// System.exit itself.
				MainFrame frame = (MainFrame) e.getSource();
				exitFlag = true;

				// the temp directory may not exist yet if the window is closed before the update starts
				if (tmpFile != null && tmpFile.exists()) {
					lblNotifier.setText(updateCancel);
					isUpdateCompleteFlag = false;

					// Fills the bar to stop the indeterminate animation before the modal dialog
					// blocks the event thread.
					frame.pbar.setIndeterminate(false);
					frame.pbar.setMaximum(100);
					frame.pbar.setValue(100);
					frame.pbar.repaint();
					frame.pbar.revalidate();

					JOptionPane pane = new JOptionPane(updateCancel, JOptionPane.PLAIN_MESSAGE);
					JDialog dialog = pane.createDialog(null);
					dialog.setTitle(updateTitle);
					try {
						dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
					} catch (IOException e1) {

					}

					// Centres the dialog on the frame, e.g. frame x 100 and width 412 with dialog
					// width 200 gives x = 100 + 206 - 100 = 206.
					dialog.setLocation(frame.getLocation().x + frame.getWidth() / 2 - dialog.getWidth() / 2,
							frame.getLocation().y + frame.getHeight() / 2 - dialog.getHeight() / 2);
					dialog.setVisible(true);
					dialog.dispose();
					// puts the backup back once a copy under way has ended
					synchronized (FileUtil.class) {
						restoreBackupIfNotCompleted();
					}
					// Exits without waiting for the worker; shutdown hooks still delete the temp
					// directory.
					System.exit(0);

				} else {
					// No backup exists yet, so nothing is restored; the completion message appears
					// only if the update already succeeded.
					if (isUpdateCompleteFlag) {
						JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
						JDialog dialog = pane.createDialog(null);
						dialog.setTitle(updateTitle);
						try {
							dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
						} catch (IOException e1) {

						}

						dialog.setLocation(
								frame.getLocation().x + frame.getWidth() / 2 - dialog.getWidth() / 2,
								frame.getLocation().y + frame.getHeight() / 2 - dialog.getHeight() / 2);
						dialog.setVisible(true);
						dialog.dispose();
					}
					System.exit(0);
				}
			}
		});

		JPanel upPanel = new JPanel();
		// One growing column with three rows: version label, status text and progress bar.
		upPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][grow,fill][grow,fill]"));

		JLabel labelUpdateInfo = new JLabel("Editor g\u00fcncel versiyonu : " + updateVersion);
		upPanel.add(labelUpdateInfo, "cell 0 0");

		lblNotifier = new JLabel(fileDownloading);
		lblNotifier.setHorizontalAlignment(SwingConstants.LEFT);
		upPanel.add(lblNotifier, "cell 0 1");

		pbar = new JProgressBar();
		pbar.setForeground(new Color(102, 204, 51));
		pbar.setIndeterminate(true);
		upPanel.add(pbar, "cell 0 2");
		getContentPane().add(upPanel);

		setSize(new Dimension(412, 146));
		setLocationRelativeTo(null);
		setVisible(true);
		setResizable(false);

		updateVersionFile = updateVersion;
	}

	public static void main(String[] args) {

		// Must be set before any JOptionPane is created so every dialog uses these button labels.
		UIManager.put("OptionPane.yesButtonText", YES);
		UIManager.put("OptionPane.noButtonText", NO);
		UIManager.put("OptionPane.cancelButtonText", CANCEL);
		UIManager.put("OptionPane.okButtonText", OK);

		// Fewer than three arguments throws before the frame is built.
		final String updateVersion = args[0];
		serverAddress = args[1];
		directDownloadAddress = args[2];
		final MainFrame frame = new MainFrame(updateVersion);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		final Runnable r = new Runnable() {
			@Override
			public void run() {

				isUpdateCompleteFlag = false;

				// The update is skipped entirely if the window was closed before the worker
				// started.
				if (!exitFlag)
					updateFile(frame);

				if (isUpdateCompleteFlag && !exitFlag) {

					JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
					JDialog dialog = pane.createDialog(null);
					dialog.setTitle(updateTitle);
					try {
						dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
					} catch (IOException e1) {

					}

					dialog.setLocation(frame.getLocation().x + frame.getWidth() / 2 - dialog.getWidth() / 2,
							frame.getLocation().y + frame.getHeight() / 2 - dialog.getHeight() / 2);
					dialog.setVisible(true);

					dialog.dispose();
				} else {
					// On failure, unless the user closed the window, shows a clickable link to
					// directDownloadAddress for a manual download.
					if (!exitFlag) {
						JLinkButton jLinkButton = new JLinkButton(directDownloadAddress);
						jLinkButton.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								openWebpage(directDownloadAddress);
							}
						});
						JPanel errorPanel = new JPanel();
						errorPanel.setLayout(new MigLayout("", "[grow,fill]", ""));
						errorPanel.add(new JLabel(updateFailure), "wrap");
						errorPanel.add(
								new JLabel("L\u00fctfen a\u015fa\u011f\u0131daki adresden yeni s\u00fcr\u00fcm\u00fc g\u00fcncelleyiniz!"), "wrap");
						errorPanel.add(jLinkButton);

						JOptionPane pane = new JOptionPane(errorPanel, JOptionPane.ERROR_MESSAGE);
						JDialog dialog = pane.createDialog(null);
						dialog.setTitle(updateTitle);
						try {
							dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
						} catch (IOException e1) {

						}

						dialog.setLocation(
								frame.getLocation().x + frame.getWidth() / 2 - dialog.getWidth() / 2,
								frame.getLocation().y + frame.getHeight() / 2 - dialog.getHeight() / 2);
						dialog.setVisible(true);
						dialog.dispose();
					}
				}

				// After a close, the window listener owns restoring and exiting, so the worker
				// just returns.
				if (exitFlag) {
					return;
				}
				// Restores the backup after a failure and is a no-op after success.
				restoreBackupIfNotCompleted();
				System.exit(0);
			}

		};
		// The worker runs on a pool thread so the long download never blocks the event thread;
		// shutdown lets the pool end once the task finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ExecutorService executor = Executors.newCachedThreadPool();
				executor.submit(r);
				executor.shutdown();
			}
		});
		
		
	}

	/**
	 * Copies tmpFile/uyapEditorFileName back over filePath; copy errors are only printed, and no
	 * restore happens once isUpdateCompleteFlag is true.
	 */
	private static void restoreBackupIfNotCompleted() {
		if (isUpdateCompleteFlag) {
			  // Aslinda hicbir islem yapmiyoruz
		} else {
			try {
				FileUtils.copyDirectory(new File(tmpFile, uyapEditorFileName), new File(filePath));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * openConnection does not contact the server yet; the request is sent by getResponseCode in
	 * downloadFile, with 10 second connect and read timeouts.
	 */
	private static boolean initConnection(MainFrame frame) {
		try {
			frame.http = (HttpURLConnection) frame.url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		frame.http.setConnectTimeout(10000);
		frame.http.setReadTimeout(10000);
		frame.http.setUseCaches(false);
		frame.http.setDoOutput(true);
		frame.http.setDoInput(true);
		return true;
	}

	private static boolean initURL(MainFrame frame) {
		try {
			frame.url = new URL(serverAddress);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns connection_Success or connection_Error; an IOException from the connection or file
	 * writes propagates to updateFile's catch.
	 */
	private static String downloadFile(String saveDir, MainFrame frame) throws IOException {

		if (!initURL(frame)) {
			System.err.println("Exception occured initialization of URL...");
			return connection_Error;
		}

		if (!initConnection(frame)) {
			System.err.println("Exception occured initialization of connection...");
			return connection_Error;
		}

		HttpURLConnection httpConn = frame.http;
		int responseCode = httpConn.getResponseCode();

		// always check HTTP response code first
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String fileName = "";
			String disposition = httpConn.getHeaderField("Content-Disposition");
			String contentType = httpConn.getContentType();
			int fileSize = httpConn.getContentLength();
			File parentDir = new File(saveDir);
			// saveDir must not exist yet, because mkdirs returns false for an existing directory
			// and that ends the download with connection_Error.
			boolean isParentCreated = parentDir.mkdirs();
			if (!isParentCreated) {
				httpConn.disconnect();
				return connection_Error;
			}

			// Without a Content-Disposition header no file name can be derived, so the response
			// counts as an error.
			if (disposition != null) {
				// extracts file name from header field
				int index = disposition.indexOf("filename=");
				if (index > 0) {
					// Skips "filename=" and an opening quote and drops the last character, e.g.
					// attachment; filename="a.zip" gives index 12 and substring(22, 27) = a.zip.
					fileName = disposition.substring(index + 10, disposition.length() - 1);
					// Keeps only the last path element of the name.
					fileName = new File(fileName).getName();
				}
				System.out.println("Content-Type = " + contentType);
				System.out.println("Content-Disposition = " + disposition);
				System.out.println("Content-Length = " + fileSize);
				System.out.println("fileName = " + fileName);
				frame.pbar.setIndeterminate(false);
				frame.pbar.setMaximum(100);
				downloadedZipFile = new File(parentDir, fileName);
				// Rejects a name whose canonical path does not lie inside parentDir.
				if (!downloadedZipFile.getCanonicalPath()
						.startsWith(parentDir.getCanonicalPath() + File.separator)) {
					httpConn.disconnect();
					return connection_Error;
				}
				// opens an output stream to save into file
				try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedZipFile);
						InputStream in = httpConn.getInputStream()) {
					byte[] buffer = new byte[32798];
					int bytesRead;
					// Percent is computed from bytes read so far, e.g. 50000 of 200000 bytes gives
					// 50000*100/200000 = 25.
					int percentDownloaded = -1;
					bytesRead = in.read(buffer, 0, buffer.length);
					long totalBytesRead = 0;
					totalBytesRead += bytesRead;
					while (bytesRead != -1) {
						fileOutputStream.write(buffer, 0, bytesRead);
						bytesRead = in.read(buffer, 0, buffer.length);
						totalBytesRead += bytesRead;
						percentDownloaded = (int) (totalBytesRead * 100 / fileSize);
						frame.pbar.setValue(percentDownloaded);
					}
				} finally {
					// Disconnects even if reading or writing throws.
					httpConn.disconnect();
				}

				System.out.println("File downloaded");
				return connection_Success;
			} else {
				httpConn.disconnect();
				return connection_Error;
			}
		} else {
			System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			httpConn.disconnect();
			return connection_Error;
		}
	}

	/**
	 * Returns true only after download, unzip and copy all succeed; unzip or copy failures return
	 * false without changing the label, while exceptions show updateFailure.
	 */
	private static boolean updateFile(MainFrame frame) {

		try {
			// Assigned before the backup copy, so a window close from here on takes the restore
			// path.
			tmpFile = createTempDirectory();
			FileUtils.copyDirectory(new File(filePath), new File(tmpFile, uyapEditorFileName));
			// Temp subfolder that receives the zip and, after unzipping, the extracted files.
			File f = new File(tmpFile, tempFileName);
			String downloadResult = MainFrame.downloadFile(f.getAbsolutePath(), frame);
			if (downloadResult.equals(connection_Success) && !exitFlag) {
				frame.lblNotifier.setText(fileCopy);
				frame.lblNotifier.revalidate();
				frame.lblNotifier.repaint();
				if (FileUtil.unZipIt(downloadedZipFile.getAbsolutePath(), f.getAbsolutePath()) && !exitFlag) {

					frame.lblNotifier.setText(fileCopy);
					frame.lblNotifier.revalidate();
					frame.lblNotifier.repaint();
					if (downloadedZipFile.isDirectory() && !exitFlag) {
						FileUtils.deleteDirectory(downloadedZipFile);
					} else if (!exitFlag)
						downloadedZipFile.delete();

					if (!exitFlag) {
						// Copies the extracted files over the install directory.
						boolean copyFileResult = FileUtil.copyFiles(f.getAbsolutePath(),
								(new File(filePath)).getAbsolutePath());
						if (!copyFileResult) {
							return false;
						} else {
							try {
								if (f.exists()) {
									// Failure to remove the extracted folder is ignored; the
									// shutdown hook removes the whole temp directory anyway.
									FileUtils.deleteDirectory(f);
								}
							} catch (IOException ex) {

							}
						}
					}
				} else {
					return false;
				}
				// Success is recorded only if the window was not closed during the steps above.
				if (!exitFlag) {
					frame.lblNotifier.setText(updateComplete);
					frame.lblNotifier.revalidate();
					frame.lblNotifier.repaint();
					frame.pbar.setIndeterminate(false);
					frame.pbar.setMaximum(100);
					frame.pbar.setValue(100);
					frame.pbar.repaint();
					frame.pbar.revalidate();
					isUpdateCompleteFlag = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			frame.lblNotifier.setText(updateFailure);
			frame.lblNotifier.revalidate();
			frame.lblNotifier.repaint();
			frame.pbar.setIndeterminate(false);
			frame.pbar.setMaximum(100);
			frame.pbar.setValue(100);
			frame.pbar.repaint();
			frame.pbar.revalidate();
			isUpdateCompleteFlag = false;
		}

		return isUpdateCompleteFlag;
	}

	/**
	 * Opens the address in the system browser; any failure only prints a trace.
	 */
	private static void openWebpage(String urlString) {
		try {
			Desktop.getDesktop().browse(new URL(urlString).toURI());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reserves a unique name with createTempFile, replaces that file with a directory of the same
	 * path, and registers a shutdown hook that deletes it on any System.exit.
	 */
	public static File createTempDirectory() throws Exception {
		final File tmp = File.createTempFile("editor_tmp", "");
		tmp.delete();
		tmp.mkdirs();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					FileUtils.deleteDirectory(tmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		return tmp;
	}

}
