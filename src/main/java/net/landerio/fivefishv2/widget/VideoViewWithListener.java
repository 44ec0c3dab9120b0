/*
 * VideoView that reports playback control calls to one optional listener. Each overridden control
 * method runs the standard VideoView behavior first and then calls the listener method that
 * matches it.
 */
package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewWithListener extends VideoView {

	private PlayPauseStopListener mListener;

	public VideoViewWithListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayPauseListener( PlayPauseStopListener listener ) {
		mListener = listener;
	}

	/**
	 * The listener is told only after the superclass call returns, so it sees the player in its
	 * new state.
	 */
	@Override
	public void pause() {
		super.pause();
		if ( mListener != null ) {
			mListener.onPausePlaying();
		}
	}

	@Override
	public void start() {
		super.start();
		if ( mListener != null ) {
			mListener.onPlay();
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if ( mListener != null ) {
			mListener.onStopPlaying();
		}
	}

	@Override
	public void suspend() {
		super.suspend();
		if ( mListener != null ) {
			mListener.onSuspendPlaying();
		}
	}

	@Override
	public void resume() {
		super.resume();
		if ( mListener != null ) {
			mListener.onResumePlaying();
		}
	}

	/**
	 * One callback for each overridden control method, named after the call that triggers it.
	 */
	public interface PlayPauseStopListener {
		void onPausePlaying();
		void onPlay();
		void onStopPlaying();
		void onSuspendPlaying();
		void onResumePlaying();
	}

}
