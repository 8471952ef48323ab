/*
 * Wraps a pair of AES/CBC/PKCS7 ciphers from the BC provider, keyed once in a constructor, to turn
 * strings into URL-safe Base64 ciphertext and back. Both directions use the same key and the
 * shared static iv. A string encrypted by one instance therefore decrypts with any instance built
 * from the same key.
 */
package com.galvemex.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptString {
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private static final byte[] iv = new byte[16];
	
	public CryptString(String password) throws Exception {
		// The UTF-8 bytes of the password are the raw AES key, so they must be 16, 24 or 32 bytes
		// long or init throws; a 16-character ASCII password gives AES-128.
		SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
		
		// getInstance throws if the BC provider is not installed, so neither constructor can yield
		// a half-built instance.
		encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		
		encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		
		decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
	}
	public CryptString(SecretKeySpec key) throws Exception {
		
		encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
	}
	public String encryptBase64(String unencryptedString) throws Exception {
		byte[] unencryptedByteArray = unencryptedString.getBytes("UTF8");
		// doFinal puts the cipher back in its initialized state, so one instance serves repeated
		// calls. URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks.
		byte[] encodedBytes = Base64.encode(encryptCipher.doFinal(unencryptedByteArray),Base64.URL_SAFE | Base64.NO_WRAP);
		return new String(encodedBytes);
	}
	public String decryptBase64(String encryptedString) throws Exception {
		// The decode flag must match the URL-safe alphabet used by encryptBase64; a wrong key or
		// damaged text makes doFinal throw on padding.
		byte[] encryptedBytes = Base64.decode(encryptedString.getBytes(),Base64.URL_SAFE);
		byte[] unencryptedByteArray = decryptCipher.doFinal(encryptedBytes);
		return new String(unencryptedByteArray, "UTF8");
	}
}
