/*
 * Performs one HTTP request over HttpURLConnection and collects the response. doconnect builds the
 * address and headers, send writes any post body, read follows redirects, and readdata stores
 * headers and body while reporting progress. invoke runs these on a worker thread, while a
 * WatchThread compares m_startTime, refreshed after each read chunk, against m_timeout. invoke1
 * runs the same steps on the caller's thread. Subclasses can override doWrite and onContentLength
 * to consume data as it arrives.
 */
package com.drameria.net;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Blocking HTTP call. invoke() runs the request in run() on a new thread and waits on m_lock until
 * it succeeds, fails or the watchdog reports a timeout. Subclasses consume the body through
 * doWrite and onContentLength.
 */
public class HttpInvoke implements Runnable {

	/**
	 * Receives progress from readdata: OnProgress with a maximum and a current value for each
	 * chunk, and OnProgressOver once reading ends normally.
	 */
	public interface OnProgressListener {
		void OnProgress(Object sender, long max, long value);

		void OnProgressOver(Object sender);
	}

	/**
	 * Set by run when any step throws; invoke then raises the network-error exception.
	 */
	private boolean m_exception;
	/**
	 * Set by run when the worker ends, whether it succeeded or failed; it also ends WatchThread's
	 * loop.
	 */
	private boolean m_isInvoked;

	/**
	 * 进度监听
	 */
	protected OnProgressListener mProgressListener;

	/**
	 * Status of the last response read, so after redirects it is the final response's code.
	 */
	protected int m_httpcode;

