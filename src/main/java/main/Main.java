/*
 * Runs an endless worker loop. It asks a task server for a "|"-separated batch of item codes,
 * turns each code into an Item with AmazonParser.parse, and posts each one to an item server.
 * Codes posted successfully are collected in DONE_LIST and recorded in ParseHistory. They are
 * reported to the task server with the next request, and the lists are cleared only after that
 * request gets a 2xx answer. Both server hosts come from the system properties itemserver and
 * taskserver.
 */
package main;

import entities.Item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.simple.JSONObject;

import util.Logger;
import util.ParseHistory;

import utils.AmazonParser;

public class Main {

	/**
	 * Resolved once when the class loads, so the itemserver property must be set before Main is
	 * first used.
	 */
	private static String URL            = System.getProperty("itemserver", "http://itemserver.example") + "/support/xitem";
	private static String ACCESS_TOKEN   = "YOUR_ACCESS_TOKEN";
	public static long TOTAL_DONE = 0;
	/**
	 * Codes posted since the last successful task request, joined with "|", for example "A1|B2";
	 * sent as "dones".
	 */
	private static String DONE_LIST = "";
	public static String ERROR_LIST = "";

	/**
	 * Sent as the number query parameter, so it is the batch size asked of the task server.
	 */
	private static int TASK_AMOUNT = 20;


	public static void main(String[] args) {
		start();
	}
	
	/**
	 * Never returns; ParseHistory must be loaded before the first isParsed check in parseItem.
	 */
	public static void start() {

		ParseHistory.load();

		while (true) {
			/**
			 * STEP1: request task from the task server
			 */
			try {
				String newTask = requestTask();
				boolean hasTask = true;

				// requestTask also returns "" on a non-2xx status or an I/O error, so an empty
				// queue and a failed request both lead to the same 10-minute wait.
				if (newTask.trim().isEmpty()) {
					Logger.log("There is no task anymore, try to sleep 10 mins");
					sleep(60 * 10);
					hasTask = false;
				}

				if (hasTask) {
					// The regex "[|]" matches a literal bar; a bare "|" would be an empty
					// alternation and would split between every character.
					String asins[] = newTask.split("[|]");
					Logger.log("Got " + asins.length + " tasks");
					
					for (String asin : asins) {
						asin = asin.trim();
						parseItem(asin);
					}

				}
				
			} catch (Exception ex) {
				// Any runtime exception while parsing or posting abandons the rest of the batch;
				// codes already posted stay in DONE_LIST for the next request.
				Logger.log("ERROR: try to sleep 10 mins");
				sleep(60 * 10);
			}
		}
	}

	
	private static String requestTask() {
		
		JSONObject body = new JSONObject();
		body.put("dones", DONE_LIST);
		body.put("errors", ERROR_LIST);
		
		HttpPost request = new HttpPost(System.getProperty("taskserver", "http://taskserver.example") + "/amazon/clone/task/request?number=" + TASK_AMOUNT); 

		StringEntity entity = new StringEntity(body.toString(), "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

		request.setHeader("Accept", "application/json");
		request.setEntity(entity);

		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Both the read timeout and the connect timeout are 300000 ms, which is 5 minutes.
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

			// On a non-2xx status the lists are left untouched, so the same dones and errors are
			// sent again on the next request.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return "";
			}

			// The lists are cleared only here, after the server has accepted them with a 2xx
			// reply.
			DONE_LIST = "";
			ERROR_LIST = "";

			return sb.toString();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A new client is made for each call, and shutting down its connection manager
			// releases that client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		
		return "";
	}
	
	private static void sleep() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {}
	}

	/**
	 * The argument is in seconds; 600 becomes 600000 ms. An interruption is swallowed and simply
	 * ends the wait early.
	 */
	private static void sleep(int second) {
		try {
			Thread.sleep(1000 * second);
		} catch (Exception e) {}
	}

	
	/**
	 * A null Item or a failed post leaves the code out of DONE_LIST and ParseHistory, so it is
	 * tried again if the task server hands it out later.
	 */
	private static void parseItem(String asin) {
		
		if (ParseHistory.isParsed(asin)) {
			return;
		}
		
		Item item = AmazonParser.parse(asin);
		
		if (item != null) {
			if (postToServer(item)) {
				// The bar goes only between entries, so one code gives "A1" and two give "A1|B2".
				if (DONE_LIST.length() > 0) {
					DONE_LIST += "|";
				}
				DONE_LIST += asin;
				Logger.log("DONE: " + asin);
				TOTAL_DONE++;
				ParseHistory.add(asin);
			}
			else {
				Logger.log("ERROR post to server failse: " + asin);
			}
		}

		// Every code that is not skipped as already parsed is followed by a 1-second pause,
		// whether or not it succeeded.
		sleep();
	}
	
	

	private static boolean postToServer(Item item) {
		
		JSONObject body = new JSONObject();

		body.put("source", "amazon-jp");
		body.put("originUrl", "https://www.amazon.co.jp/dp/" + item.getAsin());
		body.put("accessKey", item.getAsin());
		body.put("title", item.getTitle());
		body.put("description", item.getDescription());
		body.put("infoJson", item.getInformationJson());
		body.put("imageUrls", item.getImageUrls());
		// The price string must be plain digits; otherwise Long.parseLong throws outside the try
		// below, and the exception reaches the catch in start.
		body.put("price", Long.parseLong(item.getPrice()));
		body.put("hasOtherPrice", item.isHasOtherPrice());
		body.put("category1", item.getCategory1());
		body.put("category2", item.getCategory2());
		body.put("category3", item.getCategory3());
		body.put("showStatus", 1);
		body.put("rank", item.getRank());
		
		HttpPost request = new HttpPost(URL); 
		StringBuilder sb = new StringBuilder();

		StringEntity entity = new StringEntity(body.toString(), "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

		request.setHeader("Accept", "application/json");
		request.setHeader("accessToken", ACCESS_TOKEN);
		request.setEntity(entity);

		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 300000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 300000);

		try {
			response = httpClient.execute(request);
			
			InputStream in = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line = null;
			while ( (line = reader.readLine()) != null) {
				sb.append(line);
			}
			// Any 2xx status counts as success, for example 201 / 100 = 2; the body is read but
			// only the status decides the result.
			return response.getStatusLine().getStatusCode() / 100 == 2;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

}
