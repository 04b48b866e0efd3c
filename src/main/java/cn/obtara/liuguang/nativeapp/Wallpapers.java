/*
 * Manages two user-chosen wallpapers, one for the app and one for focus mode, and draws them as an
 * activity backdrop. Each is stored as a JPEG through AtomicFile and kept decoded in a two-slot
 * cache. Construction loads both files in the background. settings opens a sheet that either
 * starts the system image picker or deletes the stored file. result takes the picked image,
 * decodes it at a capped size, rewrites the file and fills the cache slot. All file work runs on
 * one worker thread, cache writes happen on the UI thread, and each change ends with
 * activity.refreshBackdrop(), which presumably calls render.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** User wallpapers + decoded backdrops (app + focus). */
final class Wallpapers {
    /**
     * APP and FOCUS are request codes passed to startActivityForResult and matched again in
     * result; MAX_EDGE caps the longest side of a decoded wallpaper, in pixels.
     */
    private static final int APP = 365, FOCUS = 366, MAX_EDGE = 1600;
    private final Main activity;
    /**
     * A single worker thread runs every read, write and delete in queue order, so a restore queued
     * after a save always runs after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A null slot means the default background is used; slots are assigned only inside
     * runOnUiThread callbacks.
     */
    private final Bitmap[] cache = new Bitmap[2]; // 0 app, 1 focus

    Wallpapers(Main activity) {
        this.activity = activity;
        // A missing or undecodable file leaves its slot null with no message, since openRead
        // reports a missing file as an IOException that is ignored here.
        for (int i = 0; i < cache.length; i++) {
            final int slot = i;
            io.execute(() -> {
                Bitmap b = null;
                try (InputStream in = file(slot).openRead()) {
                    b = BitmapFactory.decodeStream(in);
                } catch (IOException | RuntimeException ignored) {
                }
                if (b != null) {
                    final Bitmap done = b;
                    activity.runOnUiThread(() -> {
                        cache[slot] = done;
                        // The cache is filled even if the activity is gone; only the refresh is
                        // skipped.
                        if (!activity.isDestroyed()) activity.refreshBackdrop();
                    });
                }
            });
        }
    }

    /**
     * shutdown lets tasks already queued finish but refuses new ones.
     */
    void destroy() { io.shutdown(); }

    /**
     * Slot 0 maps to the app file and any other slot to the focus file; AtomicFile writes beside a
     * backup so a failed write keeps the previous image.
     */
    private AtomicFile file(int slot) {
        return new AtomicFile(new File(activity.getFilesDir(),
            slot == 0 ? "wallpaper-app.jpg" : "wallpaper-focus.jpg"));
    }

