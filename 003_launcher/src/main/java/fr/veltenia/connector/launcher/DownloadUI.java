/*
 * Shows download progress in a window: a padded panel with two 0 to 100 progress bars above a
 * read-only scrolling log. DownloadTask writes the globalPogress and partialPogress fields and
 * then calls setProgress. The resulting "progress" event reaches propertyChange, which copies both
 * fields into the bars. createAndShowGUI runs on the event thread and returns the panel so the
 * caller can register it as that listener.
 */
package fr.veltenia.connector.launcher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DownloadUI extends JPanel implements
		PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private JProgressBar progressGlobalBar;
	private JProgressBar progressPartialBar;
	private JTextArea taskOutput;
	/**
	 * Written from the worker thread by DownloadTask and read only in propertyChange, so a new
	 * value appears on the bars with the next progress event.
	 */
	int globalPogress = 0;
	int partialPogress = 0;

	public DownloadUI() {
		super(new BorderLayout());

		progressGlobalBar = new JProgressBar(0, 100);
		progressGlobalBar.setValue(0);
		progressGlobalBar.setStringPainted(true);

		progressPartialBar = new JProgressBar(0, 100);
		progressPartialBar.setValue(0);
		progressPartialBar.setStringPainted(true);
		
		taskOutput = new JTextArea(5, 20);
		taskOutput.setMargin(new Insets(5, 5, 5, 5));
		taskOutput.setEditable(false);

		JPanel panel = new JPanel();
		panel.add(progressGlobalBar);
		panel.add(progressPartialBar);

		add(panel, BorderLayout.PAGE_START);
		add(new JScrollPane(taskOutput), BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		taskOutput.append("Demarrage du telechargement dune nouvelle version Brightvault\n");
		taskOutput
				.append("Merci de patienter, le t\u00e9l\u00e9chargement peut durer plusieurs minutes\n");
	}

	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
			progressGlobalBar.setValue(globalPogress);
			progressPartialBar.setValue(partialPogress);
			
			progressGlobalBar.getParent().validate();//force the panel to lay out again immediately
		}
	}

	static public DownloadUI createAndShowGUI(JFrame frame) {
		DownloadUI newContentPane = new DownloadUI();
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		// Display the window.
		frame.pack();
		// pack first computes the preferred size, then setSize replaces it with a fixed 500 by 500
		// window.
		frame.setSize(500, 500);
		frame.setVisible(true);
		return newContentPane;

	}
}
