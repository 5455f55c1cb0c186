package util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a record of processed ASINs both in memory and in an append-only text file with one ASIN
 * per line.
 */
public class ParseHistory {

	private static String HISTORY_FILE = "./history.txt";
	private static Set<String> HISTORY = new HashSet<>();

	/**
	 * Adds to any entries already in memory and never clears them. A missing or unreadable file
	 * only prints a stack trace, so the history starts empty.
	 */
	public static void load() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(HISTORY_FILE), "UTF8"))) {
			String asin;
			while ((asin = br.readLine()) != null) {
				HISTORY.add(asin);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isParsed(String asin){
		return HISTORY.contains(asin);
	}

	/**
	 * Appends to history.txt, creating it on the first add. The bytes use the platform default
	 * charset, while load reads them as UTF-8.
	 */
	public static void add(String asin) {
		HISTORY.add(asin);
		try {
			Files.write(Paths.get(HISTORY_FILE), (asin + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
