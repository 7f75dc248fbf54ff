/*
 * Keeps a downscaled copy of the current artwork for a notification and posts the built
 * notification through a sink. If posting with artwork throws, it disables artwork for good and
 * posts again without it.
 */
package com.dradalia.app;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

final class SystemArtwork {
    interface NotificationFactory { Notification build(Bitmap iconSource); }
    interface NotificationSink { void post(Notification notification); }

    /**
     * The last bitmap seen by publish, compared by identity, so the copy is rebuilt only when a
     * different object arrives.
     */
    private Bitmap source;
    private Bitmap notificationIcon;
    /**
     * Once set after a failed post, it is never cleared, so every later notification is built
     * without artwork.
     */
    private boolean omitNotificationArtwork;

    static Bitmap copy(Bitmap source, int size) {
        if (source == null || source.isRecycled()) return null;
        // Fits the longer side into size but never enlarges: a 400x300 source with size 96 gives
        // scale 0.24 and a 96x72 copy, while a 50x40 source keeps scale 1.
        float scale = Math.min(1f, (float) size / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap retained = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(retained).drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return retained;
    }

    void publish(Bitmap rawSource, NotificationFactory factory, NotificationSink sink) {
        if (source != rawSource) {
            source = rawSource;
            notificationIcon = omitNotificationArtwork ? null : copy(rawSource, 96);
        }
        try {
            sink.post(factory.build(notificationIcon));
        } catch (RuntimeException notificationRejected) {
            // A failure without artwork has no fallback and is rethrown.
            if (notificationIcon == null) throw notificationRejected;
            Log.w("NoMusicArtwork", "Notification artwork could not be sent; retrying without artwork");
            omitNotificationArtwork = true;
            notificationIcon = null;
            // Clearing source makes the next publish rebuild the icon, which is now null.
            source = null;
            sink.post(factory.build(null));
        }
    }
}
