/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, producing and
 * consuming Base64 text. encrypt puts the cipher's random IV in front of the ciphertext, and
 * decrypt takes the first block of the decoded bytes back as the IV. decrypt therefore accepts
 * only output of encrypt made with the same key. The password variants hash the password with
 * Md5Hash.md5Digest into a 16-byte AES key.
 */
package com.syviria.framework.utils.crypto;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS5Padding";

	public static byte[] encryptWithPassword(byte[] password, byte[] data) throws Exception
	{
		byte[] key = Md5Hash.md5Digest(password);

		return encrypt(key, data);
	}

	public static byte[] decryptWithPassword(byte[] password, byte[] data) throws Exception
	{
		byte[] key = Md5Hash.md5Digest(password);

		return decrypt(key, data);
	}

	public static byte[] encrypt(byte[] key, byte[] data) throws Exception
	{
		SecretKeySpec sks = new SecretKeySpec(key, ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, sks);

		// The random IV goes in front of the cipher text, so that decrypt can read it back.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(data);
		// Layout is IV then ciphertext; e.g. 20 bytes of data pad to 32, giving 16 + 32 = 48 bytes
		// before Base64 encoding.
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.encode(result, Base64.DEFAULT);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception
	{
		SecretKeySpec sks = new SecretKeySpec(key, ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		byte[] raw = Base64.decode(data, Base64.DEFAULT);
		// AES has a 16-byte block, which matches the IV length encrypt wrote at the front.
		int ivLength = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(raw, 0, ivLength));

		// Only the bytes after the IV are decrypted; decoded input shorter than one block makes
		// the IvParameterSpec constructor throw.
		return cipher.doFinal(raw, ivLength, raw.length - ivLength);
	}

	public static byte[] generateKey(byte[] seed) throws Exception
	{
		KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);

		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		secureRandom.setSeed(seed);
		kgen.init(128, secureRandom);

		return kgen.generateKey().getEncoded();
	}

}
