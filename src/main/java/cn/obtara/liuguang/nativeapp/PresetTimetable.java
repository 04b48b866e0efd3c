/*
 * Keeps a bundled timetable preset in app storage and applies it to profile state. retainBundled
 * copies the asset into the app's files directory once, writing it atomically. It does nothing if
 * a copy already exists or the asset is absent. available and load read that local copy. eligible
 * tests for a state with no courses and no semester start. apply overlays the preset's semester
 * settings and courses.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PresetTimetable {
  private static final String NAME = "owner-timetable.json";
  private PresetTimetable() {
  }

  private static AtomicFile local(Context context) {
    return new AtomicFile(new File(context.getFilesDir(), NAME));
  }

  static boolean available(Context context) {
    return local(context).getBaseFile().isFile();
  }

  static void retainBundled(Context context) throws Exception {
    AtomicFile target = local(context);
    // An existing local copy is never overwritten by the bundled asset.
    if (target.getBaseFile().isFile()) {
      return;
    }
    byte[] bytes;
    try (InputStream input = context.getAssets().open(NAME)) {
      bytes = ProfilesApi.read(input, 64 * 1024);
    } catch (FileNotFoundException missing) {
      return;
    }
    FileOutputStream output = target.startWrite();
    try {
      output.write(bytes);
      target.finishWrite(output);
    } catch (Exception failure) {
      // failWrite discards the partial write, leaving no base file; the next call then tries
      // again.
      target.failWrite(output);
      throw failure;
    }
  }

  /**
   * Missing "courses" or "settings" throws from the getters, while a missing semesterStart counts
   * as empty.
   */
  static boolean eligible(JSONObject state) throws Exception {
    return state.getJSONArray("courses").length() == 0
        && state.getJSONObject("settings").optString("semesterStart").isEmpty();
  }

  static JSONObject load(Context context) throws Exception {
    try (InputStream input = local(context).openRead()) {
      return new JSONObject(new String(ProfilesApi.read(input, 64 * 1024), StandardCharsets.UTF_8));
    }
  }

  static JSONObject apply(JSONObject current, JSONObject preset) throws Exception {
    JSONObject next = ProfilesData.copy(current);
    JSONObject settings = next.getJSONObject("settings");
    JSONObject presetSettings = preset.getJSONObject("settings");
    // Only these four settings keys come from the preset; other keys in current keep their values.
    // A preset missing any of them throws from get.
    for (String key : new String[]{"semesterName", "semesterStart", "semesterWeeks", "periods"}) {
      settings.put(key, presetSettings.get(key));
    }
    next.put("courses", preset.getJSONArray("courses"));
    // The merged state is returned only after passing through ProfilesData.validated.
    return ProfilesData.validated(next);
  }
}
