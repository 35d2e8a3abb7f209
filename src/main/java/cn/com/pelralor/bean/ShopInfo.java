/*
 * Plain data holder of public text fields, a float rate and an int sale_num.
 */
package cn.com.pelralor.bean;

public class ShopInfo {
	public String id;
	public String name;
	public String logo;
	public String delivery_price;
	public String worktime;
	public String address;
	public String status;
	public float rate;
	public int sale_num;
}
