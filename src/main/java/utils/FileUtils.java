/*
 * Static helpers for reading text files as UTF-8 (as a list of lines or one string), overwriting a
 * file with UTF-8 text, and adjusting path separators. Read and write errors are printed, not
 * thrown, so callers get partial or empty results.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	// get file path (convert relative to absolute)
	public static String getFilePath(String filePath) {
		// The backslash separator is used on every OS, not only Windows.
		return System.getProperty("user.dir") + "\\" + filePath;
	}

	public static List<String> getAllLine(String filePath) {
		List<String> lines = new ArrayList<>();
		// A missing or unreadable file prints a stack trace and returns the lines read so far,
		// possibly an empty list.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				lines.add(sCurrentLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public static String fileToString(String filePath) {
		StringBuilder strBuilder = new StringBuilder();
		// Every line, the last included, is followed by the platform line separator, so the
		// original line endings are normalized.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				strBuilder.append(sCurrentLine);
				strBuilder.append(System.lineSeparator());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strBuilder.toString();
	}

	public static void exportToFile(String filePath, String content) {
		System.out.println("exportToFile: " + filePath);
		try {
			File file = new File(filePath);
			// Overwrites the file in UTF-8, as the readers in this class decode.
			// If write throws, the writer is not closed.
			Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF8");
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read once at class load; any OS name containing "win" switches to backslashes.
	 */
	private static String OS = (System.getProperty("os.name")).toLowerCase();
	public static String convertFilePath(String filePath) {
		if (OS.indexOf("win") != -1) {
			return filePath.replace("/", "\\");
		} else {
			return filePath.replace("\\", "/");
		}
	}
	
}
