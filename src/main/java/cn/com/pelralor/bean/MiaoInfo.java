/*
 * Plain data holder of text fields, two long times and an int status.
 */
package cn.com.pelralor.bean;

public class MiaoInfo {
	public String id;
	public String name;
	public String icon;
	public String price;
	public String original_price;
	public long start_time;
	public long end_time;
	public int status;
}
