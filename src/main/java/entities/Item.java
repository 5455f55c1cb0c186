/*
 * Carries one product's scraped data as plain fields, each with a getter and a setter and no
 * checks, so any field stays null, false or zero until it is set; AmazonParserTest reads its
 * price, its price flag and its image list.
 */
package entities;

public class Item {

	private String asin;
	private String title;
	private String description;
	private String informationJson;
	/**
	 * Holds all image URLs in one string; AmazonParserTest expects them joined by '|', such as
	 * "h1|h2|h3|h4".
	 */
	private String imageUrls;
	/**
	 * Stored as text, not a number: for the range "￥ 1,200 - ￥ 1,500" AmazonParserTest expects
	 * "1200" here, with hasOtherPrice true.
	 */
	private String price;
	private boolean hasOtherPrice;
	private String category1;
	private String category2;
	private String category3;
	private int rank;

	public String getAsin() {
		return asin;
	}

	public void setAsin(String asin) {
		this.asin = asin;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInformationJson() {
		return informationJson;
	}

	public void setInformationJson(String informationJson) {
		this.informationJson = informationJson;
	}

	public String getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(String imageUrls) {
		this.imageUrls = imageUrls;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isHasOtherPrice() {
		return hasOtherPrice;
	}

	public void setHasOtherPrice(boolean hasOtherPrice) {
		this.hasOtherPrice = hasOtherPrice;
	}

	public String getCategory1() {
		return category1;
	}

	public void setCategory1(String category1) {
		this.category1 = category1;
	}

	public String getCategory2() {
		return category2;
	}

	public void setCategory2(String category2) {
		this.category2 = category2;
	}

	public String getCategory3() {
		return category3;
	}

	public void setCategory3(String category3) {
		this.category3 = category3;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

}
