/*
 * Serves hand-built product pages from an HttpServer on the configured loopback port and checks
 * what AmazonParser.parse makes of a price range, of image lists and of a page without
 * breadcrumbs.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import entities.Item;
import main.Main;

public class AmazonParserTest {

	private static String BREADCRUMBS = "<div id=\"wayfinding-breadcrumbs_container\"><ul><li>家電＆カメラ</li></ul></div>";
	private static Map<String, String> PAGES = new HashMap<>();

	@BeforeClass
	public static void serve() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getProperty("port"))), 0);
		server.createContext("/dp/", exchange -> {
			// substring(4) strips "/dp/" to get the ASIN key; if a page was not put in PAGES
			// first, get returns null and the handler throws.
			byte[] page = PAGES.get(exchange.getRequestURI().getPath().substring(4)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	private static Item parse(String asin, String breadcrumbs, String price, String images) {
		// Wraps the given breadcrumbs, price and image entries in a page that has a title and
		// empty feature and detail blocks, and keys it by ASIN so that each test's page stays
		// separate.
		PAGES.put(asin, "<html><body><span id=\"productTitle\">T</span><div id=\"feature-bullets\"></div><div id=\"detail_bullets_id\"></div>" + breadcrumbs
				+ "<span id=\"priceblock_ourprice\">" + price + "</span><script>var data = {" + images + "}; return data;</script></body></html>");
		return AmazonParser.parse(asin);
	}

	@Test
	public void priceRangeGivesLowerBoundAndOtherPrice() {
		Item item = parse("RANGE", BREADCRUMBS, "￥ 1,200 - ￥ 1,500", "\"hiRes\":\"h1\"");
		assertEquals("1200", item.getPrice());
		assertTrue(item.isHasOtherPrice());
	}

	@Test
	public void imagesSwitchToLargeOnNullHiResAndKeepFour() {
		// The first entry's null hiRes switches both entries to their large URLs, even the second
		// entry whose hiRes is set; five hiRes values keep only the first four.
		assertEquals("l1|l2", parse("LARGE", BREADCRUMBS, "￥ 100", "\"hiRes\":null,\"large\":\"l1\"},{\"hiRes\":\"h2\",\"large\":\"l2\"").getImageUrls());
		assertEquals("h1|h2|h3|h4", parse("FIVE", BREADCRUMBS, "￥ 100", "\"hiRes\":\"h1\",\"hiRes\":\"h2\",\"hiRes\":\"h3\",\"hiRes\":\"h4\",\"hiRes\":\"h5\"").getImageUrls());
	}

	@Test
	public void pageWithoutBreadcrumbsIsAnError() {
		// A failed parse shows as a null result plus the ASIN added to Main.ERROR_LIST.
		assertNull(parse("NOCRUMBS", "", "￥ 100", "\"hiRes\":\"h1\""));
		assertTrue(Main.ERROR_LIST.contains("NOCRUMBS"));
	}

}
