/*
 * Outcome of parsing a server reply; errorCode starts at 0, successCode at -1, and the message,
 * notice and server lists start empty rather than null.
 */
package com.app.homecall.provisioning;

import java.util.ArrayList;

public class ServerResponse {

	public ServerResponse() {

		errorCode = 0;
		successCode = -1;

		messages = new ArrayList<String>();
		notices = new ArrayList<String>();
		servers = new ArrayList<ServerInfo>();
	}

	public int successCode;

	public ArrayList<String> messages;

	public ArrayList<String> notices;

	public ArrayList<ServerInfo> servers;

	public int errorCode;

}
