/*
 * Stand-in for the three hosts that the programs talk to, all served on one loopback port:
 * the shop (category and search pages under /s, product pages under /dp/ASIN, built from a catalog file),
 * the task server (/amazon/clone/task/add and /amazon/clone/task/request) and
 * the item server (/support/xitem, which appends each posted item to items.txt in the working folder
 * and refuses an item whose accessKey is there already).
 * It is not the real shop or servers, only a small replacement so that the programs can run here.
 * Start: java stubs/StandInServer.java PORT stubs/catalog.txt
 * Catalog: one product a line, ASIN|category path from the root, names joined by '>'|title|features joined by ';'
 * |price|rank|image URLs joined by ' '|description (optional).
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	private static int PAGE_SIZE = 3;
	private static String ITEM_FILE = "./items.txt";

	private static List<String[]> PRODUCTS = new ArrayList<>();
	private static Map<String, String> CATEGORY_IDS = new LinkedHashMap<>();
	private static Deque<String> QUEUE = new ArrayDeque<>();
	public static Set<String> QUEUED = Collections.synchronizedSet(new LinkedHashSet<>());
	public static List<String> DONES = Collections.synchronizedList(new ArrayList<>());
	private static List<String> ERRORS = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			String[] product = line.split("[|]", -1);
			PRODUCTS.add(product);
			String path = "";
			for (String name : product[1].split(">")) {
				path = path.isEmpty() ? name : path + ">" + name;
				if (!CATEGORY_IDS.containsKey(path)) {
					CATEGORY_IDS.put(path, path.contains(">") ? String.valueOf(CATEGORY_IDS.size()) : "3210981");
				}
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/s", StandInServer::category);
		server.createContext("/dp/", StandInServer::product);
		server.createContext("/amazon/clone/task/add", StandInServer::addTask);
		server.createContext("/amazon/clone/task/request", StandInServer::requestTask);
		server.createContext("/support/xitem", StandInServer::item);
		server.start();
		System.out.println("stand-in listening on http://localhost:" + args[0]);
	}

	private static void category(HttpExchange exchange) throws IOException {
		String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
		Matcher id = Pattern.compile("rh=[^&]*?n:(\\d+)").matcher(query);
		Matcher page = Pattern.compile("page=(\\d+)").matcher(query);
		String wanted = id.find() ? id.group(1) : "";
		String path = null;
		for (Map.Entry<String, String> category : CATEGORY_IDS.entrySet()) {
			if (category.getValue().equals(wanted)) {
				path = category.getKey();
			}
		}
		if (path == null) {
			answer(exchange, 404, "text/html", "no such category");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><div class=\"categoryRefinementsSection\"><ul>");
		for (Map.Entry<String, String> category : CATEGORY_IDS.entrySet()) {
			String child = category.getKey();
			if (child.startsWith(path + ">") && child.indexOf('>', path.length() + 1) == -1) {
				html.append("<li><a href=\"/s?rh=n%3A" + category.getValue() + "\">" + child.substring(path.length() + 1) + "</a></li>");
			}
		}
		if (html.indexOf("<li>") == -1) {
			html.append("<li><strong>" + path.substring(path.lastIndexOf('>') + 1) + "</strong></li>");
		}
		html.append("</ul></div><div id=\"resultsCol\"><ul>");
		List<String[]> products = new ArrayList<>();
		for (String[] product : PRODUCTS) {
			if (product[1].equals(path) || product[1].startsWith(path + ">")) {
				products.add(product);
			}
		}
		int first = ((page.find() ? Integer.parseInt(page.group(1)) : 1) - 1) * PAGE_SIZE;
		for (int i = Math.max(first, 0); i < Math.min(first + PAGE_SIZE, products.size()); i++) {
			html.append("<li data-asin=\"" + products.get(i)[0] + "\">" + products.get(i)[2] + "</li>");
		}
		html.append("</ul></div>");
		if (products.size() > PAGE_SIZE) {
			html.append("<div id=\"pagn\">");
			for (int i = 1; (i - 1) * PAGE_SIZE < products.size(); i++) {
				html.append("<span>" + i + "</span>");
			}
			html.append("</div>");
		}
		answer(exchange, 200, "text/html", html.append("</body></html>").toString());
	}

	private static void product(HttpExchange exchange) throws IOException {
		String asin = exchange.getRequestURI().getPath().substring("/dp/".length());
		for (String[] product : PRODUCTS) {
			if (product[0].equals(asin)) {
				String[] path = product[1].split(">");
				String rank = String.format(Locale.ROOT, "%,d位", Integer.parseInt(product[5]));
				StringBuilder html = new StringBuilder("<html><body><span id=\"productTitle\"> " + product[2] + " </span><div id=\"feature-bullets\"><ul>");
				for (String feature : product[3].split(";")) {
					html.append("<li><span>" + feature + "</span></li>");
				}
				html.append("</ul></div>");
				if (product.length > 7 && !product[7].isEmpty()) {
					html.append("<div id=\"productDescription\"><p>" + product[7] + "</p></div>");
				}
				html.append("<div id=\"detail_bullets_id\"><ul><li><b>ASIN:</b> " + asin + "</li><li><b>Amazon 売れ筋ランキング:</b> " + path[0] + " - "
						+ rank + "<ul><li><span>" + rank + "</span> " + path[path.length - 1] + "</li></ul></li></ul></div>");
				html.append("<div id=\"wayfinding-breadcrumbs_container\"><ul>");
				for (int i = 0; i < path.length; i++) {
					html.append(i > 0 ? "<li><span>›</span></li>" : "").append("<li><a href=\"#\">" + path[i] + "</a></li>");
				}
				html.append("</ul></div><span id=\"priceblock_ourprice\">" + String.format(Locale.ROOT, "￥ %,d", Long.parseLong(product[4])) + "</span>");
				html.append("<script>function imageBlock() { var data = { \"colorImages\": { \"initial\": [");
				for (String image : product[6].split(" ")) {
					html.append("{\"hiRes\":\"" + image + "\",\"large\":\"" + image + "\"},");
				}
				answer(exchange, 200, "text/html", html.append("] } }; return data; }</script></body></html>").toString());
				return;
			}
		}
		answer(exchange, 404, "text/html", "no such product");
	}

	private static void addTask(HttpExchange exchange) throws IOException {
		int added = 0;
		for (String asin : field(read(exchange), "asins").split("[|]")) {
			if (!asin.isEmpty() && QUEUED.add(asin)) {
				QUEUE.add(asin);
				added++;
			}
		}
		answer(exchange, 200, "application/json", "{\"added\":" + added + "}");
	}

	private static void requestTask(HttpExchange exchange) throws IOException {
		String body = read(exchange);
		record(DONES, "done", field(body, "dones"));
		record(ERRORS, "error", field(body, "errors"));
		Matcher number = Pattern.compile("number=(\\d+)").matcher(exchange.getRequestURI().getQuery());
		int amount = number.find() ? Integer.parseInt(number.group(1)) : 1;
		List<String> asins = new ArrayList<>();
		while (asins.size() < amount && !QUEUE.isEmpty()) {
			asins.add(QUEUE.poll());
		}
		answer(exchange, 200, "text/plain", String.join("|", asins));
	}

	private static void item(HttpExchange exchange) throws IOException {
		String body = read(exchange);
		if (Files.exists(Paths.get(ITEM_FILE))) {
			for (String posted : Files.readAllLines(Paths.get(ITEM_FILE), StandardCharsets.UTF_8)) {
				if (field(posted, "accessKey").equals(field(body, "accessKey"))) {
					answer(exchange, 409, "application/json", "{\"status\":\"already posted\"}");
					return;
				}
			}
		}
		Files.write(Paths.get(ITEM_FILE), (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("item posted: " + field(body, "accessKey"));
		answer(exchange, 200, "application/json", "{\"status\":\"ok\"}");
	}

	private static void record(List<String> list, String kind, String asins) {
		for (String asin : asins.split("[|]")) {
			if (!asin.isEmpty()) {
				list.add(asin);
				System.out.println("task " + kind + ": " + asin);
			}
		}
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String field(String json, String key) {
		Matcher value = Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return value.find() ? value.group(1) : "";
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, 0);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

}
