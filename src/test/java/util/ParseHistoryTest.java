/*
 * Deletes history.txt, then checks that two ParseHistory.add calls create the file and write each
 * ASIN on its own line, in call order.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ParseHistoryTest {

	@Test
	public void firstAddCreatesTheHistoryFile() throws Exception {
		Files.deleteIfExists(Paths.get("history.txt"));
		ParseHistory.add("B0FIRST001");
		ParseHistory.add("B0SECOND01");
		assertEquals(Arrays.asList("B0FIRST001", "B0SECOND01"), Files.readAllLines(Paths.get("history.txt")));
	}

}
