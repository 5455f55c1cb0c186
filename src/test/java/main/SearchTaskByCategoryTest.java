/*
 * Captures System.out as UTF-8 while SearchTaskByCategory.main runs, and expects only ヘッドホン and
 * スピーカー, each printed as name|search URL on its own line; the finally block restores the console
 * even if main throws.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.StandInServer;

public class SearchTaskByCategoryTest {

	@Test
	public void printsSmallestCategoriesFromAudioOn() throws Exception {
		StandInServer.main(new String[] { System.getProperty("port"), System.getProperty("catalog") });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SearchTaskByCategory.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String host = System.getProperty("amazon");
		assertEquals("ヘッドホン|" + host + "/s?rh=n%3A3\nスピーカー|" + host + "/s?rh=n%3A4\n", out.toString("UTF-8"));
	}

}
