package de.obvatia.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the texts in backup files (Backup) and of the web API's requests and answers
 * (WebApi), each type with its own key. The encrypted text is Base64 of a random IV followed by the
 * cipher text. JDK classes only.
 */
public class MCrypt {

	public enum CryptType {
		WebApi("vokabelheft.api2"), Backup("vokabelheft.bak2");

		private final byte[] key;

		CryptType(String key) {
			this.key = key.getBytes(StandardCharsets.UTF_8);
		}
	}

	private static final int IV_LENGTH = 16;
	private final SecretKeySpec key;

	public MCrypt(CryptType type) {
		key = new SecretKeySpec(type.key, "AES");
	}

	public String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Surrounding white space, such as a trailing newline, is ignored. A text that was not
	 * encrypted with this type gives "".
	 */
	public String decrypt(String text) {
		try {
			byte[] data = Base64.getDecoder().decode(text.trim());
			if (data.length <= IV_LENGTH) return "";
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}
}