    void settings(boolean focus) {
        LinearLayout content = GlassSheet.body(activity);
        LinearLayout actions = GlassSheet.body(activity);
        GlassSheet sheet = new GlassSheet(activity, focus ? "专注壁纸" : "App 壁纸", content, actions);
        Bitmap current = cache[focus ? 1 : 0];
        if (current != null) {
            ImageView preview = new ImageView(activity);
            preview.setImageBitmap(current);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackground(activity.bg(activity.base(), 14));
            preview.setClipToOutline(true);
            preview.setContentDescription("当前壁纸预览");
            content.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(178)));
            activity.gap(content, 9);
        }
        content.addView(activity.copy(current == null ? "当前使用默认背景" : "当前壁纸 · 保存在本机"));
        actions.addView(activity.primary(current == null ? "从相册选择" : "更换壁纸", () -> {
            sheet.dismiss();
            choose(focus ? 1 : 0);
        }));
        // The restore action is offered when a file exists even though its decode failed, so an
        // unreadable file can still be removed.
        if (current != null || file(focus ? 1 : 0).getBaseFile().exists()) {
            activity.gap(actions, 4);
            actions.addView(activity.action("恢复默认背景", () -> {
                sheet.dismiss();
                // The delete is queued on the worker so it runs after any pending write of the
                // same file; the slot is cleared only once it finishes.
                io.execute(() -> {
                    file(focus ? 1 : 0).delete();
                    activity.runOnUiThread(() -> {
                        cache[focus ? 1 : 0] = null;
                        if (!activity.isDestroyed()) activity.refreshBackdrop();
                    });
                });
            }));
        }
        sheet.show();
    }

    /** Opens the system document picker for an image. */
    private void choose(int slot) {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, which decode
        // reads up to three times.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, slot == 0 ? APP : FOCUS);
        } catch (RuntimeException e) {
            activity.toast("无法打开手机图片选择器");
        }
    }

    boolean result(int requestCode, int resultCode, Intent data) {
        // Any other request code belongs to someone else and returns false; for our codes true is
        // returned even on cancel, marking the result as handled.
        if (requestCode != APP && requestCode != FOCUS) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            int slot = requestCode == APP ? 0 : 1;
            Uri uri = data.getData();
            io.execute(() -> {
                try {
                    Bitmap bitmap = decode(uri);
                    AtomicFile target = file(slot);
                    // On success finishWrite commits; on any failure failWrite rolls back and the
                    // exception is rethrown, so the outer catch reports it and the cache stays
                    // unchanged.
                    FileOutputStream out = target.startWrite();
                    try {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)) {
                            throw new IOException("Wallpaper write failed");
                        }
                        target.finishWrite(out);
                    } catch (Exception e) {
                        target.failWrite(out);
                        throw e;
                    }
                    activity.runOnUiThread(() -> {
                        // The bitmap that was just compressed is cached directly, so nothing is
                        // decoded twice.
                        cache[slot] = bitmap;
                        if (!activity.isDestroyed()) {
                            activity.refreshBackdrop();
                            activity.toast(slot == 0 ? "App 壁纸已更换" : "专注壁纸已更换");
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed()) activity.toast("无法读取这张图片，请换一张后重试");
                    });
                }
            });
        }
        return true;
    }

    /** Decodes with the longest edge capped at MAX_EDGE; below API 28 also applies EXIF orientation. */
    private Bitmap decode(Uri uri) throws IOException {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source src = ImageDecoder.createSource(activity.getContentResolver(), uri);
            // The header listener sets the output size before pixels are decoded, e.g. 4000x3000
            // gives scale 0.4 and 1600x1200; min with 1 prevents upscaling and max with 1 keeps
            // very thin images from rounding to zero. The software allocator forces pixels into
            // ordinary memory.
            return ImageDecoder.decodeBitmap(src, (dec, info, s) -> {
                int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                float scale = Math.min(1f, (float) MAX_EDGE / Math.max(w, h));
                dec.setTargetSize(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
                dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } else {
            // First pass reads only dimensions; the stream is reopened because that pass consumed
            // it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
            bounds.inSampleSize = 1;
            // Doubles the power-of-two sample size until the longest edge fits: 4000 tries 4000,
            // 2000, then 1000, giving 4 and about 1000x750, so results can fall well below
            // MAX_EDGE.
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > MAX_EDGE) {
                bounds.inSampleSize *= 2;
            }
            bounds.inJustDecodeBounds = false;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bitmap == null) throw new IOException("Invalid image");
        }
        // A third stream is opened just for EXIF; any failure leaves NORMAL and the bitmap is
        // returned as decoded.
        int turn = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in != null) turn = new ExifInterface(in)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException ignored) {
        }
        Matrix matrix = new Matrix();
        switch (turn) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose and transverse are a rotation followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
            }
            // NORMAL, UNDEFINED and unknown values need no transform.
            default -> {
                return bitmap;
            }
        }
        // Filtering smooths rotated pixels; the source is recycled only when createBitmap returned
        // a new bitmap, since it can hand back the same one.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (turned != bitmap) bitmap.recycle();
        return turned;
    }

    /** Fills the backdrop with the wallpaper and an accent-tinted scrim at a fixed alpha. */
    void render(FrameLayout backdrop, boolean focus, boolean dark, int accent) {
        backdrop.removeAllViews();
        // Focus mode falls back to the app wallpaper when it has none of its own, and app mode
        // never shows the focus wallpaper.
        Bitmap b = (focus && cache[1] != null) ? cache[1] : cache[0];
        if (b == null) return;
        ImageView image = new ImageView(activity);
        image.setImageBitmap(b);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        backdrop.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(activity);
        int alpha = focus ? (dark ? 0xA6 : 0x75) : (dark ? 0xCC : 0xB7);
        // The alpha replaces the accent's own alpha byte, e.g. accent 0xFF3366CC with alpha 0xCC
        // gives 0xCC3366CC.
        scrim.setBackgroundColor((alpha << 24) | (accent & 0xFFFFFF));
        backdrop.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }
}
