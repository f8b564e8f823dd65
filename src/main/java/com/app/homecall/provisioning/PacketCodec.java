/*
 * Frames and scrambles the binary provisioning packets: a 4-byte header of 16-bit command and
 * 16-bit total length, then attributes of 16-bit type, 16-bit length and value, all big-endian.
 * writeMessageHeader must run first, because appendAttribute and writeIntAttribute take their
 * write position from the length in bytes 2-3 and update it. encrypt XORs the data with a key read
 * from a random slice of the same packet, adds a three-byte trailer and XORs everything with the
 * final length; decrypt reverses these steps.
 */
package com.app.homecall.provisioning;

public class PacketCodec {

	public PacketCodec() {

	}

	/**
	 * Gives min when min is not below max, otherwise min to max - 1, and because Math.random() *
	 * 100 stays below 100 the result also stays below min + 100; min 13, max 26 gives 13 to 25.
	 */
	public static int randomInRange(int min, int max) {

		int retval = min;

		if (min < max) {

			retval = min + (int) (Math.random() * 100 % (max - min));
		}

		return retval;
	}

	/**
	 * After writing type, length and value it stores and returns the new total length; after a
	 * 4-byte header, a 5-byte value ends at 4 + 4 + 5 = 13.
	 */
	public static int appendAttribute(int attribute, byte[] message,
			byte[] packet) {


			int offset = readUint16(packet, 2);

			packet[offset++] = (byte) ((attribute >> 8) & 0xFF);

			packet[offset++] = (byte) (attribute & 0xFF);

			packet[offset++] = (byte) ((message.length >> 8) & 0xFF);
			packet[offset++] = (byte) (message.length & 0xFF);

			for (int i = 0; i < message.length; i++) {
				packet[offset + i] = message[i];
			}

			offset += message.length;

			packet[2] = (byte) ((offset >> 8) & 0xFF);
			packet[3] = (byte) (offset & 0xFF);
			return offset;

	
	}

	/**
	 * Overwrites encryptedPacket in place and returns a new array holding only the data, or null
	 * for null or empty input, a zero key length or any exception.
	 */
	public static byte[] decrypt(byte[] encryptedPacket, int packetLength) {

		if (encryptedPacket != null && packetLength > 0) {

			try {
				for (int i = 0; i < packetLength; i++) {
					encryptedPacket[i] = (byte) (encryptedPacket[i]
							^ ((byte) (packetLength)));

				}

				System.out.println("packet "
								+ (encryptedPacket[packetLength - 1]
										& 0xFF)
								+ " packet length " + encryptedPacket.length);

				int Offset = packetLength - 1;

				int padding_Normal_Encrypted = encryptedPacket[Offset] & 0xFF; // Padding

				System.out.println("padding length: "
						+ padding_Normal_Encrypted);

				encryptedPacket[Offset] = 0;

				// trailer layout: key start index, key length, padding
				Offset = packetLength - 3;

				int Key_Start_Index_Normal_Encrypted = encryptedPacket[Offset] & 0xFF; // Key_Start_Index
				System.out.println("Key_start_Index: "
						+ Key_Start_Index_Normal_Encrypted);
				encryptedPacket[Offset] = 0;

				int Key_length_Normal_Encrypted = encryptedPacket[packetLength - 2] & 0xFF; // Key_length
				System.out.println("Key_length: " + Key_length_Normal_Encrypted);
				encryptedPacket[packetLength - 2] = 0;

				// Data length excludes the trailer and the padding: a 58-byte packet with 12 bytes
				// of padding gives 55 - 12 = 43.
				packetLength = Offset;
				if (padding_Normal_Encrypted > 0) {

					packetLength -= padding_Normal_Encrypted;
				}

				if (Key_length_Normal_Encrypted <= 0) {

					return null;

				}

				System.out.println("packet length: " + packetLength);
				int j = 0;
				int cnt = 0;
				// Repeats the XOR from encrypt, which restores the data because XOR with the same
				// key byte cancels; the key slice itself is jumped over and stays intact.
				while (cnt < packetLength) {

					if (cnt == Key_Start_Index_Normal_Encrypted) {

						cnt += (Key_length_Normal_Encrypted - 1);

					} else {

						encryptedPacket[cnt] = (byte) (encryptedPacket[cnt] ^ (encryptedPacket[Key_Start_Index_Normal_Encrypted
								+ j]));

						j = ++j % Key_length_Normal_Encrypted;

					}

					cnt++;

				}

				byte[] packetBytes = new byte[packetLength];
				System.arraycopy(encryptedPacket, 0, packetBytes, 0,
						packetLength);
				System.out.println("packet length: " + packetLength);
				return packetBytes;
			} catch (Exception ex) {

				ex.printStackTrace();
				return null;

			}
		}
		return null;

	}

