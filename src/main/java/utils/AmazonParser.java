/*
 * Fetches one product page by ASIN with Jsoup and scrapes the title, feature bullets, description,
 * detail rows, breadcrumb categories, price and image URLs into an Item. Any failure yields null.
 * A running errorIndex records which step was under way, so the single catch can tell a failed
 * fetch or missing title from a later parse failure. The first case backs off for ten minutes; the
 * second appends the ASIN to the shared static Main.ERROR_LIST. Results are reported through
 * Logger.
 */
package utils;

import entities.Item;

import main.Main;

import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.Logger;
import util.UserAgent;

public class AmazonParser {

	/**
	 * Returns a filled Item, or null when a step throws or no image URL is found; exceptions never
	 * escape, because every step runs inside one catch-all.
	 */
	public static Item parse(String asin) {
		Item item = null;
		int errorIndex = 0; // 1=connection, 2=title, 3=features, 4=description, 5=information, 6=category, 7=price, 8=images
		try {
			item = new Item();

			// Each step sets errorIndex before its risky calls, since the value current when an
			// exception is thrown decides how the catch handles it.
			errorIndex = 1;
			// The base URL can be overridden by the system property "amazon"; a connect or HTTP
			// failure lands in the catch with errorIndex 1.
			Document doc = Jsoup.connect(System.getProperty("amazon", "https://www.amazon.co.jp") + "/dp/" + asin).userAgent(UserAgent.createUserAgent()).get();
			item.setAsin(asin);
			errorIndex = 2;
			// A page without productTitle throws NullPointerException here, which the catch treats
			// like a connection failure.
			item.setTitle(doc.getElementById("productTitle").text());

			// features
			StringBuilder features = new StringBuilder();
			errorIndex = 3;
			// A missing feature-bullets block also throws, so such pages end up in the error list
			// instead of being parsed further.
			Elements liFeatures = doc.getElementById("feature-bullets").getElementsByTag("li");
			for (int i = 0; i < liFeatures.size(); i++) {
				features.append(" - " + liFeatures.get(i).text()).append(System.lineSeparator());
			}
			// description
			String descriptionString = null;
			errorIndex = 4;
			// The description block is optional; without it only the features block is stored.
			if (doc.getElementById("productDescription") != null) {
				// xu ly giu nguyen br, ul, li, p
				String descriptionHtml = doc.getElementById("productDescription").html();
				// List items get the same " - " prefix as the feature bullets.
				descriptionHtml = descriptionHtml.replaceAll("<li>", "<li> - ");
				// XUONG_DONG is a marker appended after line-breaking tags so the breaks survive
				// text(), which collapses whitespace; it is turned into line separators
				// afterwards.
				descriptionHtml = descriptionHtml.replaceAll("<br>", "<br>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("</p>", "</p>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("</li>", "</li>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("</h1>", "</li>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("</h2>", "</li>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("<h3>", "<h3># ");
				descriptionHtml = descriptionHtml.replaceAll("</h3>", "</li>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("</h4>", "</li>" + "XUONG_DONG");
				descriptionHtml = descriptionHtml.replaceAll("<h5>", "<h5>## ");
				descriptionHtml = descriptionHtml.replaceAll("</h5>", "</li>" + "XUONG_DONG");
				Document description = Jsoup.parse(descriptionHtml);
				description.getElementsByClass("imageCaption").remove(); // remove imageCaption
				descriptionString = description.text().replaceAll("XUONG_DONG", System.lineSeparator());
			}
			if (descriptionString != null) {
				item.setDescription("Thông tin cơ bản: " + System.lineSeparator() + features.toString() + System.lineSeparator() + "Thông tin chi tiết: " + System.lineSeparator() + descriptionString);
			} else {
				item.setDescription("Thông tin cơ bản: " + System.lineSeparator() + features.toString());
			}

			// information
			Elements infoArr = null;
			int infoType = 0; // 0 = detail_bullets_id, 1=prodDetails

			errorIndex = 5;
			// Detail rows come from the bullet list when present, else from the prodDetails table;
			// if neither exists the call on null throws and the ASIN goes to the error list.
			if (doc.getElementById("detail_bullets_id") != null) {
				infoArr = doc.getElementById("detail_bullets_id").getElementsByTag("li");
				infoType = 0;
			} else {
				infoArr = doc.getElementById("prodDetails").getElementsByTag("tr");
				infoType = 1;
			}

			JSONObject infos = new JSONObject();
			// Only labels matched below are kept in infos, under fixed replacement keys (the ASIN
			// row keeps its own key); the rating label must match exactly, the others by
			// substring, and the rest are ignored.
			for (int i = 0; i < infoArr.size(); i++) {
				Element element = infoArr.get(i);
				String key = "";
				String value = "";
				if (infoType == 0) {
					key = element.getElementsByTag("b").text();
					// A bullet row holds the bold label followed by its value, so the value is the
					// row text with the label's length cut from the front.
					value = element.text().substring(key.length());
				}
				if (infoType == 1) {
					// A table row needs at least two td cells, otherwise get(1) throws and ends
					// the whole parse.
					key = element.getElementsByTag("td").get(0).text();
					value = element.getElementsByTag("td").get(1).text();
				}
				key = key.trim();
				value = value.trim();
				// Danh gia sao
				if ("おすすめ度".equals(key)) {
					key = "Đánh giá:";
					// Tokens 1 and 2 of the space-split value become score and count, the count
					// stripped of its suffix; fewer than three tokens throws, and " - " is stored
					// instead.
					String[] splits = value.split(" ");
					try {
						value = splits[1] + "/5 (" + splits[2].replaceAll("件のカスタマーレビュー", "") + " đánh giá)";
					} catch (Exception ex) {
						value = " - ";
					}
					infos.put(key, value);
				}
				// Trong luong
				if (key.indexOf("発送重量") != -1) {
					key = "Trọng lượng chuyển phát:";
					infos.put(key, value);
				}
				// Ngay ban
				if (key.indexOf("Amazon.co.jp での取り扱い開始日") != -1) {
					key = "Ngày bán:";
					infos.put(key, value);
				}
				// Model, ma hang
				if (key.indexOf("メーカー型番") != -1) {
					key = "Mã hàng:";
					infos.put(key, value);
				}
				// Dong goi san pham
				if (key.indexOf("商品パッケージの寸法") != -1) {
					key = "Đóng gói:";
					infos.put(key, value);
				}
				// ASIN
				if (key.indexOf("ASIN") != -1) {
					infos.put(key, value);
				}
				// rank
				if (key.indexOf("Amazon 売れ筋ランキング") != -1) {
					// The rank is the first span in the row's first nested list, with the rank
					// suffix and commas removed, e.g. "1,234位" becomes 1234; a failure is printed,
					// and parsing continues with the rank left unset.
					try {
						Element ul = element.getElementsByTag("ul").get(0);
						Element span = ul.getElementsByTag("span").get(0);
						String rank = span.text().trim().replace("位", "").replaceAll(",", "");
						item.setRank(Integer.parseInt(rank));
					} catch (Exception ex) {
						System.out.println("ERROR: loi phan tich ranking asin = " + asin);
						ex.printStackTrace();
					}
				}
			}
			System.out.println("asin=" + asin + " rank=" + item.getRank());
			item.setInformationJson(infos.toJSONString());

			// category
			errorIndex = 6;
			// Only breadcrumb items 0, 2 and 4 are used as the three category levels; the items
			// between them are skipped.
			Elements categories = doc.getElementById("wayfinding-breadcrumbs_container").getElementsByTag("li");
			if (categories.size() > 0) {
				item.setCategory1(categories.get(0).text().trim());
			}
			if (categories.size() > 2) {
				item.setCategory2(categories.get(2).text().trim());
			}
			if (categories.size() > 4) {
				item.setCategory3(categories.get(4).text().trim());
			}

			// price
			errorIndex = 7;
			String priceString = null;
			// The first present price block wins; the fallback takes the first price in the offer
			// listing and throws if there is none.
			if (doc.getElementById("priceblock_ourprice") != null) {
				priceString = doc.getElementById("priceblock_ourprice").text();
			} else if (doc.getElementById("priceblock_dealprice") != null) {
				priceString = doc.getElementById("priceblock_dealprice").text();
			} else if (doc.getElementById("priceblock_saleprice") != null) {
				priceString = doc.getElementById("priceblock_saleprice").text();
			} else {
				// case gia > 1
				priceString = doc.getElementsByClass("olp-padding-right").get(0).getElementsByClass("a-color-price").get(0).text();
			}
			// list price nhieu hon 1
			item.setHasOtherPrice(priceString.indexOf("-") != -1);
			// For "￥ 1,980 - ￥ 2,500", the part before "-" is "￥ 1,980 ", and stripping spaces,
			// commas and the yen sign gives "1980", with hasOtherPrice true.
			item.setPrice(priceString.split("-")[0].replaceAll(" ", "").replaceAll(",", "").replaceAll("￥", ""));

			// images
			errorIndex = 8;
			String raw = doc.html();
			// The image list lives in a script block; if either marker is missing, indexOf gives
			// -1 and substring throws, which is recorded under errorIndex 8.
			raw = raw.substring(raw.indexOf("var data = {"), raw.indexOf("return data;"));
			String[] splits = raw.split("\"hiRes\":\"");
			// If any image has a null hiRes entry, the large URLs are used for all images.
			if (raw.indexOf("\"hiRes\":null") != -1) {
				splits = raw.split("\"large\":\"");
			}
			String imageUrls = "";
			// Piece 0 is the text before the first key, so URLs start at index 1; each ends at the
			// next quote, and at most four are joined with "|", e.g. six pieces yield indexes 1 to
			// 4.
			for (int i = 1; i < splits.length; i++) {
				String imageUrl = splits[i].split("\"")[0];
				if (i > 1) {
					imageUrls += "|";
				}
				imageUrls += imageUrl;
				if (i == 4) {
					break;
				}
			}
			item.setImageUrls(imageUrls);
			// An empty image list returns null without logging or adding the ASIN to the error
			// list.
			if (imageUrls.isEmpty()) {
				return null;
			}
		} catch (Exception e) {
			if (errorIndex > 2) {
				Logger.log("ERROR: asin = " + asin);
				if (Main.ERROR_LIST.length() > 0) {
					Main.ERROR_LIST += "|";
				}
				Main.ERROR_LIST += asin;
			}
			// Failures at step 1 or 2 block the calling thread for ten minutes before returning
			// null; no retry happens here.
			if (errorIndex <= 2) {
				Logger.log("May be blocked, try to sleep 10 mins. Total done = " + Main.TOTAL_DONE);
				sleep(10 * 60);
				if (errorIndex == 1) {
					System.out.println("Connection error: " + e.getMessage());
				}
			}
			return null;
		}
		errorIndex = 0;
		return item;
	}

	/**
	 * An interruption is swallowed, so the sleep may end early with the thread's interrupt status
	 * cleared.
	 */
	private static void sleep(int second) {
		try {
			Thread.sleep(1000 * second);
		} catch (Exception ex) {
		}
	}

}
