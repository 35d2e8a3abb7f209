package com.drameria.net;

/**
 * Plain request holder returned by NetInterfaceContext.buildCommand. Its fields are public and
 * never validated.
 */
public class CmdRequest {
	/**
	 * 是否是GET命令
	 */
	public boolean IsGet;
	/**
	 * Url
	 */
	public String Url;
	/**
	 * 请求
	 */
	public String Request;
	/**
	 * 缓存的key
	 */
	public String Key;
}
