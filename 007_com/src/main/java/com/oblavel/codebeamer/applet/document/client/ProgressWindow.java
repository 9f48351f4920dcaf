package com.oblavel.codebeamer.applet.document.client;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A small window in the middle of the screen that tells what the client is doing (e.g. "Loading..."),
 * with a running progress bar.
 */
public class ProgressWindow {

	private final JWindow window = new JWindow();
	private final JLabel label = new JLabel();

	public ProgressWindow() {
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		window.getContentPane().add(panel);
	}

	public void showWindow(final String message) {
		// Runs on the event dispatch thread, so this can be called from any thread. Calls run in
		// the order made, so a hideWindow after a showWindow leaves the window hidden.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				label.setText(message);
				window.pack();
				// pack fits the label, then the width is kept at least 240 pixels so a short
				// message gives no narrow window. The height stays as pack set it.
				window.setSize(Math.max(window.getWidth(), 240), window.getHeight());
				// Null centers the window on the screen.
				window.setLocationRelativeTo(null);
				window.setVisible(true);
			}
		});
	}

	public void hideWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				window.setVisible(false);
			}
		});
	}
}
