/*
 * Plain data holder of public text fields plus the ints style and sum.
 */
package cn.com.pelralor.bean;

public class ProInfo {
	public String id;
	public String cate_id;
	public String name;
	public String price;
	public String original_price;
	public String sale_sum;
	public String pic_url;
	public String description;
	public String address;
	public int style;
	public int sum;
}
