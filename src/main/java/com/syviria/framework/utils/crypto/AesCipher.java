package com.syviria.framework.utils.crypto;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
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

		return Base64.encode(cipher.doFinal(data), Base64.DEFAULT);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception
	{
		SecretKeySpec sks = new SecretKeySpec(key, ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, sks);

		return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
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
