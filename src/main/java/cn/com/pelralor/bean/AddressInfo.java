/*
 * Serializable data holder whose constructor sets every field except id, which stays null until a
 * caller assigns it.
 */
package cn.com.pelralor.bean;

import java.io.Serializable;

public class AddressInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String sex;
	public String address;
	public String tel;

	public AddressInfo(String aName, String aSex, String aAddress, String aTel) {
		name = aName;
		sex = aSex;
		address = aAddress;
		tel = aTel;
	}
}