	/**
	 * Encrypts the input packet
	 * 
	 * @param packetBuf
	 *            - the input packet buffer to be encrypted
	 * @param packetLength
	 *            - length of the packet
	 * @return the encrypted packet
	 */

	public static byte[] encrypt(byte[] packetBuf, int packetLength) {
		// Requires room for the three trailer bytes after the data; otherwise, or on any
		// exception, null is returned.
		if (packetBuf != null && packetLength < (packetBuf.length - 3)
				&& packetLength > 0) {

			byte key_start_index, key_length, pDataLen;

			try {
				// Padding comes from a quarter of the length: 40 bytes give a quarter of 10, so a
				// value of 0 to 9, then 10 to 19 once 10 is added.
				pDataLen = (byte) (((packetLength >> 2) >= 100) ? (Math
						.random() * 100)
						% ((packetLength >> 2))
						: (Math.random() * 1000 % ((packetLength >> 2))));

				pDataLen += 10;

				// The padding count takes the last trailer byte; when the buffer is too short the
				// padding shrinks to the space that remains.
				if (packetBuf.length >= packetLength + 3 + pDataLen) {

					packetBuf[packetLength + pDataLen + 2] = pDataLen;

				} else {

					pDataLen = (byte) (packetBuf.length - packetLength - 3);

					packetBuf[packetLength + pDataLen + 2] = pDataLen;

				}

				packetLength = packetLength + pDataLen;

				// Key start is drawn from a quarter up to below half of the padded length and key
				// length from 2 up to below a quarter, both masked to 0-127 so each fits one
				// trailer byte.
				key_start_index = (byte) (randomInRange(
						(packetLength >> 1) >> 1, (packetLength >> 1)) & 0x7f);
				key_length = (byte) (randomInRange(2, (packetLength >> 1) >> 1) & 0x7f);

				if (key_length == 0) {
					key_length = 1;
				}

				int cnt = 0, j = 0;
				while (cnt < packetLength) {

					if (cnt == key_start_index) {
						cnt += key_length - 1;
					} else {
						packetBuf[cnt] = (byte) ((packetBuf[cnt]) ^ (packetBuf[key_start_index
								+ j]));
						j++;
						j %= key_length;
					}
					cnt++;
				}

				int cc = packetLength;
	
				packetBuf[cc++] = key_start_index;
				packetBuf[cc++] = key_length;
				packetLength += 3;

				// decrypt can recover this XOR byte from the received array length alone.
				for (int i = 0; i < packetLength; i++) {
					packetBuf[i] = (byte) (packetBuf[i] ^ ((byte) (packetLength)));
				}

				byte[] packet = new byte[packetLength];
				System.arraycopy(packetBuf, 0, packet, 0, packetLength);
				return packet;
			} catch (Exception ex) {
				// the packet could not be encrypted; null is returned
			}
		}
		return null;
	}

	/**
	 * Appends an attribute holding value as two big-endian bytes.
	 */
	public static int writeIntAttribute(int attribute, int value, byte[] packet) {
		return appendAttribute(attribute, new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) }, packet);
	}

	public static int writeMessageHeader(byte[] buffer, int command) {

		buffer[0] = (byte) ((command >> 8) & 0xFF);
		buffer[1] = (byte) ((command) & 0xFF);
		buffer[2] = (byte) ((4 >> 8) & 0xFF);
		buffer[3] = (byte) ((4) & 0xFF);

		return 4;
	}

	/**
	 * Unsigned big-endian read, 0 to 65535: bytes 0x01, 0x2C give 300.
	 */
	public static int readUint16(byte[] buffer, int offset) {

		int value_hb = ((buffer[offset] & 0xFF) << 8);
		int value_lb = (buffer[offset + 1] & 0xFF);

		return value_hb | value_lb;
	}

}
