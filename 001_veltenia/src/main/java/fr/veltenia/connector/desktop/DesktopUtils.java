/*
 * Opens a file for editing or an address in a browser through java.awt.Desktop when it supports
 * the action, else by starting xdg-open on the path or URI text; errors are logged, not thrown.
 */
package fr.veltenia.connector.desktop;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens files and addresses with the programs of the desktop; xdg-open where java.awt.Desktop
 * can't
 */
public final class DesktopUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(DesktopUtils.class);

	private DesktopUtils() {
	}

	/**
	 * Lets the lambdas call Desktop methods that throw IOException.
	 */
	private interface DesktopAction {
		void run(Desktop desktop) throws IOException;
	}

	public static void edit(final File file) {
		open(Desktop.Action.EDIT, file.getPath(), desktop -> desktop.edit(file));
	}

	public static void browse(final URI uri) {
		open(Desktop.Action.BROWSE, uri.toString(), desktop -> desktop.browse(uri));
	}

	private static void open(Desktop.Action action, String target, DesktopAction desktopAction) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
				desktopAction.run(Desktop.getDesktop());
			} else {
				// The process is started but not waited for.
				new ProcessBuilder("xdg-open", target).inheritIO().start();
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Impossible to open " + target, e);
		}
	}
}
