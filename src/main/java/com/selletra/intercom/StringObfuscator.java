package com.selletra.intercom;

// Clase que gestiona las cadenas de texto que se quieren ofuscar.
// Funciona aplicando sobre el texto original una combinación XOR con una clave.
// El resultado se convierte a un string en codificación Base64
public class StringObfuscator {

  /**
   * Keeps the stored encoded text and its decoded form, decoded once at construction.
   */
  public static class Secret {
    private static final byte[] KEY_1 = "KEY_1_PLACEHOLDER".getBytes();

    private final String textEncoded;
    private final String textDecoded;

    public Secret(String text)
    {
      // Null or empty input gives empty strings for both forms and skips decoding.
      boolean ok = (text != null && !text.isEmpty());
      textEncoded = ok ? text : "";
      textDecoded = ok ? StringBase64Obfuscator.decode(text, KEY_1) : "";
    }
    public String encodedText() { return (textEncoded); }
    public String decodedText() { return (textDecoded); }
  }

  public static final Secret PROD_URL              = new Secret("NgIHKomNBxPYIhVZKPbMJX1z");
  public static final Secret DEV1_URL              = new Secret("NgQUUGJWAwLKCkeUFchSPfHtIp8B");
  public static final Secret DEV2_URL              = new Secret("NgEAImYHLNKpRNaZIDYLTzNZP2XDNr==");
  public static final Secret TEST_URL              = new Secret("NgVQBAQHHUFaAQtOBAZBExEAT0MKHg==");
  public static final Secret SERVER_TKN_PROD       = new Secret("dl0VFVFDUVYYAAYQVQsVAAJLUENSQhhHAxdGDVtGW1NAVhYEXVQNQwldEVVBBxQRBEFbWg5TQQINVFgRCFYVFg==");
  public static final Secret SERVER_TKN_DEV        = new Secret("cVkVRFEXXAlCVVIZVVpFBwdDVBADQhdJV0ERUVoQXVBFARZUCwZYRgoPQ1dCBxhDBBYODFpVEFUKC1kTW1tEQg==");
  public static final Secret DEFAULT_Z_PORT        = new Secret("dlwQQQ==");
  public static final Secret API_REST_PORT         = new Secret("cVwQRA==");
  public static final Secret API_URL_PART          = new Secret("agVOBAQGCgBNSQRQBEZW");
}
