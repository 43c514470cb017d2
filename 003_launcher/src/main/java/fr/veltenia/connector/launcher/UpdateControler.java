/*
 * Keeps the latest application version in a folder under the user's home and decides which folder
 * gets launched. downloadNewVersionAndnotifyDownloadEnd compares version.txt with the server's
 * answer. It either calls the HasFinish callback at once or starts DownloadTask, a SwingWorker
 * that fetches a file list and each listed file into a folder named after the version. Only a
 * complete download makes done() record the new version, so getActualVersionFolder keeps the old
 * folder after a failure.
 */
package fr.veltenia.connector.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class UpdateControler {

	private static final String USER_HOME_PATH = System.getProperty("user.home");
	public static final String VELTENIA_CONFIG_FILE_FOLDER_PATH = USER_HOME_PATH+File.separator+".veltenia";
	private static final String VELTENIA_VERSION_FILE = VELTENIA_CONFIG_FILE_FOLDER_PATH+File.separator+"version.txt";
	public static final String DOWNLOAD_URL="https://updates.example/tools/";
	public static final String VERSION_URL = "https://updates.example/tools/version";
	
	/**
	 * Shared by downloadVersioninFolder, which shows the progress panel in it, and done(), which
	 * disposes it before the callback runs.
	 */
	JFrame frame = new JFrame("Download Brightvault nouvelle version");
	
	public boolean downloadNewVersionAndnotifyDownloadEnd(HasFinish finish) throws Exception {
		File filefirstRunSignal = new File(VELTENIA_CONFIG_FILE_FOLDER_PATH+File.separator+"firstRun");
		
		// First run means version.txt is missing. Writing "0" there makes any server version other
		// than 0 trigger a download.
		if(firstRun()){
			//create folder, if it not exist
			new File(VELTENIA_CONFIG_FILE_FOLDER_PATH).mkdirs();
			setVersion("0");
			filefirstRunSignal.createNewFile();
			
		}else if(filefirstRunSignal.exists()){
			filefirstRunSignal.delete();
		}
		boolean hasNewVersion = hasNewVersion();
		if (hasNewVersion){
		    String newVersion= getNewVersion();
		    downloadVersioninFolder(newVersion,finish);
		}else{
			finish.onFinish();
		}
        return hasNewVersion;
	}
	
	
	private boolean firstRun() {
		return !(new File(VELTENIA_VERSION_FILE).exists());
	}


	public String getActualVersionFolder() throws IOException{
		return VELTENIA_CONFIG_FILE_FOLDER_PATH+File.separator+getVersion();
	}
	

	void downloadVersioninFolder(final String newVersion, HasFinish finish) throws Exception {	
		
		Runnable downLoadRunnable = new Runnable() {
		        public void run() {
		        	DownloadUI ui = DownloadUI.createAndShowGUI(frame);
		        	
		        	DownloadTask task = new DownloadTask(newVersion,ui,finish);
		        	task.addPropertyChangeListener(ui);
	        		task.execute();
		        }
		    };
		// invokeAndWait builds the window on the event thread and returns once the worker has
		// started, not when the download ends; done() calls onFinish later.
		SwingUtilities.invokeAndWait(downLoadRunnable);
	}
	
	public class DownloadTask extends SwingWorker<Void, Void> {
		
        private String newVersion;
        private boolean downloadFail=true;
        public int partialPogress=0;
        public int globalPogress=0;
        private DownloadUI ui;
		final HasFinish finish;
        
        public DownloadTask(String newVersion, DownloadUI ui, HasFinish finish) {
        	this.newVersion = newVersion;
        	this.ui = ui;
        	this.finish = finish;
		}

        
        public void setDownloadPartialProgress(int progress){
        	ui.partialPogress= progress;
        	// SwingWorker.setProgress rejects values outside 0 to 100 and fires "progress" only
        	// when the value changes. The clamp avoids the exception, while the UI field keeps the
        	// raw value.
        	this.setProgress(Math.max(Math.min(progress, 100), 0));
        }
        
        public void setDownloadGloablProgress(int progress){
        	ui.globalPogress= progress;
        	this.setProgress(Math.max(Math.min(progress, 100), 0));
        }
       
        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() throws Exception{
        	try {
        		int progress=0;
	            File newVersionFolder = resolveInside(new File(VELTENIA_CONFIG_FILE_FOLDER_PATH), newVersion);
				if(newVersionFolder.exists()){
					newVersionFolder.delete();
				}	
				newVersionFolder.mkdirs();
				File versionFileList = File.createTempFile("versionFileList", "txt");
				RequestUtils.downloadUrl(DOWNLOAD_URL+newVersion+"/versionfilelist", versionFileList);
				List<String> fileNames = readLines(versionFileList);
				RequestUtils.setAvancementWorker(this);
				int numFile=1;
				
				for(String fileName:fileNames){
					// A skipped war entry still counts toward numFile, so the global bar reaches
					// 100 on the last list entry.
					if(!fileName.endsWith(".war")){// war files are not downloaded
						File newFile = resolveInside(newVersionFolder, fileName);
						RequestUtils.downloadUrl(DOWNLOAD_URL+newVersion+"/"+fileName, newFile);
					}
					
					// With 3 entries the steps are 100*1/3=33, then 66, then 100. An empty list
					// skips the loop, so there is no division by zero.
					progress = 100 * numFile/fileNames.size();
					
					setDownloadGloablProgress(Math.min(progress, 100));
					numFile++;
				}
				
	            // Reached only after every download in the loop returned; any exception leaves
	            // downloadFail true for done().
	            downloadFail=false;

	           
	            return null;
			} catch (Exception e) {
				e.printStackTrace();
				downloadFail=true;
				throw e;
			}
        }
		
        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done() {
        	try {
				if(!downloadFail){
					setVersion(newVersion);
				}
				// after a failed download the version in place is launched, and the next start tries again
				frame.dispose();
				// Runs on the event thread after the frame is gone; its exceptions are printed,
				// not rethrown.
				finish.onFinish();
        	
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

  

	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		// Canonical paths resolve "..", so a name like ../x lands outside base and is rejected.
		// The appended separator keeps a sibling folder such as base2 from matching the prefix.
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid path: " + name);
		}
		return target;
	}

	static void setVersion(String version ) throws FileNotFoundException {	
		PrintWriter out = new PrintWriter(VELTENIA_VERSION_FILE);
		out.println(version);
		out.close();
	}
	
	/**
	 * slurp trims the text, so the newline that println adds in setVersion is dropped and a stored
	 * 1.2 equals the server's 1.2. A missing file makes FileReader throw FileNotFoundException.
	 */
	static String getVersion() throws IOException {	
		return slurp(new File(VELTENIA_VERSION_FILE));
	}
	
	private boolean hasNewVersion() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, IOException {
		String actualVersion = getVersion();
		String newVersion = getNewVersion();
		boolean newVersionDetected=false;
		// Only a non-null server version that differs from the installed one, ignoring case,
		// counts as new; for example, 1.2 against 1.3 gives true.
		if (actualVersion==null){
			setVersion(newVersion);
		}else if(newVersion!=null && !actualVersion.equalsIgnoreCase(newVersion)){
			newVersionDetected=true;
		}
		return newVersionDetected;
	}


	static String getNewVersion() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException {
		return RequestUtils.sendrequest(VERSION_URL);
	}

	 public static File getJarFile() throws URISyntaxException {
	        CodeSource codeSource = UpdateControler.class.getProtectionDomain().getCodeSource();
	        return new File(codeSource.getLocation().toURI().getPath());
	     
	 }
	 
	 
	public static List<String> readLines(File file) throws Exception {
		if(!file.exists()){
			return new ArrayList<String>();
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		List<String> results = new ArrayList<String>();
		try {
			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				results.add(line);
			}
		} finally {
			reader.close();
		}
		return results;
	}

	public static String slurp(File file) throws IOException {
		StringBuilder result = new StringBuilder();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			char[] buf = new char[1024];
			int r = 0;
			while ((r = reader.read(buf)) != -1) {
				result.append(buf, 0, r);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return result.toString().trim();
	}
}
