package cn.obtara.liuguang.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class FocusReceiver extends BroadcastReceiver {
    /** Routes focus notification actions to the timer. */
    @Override public void onReceive(Context context, Intent request) {
        String session = request.getStringExtra("session");
        // Actions without a session id are ignored.
        if (session == null) return;
        // Each action is matched separately. Unknown actions do nothing.
        if (FocusTimer.END.equals(request.getAction())) {
            FocusTimer.finish(context, session);
        }
        if (FocusTimer.PAUSE.equals(request.getAction())) {
            FocusTimer.pause(context, session);
        }
        if (FocusTimer.RESUME.equals(request.getAction())) {
            FocusTimer.resume(context, session);
        }
    }
}
