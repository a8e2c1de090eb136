/*
 * Static helpers for AES/CBC/NoPadding decryption with a hex key and IV, and for converting
 * between hex strings and bytes. The private constructor stops the class from being created.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Decrypt a byte array with AES, CBC, NoPadding
     * @param input Encrypted input byte array
     * @param keyStr Hexadecimal AES key
     * @param ivStr Hexadecimal AES initialization vector
     * @return A decrypted byte array, or null if decryption fails.
     */
    public static byte[] decryptBytes(byte[] input, String keyStr, String ivStr) {
        try {
            byte[] key = hexStringToByteArray(keyStr);
            byte[] iv = hexStringToByteArray(ivStr);

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            // Create cipher to decrypt the source input.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            // The buffer starts one block larger than the input. The loop grows it only if the
            // cipher reports a larger output size, and since that size does not change, it runs at
            // most once.
            byte[] buf = new byte[input.length + cipher.getBlockSize()];

            while (cipher.getOutputSize(input.length) > buf.length) {
                buf = new byte[cipher.getOutputSize(input.length)];
            }

            int pos = cipher.update(input, 0, input.length, buf);

            byte[] finalBytes = cipher.doFinal();

            // The result is trimmed to the bytes actually produced. For a 32-byte input the buffer
            // starts at 48 bytes and is cut to 32.
            if (buf.length != pos + finalBytes.length) {
                byte[] tmp = new byte[pos + finalBytes.length];

                System.arraycopy(buf, 0, tmp, 0, pos);
                System.arraycopy(finalBytes, 0, tmp, pos, finalBytes.length);
                buf = tmp;
            }

            return buf;
        } catch (Exception e) {
            // Any failure is logged and null is returned. Examples are a key that is not 16, 24 or
            // 32 bytes, or an input whose length is not a multiple of 16, which NoPadding rejects.
            Log.error("Crypto failed: " + e.getMessage());
        }
        return null;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte, high nibble first, so "1f" becomes 0x1F,
            // which is 31. A string of odd length throws StringIndexOutOfBoundsException on its
            // last character.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    public static String byteArrayToHexString(byte[] byteArray) {
        char[] hexCharArray = new char[byteArray.length * 2];

        for (int i = 0; i < byteArray.length; i++) {
            int j = i * 2;

            // The masks stop sign extension, so byte -1 becomes "ff". Output is always lowercase,
            // two characters per byte.
            hexCharArray[j] = nibbleToHex((byteArray[i] & 0xF0) >> 4);
            hexCharArray[j + 1] = nibbleToHex((byteArray[i] & 0x0F));
        }

        return new String(hexCharArray);
    }

    public static char nibbleToHex(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Invalid value '" + value + "'");
        }

        // Values 0–9 map to '0'–'9', and 10–15 map to 'a'–'f'.
        return (char) (value < 10 ? value + '0' : value - 10 + 'a');
    }

}
