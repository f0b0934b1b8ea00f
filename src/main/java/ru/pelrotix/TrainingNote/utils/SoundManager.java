/*
 * Plays the chosen notification sound on the alarm stream at the stored volume, optionally
 * vibrating first. It raises or lowers the device alarm volume while playing and puts it back
 * afterwards. setStreamVolume saves the device volume on the first change only. stopSound restores
 * it, called either directly or by the player when playback completes. One shared instance is
 * handed out by getInstance.
 */
package ru.pelrotix.TrainingNote.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ru.pelrotix.TrainingNote.R;

public class SoundManager {
	private static SoundManager INSTANCE;
	public static final int    DEFAULT_SOUND_TIME = 5000;
	
	
	/**
	 * Creates the instance on first call; the context passed on later calls is not used.
	 */
	public static SoundManager getInstance(Context cont)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SoundManager(cont);
		}		
		return INSTANCE;
	}
		
	private SharedPreferences mPreference;
	private Context mContext;
	private int mVolume;
	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	/**
	 * Device alarm volume from before the first change; it is only valid while
	 * mStreamVolumeChanged is true.
	 */
	private int mOldStreamVolume;
	private boolean mStreamVolumeChanged = false;
	
	
	public SoundManager(Context pContext) {
		mContext = pContext;
		mPreference = PreferenceManager.getDefaultSharedPreferences(pContext);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mMediaPlayer = new MediaPlayer();
		// Restores the alarm volume once the sound ends on its own.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopSound();
			}
		});								
		loadPreferenceOptions();
	}
	
	public void loadPreferenceOptions() {
		loadPreferencedVolume();
	}
	
	public void loadPreferencedVolume() {
		// Uses the alarm stream maximum when no volume is stored.
		mVolume = mPreference.getInt(mContext.getString(R.string.opt_key_sound_volume), getMaxVolume());
	}
	
	/**
	 * Also changes the device stream at once, so the next stopSound restores the saved volume.
	 */
	public void setVolume(int pVolume) {
		mVolume = pVolume;
		setStreamVolume(pVolume);
	}		
	
	public boolean playExecutionSound() {
		if (mPreference.getBoolean(mContext.getString(R.string.opt_key_sound_vibrate), mContext.getResources().getBoolean(R.bool.opt_sound_vibrate_default))) {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern: wait 100 ms, vibrate 500, pause 100, vibrate 1000; -1 means no repeat.
			vibrator.vibrate(new long[] {100, 500, 100, 1000}, -1);
		}
		return playSound();
	}
	
	public boolean playSound() {
		loadPreferencedVolume();
		if (mVolume > 0) {			
			playRingtone();						
		}
		// A stored volume of zero plays nothing and returns false.
		return mVolume > 0;
	}
	
	public boolean playRingtone() {
		boolean started = true;
		// A sound already playing is left alone and counts as started.
		if (!mMediaPlayer.isPlaying()) {			
			String uriString = mPreference.getString(mContext.getString(R.string.opt_key_sound_ringtone), null);		
			if (null == uriString) {
				uriString = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
			}
			Uri soundUri = Uri.parse(uriString);
			try {				
				setStreamVolume(mVolume);
				// The player is reused, so it must be reset before a new data source is set.
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setDataSource(mContext, soundUri);
				mMediaPlayer.prepare();							
				mMediaPlayer.start();				
			} catch (Exception e) {
				e.printStackTrace();
				started = false;
			}		
		}
		return started;		
	}
	
	public void stopSound() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (mStreamVolumeChanged) {
			mStreamVolumeChanged = false;
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOldStreamVolume, 0);
		}
	}
	
	public int getMaxVolume() {
		return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
	}
	
	private void setStreamVolume(int pVolume) {
		// Saving only on the first change keeps later calls from overwriting the device volume
		// with the app's own.
		if (!mStreamVolumeChanged) {
			mStreamVolumeChanged = true;
			mOldStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, pVolume, 0);
	}		
}
