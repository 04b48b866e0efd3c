/*
 * Talks to the account server over HTTPS and protects the stored session token. call accepts only
 * a fixed set of API paths and sends GET or POST JSON. It adds a bearer token that it decrypts
 * just before sending, and returns the parsed JSON reply or throws Failure for error statuses. The
 * token is kept as AES-GCM ciphertext under a key held in the Android Keystore and tied to the
 * account name, so encrypt's output only decrypts for that same account. read is the shared
 * size-limited stream reader.
 */
package cn.obtara.liuguang.nativeapp;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ProfilesApi {
  /** The account server; the system property liuguang.api points it elsewhere. */
  static final String ORIGIN = System.getProperty("liuguang.api", "https://api.example");
  private static final String KEY_ALIAS = "cn.obtara.liuguang.nativeapp.session";

  static JSONObject call(String path, JSONObject body, String encryptedToken, String account)
      throws Exception {
    List<String> allowed = Arrays.asList(
        "/api/auth/captcha", "/api/auth/login", "/api/auth/send-code",
        "/api/auth/register", "/api/auth/reset-password", "/api/auth/bind-email",
        "/api/state", "/api/sync", "/api/mail-status", "/api/logout");
    // Any path outside this list is refused before a connection is opened.
    if (!allowed.contains(path)) {
      throw new IllegalArgumentException("不支持的请求");
    }
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    try {
      // Redirects are not followed; a 3xx status is turned into an IOException below, so requests
      // are never resent to another host.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod(body == null ? "GET" : "POST");
      connection.setRequestProperty("Origin", ORIGIN);
      connection.setRequestProperty("X-Liuguang-Native", "1");
      connection.setRequestProperty("Accept", "application/json");
      // Both encryptedToken and account must be non-null; an empty string means no token or no
      // account header.
      if (!encryptedToken.isEmpty()) {
        connection.setRequestProperty(
            "Authorization", "Bearer " + decrypt(encryptedToken, account));
      }
      if (!account.isEmpty()) {
        connection.setRequestProperty("X-Liuguang-Account", account);
      }
      if (body != null) {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The same byte limit caps the request body here and the response read below.
        if (payload.length > 6_301_456) {
          throw new IllegalArgumentException("同步内容过大，请先导出备份");
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }
      }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        throw new IOException("Unexpected redirect");
      }
      // Error statuses carry their JSON on the error stream, so 4xx and 5xx bodies are parsed too
      // and returned inside Failure. A body that is not JSON throws from the JSONObject
      // constructor instead.
      try (InputStream input = status >= 400
          ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) {
          throw new IOException("Empty response");
        }
        JSONObject data = new JSONObject(
            new String(read(input, 6_301_456), StandardCharsets.UTF_8));
        if (status >= 400) {
          throw new Failure(status, data);
        }
        return data;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The size check runs before each append, so the buffer never holds more than limit bytes. With
   * a 64 KiB limit, a stream of 65,537 bytes fails on its last chunk.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (output.size() + read > limit) {
        throw new IOException("文件或数据过大");
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Synchronized so concurrent first calls cannot both generate a key under the alias; later calls
   * reuse the stored key.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(KEY_ALIAS, null);
    if (existing != null) {
      return existing;
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  // The stored session is bound to the account through the GCM associated data
  static String encrypt(String token, String account) throws Exception {
    // Only 16 to 200 URL-safe Base64 characters are accepted.
    if (!token.matches("[A-Za-z0-9_-]{16,200}")) {
      throw new IllegalArgumentException("服务器未返回有效会话");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher chooses one; it is saved in front of the ciphertext as
    // "iv.ciphertext", both Base64 without line wraps.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
  }

  private static String decrypt(String stored, String account) throws Exception {
    String[] parts = stored.split("\\.", -1);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    // The account must match the one given to encrypt; otherwise doFinal rejects the GCM tag and
    // the call fails.
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  static final class Failure extends Exception {
    final int status;
    final JSONObject data;

    Failure(int status, JSONObject data) {
      // The message is the server's "error" field, or a generic notice when that field is absent.
      super(data.optString("error", "服务器暂时无法处理请求"));
      this.status = status;
      this.data = data;
    }
  }
}
