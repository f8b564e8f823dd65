/*
 * Holds one server's name, address and port for logging; the constructor leaves label empty and
 * port at -1.
 */
package com.app.homecall.provisioning;

public class ServerInfo {

	private String ip;

	private String name;

	public String label;

	public int port;

	public ServerInfo() {
		label = "";
		port = -1;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

}
