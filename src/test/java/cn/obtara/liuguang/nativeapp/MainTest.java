package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test public void startShowsTimetableAndTabs() {
        Main main = Ui.launch().get();
        assertTrue(Ui.shows(main, "课程表"));
        assertTrue(Ui.shows(main, "先设置学期"));
        Ui.tab(main, 4);
        assertTrue(Ui.shows(main, "登录或注册"));
    }
}
