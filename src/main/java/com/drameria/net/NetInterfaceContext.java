/*
 * Supplies the host, port, path and proxy settings that NetInterface copies into HttpInvoke.
 */
package com.drameria.net;

public interface NetInterfaceContext {
	String getHost();

	String getPort();

	String getUrl();

	String getProxyHost();

	String getProxyPort();

	CmdRequest buildCommand(String... aValues);
}
