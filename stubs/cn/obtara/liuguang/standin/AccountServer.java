package cn.obtara.liuguang.standin;

import com.sun.net.httpserver.HttpsServer;

/** Stand-in account-and-sync server: the /api/ endpoints that Profiles calls. */
public final class AccountServer {
    AccountServer(HttpsServer server) {
    }
}
