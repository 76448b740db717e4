/*
 * Plays one short sound at a time through a single static MediaPlayer shared by all calls. Each
 * play overload first stops and releases the current player, then builds a new one, stores it in
 * the static field and starts it. A completion listener then releases the player and clears the
 * field, so a later stop() has nothing left to do. URI sounds use a bare player that is prepared
 * synchronously, while raw resources use MediaPlayer.create. Failures are swallowed, so a sound
 * that cannot play just stays silent.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SoundPlayer {

	/**
	 * The player that is current, or null; it is replaced on each play and cleared by stop() or on
	 * completion.
	 */
	private static MediaPlayer mediaPlayer;

	//region Player
	private static MediaPlayer getMediaPlayer(Context context) {
		return SoundPlayer.getMediaPlayer(context, 0);
	}

	/**
	 * A nonzero value is used as a raw resource id, and MediaPlayer.create returns a player that
	 * is already prepared; zero yields an unprepared player that the caller must give a data
	 * source and prepare.
	 */
	private static MediaPlayer getMediaPlayer(Context context, int uri) {
		MediaPlayer mMediaPlayer = null;
		if (uri != 0) {
			mMediaPlayer = MediaPlayer.create(context, uri);
		} else {
			mMediaPlayer = new MediaPlayer();

			// Give the player a subtitle controller with a handler via reflection
			try {
				Class<?> releasedClass = Class.forName("android.media.MediaTimeProvider");
				Class<?> sControllerClass = Class.forName("android.media.SubtitleController");
				Class<?> mAnchorClass = Class.forName("android.media.SubtitleController$Anchor");
				Class<?> sListenerClass = Class.forName("android.media.SubtitleController$Listener");

				Constructor sControllerConstructor = sControllerClass.getConstructor(
						new Class[]{Context.class, releasedClass, sListenerClass});

				Object subtitleInstance = sControllerConstructor.newInstance(context, null, null);

				Field f = sControllerClass.getDeclaredField("mHandler");

				f.setAccessible(true);
				try {
					f.set(subtitleInstance, new Handler());
				} catch (IllegalAccessException e) {
					// If the handler cannot be set, the player is returned without a subtitle
					// anchor; an exception from any other reflective step is swallowed below with
					// the same result.
					return mMediaPlayer;
				} finally {
					f.setAccessible(false);
				}

				Method setsubtitleanchor = mMediaPlayer.getClass().getMethod("setSubtitleAnchor",
						new Class[]{sControllerClass, mAnchorClass});

				setsubtitleanchor.invoke(mMediaPlayer, subtitleInstance, null);
			} catch (Exception e) {
			}
		}
		return mMediaPlayer;
	}

	/**
	 * Only drops the reference; the completion listener has already released the player itself.
	 */
	private static void release(){
		mediaPlayer = null;
	}
	//endregion

	//region Methods
	public static void stop(){
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				// The stopped player is released here, then dereferenced.
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {

			}
		}
	}

	public static void play(Context context){
		// Uses the system's default notification sound.
		play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	public static void play(Context context, Uri uri){
		stop();

		mediaPlayer = getMediaPlayer(context);
		try {
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			// prepare() blocks until the source is ready, so start() below can be called directly.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					SoundPlayer.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {

		}
	}

	public static void play(Context context, RawType rawType){
		play(context, rawType.getRawId());
	}

	public static void play(Context context, int rawId){
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {

			}
		}

		mediaPlayer = getMediaPlayer(context, rawId);
		try {
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					SoundPlayer.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {

		}
	}
	//endregion

	//region Types
	public enum RawType {
		Alert(R.raw.alert),
		Arp(R.raw.arp),
		Arpeggio(R.raw.arpeggio),
		Demonstrative(R.raw.demonstrative),
		Success(R.raw.success);
		private final int rawId;

		RawType(int resId){
			rawId = resId;
		}

		public int getRawId() {
			return rawId;
		}
	}
	//endregion
}
