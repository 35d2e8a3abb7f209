package cn.com.pelralor.bean;

/**
 * One row of the search results; type 0 is a section header.
 */
public class SearchInfo {
	public int type;
	public String id;
	public String name;
	public String pic_url;
	public String link_url;
	public String delivery_price;
	public String worktime;
	public String shop_status;
	public String address;
	public String price;
	public String shop_name;
	public float rate;
	public float original_price;
	public int sale_sum;
}
