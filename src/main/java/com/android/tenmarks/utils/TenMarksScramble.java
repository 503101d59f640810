/*
 * Encrypts and decrypts strings with password-based DES and carries the ciphertext as Base64 text.
 * Both directions build their Cipher through createCipher from the same fixed passphrase, salt and
 * iteration count, so decrypt reverses what encrypt produced. Failures are printed and reported as
 * a null result. getProvidersList is separate diagnostic code that logs the algorithms each
 * installed security provider offers.
 */
package com.android.tenmarks.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption and decryption of strings
 */
public class TenMarksScramble
{
	private static final String TAG = "TenMarksScramble";

	/**
	 * Builds a fresh PBEWithMD5AndDES cipher in the given mode on every call. The key and
	 * parameters are fixed, so an encrypt cipher and a decrypt cipher always agree.
	 */
	private static Cipher createCipher(final int mode) throws Exception
	{
		String passPhrase = "PASSPHRASE_PLACEHOLDER";
		String text = "input";
		int iterationCount = 20;

		// Create PBE key
		PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray());
		SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

		// Salt is the first 8 bytes of the MD5 digest of the text
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(text.getBytes());
		byte[] salt = md.digest();

		// This algorithm takes an 8-byte salt, so only the first 8 of the 16 MD5 digest bytes are
		// kept.
		byte[] salt2 = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			salt2[i] = salt[i];
		}
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt2, iterationCount);

		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		pbeCipher.init(mode, pbeKey, pbeParamSpec);

		return pbeCipher;
	}

	/**
	 * Encrypt 
	 * @param inPass text to encrypt
	 * @return Base64 encoded encrypted text, or null on failure
	 */
	public static String encrypt(String inPass)
	{
		String encryptedPass = null;
		try
		{
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);

			// The plaintext is encoded as UTF-8 here to match the UTF-8 decoding in bytesToString.
			byte[] encrypted = cipher.doFinal(inPass.getBytes("UTF8"));
			encryptedPass = android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return encryptedPass;
	}

	/**
	 * Decrypt 
	 * @param inPass Base64 encoded encrypted text
	 * @return Decrypted text, or null on failure
	 */
	public static String decrypt(String inPass)
	{
		String decryptedPass = null;
		try
		{
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE);

			// Null input, text that is not Base64, or ciphertext that fails to decrypt all throw,
			// and the result stays null.
			byte[] encryptedText = android.util.Base64.decode(inPass, android.util.Base64.DEFAULT);
			byte[] plainText = cipher.doFinal(encryptedText);

			decryptedPass = bytesToString(plainText);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return decryptedPass;
	}
	
	/**
	 * helper method to convert bytes to string, read as the UTF-8 that encrypt writes
	 */
	private static String bytesToString(byte[] bytes)
	{
		return new String(bytes, Charset.forName("UTF-8"));
	}

	// Logs the algorithms offered by each installed security provider
	public void getProvidersList() {
		StringBuilder sb = new StringBuilder();
	        Provider[] providers = Security.getProviders();
		for (int p = 0; p < providers.length; p++) {
			// Provider keys look like "Cipher.AES" or "Alg.Alias.Cipher.X", sometimes followed by
			// a space and an attribute name. This first pass collects the service type, which is
			// the part before the first dot.
			Set<Object> ks = providers[p].keySet();
			TreeSet<String> serviceTypes = new TreeSet<String>();
			
			for (Iterator<Object> it = ks.iterator(); it.hasNext();) {
				String k = it.next().toString();
				k = k.split(" ")[0];
				if (k.startsWith("Alg.Alias")) {
					// Drops the 10-character "Alg.Alias." prefix so aliases count toward their
					// real service type.
					k = k.substring(10);
				}
				serviceTypes.add(k.substring(0, k.indexOf(".")));
			}
			int s = 1;
			for (Iterator<String> its = serviceTypes.iterator(); its.hasNext();) {
				String stype = its.next();
				TreeSet<String> algorithms = new TreeSet<String>();
				for (Iterator<Object> it = ks.iterator(); it.hasNext();) {
					String k = it.next().toString();
					k = k.split(" ")[0];
					if (k.startsWith(stype + ".")) {
						algorithms.add(k.substring(stype.length() + 1));
					} else if (k.startsWith("Alg.Alias." + stype + ".")) {
						// Skips "Alg.Alias.", the type and its dot. For type "Cipher" that is 10 +
						// 6 + 1 = 17 characters, which leaves the alias name.
						algorithms.add(k.substring(stype.length() + 11));
					}
				}
				int a = 1;
				for (Iterator<String> ita = algorithms.iterator(); ita.hasNext();) {
					// Each line numbers the provider, service type and algorithm from 1, for
					// example "[P#1:name][S#2:Cipher][A#3:AES]".
					sb.append("[P#" + (p + 1) + ":" + providers[p].getName() + "]" + "[S#" + s + ":" + stype
							+ "][A#" + a + ":" + ita.next() + "]\n");
					LogUtils.LOGD(TAG, "providers: " + sb.toString());
					a++;
				}
				s++;
			}
		}
	}
}
