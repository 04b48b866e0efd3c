package cn.obtara.liuguang.standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

/** Stand-in update channel: publishes the release placed in its folder. */
public final class UpdateChannel {
    UpdateChannel(HttpsServer server, File folder) {
    }
}
