// Part of the media-library stand-in (see MediaLibraryStandIn): makes the files the library serves, from the
// catalogue's facts about them. Audio is silent MPEG audio (Layer III frames with empty side information),
// with an "Info" frame (frame count, byte count, seek table) and ID3v2.3 and ID3v1 tags; videos are MP4 (or
// 3GP) files carrying the same frames as their sound; pictures are JPEG images drawn from the picture's name.
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class MediaFiles {

    private MediaFiles() {
    }

    /** A file made of a head, one frame repeated count times, and a tail. */
    static final class Body {
        private final byte[] head;
        private final byte[] frame;
        private final long count;
        private final byte[] tail;

        Body(byte[] head, byte[] frame, long count, byte[] tail) {
            this.head = head;
            this.frame = frame;
            this.count = count;
            this.tail = tail;
        }

        static Body of(byte[] bytes) {
            return new Body(bytes, new byte[0], 0, new byte[0]);
        }

        long length() {
            return head.length + frame.length * count + tail.length;
        }

        /** Writes the file from byte position from to its end. */
        void write(OutputStream out, long from) throws IOException {
            long skip = from;
            skip = part(out, head, skip);
            for (long i = 0; i < count; i++) {
                skip = part(out, frame, skip);
            }
            part(out, tail, skip);
        }

        private static long part(OutputStream out, byte[] bytes, long skip) throws IOException {
            if (skip >= bytes.length) {
                return skip - bytes.length;
            }
            out.write(bytes, (int) skip, bytes.length - (int) skip);
            return 0;
        }
    }

    /** The two MPEG audio encodings served: mono Layer III, MPEG-1 32 kbit/s at 32 kHz and MPEG-2 8 kbit/s at 16 kHz. */
    enum Quality {
        HIGH(0xFB, 32000, 1152, 144, 17, 0x6B, 32000),
        LOW(0xF3, 16000, 576, 36, 9, 0x69, 8000);

        final int versionByte;          // second header byte: sync, MPEG version, layer III, no CRC
        final int sampleRate;
        final int samplesPerFrame;
        final int frameBytes;
        final int sideInfoBytes;
        final int mp4ObjectType;        // MPEG-1 or MPEG-2 audio in an MP4 decoder configuration
        final int bitRate;

        Quality(int versionByte, int sampleRate, int samplesPerFrame, int frameBytes, int sideInfoBytes, int mp4ObjectType, int bitRate) {
            this.versionByte = versionByte;
            this.sampleRate = sampleRate;
            this.samplesPerFrame = samplesPerFrame;
            this.frameBytes = frameBytes;
            this.sideInfoBytes = sideInfoBytes;
            this.mp4ObjectType = mp4ObjectType;
            this.bitRate = bitRate;
        }

        long frames(int seconds) {
            return Math.round(seconds * (double) sampleRate / samplesPerFrame);
        }

        /** A frame of silence: header (bit-rate index 1, sample-rate index 2, mono), zero side information. */
        byte[] frame() {
            byte[] frame = new byte[frameBytes];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) versionByte;
            frame[2] = 0x18;
            frame[3] = (byte) 0xC4;
            return frame;
        }
    }

    /** What a track's tags say. Null fields are left out. */
    static final class Tags {
        String title;
        String artist;
        String album;
        String year;
        String track;           // "n/count"
        String genre;
        String programSet;      // TXXX "grnprogset"
        byte[] picture;         // JPEG, APIC front cover
    }

    static Body mp3(Quality quality, int seconds, Tags tags) {
        long frames = quality.frames(seconds);
        byte[] tag = id3v2(tags);
        byte[] info = infoFrame(quality, frames);
        byte[] head = new byte[tag.length + info.length];
        System.arraycopy(tag, 0, head, 0, tag.length);
        System.arraycopy(info, 0, head, tag.length, info.length);
        return new Body(head, quality.frame(), frames, id3v1(tags));
    }

    /** The first frame, holding the "Info" header of a constant bit-rate stream; the seek table when it fits. */
    private static byte[] infoFrame(Quality quality, long frames) {
        byte[] frame = quality.frame();
        boolean toc = quality.frameBytes >= 4 + quality.sideInfoBytes + 16 + 100;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBytes("Info");
            out.writeInt(toc ? 7 : 3);                                  // frames, bytes (, seek table)
            out.writeInt((int) frames);
            out.writeInt((int) ((frames + 1) * quality.frameBytes));
            if (toc) {
                for (int i = 0; i < 100; i++) {
                    out.writeByte(i * 256 / 100);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.arraycopy(bytes.toByteArray(), 0, frame, 4 + quality.sideInfoBytes, bytes.size());
        return frame;
    }

    static byte[] id3v2(Tags tags) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", tags.title);
        textFrame(frames, "TPE1", tags.artist);
        textFrame(frames, "TALB", tags.album);
        textFrame(frames, "TYER", tags.year);
        textFrame(frames, "TRCK", tags.track);
        textFrame(frames, "TCON", tags.genre);
        if (tags.programSet != null) {
            frame(frames, "TXXX", concat(new byte[]{0}, latin1("grnprogset"), new byte[]{0}, latin1(tags.programSet)));
        }
        if (tags.picture != null) {
            frame(frames, "APIC", concat(new byte[]{0}, latin1("image/jpeg"), new byte[]{0, 3, 0}, tags.picture));
        }
        int size = frames.size();
        byte[] header = {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)};
        return concat(header, frames.toByteArray());
    }

    private static void textFrame(ByteArrayOutputStream frames, String id, String text) {
        if (text != null) {
            // encoding 1: UTF-16 with byte order mark
            frame(frames, id, concat(new byte[]{1, (byte) 0xFF, (byte) 0xFE}, text.getBytes(StandardCharsets.UTF_16LE)));
        }
    }

    private static void frame(ByteArrayOutputStream frames, String id, byte[] data) {
        int size = data.length;
        frames.writeBytes(latin1(id));
        frames.writeBytes(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
        frames.writeBytes(data);
    }

    static byte[] id3v1(Tags tags) {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        field(tag, 3, 30, tags.title);
        field(tag, 33, 30, tags.artist);
        field(tag, 63, 30, tags.album);
        field(tag, 93, 4, tags.year);
        if (tags.track != null) {
            tag[126] = (byte) Integer.parseInt(tags.track.substring(0, tags.track.indexOf('/')));
        }
        tag[127] = 12;      // "Other"
        return tag;
    }

    private static void field(byte[] tag, int offset, int length, String text) {
        if (text != null) {
            byte[] bytes = latin1(text);
            System.arraycopy(bytes, 0, tag, offset, Math.min(length, bytes.length));
        }
    }

    /** An MP4 (or 3GP) file with one sound track of the quality's frames. */
    static Body mp4(Quality quality, int seconds, boolean threeGp) {
        long frames = quality.frames(seconds);
        byte[] ftyp = threeGp
                ? box("ftyp", latin1("3gp6"), integer(0), latin1("3gp6isom"))
                : box("ftyp", latin1("isom"), integer(512), latin1("isomiso2mp41"));
        byte[] moov = moov(quality, frames, 0);
        moov = moov(quality, frames, ftyp.length + moov.length + 8);
        long mdatSize = 8 + frames * quality.frameBytes;
        return new Body(concat(ftyp, moov, integer((int) mdatSize), latin1("mdat")), quality.frame(), frames, new byte[0]);
    }

    private static byte[] moov(Quality quality, long frames, long dataOffset) {
        long samples = frames * quality.samplesPerFrame;
        int milliseconds = (int) (samples * 1000 / quality.sampleRate);
        byte[] matrix = concat(integer(0x10000), integer(0), integer(0), integer(0), integer(0x10000), integer(0),
                integer(0), integer(0), integer(0x40000000));
        byte[] mvhd = box("mvhd", integer(0), integer(0), integer(0), integer(1000), integer(milliseconds),
                integer(0x10000), new byte[]{1, 0}, new byte[10], matrix, new byte[24], integer(2));
        byte[] tkhd = box("tkhd", integer(3), integer(0), integer(0), integer(1), integer(0), integer(milliseconds),
                new byte[8], new byte[4], new byte[]{1, 0, 0, 0}, matrix, integer(0), integer(0));
        byte[] mdhd = box("mdhd", integer(0), integer(0), integer(0), integer(quality.sampleRate), integer((int) samples),
                new byte[]{0x55, (byte) 0xC4, 0, 0});
        byte[] hdlr = box("hdlr", integer(0), integer(0), latin1("soun"), new byte[12], latin1("SoundHandler"), new byte[1]);
        byte[] decoderConfig = concat(new byte[]{4, 13, (byte) quality.mp4ObjectType, 0x15, 0, 0x10, 0},
                integer(quality.bitRate), integer(quality.bitRate));
        byte[] esDescriptor = concat(new byte[]{3, (byte) (3 + decoderConfig.length + 3), 0, 1, 0}, decoderConfig, new byte[]{6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 1, 0, 16}, new byte[4],
                integer(quality.sampleRate << 16), box("esds", integer(0), esDescriptor));
        byte[] stbl = box("stbl",
                box("stsd", integer(0), integer(1), mp4a),
                box("stts", integer(0), integer(1), integer((int) frames), integer(quality.samplesPerFrame)),
                box("stsc", integer(0), integer(1), integer(1), integer((int) frames), integer(1)),
                box("stsz", integer(0), integer(quality.frameBytes), integer((int) frames)),
                box("stco", integer(0), integer(1), integer((int) dataOffset)));
        byte[] minf = box("minf", box("smhd", integer(0), integer(0)),
                box("dinf", box("dref", integer(0), integer(1), box("url ", integer(1)))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] content = concat(parts);
        return concat(integer(8 + content.length), latin1(type), content);
    }

    private static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();

    /** A picture for the name: a gradient and a few discs in colours taken from the name. */
    static byte[] jpeg(String name, int width, int height) {
        return PICTURES.computeIfAbsent(width + "x" + height + "/" + name, key -> {
            Random random = new Random(name.hashCode());
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(random.nextFloat(), 0.45f, 0.9f),
                    width, height, Color.getHSBColor(random.nextFloat(), 0.6f, 0.4f)));
            g.fillRect(0, 0, width, height);
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), 120));
                int diameter = (int) (Math.min(width, height) * (0.2 + 0.5 * random.nextDouble()));
                g.fillOval(random.nextInt(width) - diameter / 2, random.nextInt(height) - diameter / 2, diameter, diameter);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** A zip archive of the named files. */
    static byte[] zip(Map<String, Body> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Body> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                file.getValue().write(zip, 0);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] integer(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
