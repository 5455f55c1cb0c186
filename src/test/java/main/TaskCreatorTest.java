/*
 * Runs TaskCreator.main twice over one categories.txt, each time with a start index and a start
 * page in taskcreator.txt, and checks the ASINs queued on the server and the position saved
 * afterwards.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import stubs.StandInServer;

public class TaskCreatorTest {

	@Test
	public void queuesEveryPageOfEachCategoryAndResumesWhereItStopped() throws Exception {
		StandInServer.main(new String[] { System.getProperty("port"), System.getProperty("catalog") });
		String host = System.getProperty("amazon");
		Files.write(Paths.get("categories.txt"), ("not a category\nスピーカー|" + host + "/s?rh=n%3A4\nヘッドホン|" + host + "/s?rh=n%3A3\n").getBytes(StandardCharsets.UTF_8));

		// Index 2 counts the unparsable first line, so it selects ヘッドホン, and page 2 of three-item
		// pages holds only B0HEADPH04.
		Files.write(Paths.get("taskcreator.txt"), "START_INDEX=2\nSTART_PAGE=2\n".getBytes());
		TaskCreator.main(new String[0]);
		assertEquals(Arrays.asList("B0HEADPH04"), new ArrayList<>(StandInServer.QUEUED));

		Files.write(Paths.get("taskcreator.txt"), "START_INDEX=0\nSTART_PAGE=1\n".getBytes());
		TaskCreator.main(new String[0]);
		// B0HEADPH04 stays first and appears only once because QUEUED is an insertion-ordered set.
		assertEquals(Arrays.asList("B0HEADPH04", "B0SPEAKR01", "B0SPEAKR02", "B0HEADPH01", "B0HEADPH02", "B0HEADPH03"), new ArrayList<>(StandInServer.QUEUED));
		Properties last = new Properties();
		try (FileInputStream in = new FileInputStream("taskcreator.txt")) {
			last.load(in);
		}
		// After a full run the saved index and page mark where the run stopped, here the last
		// category's second page.
		assertEquals("2", last.getProperty("START_INDEX"));
		assertEquals("2", last.getProperty("START_PAGE"));
	}

}
