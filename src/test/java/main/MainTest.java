/*
 * Runs the full flow against the server that StandInServer.main starts: TaskCreator queues one
 * category's ASINs and Main.start works through them on another thread. Once two done reports
 * arrive, the test checks those reports, history.txt and the posted items.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import stubs.StandInServer;

public class MainTest {

	@Test(timeout = 120000)
	public void postsEachQueuedItemOnceAndReportsOnlyTheAcceptedDone() throws Exception {
		StandInServer.main(new String[] { System.getProperty("port"), System.getProperty("catalog") });
		// B0HEADPH03 is already in items.txt, so the item server refuses it and the expected done
		// list leaves it out.
		Files.write(Paths.get("items.txt"), "{\"accessKey\":\"B0HEADPH03\"}\n".getBytes());
		Files.deleteIfExists(Paths.get("taskcreator.txt"));
		// B0HEADPH01 starts in history.txt and is also missing from the expected done list.
		Files.write(Paths.get("history.txt"), "B0HEADPH01\n".getBytes());
		Files.write(Paths.get("categories.txt"), ("ヘッドホン|" + System.getProperty("amazon") + "/s?rh=n%3A3\n").getBytes(StandardCharsets.UTF_8));
		TaskCreator.main(new String[0]);

		Thread clone = new Thread(Main::start);
		// The thread is a daemon, so a Main.start that never returns cannot keep the JVM alive;
		// the wait below ends only at two reports or at the 120-second timeout.
		clone.setDaemon(true);
		clone.start();
		while (StandInServer.DONES.size() < 2) {
			Thread.sleep(200);
		}

		assertEquals(Arrays.asList("B0HEADPH02", "B0HEADPH04"), new ArrayList<>(StandInServer.DONES));
		assertEquals(Arrays.asList("B0HEADPH01", "B0HEADPH02", "B0HEADPH04"), Files.readAllLines(Paths.get("history.txt")));
		List<String> items = Files.readAllLines(Paths.get("items.txt"), StandardCharsets.UTF_8);
		assertEquals(3, items.size());
		// Entry 0 is the seeded B0HEADPH03, so index 1 is the first newly posted item.
		JSONObject item = (JSONObject) new JSONParser().parse(items.get(1));
		assertEquals("B0HEADPH02", item.get("accessKey"));
		assertEquals("有線ヘッドホン", item.get("title"));
		assertTrue(item.get("description").toString().matches("(?s).* - 密閉型.* - 1.2mケーブル.*スタジオでも使える有線モデルです。.*"));
		assertEquals(3980L, item.get("price"));
		assertEquals(Arrays.asList("家電＆カメラ", "オーディオ", "ヘッドホン"), Arrays.asList(item.get("category1"), item.get("category2"), item.get("category3")));
		assertEquals(1234L, item.get("rank"));
		assertEquals("{\"ASIN:\":\"B0HEADPH02\"}", item.get("infoJson"));
		assertEquals("https://images.example/I/head2.jpg", item.get("imageUrls"));
	}

}
