/*
 * Passes each broadcast it receives, with its context and intent, to Reminders.deliver.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { Reminders.deliver(context, intent); }
}
