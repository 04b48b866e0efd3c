/*
 * Pairs an NFC tag with this phone by writing a random token as a single MIME record, then starts
 * a focus timer when that tag is scanned again. bind creates or reuses the token stored in the
 * "focus" preferences, opens a sheet and enables reader mode. The reader callback runs write and
 * posts the outcome to the UI thread, guarded by the busy flag and by a generation counter that
 * disableReader bumps so results arriving after the sheet closed are dropped. handle compares an
 * incoming NDEF intent with the stored token and hands off to FocusTimer.start, while revoke
 * deletes the token so earlier tags stop matching.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class FocusTag {
    /**
     * handle requires this type both on the intent and on the first record, and canWrite treats a
     * tag already carrying it as rewritable.
     */
    static final String MIME = "application/vnd.cn.mrrh.liuguang.nativeapp.focus";

    private final Main app;
    private GlassSheet writeDialog;
    private NfcAdapter reader;
    /**
     * Incremented by each bind and each disableReader; a write result is applied only while
     * generation still equals the value bind captured.
     */
    private int generation;
    /**
     * Held while one tag write runs, so further tag discoveries during that write are ignored
     * until the UI-thread handler clears it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    FocusTag(Main app) {
        this.app = app;
    }

    boolean supported() {
        return NfcAdapter.getDefaultAdapter(app) != null;
    }

    boolean paired() {
        return FocusTimer.prefs(app).getBoolean("nfc_written", false);
    }

    void bind() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        if (adapter == null) {
            app.toast("这台手机不支持 NFC");
            return;
        }
        if (!adapter.isEnabled()) {
            app.toast("请先打开手机 NFC");
            try {
                app.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            } catch (RuntimeException ignored) { }
            return;
        }
        // The token is created once and then reused, so every tag written before revoke carries
        // the same payload and each of them matches in handle.
        String token = FocusTimer.prefs(app).getString("nfc", "");
        if (token.isEmpty()) {
            token = "start:" + UUID.randomUUID();
            // commit is synchronous, so the token is stored before any tag can carry it; on
            // failure nothing is written.
            if (!FocusTimer.prefs(app).edit().putString("nfc", token).commit()) {
                app.toast("无法保存卡片设置");
                return;
            }
        }
        byte[] payload = token.getBytes(StandardCharsets.UTF_8);
        NdefMessage message = new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime(MIME, payload)
        });
        // Captured so the callback can tell whether this sheet is still the current one when its
        // result arrives.
        int current = ++generation;
        LinearLayout body = GlassSheet.body(app);
        TextView status = app.copy(
                "将空白、可写的 NFC 标签贴近手机背面，直到提示成功。建议使用 NTAG213、215 或 216。");
        body.addView(status);
        writeDialog = new GlassSheet(app, "写入专注卡片", body, null);
        // Every way of closing the sheet stops reader mode and bumps generation, which invalidates
        // any pending result.
        writeDialog.setOnDismissListener(dialog -> disableReader());
        writeDialog.show();
        reader = adapter;
        try {
            adapter.enableReaderMode(app, tag -> {
                // The flag is taken before write, which blocks on tag I/O, and is released only in
                // the posted UI block.
                if (!busy.compareAndSet(false, true)) return;
                String error = write(tag, message);
                app.runOnUiThread(() -> {
                    busy.set(false);
                    // The sheet may have been dismissed, or replaced by a newer bind, while write
                    // was running.
                    if (writeDialog == null || !writeDialog.isShowing() || current != generation) {
                        return;
                    }
                    if (error == null) {
                        FocusTimer.prefs(app).edit().putBoolean("nfc_written", true).apply();
                        writeDialog.dismiss();
                        app.toast("卡片已写入，可以移开标签");
                        app.refresh();
                    } else {
                        status.setText(error + "\n\n移开标签后，可以换一张空白可写标签重试。");
                    }
                });
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        } catch (RuntimeException error) {
            // Dismissing runs the listener, which also disables reader mode and clears reader.
            writeDialog.dismiss();
            app.toast("NFC 暂时不可用，请稍后重试");
        }
    }

    /**
     * Returns null on success or a user-facing error message, and catches every exception itself.
     * A tag without NDEF support is only classified as formatable or not and is never formatted
     * here.
     */
    private String write(Tag tag, NdefMessage message) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            try {
                return NdefFormatable.get(tag) != null
                        ? "这张标签尚未采用 NDEF 格式，请换一张已格式化的空白标签。"
                        : "这张卡不支持写入流光专注标签。";
            } catch (Exception error) {
                return "写入失败，请把标签贴稳后再试。";
            }
        }
        String result;
        try {
            ndef.connect();
            // The size check uses the encoded message length, so a tag is refused before any write
            // that could not fit.
            if (!ndef.isWritable() || message.toByteArray().length > ndef.getMaxSize()) {
                result = "这张标签不可写或空间不足。";
            } else if (!canWrite(ndef.getNdefMessage())) {
                result = "检测到已有内容，未修改这张标签。";
            } else {
                ndef.writeNdefMessage(message);
                result = null;
            }
        } catch (Exception error) {
            result = "写入失败，请把标签贴稳后再试。";
        } finally {
            try {
                ndef.close();
            } catch (Exception error) {
                result = "写入失败，请把标签贴稳后再试。";
            }
        }
        return result;
    }

    /**
     * True for a null message, no records, or exactly one record that is empty or has this MIME
     * type; a tag holding a single URL record returns false.
     */
    private boolean canWrite(NdefMessage existing) {
        if (existing == null) return true;
        NdefRecord[] records = existing.getRecords();
        return records.length == 0 || (records.length == 1
                && (records[0].getTnf() == NdefRecord.TNF_EMPTY
                || MIME.equals(records[0].toMimeType())));
    }

    /**
     * The next bind then creates a fresh token, so tags written earlier fail the payload
     * comparison in handle.
     */
    void revoke() {
        FocusTimer.prefs(app).edit().remove("nfc").remove("nfc_written").apply();
    }

    void release() {
        if (writeDialog != null) writeDialog.dismiss();
        disableReader();
    }

    private void disableReader() {
        generation++;
        writeDialog = null;
        if (reader != null) {
            try {
                reader.disableReaderMode(app);
            } catch (RuntimeException ignored) { }
            reader = null;
        }
    }

    /**
     * Returns false only for intents that are not this tag type; true means the intent was
     * consumed, even on a mismatch.
     */
    boolean handle(Intent intent) {
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || !MIME.equals(intent.getType())) {
            return false;
        }
        Parcelable[] messages = null;
        try {
            messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        } catch (RuntimeException ignored) { }
        // Clearing the action and extras makes a second handle call on the same intent return
        // false instead of starting again.
        intent.setAction(null);
        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        String expected = FocusTimer.prefs(app).getString("nfc", "");
        boolean matched = !expected.isEmpty() && messages != null && messages.length > 0
                && messages[0] instanceof NdefMessage;
        if (matched) {
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            matched = records.length > 0 && MIME.equals(records[0].toMimeType())
                    && MessageDigest.isEqual(
                    expected.getBytes(StandardCharsets.UTF_8), records[0].getPayload());
        }
        if (!matched) {
            app.toast("这是未绑定到这台手机的专注卡片");
            return true;
        }
        // Running restore first finishes a session that has already expired, so start's idle check
        // can then pass.
        FocusTimer.restore(app);
        if (FocusTimer.start(app, FocusTimer.FOCUS,
                FocusTimer.duration(app, FocusTimer.FOCUS), "NFC 专注")) {
            app.toast("已通过 NFC 开始专注");
        } else {
            app.toast("已有专注或休息计时，请先结束当前轮次");
        }
        return true;
    }
}
