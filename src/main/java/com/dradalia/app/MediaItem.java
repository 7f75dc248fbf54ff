/*
 * Holds one media item parsed from a server JSON object, filling in fallbacks for missing fields.
 * toJson writes it back in a shape that the constructor reads into the same name, artist, duration
 * and image values. Only favorite is mutable, so callers can flip it after construction. time
 * formats millisecond durations for display.
 */
package com.dradalia.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem {
    public final String id;
    public final String name;
    public final String type;
    public final String artist;
    public final String album;
    public final String albumId;
    public final JSONArray artistItems;
    public final String playlistEntryId;
    public final long durationMs;
    public final String imageId;
    public final String imageTag;
    public boolean favorite;

    public MediaItem(JSONObject j) {
        id = j.optString("Id");
        name = j.optString("Name", "未命名");
        type = j.optString("Type", "Audio");
        JSONArray artists = j.optJSONArray("Artists");
        StringBuilder builder = new StringBuilder();
        // Multiple artists are joined with " / ". An absent or empty Artists array falls back to
        // AlbumArtist, and then to a fixed default.
        if (artists != null) {
            for (int i = 0; i < artists.length(); i++) {
                if (i > 0) builder.append(" / ");
                builder.append(artists.optString(i));
            }
        }
        artist = builder.length() > 0 ? builder.toString() : j.optString("AlbumArtist", "未知艺术家");
        album = j.optString("Album");
        albumId = j.optString("AlbumId");
        playlistEntryId = j.optString("PlaylistItemId");
        JSONArray itemArtists = j.optJSONArray("ArtistItems");
        artistItems = itemArtists == null ? new JSONArray() : itemArtists;
        // Dividing by 10000 turns the tick count into milliseconds and drops any remainder. For
        // example, 1,805,000,000 ticks give 180,500 ms.
        durationMs = j.optLong("RunTimeTicks") / 10000L;
        JSONObject userData = j.optJSONObject("UserData");
        favorite = userData != null && userData.optBoolean("IsFavorite");
        JSONObject tags = j.optJSONObject("ImageTags");
        String primaryTag = tags == null ? "" : tags.optString("Primary");
        // The _Image keys come from toJson and win when the item is parsed again. Otherwise, an
        // item with its own Primary tag uses its own id and tag. An item without one falls back to
        // AlbumId and AlbumPrimaryImageTag.
        imageId = j.optString("_ImageId", primaryTag.length() > 0 ? id : j.optString("AlbumId", id));
        imageTag = j.optString("_ImageTag", primaryTag.length() > 0 ? primaryTag : j.optString("AlbumPrimaryImageTag"));
    }

    public boolean isAudio() {
        return "Audio".equals(type);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("Id", id)
                .put("Name", name)
                .put("Type", type);
        // The joined artist string is stored as a one-element array, so the constructor rebuilds
        // exactly the same text.
        j.put("Artists", new JSONArray().put(artist))
                .put("Album", album);
        j.put("AlbumId", albumId)
                .put("ArtistItems", artistItems)
                .put("PlaylistItemId", playlistEntryId);
        j.put("RunTimeTicks", durationMs * 10000L);
        j.put("_ImageId", imageId)
                .put("_ImageTag", imageTag);
        j.put("UserData", new JSONObject().put("IsFavorite", favorite));
        return j;
    }

    public static String time(long ms) {
        // Negative input clamps to 0:00, and minutes are not split into hours. So 185000 ms gives
        // 3:05, and 3,700,000 ms gives 61:40.
        long total = Math.max(0, ms / 1000);
        return total / 60 + ":" + (total % 60 < 10 ? "0" : "") + total % 60;
    }
}