	/**
	 * Polls every 40 ms until the worker finishes. Because m_startTime is reset after every chunk
	 * read, the limit measures idle time rather than total time: with m_timeout 30000, a steady
	 * download may run longer than 30 s. It only wakes invoke; the worker is not stopped.
	 */
	public class WatchThread implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					if (!m_isInvoked) {
						m_endTime = System.currentTimeMillis();
						// 上次通信时间到当前时间大于超时时间，并且还在wait状况的话，当作超时处理
						if (m_endTime - m_startTime > m_timeout) {
							m_isTimeout = true;
							synchronized (m_lock) {
								m_lock.notify();
								return;
							}
						}
						Thread.sleep(40);
					} else {
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Percent-encodes bytes. With all=true only ASCII letters and digits pass through. Otherwise &
	 * % / = . ? - + _ and any exceptChars also pass, so an existing %XX is not encoded again. Bytes
	 * of 128 or more are always encoded one by one, e.g. 0xE4 gives %E4.
	 */
	static public String urlEncode(byte[] data, boolean all, char[] exceptChars) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff maps signed bytes to 0..255, so non-ASCII bytes reach the else
			// branch instead of counting as negative.
			int code = data[i] & 0xff;
			if (code < 128) {
				if (!all) {
					boolean excepted = false;
					if (exceptChars != null)
						for (int j = 0; j < exceptChars.length; j++) {
							if (code == exceptChars[j]) {
								excepted = true;
								break;
							}
						}
					if ((code >= 97 && code <= 122) || (code >= 0x41 && code <= 0x5A)
							|| (code >= 0x30 && code <= 0x39) || code == 0x26
							|| code == 0x25 || code == 0x2f || code == 0x3d
							|| code == 0x2e || code == 0x3f || code == 0x2d
							|| code == 0x2b || code == 0x5f || excepted) {
						sb.append((char) data[i]);
					} else {
						if (code == 0x20) { // 对于空格处理一下
							sb.append("%20");
						} else {
							sb.append('%');
							String s = Integer.toHexString(code).toUpperCase();
							// Hex for values below 16 has one digit, so a 0 is prepended: 0x0A
							// becomes %0A.
							if (s.length() != 1)
								sb.append(s);
							else {
								sb.append('0');
								sb.append(s);
							}
						}
					}
				} else {
					if ((code >= 97 && code <= 122) || (code >= 0x41 && code <= 0x5A)
							|| (code >= 0x30 && code <= 0x39)) {
						sb.append((char) data[i]);
					} else {
						sb.append('%');
						String s = Integer.toHexString(code).toUpperCase();
						if (s.length() != 1)
							sb.append(s);
						else {
							sb.append('0');
							sb.append(s);
						}
					}
				}
			} else {
				sb.append('%');
				String s = Integer.toHexString(code).toUpperCase();
				if (s.length() != 1)
					sb.append(s);
				else {
					sb.append('0');
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}

	static public String[] parseUrl(String _url) {
		String url = _url.trim();
		String[] result = new String[] { "", "", "", "" };
		int idx = url.indexOf("http://");

		int d = 7;
		result[3] = "http";
		if (idx == -1) {
			idx = url.indexOf("https://");
			result[3] = "https";
			d = 8;
		}

		if (idx != -1) {
			int idx1 = url.indexOf("/", idx + d);
			String hostport;
			if (idx1 != -1) {
				hostport = url.substring(idx + d, idx1);
				result[2] = url.substring(idx1);
			} else {
				hostport = url.substring(idx + d);
				result[2] = "/";
			}
			// An empty host part leaves host and port as empty strings.
			if (!hostport.equals("")) {
				idx = hostport.indexOf(':');
				if (idx == -1) {
					result[0] = hostport;
					result[1] = "";
				} else {
					result[0] = hostport.substring(0, idx);
					result[1] = hostport.substring(idx + 1);
				}
			}
		} else if (_url.charAt(0) == '/') {
			result[2] = url;
		} else {
			result[2] = "/" + url;
		}
		return result;
	}

	/**
	 * Monitor shared by invoke, which waits on it, and by run and WatchThread, which notify it.
	 */
	private Object m_lock = new Object();
	protected String m_url;
	protected String m_host = "";
	protected String m_port = "";
	/**
	 * When non-empty, doconnect connects to this proxy and its port instead of the target.
	 */
	private String m_proxyhost = null;
	private String m_proxyport = "4023";
	protected byte[] m_postdata;
	protected byte[] m_responsedata;
	protected DataInputStream m_is;
	protected DataOutputStream m_os;
	protected HttpURLConnection m_client;
	/**
	 * Time of the last activity; WatchThread measures the timeout from here.
	 */
	private long m_startTime = 0;
	private long m_endTime = 0;
	protected int m_timeout = 30000;// 网络请求超时时间
	private boolean m_isTimeout = false;// 请求是否超时
	protected boolean m_enableTimeout = true;// 是否允许超时监测
	private String mProtocol = "http"; // 协议

	public HttpInvoke() {
	}

	/**
	 * Raw content-length header value, or null when the response has none.
	 */
	private String mMax;
	/**
	 * Set only when content-length is present; otherwise it keeps its earlier value, 0 at first.
	 */
	protected int mContentLength;
	/**
	 * 保存数据流，默认是true
	 */
	protected boolean mWriteToData = true;

	public int getContentLength() {
		return mContentLength;
	}

	/**
	 * Filled by readdata, with header names lowercased.
	 */
	public Hashtable<String, String> getResponseHttpHead() {
		return m_ResponseHttpHead;
	}

	public void setOnProgressListener(OnProgressListener aValue) {
		mProgressListener = aValue;
	}

	public void setHost(String _host) {
		m_host = _host;
	}

	public String getHost() {
		return m_host;
	}

	public void setPort(String _port) {
		m_port = _port;
	}

	public String getPort() {
		return m_port;
	}

	public void setProxyHost(String _proxyhost) {
		m_proxyhost = _proxyhost;
	}

	public String getProxyHost() {
		return m_proxyhost;
	}

	public void setProxyPort(String _proxyport) {
		m_proxyport = _proxyport;
	}

	public String getProxyPort() {
		return m_proxyport;
	}

	public void setUrl(String _url) {
		m_url = _url.trim();
	}

	public String getUrl() {
		return m_url;
	}

	public void setPostData(byte[] _postdata) {
		m_postdata = _postdata;
	}

	public byte[] getResponseData() {
		return m_responsedata;
	}

	/**
	 * 存放http头
	 */
	protected Hashtable<String, String> m_httpheads = new Hashtable<String, String>();

	/**
	 * 接收到的http头
	 */
	protected Hashtable<String, String> m_ResponseHttpHead = new Hashtable<String, String>();

	public Hashtable<String, String> getHttpHeads() {
		return m_httpheads;
	}

	public HttpURLConnection getClient() {
		return m_client;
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
	 * 设置是否允许超时
	 * 
	 * @param _v
	 *            如果为true 那么启动超时线程
	 */
	public void setEnableTimeout(boolean _v) {
		m_enableTimeout = _v;
	}

	/**
	 * 返回数据http代码
	 * 
	 * @return
	 */
	public int getHttpCode() {
		return m_httpcode;
	}

	/**
	 * 清除http头
	 */
	public void clearHttpHead() {
		m_httpheads.clear();
	}

	/**
	 * 添加http头
	 */

	public void addHttpHead(String key, String value) {
		m_httpheads.put(key, value);
	}

	public void connect() throws Exception {
	}

	public void doconnect() throws Exception {
		SystemClock.sleep(10);// 建立新连接前短暂停顿
		StringBuffer path = new StringBuffer();
		String t_host = m_host;
		String t_port = m_port;
		if (m_proxyhost != null && !m_proxyhost.equals("")) {
			t_host = m_proxyhost;
			t_port = m_proxyport;
		}
		path.append(mProtocol + "://");
		path.append(t_host);
		if (t_port != null && !t_port.equals("")) {
			path.append(":");
			path.append(t_port);
		}
		path.append(m_url);
		try {
			// Closing first releases the streams and connection left by an earlier call.
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_client = (HttpURLConnection) (new URL(path.toString()))
				.openConnection();
		if (m_postdata != null) {
			m_client.setRequestMethod("POST");
			m_client.setDoOutput(true);
			m_client.setDoInput(true);
		} else {
			m_client.setRequestMethod("GET");
		}

		// The real target goes in X-Online-Host whenever m_proxyhost is non-null.
		if (m_proxyhost != null) {
			if (!m_port.equals("")) {
				m_client.setRequestProperty("X-Online-Host", m_host + ":"
						+ m_port);
			} else {
				m_client.setRequestProperty("X-Online-Host", m_host);
			}
		}
		// Host always names the target, never the proxy.
		if (!m_port.equals("")) {
			m_client.setRequestProperty("Host", m_host + ":" + m_port);
		} else {
			m_client.setRequestProperty("Host", m_host);
		}

		// Headers from addHttpHead are applied last, so one with the same key replaces Host or
		// X-Online-Host.
		Enumeration<String> e_key = m_httpheads.keys();
		while (e_key.hasMoreElements()) {
			String key = e_key.nextElement();
			String value = m_httpheads.get(key);
			m_client.setRequestProperty(key, value);
		}

	}

	/**
	 * Closes whichever streams are open and disconnects; the references are not cleared.
	 */
	public void close() throws IOException {
		if (m_is != null) {
			m_is.close();
		}
		if (m_os != null) {
			m_os.close();
		}
		if (m_client != null) {
			m_client.disconnect();
			Log.i("xxx", "ffff:close");
		}

	}

	/**
	 * Writes the post body, if any; a GET sends nothing here.
	 */
	protected void send() throws IOException {
		if (m_postdata != null) {
			m_client.setRequestMethod("POST");
			m_os = new DataOutputStream(m_client.getOutputStream());
			m_os.write(m_postdata);
		}
	}

	/**
	 * Follows 301 and 302 by parsing Location, reconnecting, resending and recursing, up to 20
	 * times. A relative Location keeps the current protocol, host and port; an absolute one sets
	 * all three.
	 */
	protected void read() throws Exception {
		Log.i("xxx", "ffff:read1");
		// For an error status, getInputStream throws, and run turns that into m_exception.
		m_is = new DataInputStream(m_client.getInputStream());
		Log.i("xxx", "ffff:read2:" + m_url);

		// After stop(), reading is skipped and m_responsedata keeps its earlier value.
		if (!mStopped) {
			m_httpcode = m_client.getResponseCode();
			if (m_httpcode == 302 || m_httpcode == 301) {
				// run and invoke1 reset mRedirects to 0, so the 21st redirect in one request
				// throws.
				if (++mRedirects > 20)
					throw new IOException("重定向次数过多");
				String value = m_client.getHeaderField("location");
				close();

				String s[] = parseUrl(value);
				if (!s[0].equals("")) {
					setHost(s[0]);
					setPort(s[1]);
					setProtocol(s[3]);
				}
				setUrl(s[2]);
				doconnect();
				// Restarting the clock keeps time spent on the redirect's new connection from
				// counting as idle.
				resetStartTime();
				send();
				read();
			} else {
				readdata();
			}
		}
	}

	/**
	 * 重新计算开始时间
	 */
	protected void resetStartTime() {
		m_startTime = System.currentTimeMillis();
	}

	/**
	 * Copies headers into m_ResponseHttpHead, reads content-length, drops a leading UTF-8 byte
	 * order mark, then reads the body in chunks of up to 4096 bytes. Each chunk goes to doWrite
	 * and, when mWriteToData is true, into mBaos. After stop() it returns between chunks without
	 * setting m_responsedata or calling doOnProgressOver.
	 */
	protected void readdata() throws Exception {
		int i = 0;
		while (true) {
			String key = m_client.getHeaderFieldKey(i);
			String value = m_client.getHeaderField(i);
			i++;
			// Android reports the status line at index 0 with a null key, and the null check skips
			// it. Past the last header the value is null.
			if (value == null) {
				break;
			}
			if (key != null) {
				m_ResponseHttpHead.put(key.toLowerCase(), value);
			}

		}

		mMax = m_ResponseHttpHead.get("content-length");
		// Without content-length, progress counts chunks against 10: 1, 2, 3, and so on, which can
		// pass 10.
		int max = 10;
		if (mMax != null && !mMax.equals("")) {
			// A non-numeric content-length throws here, and run reports it as m_exception.
			max = Integer.parseInt(mMax);
			mContentLength = max;
		}
		this.onContentLength();

		int step = 0;

		mBaos = new ByteArrayOutputStream();
		try {
			boolean isUtf8Head = false;
			{
				byte[] t = new byte[3];
				// The first read fills at most 3 bytes. They are dropped only when they are EF BB
				// BF; otherwise the n bytes read are kept as body.
				int n = m_is.read(t);

				if ((t[0] & 0xff) == 0xEF && (t[1] & 0xff) == 0xBB
						&& (t[2] & 0xff) == 0xBF) {
					isUtf8Head = true;
				} else if (n > 0) {
					if (mWriteToData)
						mBaos.write(t, 0, n);
					doWrite(t, 0, n);
				}
			}

			// index is where the next chunk lands in buffer. It grows by each len and wraps to 0
			// at 4096, and doWrite always receives just the new bytes at that offset.
			int index = 0;
			final int buffer_size = 4096;
			int total = 0;

			byte[] buffer = new byte[buffer_size];

			while (true) {
				if (mStopped) {
					mBaos.close();
					return;
				}
				int len = m_is.read(buffer, index, buffer_size - index);
				resetStartTime();
				// At end of stream, progress is reported as complete (max, max) before the loop
				// ends.
				if (len < 0) {
					doOnProgress(max, max);
					break;
				}
				if (mWriteToData)
					mBaos.write(buffer, index, len);
				// A false from doWrite ends reading early; the bytes collected so far still become
				// the response.
				if (doWrite(buffer, index, len)) {
					index += len;
					total += len;
					if (mMax != null && !mMax.equals("")) {
						// With a byte order mark, 3 is subtracted from max: content-length 1003
						// gives progress against 1000.
						doOnProgress(isUtf8Head ? max - 3 : max, total);
					} else {
						step++;
						doOnProgress(max, step);
					}

					if (index >= buffer_size) {
						index = 0;
					}
				} else {
					break;
				}
			}

			m_responsedata = mBaos.toByteArray();
		} finally {
			mBaos.close();
		}
		this.doOnProgressOver();

	}

	/**
	 * Hook called after headers are stored and before the body is read; mContentLength is already
	 * set when the header exists.
	 */
	protected void onContentLength() {

	}

	protected ByteArrayOutputStream mBaos;

	/**
	 * Set by stop() and cleared by run; read and each pass of readdata's loop check it.
	 */
	private boolean mStopped;

	private int mRedirects;

	/**
	 * 停止执行
	 */
	public void stop() {
		// Takes effect between chunks; a blocking read in progress finishes first.
		mStopped = true;
	}

	/**
	 * 读取消息
	 * 
	 * @param _idx
	 * @return
	 */
	public String getHeaderFieldKey(int _idx) {
		// Needs m_client, so it works only after doconnect has run.
		return m_client.getHeaderFieldKey(_idx);
	}

	/**
	 * 根据消息返回的区间获取头消息
	 * 
	 * @param _idx
	 * @return
	 */
	public String getHeaderField(int _idx) {
		return m_client.getHeaderField(_idx);
	}

	/**
	 * 发送相应的请求，该请求不带超时watchdog
	 * 
	 * @throws Exception
	 */
	public void invoke1() throws Exception {

		// Same steps as run, but on the calling thread, with no watchdog and no m_startTime
		// updates.
		mRedirects = 0;
		doconnect();
		send();
		read();
	}

	/**
	 * 发送请求，该请求带有超时watchdog
	 * 
	 * @throws Exception
	 */
	public void invoke() throws Exception {

		// The flags are cleared before any thread starts, so a previous call's result cannot end
		// this wait. Connect time counts toward the timeout.
		resetStartTime();
		m_exception = false;
		m_isInvoked = false;
		m_isTimeout = false;
		// With the watchdog off, only the worker's success or failure ends the wait.
		if (m_enableTimeout) {
			Thread watchdog = new Thread(new WatchThread());
			watchdog.start();
		}

		Thread worker = new Thread(this);
		worker.start();

		// Flags are checked before every wait, so a request that ended before the wait is not
		// missed. An interrupt is logged and the wait resumes.
		while (true) {
			synchronized (m_lock) {
				try {
					if (m_isInvoked || m_isTimeout || m_exception)
						break;
					m_lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Failure is checked before timeout, so a request that both failed and timed out reports
		// the network error.
		if (m_exception)
			throw new Exception("网络异常");

		// After a timeout the worker keeps running; its later notify finds no waiter.
		if (m_isTimeout)
			throw new Exception("网络超时");

	}

	/**
	 * Worker body for invoke. Every outcome sets m_isInvoked and notifies m_lock, which ends both
	 * invoke's wait and WatchThread. Any exception, including too many redirects or an HTTP error
	 * status, becomes m_exception.
	 */
	@Override
	public void run() {
		try {
			mStopped = false;
			mRedirects = 0;
			doconnect();
			resetStartTime();
			send();
			resetStartTime();
			read();
			m_isInvoked = true;

			synchronized (m_lock) {
				m_lock.notify();
			}
		} catch (Exception e) {
			synchronized (m_lock) {
				m_isInvoked = true;
				m_exception = true;
				m_lock.notify();
			}
		}
	}

	/**
	 * 处理进度
	 * 
	 * @param _max
	 * @param _value
	 */
	protected void doOnProgress(long _max, long _value) {
		if (mProgressListener != null) {
			mProgressListener.OnProgress(this, _max, _value);
		}
	}

	/**
	 * 触发结束状态
	 */
	protected void doOnProgressOver() {
		if (mProgressListener != null) {
			mProgressListener.OnProgressOver(this);
		}
	}

	/**
	 * 在数据接收的时候触发该数据,在这里你可以自行处理
	 * 
	 * @param buffer
	 * @param index
	 * @param len
	 * @return 如果返回false那么将结束继续收满
	 * @throws IOException
	 */
	protected boolean doWrite(byte[] buffer, int index, int len)
			throws IOException {
		// The default keeps every chunk; an override may return false to stop early, and may clear
		// mWriteToData so mBaos keeps no copy.
		return true;

	}

}
