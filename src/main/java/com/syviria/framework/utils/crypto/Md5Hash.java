/*
 * Computes MD5 digests, either as raw 16 bytes or as a string of 32 lowercase hex characters;
 * AesCipher uses the raw form as its key.
 */
package com.syviria.framework.utils.crypto;

import java.security.MessageDigest;

public class Md5Hash
{

	private static final String ALGORITHM = "MD5";

	public static String md5Hex(String seed) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance(ALGORITHM);

		md.update(seed.getBytes());
		byte[] digest = md.digest();
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			String hex = Integer.toHexString(b & 0xFF);
			// Pads single-digit values, e.g. byte 0x0A gives "a" and becomes "0a".
			while (hex.length() < 2)
			{
				hex = "0" + hex;
			}
			sb.append(hex);
		}

		return sb.toString();
	}

	public static byte[] md5Digest(byte[] data) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance(ALGORITHM);

		md.update(data);

		return md.digest();
	}

}
