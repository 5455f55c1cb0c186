/*
 * Recursively walks the category refinement lists of search result pages, starting from ROOT_URL.
 * It prints "name|url" for each leaf category, which is the line format TaskCreator reads.
 * Categories met before one whose link text equals FROM_CATEGORY are not descended into. GOT_SET
 * stops the same name and URL pair from being fetched twice.
 */
package main;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.UserAgent;

public class SearchTaskByCategory {

	private static String HOST     = System.getProperty("amazon", "https://www.amazon.co.jp");
	private static String ROOT_URL = HOST + "/s/ref=sr_ex_n_1?rh=n%3A3210981%2Ck%3A%E5%AE%B6%E9%9B%BB&bbn=3210981&keywords=%E5%AE%B6%E9%9B%BB&ie=UTF8&qid=1517309819";
	private static String ROOT_NAME = "家電＆カメラ";

	private static Set<String> GOT_SET = new HashSet<>();

	/**
	 * Starts true and flips to false for good once the FROM_CATEGORY link is seen; while it is
	 * true, links are not followed.
	 */
	private static boolean isParseAlready = true;
	private static String FROM_CATEGORY = "オーディオ";
	
	
	public static void main(String[] args) {
		getAllChildCategories(ROOT_NAME, ROOT_URL);
	}
	
	
	/**
	 * Expects at least one element with class categoryRefinementsSection, because get(0) throws
	 * otherwise. A page counts as a leaf when it has a single ul whose last li holds exactly one
	 * strong element.
	 */
	private static void getAllChildCategories(String name, String rootUrl) {

		try {
			Document doc = Jsoup.connect(rootUrl)
					.userAgent(UserAgent.createUserAgent())
					.get();

			Elements categoryUl = doc.getElementsByClass("categoryRefinementsSection").get(0).getElementsByTag("ul");

			boolean isSmallestCategory = false;
			if (categoryUl.size() == 1) {
				Elements allLi = categoryUl.get(0).getElementsByTag("li");
				if (allLi.get(allLi.size() - 1).getElementsByTag("strong").size() == 1) {
					isSmallestCategory = true;
				}
			}

			if (isSmallestCategory) {
				System.out.println(name + "|" + rootUrl);
			}
			else {
				for (int i = 0; i < categoryUl.size(); i++) {
					getAllChildCategories(categoryUl.get(i));
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static void getAllChildCategories(Element element) {

		// getElementsByTag returns all descendant li elements, so nested items also appear here;
		// GOT_SET keeps the repeats from being fetched again.
		Elements categoryLi = element.getElementsByTag("li");

		for (int i = 0; i < categoryLi.size(); i++) {
			
			if (categoryLi.get(i).getElementsByTag("ul").size() > 0) {
				Elements categoryUl = categoryLi.get(i).getElementsByTag("ul");
				for (int j = 0; j < categoryUl.size(); j++) {
					getAllChildCategories(categoryUl.get(j));
				}
			}
			else if (categoryLi.get(i).getElementsByTag("a").size() > 0
					&& !"#".equals(categoryLi.get(i).getElementsByTag("a").get(0).attr("href"))
					&& !categoryLi.get(i).hasClass("shoppingEngineExpand")) {

				String href = HOST + categoryLi.get(i).getElementsByTag("a").get(0).attr("href");
				String name = categoryLi.get(i).getElementsByTag("a").get(0).text().trim();

				// The flag flips before the check below, so the starting category itself is
				// visited.
				if (FROM_CATEGORY.equals(name)) {
					isParseAlready = false;
				}

				String storeName = name + "|" + href;
				
				if (!GOT_SET.contains(storeName) && !isParseAlready) {
					GOT_SET.add(storeName);
					
					getAllChildCategories(name, href);
				}
			}
		}
	}
	
}
