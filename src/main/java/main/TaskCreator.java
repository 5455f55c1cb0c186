/*
 * Reads "name|url" category lines from categories.txt. For each category it fetches every search
 * result page, collects the data-asin values and posts them, joined with "|", to the task server's
 * add endpoint. Before each page is fetched, the category index and page number are saved to
 * taskcreator.txt. A restart then resumes at that category and page, since readProperties runs
 * before the loop.
 */
package main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.UserAgent;

import utils.FileUtils;

public class TaskCreator {


	private static String INPUT_FILE  = "./categories.txt";
	private static String CONFIG_FILE = "./taskcreator.txt";

	/**
	 * These defaults, category 0 and page 1, stay in effect when the config file cannot be read.
	 */
	private static    int START_INDEX = 0;
	private static    int START_PAGE  = 1;
	
	
	public static void main(String[] args) {
		
		readProperties();
		
		List<String> categories = FileUtils.getAllLine(INPUT_FILE);
		
		// Lines without a "|" are skipped, and so is "name|", because split drops trailing empty
		// strings.
		for (int i = START_INDEX; i < categories.size(); i++) {
			String[] splits = categories.get(i).split("[|]");
			if (splits.length > 1) {
				String name = splits[0];
				String url  = splits[1];
				
				System.out.print("parse "  + name + "(index=" + i + ")");
				
				// Only the resumed category starts at the saved page; every later category starts
				// at page 1.
				if (i == START_INDEX) {
					parseCategory(i, categories.size(), name, url, START_PAGE);
				}
				else {
					parseCategory(i, categories.size(), name, url, 1);
				}
			}
		}
		
		
	}


	private static void readProperties() {

		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream(CONFIG_FILE);
			prop.load(input);
			// If the file exists, both keys must be present, because Integer.parseInt(null) throws
			// an unchecked exception that ends main.
			START_INDEX = Integer.parseInt(prop.getProperty("START_INDEX"));
			START_PAGE  = Integer.parseInt(prop.getProperty("START_PAGE"));
			
		} catch (IOException ex) {
			ex.printStackTrace();
			
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Overwrites the config file with both keys on every call.
	 */
	private static void writeProperties(int startIndex, int startPage) {

		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(CONFIG_FILE);
			prop.setProperty("START_INDEX", String.valueOf(startIndex));
			prop.setProperty("START_PAGE", String.valueOf(startPage));
			prop.store(output, null);

		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * The first addPage call both posts the codes of startPage and returns the page count.
	 * Example: startPage 3 with maxPage 5 fetches page 3, then pages 4 and 5. If startPage is past
	 * maxPage, the loop does not run.
	 */
	private static void parseCategory(int index, int categoryAmount, String name, String url, int startPage) {
		writeProperties(index, startPage);

		int maxPage = addPage(url + "&page=" + startPage);
		System.out.println(" maxpage = " + maxPage);

		for (int i = startPage + 1; i <= maxPage; i++) {
			System.out.print("page: " + i + "/" + maxPage + " category:" + index + "/" + categoryAmount + "  -  ");
			
			// Saved before the fetch, so a crash during this page fetches it again on restart.
			writeProperties(index, i);
			addPage(url + "&page=" + i);
		}
	}
	
	
	private static int addPage(String url) {
		
		Document doc = null;
		Elements results = null;
		
		boolean isDone = false;
		
		// Retries with 10-minute waits until the page loads and has a resultsCol element, since a
		// missing one throws and is caught here.
		while (!isDone) {
			try {
				doc = Jsoup.connect(url).header("User-Agent", UserAgent.createUserAgent()).get();
				results = doc.getElementById("resultsCol").getElementsByTag("li");
				isDone = true;
				
			} catch (Exception ex) {
				System.out.println("ERROR: Parse page, try to sleep");
				sleep(60 * 10);
			}
		}
		sleep();
		
		String asins = "";

		for (int i = 0; i < results.size(); i++) {
			Element result = results.get(i);
			
			// Results without data-asin are skipped; three coded results give "A|B|C".
			if (result.hasAttr("data-asin")) {
				String asin = result.attr("data-asin");	
				
				if (!asins.isEmpty()) {
					asins += "|";
				}
				
				asins += asin;
			}
		}

		JSONObject body = new JSONObject();
		// Posted even when no codes were found, in which case the value is an empty string.
		body.put("asins", asins);

		HttpPost request = new HttpPost(System.getProperty("taskserver", "http://taskserver.example") + "/amazon/clone/task/add"); 

		StringEntity entity = new StringEntity(body.toString(), "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

		request.setHeader("Accept", "application/json");
		request.setEntity(entity);

		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 300000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 300000);

		try {
			StringBuilder sb = new StringBuilder();
			response = httpClient.execute(request);

			InputStream in = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line = null;
			while ( (line = reader.readLine()) != null) {
				sb.append(line);
			}

			// The reply is only printed; its status is not checked and a failed post does not stop
			// the crawl.
			System.out.println(sb.toString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		int maxPage = 1;

		// the last span that parses as a number is the highest page; a single page has no pagination
		Element pagination = doc.getElementById("pagn");
		Elements pageSpan = pagination == null ? new Elements() : pagination.getElementsByTag("span");
		// Scans the spans from the last one backward; a span whose text is not a number throws and
		// is passed over. If no span parses, maxPage stays 1.
		for (int i = pageSpan.size() - 1 ; i >= 0; i--) {
			
			boolean hasError = false;
			try {
				maxPage = Integer.parseInt(pageSpan.get(i).text().trim());
			} catch (Exception ex) {
				hasError = true;
			}
			if (!hasError) {
				break;
			}
		}
		return maxPage;
	}

	private static void sleep() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {}
	}

	/**
	 * The argument is in seconds; 600 becomes 600000 ms.
	 */
	private static void sleep(int second) {
		try {
			Thread.sleep(1000 * second);
		} catch (Exception e) {}
	}
}
