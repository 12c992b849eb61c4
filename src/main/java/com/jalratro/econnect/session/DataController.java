package com.jalratro.econnect.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The codec of a session under the frame envelope: compresses (NONE or ZIP) and encrypts (NONE
 * or DES, with the 8-byte key of the handshake) the frames it packs. Its output starts with a
 * flag byte, '0' plus 1 for compressed and 2 for encrypted, so a frame packed plain, such as the
 * RD of the handshake, is read back whatever the other end has set up.
 */
public class DataController {
	private boolean compress = false;
	private SecretKeySpec desKey = null;

	public DataController() {
	}

	/**
	 * @param arithmetic "NONE" or "ZIP"
	 */
	public void setCompressArithmetic(String arithmetic) {
		// Any value other than "ZIP" in any case, null included, turns compression off.
		compress = "ZIP".equalsIgnoreCase(arithmetic);
	}

	/**
	 * @param arithmetic "NONE" or "DES"
	 * @param key the 8-byte DES key, with DES
	 */
	public void setEncryptDes(String arithmetic, byte[] key) {
		// Any other arithmetic, or a null key, clears the key, so later frames go out unencrypted.
		desKey = "DES".equalsIgnoreCase(arithmetic) && key != null ? new SecretKeySpec(key, "DES") : null;
	}

	public byte[] pack(byte[][] parts) throws Exception {
		return pack(parts, false);
	}

	/**
	 * @param parts the pieces of the frame, joined in order
	 * @param plain whether to leave the frame as it is
	 */
	public byte[] pack(byte[][] parts, boolean plain) throws Exception {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part != null) joined.write(part);
		}
		byte[] data = joined.toByteArray();
		int flag = 0;
		// Compression runs before encryption, and unpack undoes them in the reverse order.
		if (!plain && compress) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(zipped);
			out.write(data);
			out.close();
			data = zipped.toByteArray();
			flag |= 1;
		}
		if (!plain && desKey != null) {
			data = cipher(Cipher.ENCRYPT_MODE).doFinal(data);
			flag |= 2;
		}
		byte[] packed = new byte[data.length + 1];
		// The flag byte runs from '0' to '3'. ZIP with DES gives '3', and a plain frame gives '0'.
		packed[0] = (byte) ('0' + flag);
		System.arraycopy(data, 0, packed, 1, data.length);
		return packed;
	}

	public byte[] unpack(byte[] packed) throws Exception {
		// An empty array has no flag byte and throws ArrayIndexOutOfBoundsException here.
		int flag = packed[0] - '0';
		if (flag < 0 || flag > 3) {
			throw new IllegalArgumentException("Invalid frame data flag: " + packed[0]);
		}
		byte[] data = new byte[packed.length - 1];
		System.arraycopy(packed, 1, data, 0, data.length);
		if ((flag & 2) != 0) {
			if (desKey == null) throw new IllegalStateException("An encrypted frame came before its key.");
			data = cipher(Cipher.DECRYPT_MODE).doFinal(data);
		}
		if ((flag & 1) != 0) {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		}
		return data;
	}

	private Cipher cipher(int mode) throws Exception {
		// A new Cipher is made on each call, because a Cipher instance keeps state between init
		// and doFinal and can't be shared across threads.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, desKey);
		return cipher;
	}
}
