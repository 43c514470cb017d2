/*
 * Callback run when the update step ends, with or without a download.
 */
package fr.veltenia.connector.launcher;

public interface HasFinish {

	void onFinish() throws Exception;
	
}
