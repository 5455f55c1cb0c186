package layout;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.Test;

import util.Logger;

public class MainFrameTest {

	@Test
	public void layoutLogKeepsOnlyItsLastLines() {
		MainFrame frame = new MainFrame("test");
		Logger.setType("layout");
		StringBuilder expected = new StringBuilder();
		for (int i = 1; i <= 30; i++) {
			Logger.log("line " + i);
			if (i >= 10) {
				expected.append(i > 10 ? System.lineSeparator() : "").append("line " + i);
			}
		}
		assertEquals(expected.toString(), ((JTextArea) frame.getContentPane().getComponent(1)).getText());
	}

}
