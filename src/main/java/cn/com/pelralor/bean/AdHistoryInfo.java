/*
 * Plain data holder with three public string fields and no behaviour.
 */
package cn.com.pelralor.bean;

public class AdHistoryInfo {
	public String title;
	public String candy;
	public String create_time;
}
