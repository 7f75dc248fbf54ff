/*
 * Stores a user's lyric overrides for one media item (replacement original text, replacement
 * translation, timing offset) as a JSON file in app storage, named from a key derived from the
 * account and item id. read gives EMPTY when the file is missing or unreadable, write deletes the
 * file when everything is empty, and apply overlays the texts on a fetched lyrics result.
 */
package com.dradalia.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class LyricsEdits {
    final String original, translation; final int offset;
    static final LyricsEdits EMPTY=new LyricsEdits("","",0);
    /**
     * The offset is clamped to ±10000, so 15000 is stored as 10000.
     */
    LyricsEdits(String original,String translation,int offset){this.original=original;this.translation=translation;this.offset=Math.max(-10_000,Math.min(10_000,offset));}
    private static File file(Context context,EmbyClient client,MediaItem item){return new File(context.getFilesDir(),"lyric-edits/"+StorageFiles.key(client.accountKey()+'\n'+item.id)+".json");}
    /**
     * Any read or parse failure, including going over the 2 MiB limit passed in, falls back to
     * EMPTY.
     */
    static LyricsEdits read(Context context,EmbyClient client,MediaItem item){File source=file(context,client,item);if(source.isFile())try{JSONObject value=StorageFiles.readJson(source,2*1024*1024);return new LyricsEdits(value.optString("original"),value.optString("translation"),value.optInt("offset"));}catch(Exception ignored){}return EMPTY;}
    /**
     * Nothing is written unless the client's session is current; texts longer than MAX_TEXT throw
     * instead of being saved.
     */
    void write(Context context,EmbyClient client,MediaItem item)throws Exception{if(!client.currentSession())return;File target=file(context,client,item);if(original.isEmpty()&&translation.isEmpty()&&offset==0){if(target.exists()&&!target.delete())throw new IOException();return;}if(original.length()>LyricsRepository.MAX_TEXT||translation.length()>LyricsRepository.MAX_TEXT)throw new IOException();StorageFiles.writeJson(target,new JSONObject().put("original",original).put("translation",translation).put("offset",offset));}
    /**
     * A stored original replaces the fetched text before the translation is merged; offset is not
     * used here, and the same Result is returned when the text did not change.
     */
    LyricsRepository.Result apply(LyricsRepository.Result result){String text=original.isEmpty()?result.text:original;if(!translation.isEmpty())text=LyricsDocument.merge(text,translation);return text.equals(result.text)?result:new LyricsRepository.Result(text,result.error);}
}
