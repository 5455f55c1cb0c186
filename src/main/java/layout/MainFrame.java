/*
 * Builds a fixed-size, non-resizable 500x500 window that has a "Log:" label over a bordered text
 * area. It also exposes a static addLog that keeps the area to a rolling tail of recent lines. The
 * text area is held in a static field, so a MainFrame must be constructed before addLog is called.
 */
package layout;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every call to the static addLog; it points to the text area of the most recently
	 * constructed frame.
	 */
	private static JTextArea log;

	public MainFrame(String title) {
		super();
		// With no layout manager, the setBounds calls below are absolute pixel positions, and they
		// only fit because the window size is fixed.
		setLayout(null);
		setTitle(title);
		setSize(500, 500);

		JLabel logLabel = new JLabel("Log:");
		logLabel.setBounds(10, 10, 480, 30);
		add(logLabel);

		log = new JTextArea();
		log.setBounds(10, 40, 480, 430);
		log.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		add(log);

		setResizable(false);
	}


	public static void addLog(String line) {

		int logMaxLine = 20;

		// keep only the last logMaxLine lines, then append the new one
		String[] lines = log.getText().split(System.lineSeparator());
		int startIndex = 0;
		if (lines.length >= logMaxLine) {
			startIndex = lines.length - logMaxLine;
		}

		StringBuilder newLogContent = new StringBuilder();

		for (int i = startIndex; i < lines.length; i++) {
			newLogContent.append(lines[i]);
			newLogContent.append(System.lineSeparator());
		}

		newLogContent.append(line);
		log.setText(newLogContent.toString());
	}
}
