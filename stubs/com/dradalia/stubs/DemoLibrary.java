// Stands in for the music folder an Emby server reads: the demo library, written by code at run time.
package com.dradalia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for a user's music collection on the Emby server: writes, by code at run time, the
 * folder EmbyServer serves. Tracks are short sine tones (22050 Hz, mono, 16-bit PCM WAV) whose
 * tags sit in a RIFF LIST/INFO chunk (INAM, IART with "; " between artists, IAAR album artist,
 * IPRD, IGNR, ITRK, IDSK disc, ICRD year; UTF-8), covers are solid-colour PNGs and lyrics an .lrc
 * file. Two artists, three tagged albums in three genres (one with a duet, one numbered out of
 * name order, one on two discs), covers for two albums only, and one untagged file.
 */
public final class DemoLibrary {
    private static final int RATE = 22050;

    private DemoLibrary() { }

    public static void write(File dir) throws IOException {
        String lin = "林夏", nova = "Nova Lane";
        File summer = new File(dir, "流行/林夏/夏夜"), sky = new File(dir, "摇滚/Nova Lane/Electric Sky");
        File blue = new File(dir, "爵士/林夏/蓝色时刻");
        // 夏夜: track order (晚风, City Lights, Astronomy) is the reverse of name order.
        File[] files = {
            song(new File(summer, "01 晚风.wav"), "晚风", lin, lin, "夏夜", "流行", 1, 0, 2021, 4.0, 262),
            song(new File(summer, "02 City Lights.wav"), "City Lights", lin, lin, "夏夜", "流行", 2, 0, 2021, 3.0, 294),
            song(new File(summer, "03 Astronomy.wav"), "Astronomy", lin, lin, "夏夜", "流行", 3, 0, 2021, 2.5, 330),
            song(new File(sky, "01 Thunder Road.wav"), "Thunder Road", nova, nova, "Electric Sky", "摇滚", 1, 0, 2019, 3.0, 349),
            song(new File(sky, "02 Ignition.wav"), "Ignition", nova, nova, "Electric Sky", "摇滚", 2, 0, 2019, 2.0, 392),
            song(new File(sky, "03 双城.wav"), "双城 Two Cities", nova + "; " + lin, nova, "Electric Sky", "摇滚; 流行", 3, 0, 2019, 3.5, 440),
            song(new File(blue, "1-01 雨夜.wav"), "雨夜", lin, lin, "蓝色时刻", "爵士", 1, 1, 0, 2.5, 494),
            song(new File(blue, "1-02 Blue Hour.wav"), "Blue Hour", lin, lin, "蓝色时刻", "爵士", 2, 1, 0, 2.0, 523),
            song(new File(blue, "2-01 Encore.wav"), "Encore", lin, lin, "蓝色时刻", "爵士", 1, 2, 0, 2.0, 587),
            wav(new File(dir, "其他/未整理/demo tone.wav"), new LinkedHashMap<>(), 2.0, 659),
        };
        Files.write(new File(summer, "01 晚风.lrc").toPath(), ("[ti:晚风]\n[ar:林夏]\n"
                + "[00:00.00]晚风吹过街角\n[00:01.00]The evening wind is blowing\n"
                + "[00:02.00]灯火照亮归途\n[00:03.00]Lights guide the way home\n").getBytes(StandardCharsets.UTF_8));
        png(new File(summer, "cover.png"), 0xc0392b);
        png(new File(sky, "cover.png"), 0x2e86c1);
        // Added one minute apart, in the order above, so DateCreated has a defined order.
        for (int i = 0; i < files.length; i++) files[i].setLastModified(1704067200000L + i * 60000L);
    }

    /** Writes one tagged tone; the pitch follows the title. */
    public static void tone(File file, String title, String artist, String album, String genre,
            int track, double seconds) throws IOException {
        song(file, title, artist, null, album, genre, track, 0, 0, seconds,
                220 * Math.pow(2, Math.floorMod(title.hashCode(), 24) / 12.0));
    }

    private static File song(File file, String title, String artists, String albumArtist, String album,
            String genres, int track, int disc, int year, double seconds, double hz) throws IOException {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("INAM", title);
        tags.put("IART", artists);
        if (albumArtist != null) tags.put("IAAR", albumArtist);
        tags.put("IPRD", album);
        tags.put("IGNR", genres);
        if (track > 0) tags.put("ITRK", String.valueOf(track));
        if (disc > 0) tags.put("IDSK", String.valueOf(disc));
        if (year > 0) tags.put("ICRD", String.valueOf(year));
        return wav(file, tags, seconds, hz);
    }

    private static File wav(File file, Map<String, String> tags, double seconds, double hz) throws IOException {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            chunk(info, tag.getKey(), (tag.getValue() + "\0").getBytes(StandardCharsets.UTF_8));
        }
        int frames = (int) Math.round(seconds * RATE);
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            double fade = Math.min(1, Math.min(i, frames - i) / (RATE * 0.02));
            pcm.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000 * fade));
        }
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(riff, "fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).array());
        if (!tags.isEmpty()) chunk(riff, "LIST", info.toByteArray());
        chunk(riff, "data", pcm.array());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(riff.size()).array());
            riff.writeTo(out);
        }
        return file;
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.writeBytes(data);
        if (data.length % 2 == 1) out.write(0);
    }

    /** A 64×64 PNG of one colour (RGB, 8 bits, no filter). */
    private static void png(File file, int rgb) throws IOException {
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        pngChunk(out, "IDAT", pixels.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
