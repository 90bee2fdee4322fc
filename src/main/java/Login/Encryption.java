package Login;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords stored in the configuration file, with
 * AES in CBC mode and PKCS5 padding. The key and the initialization vector are
 * the UTF-8 bytes of the strings given to the constructor (16 characters each
 * for AES-128). An encrypted text is one line of Base64.
 */
public class Encryption {

    // The cipher transformation used for both directions
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    // The text encoding of keys, IVs and plain texts
    private static final String ENCODING = "UTF-8";

    // The AES key
    private final SecretKeySpec keySpec;

    // The initialization vector
    private final IvParameterSpec ivSpec;

    /**
     * Creates an encryption helper.
     *
     * @param key the key; its UTF-8 form must be 16, 24 or 32 bytes long
     * @param iv the initialization vector; its UTF-8 form must be 16 bytes
     * long (checked when a text is encrypted or decrypted)
     * @throws NoSuchAlgorithmException if AES is not available
     * @throws NoSuchPaddingException if PKCS5 padding is not available
     * @throws InvalidKeyException if the key has a wrong length
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     */
    public Encryption(String key, String iv) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {
        byte[] keyBytes = key.getBytes(ENCODING);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes, not " + keyBytes.length);
        }
        // Fails early when the transformation is not available
        Cipher.getInstance(TRANSFORMATION);
        keySpec = new SecretKeySpec(keyBytes, "AES");
        ivSpec = new IvParameterSpec(iv.getBytes(ENCODING));
    }

    /**
     * Encrypts a text. A null text is encrypted as the empty text.
     *
     * @param plainText the text to encrypt
     * @return the encrypted text as one line of Base64
     */
    public String encryptString(String plainText) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String text = (plainText == null) ? "" : plainText;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(text.getBytes(ENCODING));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Decrypts a text made by encryptString. Surrounding white space is
     * ignored.
     *
     * @param encryptedText the Base64 text to decrypt
     * @return the original text
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public String decryptString(String encryptedText) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypted = Base64.getDecoder().decode(encryptedText.trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return new String(cipher.doFinal(encrypted), ENCODING);
    }
}
