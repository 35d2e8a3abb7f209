/*
 * Plain data holder of public text fields and one float rate.
 */
package cn.com.pelralor.bean;

public class ServiceInfo {
	public String id;
	public String name;
	public String logo;
	public String subtitle;
	public String price;
	public String original_price;
	public float rate;
}
