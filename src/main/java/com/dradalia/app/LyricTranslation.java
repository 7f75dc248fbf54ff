/*
 * Translates a parsed lyrics document into text with one line per cue by sending its lines to a
 * JSON translation service over HTTPS. run checks the endpoint and gives translate a Translator
 * that calls request. translate batches the lines, calls the translator once per non-empty batch
 * and rebuilds the output, putting each cue's timestamp back when the document is timed. Errors
 * are thrown rather than returned as partial text.
 */
package com.dradalia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class LyricTranslation {
    /**
     * Receives the source lines of one batch and must return an array of the same length in the
     * same order; translate rejects any other length.
     */
    interface Translator { JSONArray translate(JSONArray lines) throws Exception; }
    static String run(String endpoint,String apiKey,LyricsDocument document)throws Exception{
        // Only an https URL with a host and no user info or fragment is accepted; anything else
        // throws before any network call.
        URL url=new URL(endpoint); if(!"https".equals(url.getProtocol())||url.getHost().isEmpty()||url.getUserInfo()!=null||url.getRef()!=null)throw new IOException("请填写 HTTPS 翻译接口地址");
        return translate(document, lines->request(url,apiKey,lines));
    }
    // Translates non-empty cue lines in batches of 24, emitting one output line per cue.
    static String translate(LyricsDocument document,Translator translator)throws Exception{
        // Only 1 to 600 cues are accepted, which at 24 per batch means at most 25 translator
        // calls.
        if(document.cues.isEmpty()||document.cues.size()>600)throw new IOException("歌词为空或超过翻译长度限制");
        StringBuilder result=new StringBuilder();
        // For 50 cues the batches cover indexes 0–23, 24–47 and 48–49.
        for(int start=0;start<document.cues.size();start+=24){
            JSONArray source=new JSONArray(); int end=Math.min(document.cues.size(),start+24);
            for(int index=start;index<end;index++)if(!document.cues.get(index).original.isEmpty())source.put(document.cues.get(index).original);
            // A batch whose cues are all empty skips the translator but still emits blank or
            // timestamp-only lines.
            JSONArray translated=source.length()==0?new JSONArray():translator.translate(source);
            if(translated==null||translated.length()!=source.length())throw new IOException("翻译结果与歌词行数不符");
            int translatedIndex=0;
            for(int index=start;index<end;index++){
                LyricsDocument.Cue cue=document.cues.get(index); if(document.timed)result.append(LyricsDocument.timestamp(cue.timeMs));
                // translatedIndex advances only for non-empty cues, which matches the filter used
                // to build source; line breaks are flattened so each cue stays on one output line.
                if(!cue.original.isEmpty())result.append(translated.getString(translatedIndex++).replace('\r',' ').replace('\n',' '));
                result.append('\n');
            }
            // The length cap is checked after every batch, so an oversized result stops further
            // service calls.
            if(result.length()>LyricsRepository.MAX_TEXT)throw new IOException("译文超过长度限制");
        }
        return result.toString();
    }
    private static JSONArray request(URL url,String apiKey,JSONArray source)throws Exception{
        JSONObject request=new JSONObject().put("q",source).put("source","auto").put("target","zh").put("format","text");
        if(!apiKey.isEmpty())request.put("api_key",apiKey);
        HttpsURLConnection connection=(HttpsURLConnection)url.openConnection();
        try{
            // Redirects are not followed; connecting times out after 10 s and reading after 20 s.
            connection.setSSLSocketFactory(TlsSocketFactory.get()); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
            byte[] data=request.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(data.length);
            try(OutputStream output=connection.getOutputStream()){output.write(data);}
            if(connection.getResponseCode()!=HttpsURLConnection.HTTP_OK)throw new IOException("翻译服务请求失败（HTTP "+connection.getResponseCode()+"）");
            // The body is read with a 256 KiB limit; a missing or non-array translatedText gives
            // null, which translate reports as a line-count mismatch.
            try(InputStream input=connection.getInputStream()){ return new JSONObject(new String(StorageFiles.read(input,256*1024),"UTF-8")).optJSONArray("translatedText"); }
        }finally{connection.disconnect();}
    }
}
