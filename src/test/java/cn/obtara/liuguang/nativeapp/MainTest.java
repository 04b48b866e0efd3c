package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /** Job 1: the saved guest profile is loaded, each of the five tabs draws its page, the saved wallpaper is the backdrop. */
    @Test public void startLoadsProfileTabsAndBackdrop() throws Exception {
        File files = saveNote("profiles-native-v1.json", "上次的记事");
        try (OutputStream out = new FileOutputStream(new File(files, "wallpaper-app.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Main main = Ui.launch().get();
        assertTrue(Ui.shows(main, "先设置学期"));
        String[] pages = {"上次的记事", "点右下角的加号添加待办", "番茄钟", "登录或注册", "先设置学期"};
        for (int i = 0; i < 5; i++) {
            Ui.tab(main, (i + 1) % 5);
            assertTrue(pages[i], Ui.shows(main, pages[i]));
        }
        ViewGroup backdrop = (ViewGroup) root(main).getChildAt(0);
        Ui.await(() -> backdrop.getChildCount() > 0);
        assertTrue(backdrop.getChildAt(0) instanceof ImageView);
    }

    /** An interrupted write on older platforms leaves only AtomicFile's backup; the start reads it back. */
    @Test public void startLoadsProfileLeftOnlyAsBackup() throws Exception {
        saveNote("profiles-native-v1.json.bak", "备份里的记事");
        Main main = Ui.launch().get();
        Ui.tab(main, 1);
        assertTrue(Ui.shows(main, "备份里的记事"));
        assertEquals("备份里的记事", main.state().getJSONArray("notes").getJSONObject(0).getString("title"));
    }

    /** Job 21: 外观 follows the system's night mode, then light and dark as chosen; the page is redrawn in their colours. */
    @Test @Config(qualifiers = "night") public void themeChoicesRecolourThePage() throws Exception {
        Main main = Ui.launch().get();
        Ui.tab(main, 4);
        String[][] steps = {{"", "system"}, {"浅色", "light"}, {"深色", "dark"}, {"跟随系统", "system"}};
        for (String[] step : steps) {
            if (!step[0].isEmpty()) { Ui.tap(main, "外观"); Ui.tap(main, step[0]); }
            assertEquals(step[1], main.state().getJSONObject("settings").getString("theme"));
            assertEquals(step[1].equals("light") ? 0xfff6f4ef : 0xff16171b, main.paper());
            assertEquals(main.paper(), ((ColorDrawable) root(main).getBackground()).getColor());
            assertEquals(main.ink(), Ui.find(main, "我的").getCurrentTextColor());
        }
    }

    /** Writes a guest store holding one note to the named file in the app's files; returns that folder. */
    private static File saveNote(String name, String title) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        JSONObject state = ProfilesData.blank();
        state.getJSONArray("notes").put(ProfilesData.object("id", "n1", "title", title, "at", ""));
        try (OutputStream out = new FileOutputStream(new File(files, name))) {
            out.write(ProfilesData.object("active", "guest", "profiles", ProfilesData.object("guest",
                ProfilesData.object("state", state, "revision", 0, "dirty", false))).toString().getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    private static ViewGroup root(Main main) { return (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }
}
