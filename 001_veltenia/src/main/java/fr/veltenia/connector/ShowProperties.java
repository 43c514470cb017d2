package fr.veltenia.connector;

/**
 * Little class for debugging deployment. It allows to see the all system
 * properties available to connector application
 */
public class ShowProperties {

	public static void main(String[] args) {
		System.getProperties().list(System.out);
	}

}
