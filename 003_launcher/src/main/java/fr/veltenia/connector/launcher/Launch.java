package fr.veltenia.connector.launcher;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Launch implements HasFinish{

	UpdateControler updateControler = new UpdateControler();
	
	public static void main(String[] args) throws Exception {
		Launch launch = new Launch();
		launch.lauchApplication();
	}

	public void lauchApplication() throws Exception {
		//do update check, and launch my method after finally getting the last jar version in the folder
		updateControler.downloadNewVersionAndnotifyDownloadEnd(this);
	}

	/**
	 * Loads all jars in a folder into a new classloader
	 * 
	 * @param jarLocationFolder
	 * @return new classloader
	 * @throws IOException
	 */
	static ClassLoader loadJarsInFolder(String jarLocationFolder)
			throws IOException {
		File folder = new File(jarLocationFolder);

		FileFilter jarFileFilter = new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().toLowerCase().endsWith(".jar");
			}
		};
		ArrayList<URL> libs = new ArrayList<URL>();
		for (File f : folder.listFiles(jarFileFilter)) {
			System.out.println("Loading " + f.getPath());
			libs.add(toURLFile(f));
		}

		return new URLClassLoader(libs.toArray(new URL[0]),
				ClassLoader.getSystemClassLoader());
	}

	/**
	 * Convert file to URL
	 * 
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public static URL toURLFile(File f) throws IOException {
		return f.toURI().toURL();
	}

	static void launchVeltenia(ClassLoader classLoader)
			throws ClassNotFoundException, IllegalAccessException,
			InvocationTargetException {

		Class<?> connectorLauncher = classLoader
				.loadClass("fr.veltenia.connector.ConnectorLauncher");
		for (Method m : connectorLauncher.getMethods()) {
			if (m.getName().equalsIgnoreCase("main")) {
				m.invoke(connectorLauncher,new Object[]{new String[]{"production"}});
			}
		}
	}

	/**
	 * Action executed once the latest program version is available locally
	 * @throws Exception 
	 */

	@Override
	public void onFinish() throws Exception {
		ClassLoader classLoader = loadJarsInFolder(updateControler.getActualVersionFolder());
		launchVeltenia(classLoader);
	}
}
