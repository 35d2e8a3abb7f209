/*
 * Plain data holder with three public string fields and no behaviour.
 */
package cn.com.pelralor.bean;

public class CityInfo {
	public String id;
	public String code;
	public String name;
}
