/*
 * Operations to start or stop a local sync service and run one documents-folder sync.
 */
package fr.veltenia.connector.api;

public interface ISyncFilesApi {
	public String startLocalServer();
	public String stopLocalServer();
	public String startSincronizationInDocumentsFolder();
}
