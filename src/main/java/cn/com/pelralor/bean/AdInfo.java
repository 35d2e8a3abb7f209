/*
 * Plain data holder of public text fields plus day, hour and minute as ints.
 */
package cn.com.pelralor.bean;

public class AdInfo {
	public String id;
	public String title;
	public String candy;
	public String subtitle;
	public String left_time;
	public String stock_sum;
	public String pic_url;
	public int day;
	public int hour;
	public int minute;
}
