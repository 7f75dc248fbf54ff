/*
 * Parses LRC-style lyric text into immutable cues ordered by time, each with original text,
 * optional translation and optional per-word timing, and renders two texts merged back into one.
 * parse groups lines by timestamp in a sorted map and then builds cues, splitting translation from
 * original by a [tr:] prefix or by a change of script. merge parses both inputs, matches
 * translation cues to original cues, then writes the original back out with its line and word
 * timestamps and one [tr:] line per translation. indexAt gives the cue to show at a playback
 * position.
 */
package com.dradalia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LyricsDocument {
    static final String TRANSLATION = "[tr:]";
    /**
     * start is a time in ms and end is a character offset into the cue's original text where the
     * word ends.
     */
    static final class Word { final long start; final int end; Word(long time,int end){this.start=time;this.end=end;} }
    /**
     * wordEnd stops at the first word starting after time, so it relies on words sorted by start;
     * with words (1000,3) and (1500,7), time 1200 gives 3 and time 900 gives 0.
     */
    static final class Cue { final long timeMs; final String original, translation; final List<Word> words; Cue(long t,String o,String r){this(t,o,r,Collections.emptyList());} Cue(long t,String o,String r,List<Word> w){timeMs=t;original=o;translation=r;words=Collections.unmodifiableList(w);} int wordEnd(long time){ int end=0; for(Word word:words) if(time>=word.start) end=word.end; else break; return end; } }
    final List<Cue> cues; final boolean timed, hasTranslation; final int sizeBytes;
    /**
     * Shared untimed document with no cues, returned by parse for blank input or input that yields
     * no cues.
     */
    static final LyricsDocument EMPTY=new LyricsDocument(new ArrayList<>(),false);
    /**
     * TIME reads [mm:ss], [mm:ss.f] or [mm:ss:fff] with up to six minute digits; META matches
     * whole tag lines such as [ar:...]; WORD_TIME is the inline <mm:ss.fff> form.
     */
    private static final Pattern TIME=Pattern.compile("\\[(\\d{1,6}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]"), OFFSET=Pattern.compile("\\[offset:([+-]?\\d+)\\]",Pattern.CASE_INSENSITIVE), META=Pattern.compile("^\\[[a-zA-Z]+:.*\\]$"), WORD_TIME=Pattern.compile("<(\\d{1,6}):(\\d{1,2})(?:[.:](\\d{1,3}))?>");
    // sizeBytes is a rough in-memory size estimate of the document.
    private LyricsDocument(List<Cue> cues,boolean timed){ this.cues=Collections.unmodifiableList(cues); this.timed=timed; boolean has=false; int size=96; for(Cue cue:cues){has|=!cue.translation.isEmpty();size+=96+(cue.original.length()+cue.translation.length())*2+cue.words.size()*24;} hasTranslation=has;sizeBytes=size; }
    /**
     * Binary search for the last cue with timeMs at or before positionMs; returns -1 when untimed
     * or before the first cue, e.g. cue times 0, 5000, 9000 and position 6000 give 1.
     */
    int indexAt(long positionMs){if(!timed)return -1;int low=0,high=cues.size()-1,result=-1;while(low<=high){int mid=(low+high)>>>1;if(cues.get(mid).timeMs<=positionMs){result=mid;low=mid+1;}else high=mid-1;}return result;}
    static boolean hasTimestamp(String lyrics){return TIME.matcher(lyrics).find();}
    /**
     * Negative times clamp to 0; 65432 ms gives [01:05.432], and minutes are not capped, so
     * 6000000 ms gives [100:00.000].
     */
    static String timestamp(long time){long value=Math.max(0,time),minutes=value/60000,seconds=value/1000%60,milliseconds=value%1000;return "["+(minutes<10?"0":"")+minutes+":"+(seconds<10?"0":"")+seconds+"."+(milliseconds<100?"0":"")+(milliseconds<10?"0":"")+milliseconds+"]";}
    static String wordTimestamp(long time){String value=timestamp(time);return "<"+value.substring(1,value.length()-1)+">";}
    // Attaches translation lines to the nearest original cue (within 1.5 s) or, for untimed text, line by line.
    static String merge(String plain,String translation){ LyricsDocument original=parse(plain),target=parse(translation); if(original.cues.isEmpty()||target.cues.isEmpty())return plain; int count=original.cues.size();String[] extra=new String[count]; if(original.timed&&target.timed)for(Cue cue:target.cues){int index=original.indexAt(cue.timeMs);if(index<0)index++;else if(index+1<count&&cue.timeMs-original.cues.get(index).timeMs>original.cues.get(index+1).timeMs-cue.timeMs)index++;if(Math.abs(original.cues.get(index).timeMs-cue.timeMs)<=1500&&!cue.original.isEmpty())extra[index]=extra[index]==null?cue.original:extra[index]+"\n"+cue.original;} else if(!target.timed&&original.cues.size()==target.cues.size())for(int i=0;i<count;i++)extra[i]=target.cues.get(i).original;else return plain;StringBuilder output=new StringBuilder();for(int i=0;i<count;i++){Cue cue=original.cues.get(i);String prefix=original.timed?timestamp(cue.timeMs):"";StringBuilder line=new StringBuilder(cue.original);int previous=0,inserted=0;for(Word word:cue.words)if(word.end>previous&&previous<=cue.original.length()){String stamp=wordTimestamp(word.start);line.insert(previous+(previous<cue.original.length()&&cue.original.charAt(previous)=='\n'?1:0)+inserted,stamp);inserted+=stamp.length();previous=word.end;}output.append(prefix).append(line.toString().replace("\n","\n"+prefix)).append('\n');for(String translated:(extra[i]==null?cue.translation:extra[i]).split("\n"))if(!translated.isEmpty())output.append(prefix).append(TRANSLATION).append(translated).append('\n');}return output.toString();}
    /**
     * The offset is clamped to ±1 day and subtracted from every stamp. Leading stacked stamps all
     * apply to the same text, so [00:01.00][00:05.00]la makes two cues. A line with no stamp goes
     * to the plain list until a timed line has appeared, and after that joins the last stamps'
     * times; other bracketed lines are dropped unless they start with [tr:].
     */
    static LyricsDocument parse(String text){ if(text==null||text.trim().isEmpty())return EMPTY; long offset=0; Matcher offsetMatcher=OFFSET.matcher(text); if(offsetMatcher.find())try{offset=Math.max(-86_400_000L,Math.min(86_400_000L,Long.parseLong(offsetMatcher.group(1))));}catch(NumberFormatException ignored){} TreeMap<Long,List<String>> timed=new TreeMap<>(); List<String> plain=new ArrayList<>(); List<Long> lastTimes=new ArrayList<>(); for(String raw:text.replace("\ufeff","").replace("\r","").split("\n")){ String line=raw.trim(); if(line.isEmpty()||META.matcher(line).matches())continue; Matcher matcher=TIME.matcher(line); List<Long> times=new ArrayList<>(); int content=0; while(matcher.find()&&line.substring(content,matcher.start()).trim().isEmpty()){ long stamp=millis(matcher); if(stamp<0)break; times.add(Math.max(0,stamp-offset)); content=matcher.end(); } if(!times.isEmpty()){ String value=line.substring(content).trim(); for(long time:times)add(timed,time,value); lastTimes=times; } else if(!line.startsWith("[")||line.startsWith(TRANSLATION)) if(lastTimes.isEmpty())plain.add(line); else for(long time:lastTimes)add(timed,time,line); }
        // Lines in a different script than the first original line at the same time are treated as translations.
        List<Cue> cues=new ArrayList<>(); if(!timed.isEmpty())for(Map.Entry<Long,List<String>> entry:timed.entrySet()){ StringBuilder original=new StringBuilder(),translation=new StringBuilder(); ArrayList<Word> words=new ArrayList<>(); int originalScript=0; for(String value:entry.getValue())if(!value.startsWith(TRANSLATION)){originalScript=script(WORD_TIME.matcher(value).replaceAll("")); break;} for(int index=0;index<entry.getValue().size();index++){String value=entry.getValue().get(index); boolean tr=value.startsWith(TRANSLATION); if(tr)value=value.substring(TRANSLATION.length()); int valueScript=script(value); if(tr||index>0&&originalScript!=0&&valueScript!=0&&originalScript!=valueScript)append(translation,WORD_TIME.matcher(value).replaceAll("")); else appendTimed(original,value,words,entry.getKey(),offset);}
            // A time whose lines were all empty still produces a cue, with empty original text, so
            // blank timed lines stay in the timeline.
            cues.add(new Cue(entry.getKey(),original.toString(),translation.toString(),words)); }
        else for(String line:plain)if(line.startsWith(TRANSLATION)&&!cues.isEmpty()){Cue previous=cues.remove(cues.size()-1);line=line.substring(TRANSLATION.length());cues.add(new Cue(-1,previous.original,previous.translation.isEmpty()?line:previous.translation+'\n'+line));}else if(!line.startsWith(TRANSLATION))cues.add(new Cue(-1,line,""));
        return cues.isEmpty()?EMPTY:new LyricsDocument(cues,!timed.isEmpty()); }
    /**
     * The fraction is scaled by digit count, so [01:02.5] gives 62500 and [01:02.05] gives 62050;
     * seconds of 60 or more return -1.
     */
    private static long millis(Matcher matcher){long seconds=Long.parseLong(matcher.group(2));if(seconds>=60)return -1;String fraction=matcher.group(3);long subsecond=fraction==null?0:Long.parseLong(fraction)*(fraction.length()==1?100:fraction.length()==2?10:1);return Long.parseLong(matcher.group(1))*60000+seconds*1000+subsecond;}
    /**
     * Inline stamps are removed, and each text segment becomes a Word that starts at the latest
     * stamp seen, never earlier than the line time, and ends at the output length after it is
     * appended. For "<00:01.00>Hi <00:02.00>you" into empty output this gives (1000,3) and
     * (2000,6). Taking the max keeps starts non-decreasing, as wordEnd needs, and offsets count
     * any earlier lines in the same cue.
     */
    private static void appendTimed(StringBuilder output,String value,List<Word> words,long fallback,long offset){Matcher matcher=WORD_TIME.matcher(value);if(!matcher.find()){append(output,value);return;}if(output.length()>0)output.append('\n');int end=0;long current=fallback;do{if(matcher.start()>end){output.append(value,end,matcher.start());words.add(new Word(current,output.length()));}long stamp=millis(matcher);if(stamp>=0)current=Math.max(current,stamp-offset);end=matcher.end();}while(matcher.find());if(end<value.length()){output.append(value.substring(end));words.add(new Word(current,output.length()));}}
    /**
     * The time's list is created even for an empty value, so the time still becomes a cue;
     * identical text at the same time is kept only once.
     */
    private static void add(TreeMap<Long,List<String>> lines,long time,String value){List<String> current=lines.get(time);if(current==null){current=new ArrayList<>();lines.put(time,current);}if(!value.isEmpty()&&!current.contains(value))current.add(value);}
    private static void append(StringBuilder output,String value){ if(value.isEmpty())return; if(output.length()>0)output.append('\n'); output.append(value); }
    // Returns 1 for Han, 2 for kana, 3 for Hangul, 4 for Latin, 0 if none of these is found.
    private static int script(String value){boolean han=false,latin=false;for(int i=0;i<value.length();i++){char c=value.charAt(i);if(c>=0x3040&&c<=0x30ff)return 2;if(c>=0xac00&&c<=0xd7af||c>=0x1100&&c<=0x11ff)return 3;if(c>=0x3400&&c<=0x9fff)han=true;else if(c>='A'&&c<='Z'||c>='a'&&c<='z'||c>=0xc0&&c<=0x024f)latin=true;}return han?1:latin?4:0;}
}
