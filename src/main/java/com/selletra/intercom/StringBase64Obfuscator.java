/*
 * Reversibly scrambles strings: encode XORs the text bytes with a key made of the caller's KEY_1
 * followed by KEY_2, then Base64-encodes them with the URL-safe alphabet. decode runs the same
 * steps in reverse order, so encoder and decoder must pass the same KEY_1.
 */
package com.selletra.intercom;

import android.util.Base64;

public class StringBase64Obfuscator
{
  private static byte[] KEY_2 = "KEY_2_PLACEHOLDER".getBytes();

  public static String encode(String text, byte[] KEY_1)
  {
    byte[] result=  xorWithKey(text.getBytes(),    getKeyBytes(KEY_1));

    return (base64Encode(result));
  }

  public static String decode(String codedText, byte[] KEY_1)
  {
    byte[] result = xorWithKey(base64Decode(codedText),    getKeyBytes(KEY_1));

    return new String(result);
  }

  private static byte[] xorWithKey(byte[] plaintext, byte[] key)
  {
    byte[] out = new byte[plaintext.length];
    for(int i = 0; i < plaintext.length; i++)
    {
      // The key repeats cyclically over the input, and XOR is its own inverse, so applying the
      // same key twice restores the original bytes.
      out[i] = (byte)(plaintext[i] ^ key[i % key.length]);
    }
    return out;
  }

  private static byte[] base64Decode(String s)
  {
    return Base64.decode(s, Base64.URL_SAFE);
  }

  private static String base64Encode(byte[] bytes)
  {
    return Base64.encodeToString(bytes, Base64.URL_SAFE);
  }

  private static byte[] getKeyBytes(byte[] KEY_1)
  {
    byte[] result = new byte[KEY_1.length + KEY_2.length];
    System.arraycopy(KEY_1, 0, result, 0, KEY_1.length);
    System.arraycopy(KEY_2, 0, result, KEY_1.length, KEY_2.length);
    return result;
  }
}
