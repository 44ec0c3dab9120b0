/*
 * Enum of the media kinds: audio, video, film and bible sources.
 */
package net.landerio.fivefish.common;

public enum MediaTypes {
	GrnAudio,
	GrnAudioAsVideo,
	GrnVideo,
	JesusFilm,
	DblBible,
	DbpBible,
	DbpVideo,
}
