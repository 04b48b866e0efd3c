/*
 * Parses one JSON release record into an immutable value: version code, package size, version
 * name, SHA-256 hash, bullet-formatted notes, and a download URL built on CHANNEL. parse checks
 * every field before constructing anything and throws IllegalArgumentException on the first rule
 * broken. Missing or mistyped keys fail inside org.json instead.
 */
package cn.obtara.liuguang.nativeapp;

import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRelease {
    static final String PACKAGE = "cn.obtara.liuguang.nativeapp";
    /** Where packages are downloaded from; the system property liuguang.downloads points it elsewhere. */
    static final String CHANNEL = System.getProperty("liuguang.downloads", "https://downloads.example/native-updates/");
    final long code, bytes;
    final String version, hash, notes;
    final URL url;
    private NativeRelease(long code, long bytes, String version, String hash, String notes, URL url) {
        this.code = code; this.bytes = bytes; this.version = version; this.hash = hash; this.notes = notes; this.url = url;
    }
    static NativeRelease parse(JSONObject j) throws Exception {
        // The hash is lowercased before the hex check, so uppercase digests are accepted and
        // stored in lowercase.
        long vc = j.getLong("versionCode"), bytes = j.getLong("bytes"); String version = j.getString("versionName"), hash = j.getString("sha256").toLowerCase(Locale.ROOT);
        // The version code must fit a positive int, and the size must be 1 to 134,217,728 bytes
        // (128 MiB). The version needs exactly three dotted numeric parts, such as "2.10.3".
        if (!PACKAGE.equals(j.getString("packageName")) || vc < 1 || vc > Integer.MAX_VALUE || bytes < 1 || bytes > 128 * 1024 * 1024
                || !version.matches("[0-9]{1,5}(\\.[0-9]{1,5}){2}") || !hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid native release metadata");
        JSONArray c = j.getJSONArray("changes"); if (c.length() == 0 || c.length() > 15) throw new IllegalArgumentException("Invalid release notes");
        StringBuilder n = new StringBuilder(); for (int i = 0; i < c.length(); i++) {
            String s = c.getString(i).trim(); if (s.isEmpty() || s.length() > 300) throw new IllegalArgumentException("Invalid release note");
            // Notes are joined with newlines, each with a bullet, so ["Fix", "New"] becomes "•
            // Fix\n• New".
            if (i != 0) n.append('\n'); n.append("• ").append(s);
        }
        // The file name comes from the validated version, so "2.10.3" gives CHANNEL +
        // "liuguang-native-2.10.3.apk".
        return new NativeRelease(vc, bytes, version, hash, n.toString(), new URL(CHANNEL + "liuguang-native-" + version + ".apk"));
    }
}
