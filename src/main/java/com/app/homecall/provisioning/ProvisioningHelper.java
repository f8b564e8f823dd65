/*
 * Builds the provisioning and settings-update requests and interprets the server's replies. A
 * provisioning request nests an encrypted inner packet, holding a timestamp transaction id, a
 * fixed string and the device details as JSON, inside attribute 2 of an outer command-1 packet.
 * handleProvisioningResponse walks the reply, records the client id and hands attribute 2 to
 * processProvisioningReply, which decrypts it, takes the JSON from attribute 14, parses it and,
 * when the error code is 0, saves it to default SharedPreferences for loadSavedConfig. The static
 * clientId carries state from replies to later settings updates.
 */
package com.app.homecall.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.homecall.tunnel.ControlType;

import util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class ProvisioningHelper {

	/**
	 * Shared across calls: set from attribute 1 of a reply, sent as attribute 1 of each request,
	 * and reset to 0 before a provisioning request or after a reply whose result is not 0, except
	 * message 4.
	 */
	public static int clientId = 0;

	static public int processProvisioningReply(Context context, byte[] data) {
		Logger.root.debug("Provising", "info ====" + data.length);

		// Copied because decrypt overwrites its input, so the caller's array is left unchanged.
		byte[] encryptedPacket = Arrays.copyOf(data, data.length);
		int encryptedLength = encryptedPacket.length;

		System.out.println(encryptedPacket.length);

		byte[] decryptedpacket = PacketCodec.decrypt(encryptedPacket, encryptedLength);

		int index = 0;

		int msg_type = PacketCodec.readUint16(decryptedpacket, 0);
		Log.e("Provising", "MsgType :" + msg_type);
		Logger.root.debug("Provising", "MsgType ==" + msg_type);
		int packetLength = PacketCodec.readUint16(decryptedpacket, 2);
		index += 4;

		String transactionId = null;
		byte[] encryptedMsg = null;
		// Runs to the length in the decrypted header; each attribute advances index by 4 plus its
		// value length, and unknown types are skipped the same way.
		while (index < packetLength) {
			int attributeType = PacketCodec.readUint16(decryptedpacket, index);
			Logger.root.debug("Provising", "attribute ==" + attributeType);
			index += 2;

			int attributeValueLength = PacketCodec.readUint16(
					decryptedpacket, index);
			index += 2;

			switch (attributeType) {
			case 12: {
				transactionId = new String(decryptedpacket, index,
						attributeValueLength);
				index += attributeValueLength;
				System.out.println("Transaction_ID" + transactionId);
				break;
			}
			case 14:
				Logger.root.debug("Provising", "Decrypted Packet ===" + decryptedpacket);
				encryptedMsg = new byte[attributeValueLength];
				System.arraycopy(decryptedpacket, index, encryptedMsg, 0,
						attributeValueLength);

				index += attributeValueLength;
				break;
			default:
				// skip attributes that are not used here
				index += attributeValueLength;
				break;
			}

		}

		String serverResponseInJSON = new String(encryptedMsg);
		System.out.println("FROM SERVER:" + serverResponseInJSON);

		ServerResponse serverConfig = parseServerResponse(serverResponseInJSON, context);

		// Only a reply with error code 0 is saved, so a rejected reply does not replace an earlier
		// stored configuration.
		if (serverConfig.errorCode == 0) {
			saveServerConfig(context, serverResponseInJSON);
			logServerConfig(serverConfig);
		}

		return serverConfig.errorCode;
	}

	/**
	 * Rebuilds the configuration from the JSON stored by saveServerConfig, or gives null when
	 * nothing was stored.
	 */
	public static ServerResponse loadSavedConfig(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		String json = pref.getString("serverConfigJson", "");
		if (!json.equalsIgnoreCase("")) {

			ServerResponse conf = parseServerResponse(json, context);
			logServerConfig(conf);
			return conf;

		} else {
			return null;
		}

	}

	/**
	 * Returns errorCode -1 for null or unparsable text; otherwise a Success value sets successCode
	 * and any Error value is then ignored, while an Error value alone sets errorCode. Both are
	 * read as JSON strings, so {"Error":"3"} gives errorCode 3 and successCode -1.
	 */
	public static ServerResponse parseServerResponse(String serverResponseInJSON, Context context) {

		ServerResponse serverConfig = new ServerResponse();

		if (serverResponseInJSON == null) {

			Logger.root.debug("ng", "Response is NULL");
			Log.e("UserInfo", "ServerResponse ==== Null");
			serverConfig.errorCode = -1;
			return serverConfig;

		}
		Log.e("UserInfo", "ServerResponse ====" + serverResponseInJSON);
		try {
			JSONObject json = (JSONObject) new JSONParser()
					.parse(serverResponseInJSON);

			String success = (String) json.get("Success");

			if (success != null) {

				serverConfig.successCode = Integer.parseInt(success);

			} else {
				String error = (String) json.get("Error");
				if (error != null) {
					Logger.root.debug("[Error] : " + error);
					serverConfig.errorCode = Integer.parseInt(error);
					return serverConfig;
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
			serverConfig.errorCode = -1;
		}
		return serverConfig;
	}

	/**
	 * Prints two hex digits and a space per byte, starting a new line before every 20th byte
	 * including the first, so 0x0A, 0xFF give a newline then "0a ff "; any exception yields a
	 * fixed message instead.
	 */
	public static String hexDump(byte[] bytes, int length) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				if (i % 20 == 0) {
					sb.append("\n");
				}
				int v = bytes[i] & 0xFF;

				sb.append(String.format("%02x ", v));

			}
			return sb.toString();
		}

		catch (Exception e) {
			return "failed to print hexdump";

		}
	}

	/**
	 * Stores the raw JSON under serverConfigJson; apply writes asynchronously and returns at once.
	 */
	public static void saveServerConfig(Context context,
			String serverResponseInJSON) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		pref.edit().putString("serverConfigJson", serverResponseInJSON).apply();
	}

	/**
	 * Logs messages, notices and each server's name, address and port; relies on the lists being
	 * non-null, as the ServerResponse constructor creates them.
	 */
	public static void logServerConfig(ServerResponse serverConfig) {

		for (String msg : serverConfig.messages) {

			Logger.root.debug("ng", msg);

		}

		for (String notice : serverConfig.notices) {

			Logger.root.debug("ng", notice);

		}

		ArrayList<ServerInfo> list = serverConfig.servers;

		for (int i = 0; i < list.size(); i++) {

			Logger.root.info("ServerDetails", "Server Name ===" + list.get(i).getName());

			Logger.root.info("ServerDetails",
					"Server Ip ====" + list.get(i).getIp());

			Logger.root.info("ServerDetails",
					"Server Port ===" + list.get(i).getPort());
		}

	}

	/**
	 * Assembles the outer request in a 65535-byte scratch buffer and returns just the bytes
	 * counted by its header length; for any other ControlType no header is written, the length
	 * reads as 0 and the result is empty.
	 */
	public static byte[] buildControlPacket(Context context, ControlType type,
			String pin, String emailId, String imei, int userType,
			String ipAddress, String mobileNumber) {

		byte[] message = new byte[65535];

		// A provisioning request starts without a client id; a settings update carries the one
		// that provisioning assigned.
		if (type == ControlType.PROV)
			clientId = 0;

		if (type == ControlType.PROV) {

			PacketCodec.writeMessageHeader(message, 1);
			// Written as two bytes, so only the low 16 bits of clientId are sent.
			PacketCodec.writeIntAttribute(1, clientId,
					message);

			byte[] data = ProvisioningHelper.buildProvisioningPayload(context,
					pin, emailId, imei, userType, ipAddress, mobileNumber);

			PacketCodec
					.appendAttribute(2, data, message);

		} else if (type == ControlType.SETTINGS_UPDATE) {

			PacketCodec
					.writeMessageHeader(message, 3);

			PacketCodec.writeIntAttribute(1, clientId,
					message);

			// With attributes 1, 5 and 6 of 6 bytes each, this packet ends at 4 + 3 * 6 = 22
			// bytes.
			PacketCodec.writeIntAttribute(5,
					1, message);

			PacketCodec.writeIntAttribute(6,
					20000, message);

		}

		// the total packet length is stored at offset 2 of the header
		int actualSize = PacketCodec.readUint16(message,
				2);

		return Arrays.copyOfRange(message, 0, actualSize);
	}

	/**
	 * Returns the encrypted inner packet that becomes attribute 2 of the outer request; its JSON
	 * collects device, network and app details.
	 */
	public static byte[] buildProvisioningPayload(Context context,
			String pin, String emailId, String imei, int userType,
			String ipAddress, String mobileNumber) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String version = "1.0.0";
		if (pinfo != null) {
			version = pinfo.versionName;
		}

		JSONObject prov_info = new JSONObject();
		prov_info.put("MobileNumber", mobileNumber);
		prov_info.put("Pin", pin);
		prov_info.put("EmailId", emailId);
		prov_info.put("Manufacturer", android.os.Build.MANUFACTURER);
		prov_info.put("PlatformType", "0");
		prov_info.put("IP", ipAddress);
		prov_info.put("IMEI", imei);
		prov_info.put("AppVersion", version);

		prov_info.put("NetworkType", networkType(context));

		prov_info.put("Opcode", "72992");
		prov_info.put("CustomizationID", "1000");
		prov_info.put("PackageName", context.getApplicationContext()
				.getPackageName());

		prov_info.put("Model", Build.MODEL);

		// Keeps the first 10 characters of the build fingerprint, or all of it when shorter.
		String buildNumber = Build.FINGERPRINT;
		if (buildNumber.length() > 10) {
			buildNumber = buildNumber.substring(0, 10);
		}

		prov_info.put("BuildNumber", buildNumber);

		StringWriter out = new StringWriter();
		try {
			prov_info.writeJSONString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String jsonText = out.toString();

		byte[] message = null;
		try {
			message = jsonText.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// the JSON holds the PIN, so only its size is logged
		Logger.root.debug("[JSON TEXT] :: " + jsonText.length() + " chars");

		// Write the packet header
		int packetSize = 2048;
		// encrypt needs the data length below 2048 - 3 = 2045 so the trailer fits, and returns
		// null otherwise.
		byte[] packet = new byte[packetSize];
		PacketCodec.writeMessageHeader(packet, 20001);

		// add transaction id
		String transaction_id = String.valueOf(System.currentTimeMillis());

		// Current time in milliseconds as decimal text; processProvisioningReply reads attribute
		// 12 back from the reply.
		PacketCodec.appendAttribute(12,
				transaction_id.getBytes(), packet);

		PacketCodec.appendAttribute(13,
				"203.0.113.12".getBytes(), packet);
		PacketCodec.appendAttribute(14, message,
				packet);

		// The header length limits encryption to the header and attributes; padding and trailer
		// are added after them inside the same buffer.
		packet = PacketCodec.encrypt(packet,
				PacketCodec.readUint16(packet, 2));

		System.out.println("message" + message.length);
		Logger.root.debug("[HEX-DUMP] : " + hexDump(packet, packet.length));

		return packet;

	}

	/**
	 * Dispatches on the outer message id: 6 carries a client id and the encrypted reply, 4 a
	 * client id from a settings update, 5 and unknown ids are only logged and 2 is ignored.
	 * Returns the reply's error code, or -1 when no attribute 2 was processed.
	 */
	public static int handleProvisioningResponse(Context context, byte[] response) {

		Logger.root.debug("Provising", "Provising information received");

		Logger.root.debug("ng", "[RESPONSE-HEX-DUMP] : " + hexDump(response, response.length));
		Logger.root.debug("ng", "[RESPONSE-LENGTH] : " + response.length);
		// Get message header from the response packet
		int msg_id = PacketCodec.readUint16(response, 0);
		int msg_len = PacketCodec.readUint16(response, 2);
		int provResponse = -1;
		switch (msg_id) {
		case 0x06: // Provisioning Response
			Logger.root.debug("Provisioning Response Received");
			// Read packet contents
			int offset = 4; // Skip message header
			// Walks attributes up to the header length, advancing by 4 plus each value length; a
			// 6-byte client id attribute moves offset from 4 to 10.
			while (offset < msg_len) {
				// Get attribute type
				int attr_type = PacketCodec.readUint16(response, offset);
				offset += 2;
				// Get attribute length
				int attr_value_len = PacketCodec.readUint16(response, offset);
				offset += 2;
				// Get attribute value based on its type
				switch (attr_type) {
				// Reads the first two value bytes whatever the stated length.
				case 0x01: // Client Id Attribute
					clientId = PacketCodec
							.readUint16(response, offset);
					offset += attr_value_len;
					Logger.root.debug("[SETTINGS UPDATE] : Success");
					Logger.root.debug("[CLIENT_ID] : " + clientId);
					break;
				case 0x02: // Encrypted TLV Payload
					provResponse = processProvisioningReply(
							context,
							Arrays.copyOfRange(response, offset,
									offset + attr_value_len));
					offset += attr_value_len;
					break;
				default:
					Logger.root.debug("Wrong Attribute Type");
					offset += attr_value_len;
					break;
				}
			}
			break;
		case 0x02: // no action for this message type
			break;
		case 0x04: // Settings Update Response
			// Read packet contents
			offset = 4; // Skip message header
			while (offset < msg_len) {
				// Get attribute type
				int attr_type = PacketCodec.readUint16(response, offset);
				offset += 2;
				// Get attribute length
				int attr_value_len = PacketCodec.readUint16(response, offset);
				offset += 2;
				// Get attribute value based on its type
				switch (attr_type) {
				case 0x01: // Client Id Attribute
					clientId = PacketCodec
							.readUint16(response, offset);
					offset += attr_value_len;
					Logger.root.debug("ng", "[SETTINGS UPDATE] : Success");
					Logger.root.debug("ng", "[CLIENT_ID] : " + clientId);
					break;
				default:
					Logger.root.debug("ng", "Wrong Attribute Type");
					offset += attr_value_len;
					break;
				}
			}
			break;
		case 0x05: // Settings Update Response (Failure)
			Logger.root.debug("[SETTINGS UPDATE] : Failed");
			break;
		default:
			Logger.root.debug("Wrong Response");
			break;
		}

		// The settings update response keeps the client id that it carries.
		if (provResponse != 0 && msg_id != 0x04) {
			// A provisioning reply that failed or never arrived clears any client id just read;
			// for message 4 provResponse stays -1 but the id is kept.
			clientId = 0;
		}

		return provResponse;

	}

	/**
	 * Maps the active network to the NetworkType value: Wi-Fi gives 0, mobile 1, and no network or
	 * any other type also 0.
	 */
	public static String networkType(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return "0";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				return "1";
			}
		}
		return "0";
	}

}
