/*
 * Captures a bitmap of a video at a requested time by playing the video on an OpenGL surface and
 * reading pixels back on each drawn frame. getFrame seeks the MediaPlayer, records the target time
 * and stores the listener. The surface's inOnDrawFrame hook then compares the player position with
 * that target. Before the target, it keeps the captured frame and starts playback. At or past the
 * target, it stops the player, delivers the nearer frame and clears the request. Only one request
 * may be pending at a time.
 */
package com.bravotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravotec.util.video.VideoSurfaceView;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class VideoFrameExtractor {
	public static final String TAG = VideoFrameExtractor.class.toString();
	/**
	 * After gotFrame, the extractor keeps no reference to the bitmap it delivered; noFrame reports
	 * that no bitmap could be read.
	 */
	public interface FrameListener {
		void gotFrame(Bitmap frame);
		void noFrame();
	}
	protected Uri path;
	protected ViewGroup container;
	protected MediaPlayer mediaPlayer;
	protected VideoSurfaceView videoSurfaceView;
	protected FrameListener frameListener = null;
	protected int seekingTo = 0;
	/**
	 * The last frame read before playback reached the target, stored with its time in
	 * prevFrameTimeInMs, so the nearer of it and the first frame past the target can be chosen.
	 */
	protected Bitmap prevFrame;
	protected int prevFrameTimeInMs;

	/**
	 * The surface view is added to the container only when one is given. Any failure, including
	 * create returning null, is rethrown as a RuntimeException.
	 */
	public VideoFrameExtractor(Context context, ViewGroup container, Uri uri) {
		path = uri;
		this.container = container;

		try {
			mediaPlayer = MediaPlayer.create(context, path);
			mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {				
				public void onSeekComplete(MediaPlayer mp) {
					Log.d(TAG, ":::::::::seek complete currentPos="+mediaPlayer.getCurrentPosition());
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
				}
			});
			videoSurfaceView = new VideoSurfaceView(context, mediaPlayer) {
				public void inOnDrawFrame(GL10 gl) {
					Log.d(VideoFrameExtractor.TAG, ":::::::::inOnDrawFrame frameListener="+frameListener);
					if (frameListener != null) {
						int currentPosition = mediaPlayer.getCurrentPosition();
						Log.d(VideoFrameExtractor.TAG, ":::::::::inOnDrawFrame frameListener!=null seekingTo="+seekingTo+" currentPos="+currentPosition);
						// The bitmap is read at video size before any branching, so every branch
						// works with either this frame or null.
						Bitmap frame = createBitmapFromGLSurface(0, 0, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), gl);						
						if (seekingTo == currentPosition) {
							if (mediaPlayer.isPlaying()) {
								// Stopping leaves MediaPlayer in its Stopped state, and prepare
								// makes it seekable again for the next getFrame.
								mediaPlayer.stop();
								try {
									mediaPlayer.prepare();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Log.d(VideoFrameExtractor.TAG, ":::::::::perfect match");
							if (prevFrame != null) {
								prevFrame.recycle();
							}
							prevFrame = null;
							prevFrameTimeInMs = 0;
							// The listener field is cleared before the callback runs, so the
							// callback can call getFrame again without hitting the pending-request
							// exception.
							FrameListener finishedFrameListener = frameListener;
							frameListener = null;
							if (frame != null) {
								finishedFrameListener.gotFrame(frame);
							}
							else {
								finishedFrameListener.noFrame();
							}							
						}
						else if (seekingTo < currentPosition) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								try {
									mediaPlayer.prepare();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							FrameListener finishedFrameListener = frameListener;
							frameListener = null;							
							// Picks whichever frame is closer to the target, or the one that
							// exists. With a target of 1000, a prevFrame at 990 and a position of
							// 1030, 10 < 30 returns prevFrame and recycles the new frame; with
							// prevFrame at 960, 40 >= 30 returns the new frame.
							if (prevFrame != null && ((seekingTo - prevFrameTimeInMs) < (currentPosition - seekingTo)
									|| frame == null)) {
								Log.d(VideoFrameExtractor.TAG, ":::::::::returning prevFrame");
								if (frame != null) {
									frame.recycle();
								}
								finishedFrameListener.gotFrame(prevFrame);
							}
							else if (frame != null 
									&& ((seekingTo - prevFrameTimeInMs) >= (currentPosition - seekingTo)
											|| prevFrame == null)) {
								Log.d(VideoFrameExtractor.TAG, ":::::::::returning frame");								
								if (prevFrame != null) {
									prevFrame.recycle();
								}
								finishedFrameListener.gotFrame(frame);
							}
							else {
								Log.d(VideoFrameExtractor.TAG, ":::::::::returning no frame");
								finishedFrameListener.noFrame();
							}
							// The delivered bitmap now belongs to the listener, so the reference
							// is dropped without recycling.
							prevFrame = null;
							prevFrameTimeInMs = 0;
						}
						else {
							// The target has not been reached yet: the new frame replaces the
							// older one, which is recycled, and playback starts so later draws
							// move toward the target.
							Log.d(VideoFrameExtractor.TAG, ":::::::::not passed seekingTo");							
							if (prevFrame != null) {
								prevFrame.recycle();
							}
							prevFrame = frame;
							prevFrameTimeInMs = currentPosition;
							if (!mediaPlayer.isPlaying()) {
								Log.d(VideoFrameExtractor.TAG, ":::::::::mediaPlayer.start");
								mediaPlayer.start();
							}
						}
					}
				}
			};
			if (container != null) {
				FrameLayout.LayoutParams videoFrameParams = new FrameLayout.LayoutParams(
						mediaPlayer.getVideoWidth(),
						mediaPlayer.getVideoHeight());
				container.addView(videoSurfaceView, videoFrameParams);
			}
		} catch (Exception e) {
			// create gives null for media it cannot open; the extractor is then unusable.
			throw new RuntimeException("Could not open video " + uri, e);
		}
	}

	public int getDurationInMs() {
		return mediaPlayer.getDuration();
	}

	public void release() {
		if (container != null) container.removeView(videoSurfaceView);
		mediaPlayer.release();
	}

	/**
	 * The result arrives later through the listener from the drawing callback and not from this
	 * call; it throws while an earlier request is still pending.
	 */
	public void getFrame(int frameTimeInMs, FrameListener listener) {
		if (frameListener != null) {
			throw new RuntimeException("call to getFrame while previous call has not finished");
		}
		
		Log.d(TAG, ":::::::::getFrame at "+frameTimeInMs);		
		mediaPlayer.seekTo(frameTimeInMs);
		Log.d(TAG, ":::::::::after seekTo: "+mediaPlayer.getCurrentPosition());
		seekingTo = frameTimeInMs;
		frameListener = listener;
	}

	public GLSurfaceView getSurfaceView() {
		return videoSurfaceView;
	}

}
