package fr.veltenia.connector.ui;

/**
 * The Interface IExitActionListener.
 */
public interface IExitActionListener {

    /**
     * On exit demand.
     */
    void onExitDemand();
}
