package com.drameria.net;

import java.util.Hashtable;

/**
 * Wraps one HttpInvoke built from the context. For "get", aPostData is the full URL, and its host,
 * port, path and scheme replace the context values. Otherwise the context URL plus aUrlPath is
 * posted with aPostData as the body.
 */
public class NetInterface {

	private NetInterfaceContext mNetInterfaceContext;
	public HttpInvoke mInvoke;
	private String mProtocol;

	public NetInterface(NetInterfaceContext aNetInterfaceContext,
			String aPostData, String aUrlPath, String aDataType) {
		mNetInterfaceContext = aNetInterfaceContext;
		mInvoke = new HttpInvoke();
		mInvoke.setHost(mNetInterfaceContext.getHost());
		mInvoke.setPort(mNetInterfaceContext.getPort());
		if (mNetInterfaceContext.getProxyHost() != null) {
			mInvoke.setProxyHost(mNetInterfaceContext.getProxyHost());
			mInvoke.setProxyPort(mNetInterfaceContext.getProxyPort());
		}

		try {
			if (aDataType.toLowerCase().equals("get")) // get请求方式
			{
				// The listed characters stay literal so the URL structure survives parsing. Spaces
				// and non-ASCII bytes become %XX.
				String sUrl = HttpInvoke.urlEncode(
						aPostData.getBytes("utf-8"), false, new char[] { ':',
								'/', '.', '?', '@', '&', '=' });
				String s[] = HttpInvoke.parseUrl(sUrl);

				// 只解析url的前面部分
				mInvoke.setHost(s[0]);
				mInvoke.setPort(s[1]);

				if (aUrlPath != null && !aUrlPath.equals(""))
					mInvoke.setUrl(s[2] + aUrlPath);
				else
					mInvoke.setUrl(s[2]);

				mInvoke.setProtocol(s[3]);
			} else // post 请求方式
			{
				if (aUrlPath != null && !aUrlPath.equals("")) {
					mInvoke.setUrl(mNetInterfaceContext.getUrl() + aUrlPath);
				} else {
					mInvoke.setUrl(mNetInterfaceContext.getUrl());
				}
				// getBytes() uses the platform default charset, while the GET branch uses UTF-8.
				mInvoke.setPostData(aPostData.getBytes());// 对于post请求 postData是整个字符串
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置http协议应用类型
	 * 
	 * @param aValue
	 */
	public void setProtocol(String aValue) {
		mProtocol = aValue;
	}

	/**
	 * 增加一个进度监听
	 * 
	 * @param aValue
	 */
	public void setOnProgressListener(HttpInvoke.OnProgressListener aValue) {
		mInvoke.setOnProgressListener(aValue);
	}

	/**
	 * 设置是否开启超时
	 * 
	 * @param aValue
	 *            启用watchdog
	 */
	public void setEnableTimeout(boolean aValue) {
		mInvoke.setEnableTimeout(aValue);
	}

	/**
	 * 读取获取下来的头，如果存在的话。
	 * 
	 * @return
	 */
	public Hashtable<String, String> getResponseHttpHead() {
		return mInvoke.getResponseHttpHead();
	}

	/**
	 * 清除上次设置的httphead
	 */
	public void clearHttpHead() {
		mInvoke.clearHttpHead();
	}

	/**
	 * 添加一个http head
	 * 
	 * @param aKey
	 * @param aValue
	 */
	public void addHttpHead(String aKey, String aValue) {
		mInvoke.addHttpHead(aKey, aValue);
	}

	/**
	 * 读取数据,该数据是阻塞状态
	 * 
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] getData() throws Exception {
		// Only a protocol given through setProtocol replaces the one in mInvoke: for GET, the
		// scheme parsed in the constructor; otherwise HttpInvoke's default "http".
		if (mProtocol != null)
			mInvoke.setProtocol(mProtocol);
		mInvoke.invoke();
		mInvoke.close();
		return mInvoke.getResponseData();
	}

}
