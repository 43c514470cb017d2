package fr.veltenia.connector.ui;

/**
 * The Enum Mode.
 */
public enum Mode {

    /** The searching server. */
    SEARCHING_SERVER,
    /** The connected. */
    CONNECTED,
    /** The error. */
    ERROR,
    /** The starting. */
    STARTING,
    /** The started. */
    STARTED;
}
