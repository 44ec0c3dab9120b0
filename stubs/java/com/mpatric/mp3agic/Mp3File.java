// Shadows the jar's com.mpatric.mp3agic.Mp3File (mp3agic 0.9.1, the served main dependency), which lacks
// Mp3File(String,boolean,boolean), fixXingFrame(), setXingOffset(int), hasToc() and readToc() (the app was built
// against a modified mp3agic). This class has the members the app calls and reads the file itself: the ID3v2 tag
// (parsed by the jar's ID3v2TagFactory), the MPEG frames (headers decoded by the jar's MpegFrame), the Xing/Info
// header in the first frame, bytes after the last frame (custom tag) and the ID3v1 tag (the jar's ID3v1Tag).
package com.mpatric.mp3agic;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class Mp3File extends FileWrapper {

	private static final int XING_FLAG_FRAMES = 1, XING_FLAG_BYTES = 2, XING_FLAG_TOC = 4;

	private int xingOffset = -1;		// start of the Xing/Info frame, -1 when none (or dropped for save)
	private int xingFieldsOffset;		// where the Xing flags field is
	private int xingFlags, xingFrames, xingBytes;
	private int[] xingToc;
	private int startOffset = -1;		// first audio frame (the Xing frame is not audio)
	private int endOffset;				// end of the last whole audio frame
	private int frameCount;
	private int[] frameOffsets = new int[1024];
	private int samplesPerFrame, sampleRate;
	private ID3v1 id3v1Tag;
	private ID3v2 id3v2Tag;
	private byte[] customTag;

	private RandomAccessFile file;
	private final byte[] window = new byte[65536];
	private long windowStart;
	private int windowLength;

	public Mp3File(String filename) throws IOException, UnsupportedTagException, InvalidDataException {
		this(filename, true, true);
	}

	/**
	 * scanFile: count every frame to the end of the audio (false stops after the first audio frame).
	 * readXing: read the fields (frame count, byte count, TOC) of a Xing/Info header in the first frame.
	 */
	public Mp3File(String filename, boolean scanFile, boolean readXing) throws IOException, UnsupportedTagException, InvalidDataException {
		super(filename);
		file = new RandomAccessFile(path.toFile(), "r");
		try {
			int audioStart = readId3v2Tag();
			int audioEnd = (int) length;
			if (length >= audioStart + ID3v1Tag.TAG_LENGTH) {
				byte[] tail = bytesAt(length - ID3v1Tag.TAG_LENGTH, ID3v1Tag.TAG_LENGTH);
				if (tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
					try {
						id3v1Tag = new ID3v1Tag(tail);
						audioEnd -= ID3v1Tag.TAG_LENGTH;
					} catch (NoSuchTagException e) {
					}
				}
			}
			scanFrames(audioStart, audioEnd, scanFile, readXing);
			if (scanFile && endOffset < audioEnd) {
				customTag = bytesAt(endOffset, audioEnd - endOffset);
			}
		} finally {
			file.close();
		}
	}

	private int readId3v2Tag() throws IOException, UnsupportedTagException, InvalidDataException {
		if (length < 10) {
			return 0;
		}
		byte[] header = bytesAt(0, 10);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return 0;
		}
		int tagLength = 10 + BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9])
				+ ((header[5] & 0x10) != 0 ? 10 : 0);
		try {
			id3v2Tag = ID3v2TagFactory.createTag(bytesAt(0, (int) Math.min(tagLength, length)));
		} catch (NoSuchTagException e) {
			return 0;
		}
		return tagLength;
	}

	private void scanFrames(int pos, int limit, boolean scanFile, boolean readXing) throws IOException, InvalidDataException {
		boolean inSync = false;
		while (pos < limit) {
			MpegFrame frame = frameAt(pos, limit);
			int frameLength = frame == null ? 0 : frameLength(frame);
			// Out of sync (start of audio, or junk), a frame counts only when a valid frame or the exact end follows it
			if (frame == null || (!inSync && pos + frameLength != limit && frameAt(pos + frameLength, limit) == null)) {
				inSync = false;
				pos++;
				continue;
			}
			if (pos + frameLength > limit) {
				break;		// cut off (e.g. a file still being downloaded)
			}
			inSync = true;
			if (startOffset < 0 && xingOffset < 0 && isXingFrame(frame, pos, frameLength)) {
				xingOffset = pos;
				if (readXing) {
					readXingFields(pos + frameLength);
				}
			} else {
				if (startOffset < 0) {
					startOffset = pos;
					sampleRate = frame.getSampleRate();
					samplesPerFrame = samplesPerFrame(frame);
				}
				if (frameCount == frameOffsets.length) {
					frameOffsets = Arrays.copyOf(frameOffsets, frameCount * 2);
				}
				frameOffsets[frameCount++] = pos;
			}
			pos += frameLength;
			endOffset = pos;
			if (!scanFile && startOffset >= 0) {
				break;
			}
		}
		if (startOffset < 0 && xingOffset < 0) {
			throw new InvalidDataException("No mpegs frames found");
		}
		if (startOffset < 0) {
			startOffset = endOffset;
		}
	}

	private MpegFrame frameAt(int pos, int limit) throws IOException {
		if (pos + 4 > limit || byteAt(pos) != 0xFF || (byteAt(pos + 1) & 0xE0) != 0xE0) {
			return null;
		}
		try {
			return new MpegFrame((byte) byteAt(pos), (byte) byteAt(pos + 1), (byte) byteAt(pos + 2), (byte) byteAt(pos + 3));
		} catch (InvalidDataException e) {
			return null;
		}
	}

	private static int samplesPerFrame(MpegFrame frame) {
		if (MpegFrame.MPEG_LAYER_1.equals(frame.getLayer())) {
			return 384;
		}
		return MpegFrame.MPEG_LAYER_3.equals(frame.getLayer()) && !MpegFrame.MPEG_VERSION_1_0.equals(frame.getVersion()) ? 576 : 1152;
	}

	// Bytes in the frame: samples / 8 * bit rate / sample rate, counted in slots (4 bytes in layer I) plus padding
	private static int frameLength(MpegFrame frame) {
		int slot = MpegFrame.MPEG_LAYER_1.equals(frame.getLayer()) ? 4 : 1;
		return (samplesPerFrame(frame) * 125 * frame.getBitrate() / slot / frame.getSampleRate() + (frame.hasPadding() ? 1 : 0)) * slot;
	}

	// The Xing/Info marker follows the side information, whose size depends on MPEG version and channels
	private boolean isXingFrame(MpegFrame frame, int pos, int frameLength) throws IOException {
		boolean mono = MpegFrame.CHANNEL_MODE_MONO.equals(frame.getChannelMode());
		int sideInfoEnd = MpegFrame.MPEG_VERSION_1_0.equals(frame.getVersion()) ? (mono ? 21 : 36) : (mono ? 13 : 21);
		if (sideInfoEnd + 8 > frameLength) {
			return false;
		}
		String marker = new String(bytesAt(pos + sideInfoEnd, 4), "ISO-8859-1");
		if (!marker.equals("Xing") && !marker.equals("Info")) {
			return false;
		}
		xingFieldsOffset = pos + sideInfoEnd + 4;
		return true;
	}

	private void readXingFields(int frameEnd) throws IOException, InvalidDataException {
		ByteBuffer fields = ByteBuffer.wrap(bytesAt(xingFieldsOffset, frameEnd - xingFieldsOffset));
		try {
			xingFlags = fields.getInt();
			if ((xingFlags & XING_FLAG_FRAMES) != 0) {
				xingFrames = fields.getInt();
			}
			if ((xingFlags & XING_FLAG_BYTES) != 0) {
				xingBytes = fields.getInt();
			}
			if ((xingFlags & XING_FLAG_TOC) != 0) {
				xingToc = new int[100];
				for (int i = 0; i < 100; i++) {
					xingToc[i] = fields.get() & 0xFF;
				}
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidDataException("Xing header longer than its frame", e);
		}
	}

	private int byteAt(long pos) throws IOException {
		if (pos < windowStart || pos >= windowStart + windowLength) {
			windowStart = pos;
			windowLength = (int) Math.min(window.length, length - pos);
			file.seek(pos);
			file.readFully(window, 0, windowLength);
		}
		return window[(int) (pos - windowStart)] & 0xFF;
	}

	private byte[] bytesAt(long pos, int count) throws IOException {
		byte[] bytes = new byte[count];
		file.seek(pos);
		file.readFully(bytes);
		return bytes;
	}

	public long getLengthInSeconds() {
		return sampleRate == 0 ? 0 : Math.round((double) frameCount * samplesPerFrame / sampleRate);
	}

	public boolean hasXingFrame() {
		return xingOffset >= 0;
	}

	/** -1 leaves the Xing frame out when the file is saved. */
	public void setXingOffset(int xingOffset) {
		this.xingOffset = xingOffset;
	}

	public boolean hasToc() {
		return xingOffset >= 0 && xingToc != null;
	}

	/** The Xing header's 100 seek points (at 0%..99% of the playing time) as byte positions in the file. */
	public int[] readToc() {
		if (!hasToc()) {
			return null;
		}
		int streamBytes = (xingFlags & XING_FLAG_BYTES) != 0 ? xingBytes : endOffset - xingOffset;
		int[] positions = new int[100];
		for (int i = 0; i < 100; i++) {
			positions[i] = xingOffset + (int) ((long) xingToc[i] * streamBytes / 256);
		}
		return positions;
	}

	/**
	 * Rewrites the Xing header in place (frame count, byte count, TOC; those its flags have) from the frames
	 * found in the file, e.g. after other files' audio was appended. False when there is no Xing header.
	 */
	public boolean fixXingFrame() throws IOException, NotSupportedException {
		if (xingOffset < 0 || frameCount == 0) {
			return false;
		}
		int streamBytes = endOffset - xingOffset;
		ByteBuffer fields = ByteBuffer.allocate(108);
		if ((xingFlags & XING_FLAG_FRAMES) != 0) {
			fields.putInt(xingFrames = frameCount);
		}
		if ((xingFlags & XING_FLAG_BYTES) != 0) {
			fields.putInt(xingBytes = streamBytes);
		}
		if ((xingFlags & XING_FLAG_TOC) != 0) {
			xingToc = new int[100];
			for (int i = 0; i < 100; i++) {
				long offset = frameOffsets[(int) ((long) i * frameCount / 100)] - xingOffset;
				xingToc[i] = (int) Math.min(255, offset * 256 / streamBytes);
				fields.put((byte) xingToc[i]);
			}
		}
		fields.flip();
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
			channel.write(fields, xingFieldsOffset + 4);
		}
		return true;
	}

	public boolean hasId3v1Tag() {
		return id3v1Tag != null;
	}

	public ID3v1 getId3v1Tag() {
		return id3v1Tag;
	}

	public void setId3v1Tag(ID3v1 id3v1Tag) {
		this.id3v1Tag = id3v1Tag;
	}

	public void removeId3v1Tag() {
		id3v1Tag = null;
	}

	public boolean hasId3v2Tag() {
		return id3v2Tag != null;
	}

	public ID3v2 getId3v2Tag() {
		return id3v2Tag;
	}

	public void setId3v2Tag(ID3v2 id3v2Tag) {
		this.id3v2Tag = id3v2Tag;
	}

	public void removeId3v2Tag() {
		id3v2Tag = null;
	}

	public boolean hasCustomTag() {
		return customTag != null;
	}

	public void removeCustomTag() {
		customTag = null;
	}

	/** Writes the tags and the audio (with the Xing frame unless its offset was set to -1) to another file. */
	public void save(String newFilename) throws IOException, NotSupportedException {
		if (Paths.get(newFilename).toAbsolutePath().equals(path.toAbsolutePath())) {
			throw new IllegalArgumentException("Save filename same as source filename");
		}
		try (FileChannel in = FileChannel.open(path);
				FileChannel out = FileChannel.open(Paths.get(newFilename), StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			if (id3v2Tag != null) {
				out.write(ByteBuffer.wrap(((AbstractID3v2Tag) id3v2Tag).toBytes()));
			}
			long from = xingOffset >= 0 ? xingOffset : startOffset;
			while (from < endOffset) {
				from += in.transferTo(from, endOffset - from, out);
			}
			if (customTag != null) {
				out.write(ByteBuffer.wrap(customTag));
			}
			if (id3v1Tag != null) {
				out.write(ByteBuffer.wrap(id3v1Tag.toBytes()));
			}
		}
	}
}
