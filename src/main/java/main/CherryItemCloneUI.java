/*
 * Opens the log window, then runs Main.start on its own thread so that main can return while the
 * endless work loop keeps going.
 */
package main;

import javax.swing.JFrame;

import layout.MainFrame;

import util.Logger;

public class CherryItemCloneUI {
	
	public static void main(String[] args) {
		MainFrame frame = new MainFrame("Amazon item cloner");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		Logger.setType("layout");

		new Thread(() -> {
			Main.start();
		}).start();

	}

}
