/*
 * Tracks how far a paged browse has got, so more items can be fetched later, and serialises that
 * position to JSON. In sequential mode, cursor is an item offset advanced by each page. In random
 * mode, marked by a positive stride, cursor counts 100-item windows. offset maps that count
 * through a start window and the stride.
 */
package com.dradalia.app;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

final class QueueSource {
    final BrowseSpec spec;
    final int total;
    final int firstWindow;
    final int stride;
    int cursor;

    QueueSource(BrowseSpec spec, int cursor, int total) {
        this(spec, cursor, total, 0, 0);
    }

    private QueueSource(BrowseSpec spec, int cursor, int total, int firstWindow, int stride) {
        this.spec = spec;
        this.cursor = Math.max(0, cursor);
        this.total = Math.max(0, total);
        this.firstWindow = firstWindow;
        this.stride = stride;
    }

    static QueueSource random(int total, Random random) {
        int windows = windows(total);
        // The start is a random window index, taken as a random item index divided by 100.
        int start = total > 0 ? random.nextInt(total) / 100 : 0;
        int step = 1;
        // A stride coprime to the window count visits every window exactly once
        if (windows > 1) {
            do {
                step = random.nextInt(windows - 1) + 1;
            } while (gcd(step, windows) != 1);
        }
        return new QueueSource(BrowseSpec.songs(), 0, total, start, step);
    }

    /**
     * first and stride default to 0, so JSON without them restores a sequential source.
     */
    QueueSource(JSONObject j) throws JSONException {
        this(new BrowseSpec(j.getJSONObject("spec")), j.getInt("cursor"), j.getInt("total"),
                j.optInt("first"), j.optInt("stride"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("spec", spec.toJson()).put("cursor", cursor)
                .put("total", total).put("first", firstWindow).put("stride", stride);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private static int windows(int total) {
        // Ceiling division is done in long so a total near Integer.MAX_VALUE cannot overflow; 450
        // items give 5 windows.
        return (int) ((total + 100 - 1L) / 100L);
    }

    boolean random() { return stride > 0; }

    boolean more() { return cursor < (random() ? windows(total) : total); }

    int offset() {
        if (!random()) return cursor;
        // Example: 5 windows, first 2 and stride 3 visit windows 2, 0, 3, 1 and 4, giving offsets
        // 200, 0, 300, 100 and 400.
        return (int) ((firstWindow + (long) cursor * stride) % windows(total)) * 100;
    }

    void advance(EmbyClient.Page page) {
        if (random()) {
            cursor++;
            return;
        }
        // An empty page ends the source. Otherwise the cursor moves by the items received, capped
        // by both the stored total and the total the page reports.
        if (page.received == 0) {
            cursor = total;
            return;
        }
        cursor = Math.min(Math.min(total, page.total), cursor + page.received);
    }
}
