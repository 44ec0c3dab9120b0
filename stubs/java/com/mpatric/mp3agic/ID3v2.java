// Shadows the jar's com.mpatric.mp3agic.ID3v2 (mp3agic 0.9.1, the served main dependency), which lacks
// getCustomText(String) (ImportCommon) and setGenreNonStandard(String) (ConcatMp3Files, on an AbstractID3v2Tag).
// It declares every method of the jar's interface, which the jar's tag classes implement, and adds those two as
// default methods that work on the tag's frames with the jar's own frame classes.
package com.mpatric.mp3agic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public interface ID3v2 extends ID3v1 {

	boolean getPadding();
	void setPadding(boolean value);
	boolean hasFooter();
	void setFooter(boolean value);
	boolean hasUnsynchronisation();
	void setUnsynchronisation(boolean value);
	int getBPM();
	void setBPM(int value);
	String getGrouping();
	void setGrouping(String value);
	String getKey();
	void setKey(String value);
	String getDate();
	void setDate(String value);
	String getComposer();
	void setComposer(String value);
	String getPublisher();
	void setPublisher(String value);
	String getOriginalArtist();
	void setOriginalArtist(String value);
	String getAlbumArtist();
	void setAlbumArtist(String value);
	String getCopyright();
	void setCopyright(String value);
	String getArtistUrl();
	void setArtistUrl(String value);
	String getCommercialUrl();
	void setCommercialUrl(String value);
	String getCopyrightUrl();
	void setCopyrightUrl(String value);
	String getAudiofileUrl();
	void setAudiofileUrl(String value);
	String getAudioSourceUrl();
	void setAudioSourceUrl(String value);
	String getRadiostationUrl();
	void setRadiostationUrl(String value);
	String getPaymentUrl();
	void setPaymentUrl(String value);
	String getPublisherUrl();
	void setPublisherUrl(String value);
	String getUrl();
	void setUrl(String value);
	String getPartOfSet();
	void setPartOfSet(String value);
	boolean isCompilation();
	void setCompilation(boolean value);
	ArrayList<ID3v2ChapterFrameData> getChapters();
	void setChapters(ArrayList<ID3v2ChapterFrameData> value);
	ArrayList<ID3v2ChapterTOCFrameData> getChapterTOC();
	void setChapterTOC(ArrayList<ID3v2ChapterTOCFrameData> value);
	String getEncoder();
	void setEncoder(String value);
	byte[] getAlbumImage();
	void setAlbumImage(byte[] albumImage, String mimeType);
	void setAlbumImage(byte[] albumImage, String mimeType, byte imageType, String imageDescription);
	void clearAlbumImage();
	String getAlbumImageMimeType();
	int getWmpRating();
	void setWmpRating(int value);
	String getItunesComment();
	void setItunesComment(String value);
	String getLyrics();
	void setLyrics(String value);
	void setGenreDescription(String value);
	int getDataLength();
	int getLength();
	boolean getObseleteFormat();
	Map<String, ID3v2FrameSet> getFrameSets();
	void clearFrameSet(String value);

	/** The value of the user-defined text frame (TXXX) with this description, or null when there is none. */
	default String getCustomText(String description) {
		ID3v2FrameSet frameSet = getFrameSets().get(getObseleteFormat() ? "TXX" : "TXXX");
		if (frameSet == null) {
			return null;
		}
		for (ID3v2Frame frame : frameSet.getFrames()) {
			byte[] data = frame.hasUnsynchronisation() ? BufferTools.synchroniseBuffer(frame.getData()) : frame.getData();
			if (data.length == 0) {
				continue;
			}
			// Encoding byte, description, terminator (two zero bytes for UTF-16), value
			byte encoding = data[0];
			int width = (encoding == EncodedText.TEXT_ENCODING_UTF_16 || encoding == EncodedText.TEXT_ENCODING_UTF_16BE) ? 2 : 1;
			int end = 1;
			while (end + width <= data.length && !(data[end] == 0 && data[end + width - 1] == 0)) {
				end += width;
			}
			String frameDescription = new EncodedText(encoding, Arrays.copyOfRange(data, 1, end)).toString();
			if (description.equals(frameDescription)) {
				int valueStart = Math.min(end + width, data.length);
				return new EncodedText(encoding, Arrays.copyOfRange(data, valueStart, data.length)).toString();
			}
		}
		return null;
	}

	/** Sets the genre frame (TCON) to free text, which setGenreDescription refuses for names outside the ID3v1 list. */
	default void setGenreNonStandard(String text) {
		AbstractID3v2Tag tag = (AbstractID3v2Tag) this;
		tag.invalidateDataLength();
		ID3v2TextFrameData frameData = new ID3v2TextFrameData(tag.useFrameUnsynchronisation(), new EncodedText(text));
		tag.addFrame(tag.createFrame(getObseleteFormat() ? "TCO" : "TCON", frameData.toBytes()), true);
	}
}
