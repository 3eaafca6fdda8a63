package com.telsavik.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.util.CmsUtils;

import java.util.ArrayList;

/**
 * Singleton for short sounds played through a SoundPool, plus a MediaPlayer music loop that is
 * chained through setNextMediaPlayer.
 */
@SuppressWarnings("deprecation")
public class SoundManager {
	
	private float streamVolume;
	private float maxVolume;
	private float volumeRight;
	private float volumeLeft;
	
	private static SoundManager instance;
	private Context context;
	private SoundPool soundPool;
	private AudioManager audioManager;
	private ArrayList<SoundSlot> sounds;
	public static final String TAG = SoundManager.class.getSimpleName();

	private int loopCount = 1;
	private MediaPlayer currentPlayer, nextPlayer;
	private float loopVolume;
	
	private boolean enabled;
	private boolean musicOn;
	private boolean foreground;
	private boolean pauseCancelled;

	int loopResId = 0;
	
	/**
	 * loopVolume starts at -1.
	 */
	private SoundManager(Context context) {
		loopCount = 1;
		currentPlayer = nextPlayer = null;
		loopVolume = -1f;
		enabled = true;
		musicOn = true;
		foreground = false;
		pauseCancelled = false;
		this.context = context;
	}

	/**
	 * Dohvatanje instance SoundManager-a
	 * 
	 * @param context
	 *            : u odnosu na koju se kreira
	 * @return SoundManager : instance
	 */
	public static SoundManager getInstance(Context context) {
		if (null == instance) {
			instance = new SoundManager(context);
		}
		return instance;
	}

	/**
	 * Incijalizacija SoundPool instance
	 * 
	 * @param maxStreams
	 */
	public void initPool(int maxStreams) {
		createSoundPool(maxStreams);
	}

	/**
	 * Inicijalizacija SoundPool instance
	 * 
	 * @param maxStreams
	 * @return SoundPool
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool createSoundPool(int maxStreams) {
		if (null == soundPool) {
			sounds = new ArrayList<SoundSlot>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes aa = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();
				soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(aa).build();
				volumeLeft = volumeRight = 1.0f;
			} else {
				audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
				streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				volumeLeft = volumeRight = streamVolume / maxVolume;
				soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			}
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {

				}
			});
		}
		return soundPool;
	}

	/**
	 * Promenljiva koja brine o asinhronom loadanju primljenih audio-a
	 */
	class SoundSlot {
		/**
		 * resId holds the resource id. soundId holds the id returned by SoundPool.load, and
		 * that value is what gets passed to play and unload.
		 */
		int resId;
		int soundId = -1;
		ArrayList<Integer> streams;

		public SoundSlot(int resId, int soundId) {
			this.resId = resId;
			this.soundId = soundId;
			streams = new ArrayList<Integer>();
		}
	}

	/***
	 * Metoda koja postavlja logaritamsku jacinu plejera
	 * 
	 * @param player
	 *            : plejer muzike
	 * @param volume
	 *            : jacina
	 */
	private void setPlayerVolume(MediaPlayer player, float volume) {
		if (player != null) {
			// Maps 0..1 onto a logarithmic curve. For example, 0.5 gives 1 - ln(50)/ln(100), which
			// is about 0.15. An input of 1 reaches log(0), and -1 reaches log(200), which falls
			// outside 0..1.
			float logVolume = (float) (1 - (Math.log(100 - Math.round(volume * 100)) / Math.log(100)));
			player.setVolume(logVolume, logVolume);
		}
	}

	/**
	 * Metoda koja priprema pustanje za slucaj loopa
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void prepareNextLoop() {
		nextPlayer = MediaPlayer.create(context, loopResId);
		// loopVolume keeps -1 until a volume is chosen; until then the player's own volume stays.
		if (loopVolume >= 0)
			setPlayerVolume(nextPlayer, loopVolume);
		currentPlayer.setNextMediaPlayer(nextPlayer);
		currentPlayer.setOnCompletionListener(completionListener);
	}
	
	/**
	 * CompletionListener za slucaj loopa
	 * 
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// By this point nextPlayer has taken over playback, so the finished player can be
			// released.
			mp.release();
			currentPlayer = nextPlayer;
			prepareNextLoop();
			Log.d(TAG, String.format("Loop #%d", loopCount++));
		}
	};

	/**
	 * Metoda koja loaduje zvukove koji jos nisu loadovani
	 * 
	 * @param resIds
	 *            : id-evi zvukova
	 */
	public void loadSounds(int... resIds) {
		// Skips resources that are already in the list, so loading the same id twice does not add
		// a second slot. loadSounds requires initPool to have run first.
		for (int resId : resIds) {
			if (!isLoaded(resId)) {
				instance.sounds.add(new SoundSlot(resId, instance.soundPool.load(instance.context, resId, 1)));
			}
		}
		
	}
	
	/**
	 * Prekidac za enablovanje/disablovanje zvucnika
	 * 
	 */
	public void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}
	
	/**
	 * Dohvatanje [vrednosti] provere da li je sound loadan
	 * 
	 * @param resId
	 *            : id zvuka
	 * @return boolean : success
	 */
	public boolean isLoaded(int resId) {
		SoundSlot ss = findSound(resId);
		return ss != null && ss.soundId > -1;
	}
	
	/**
	 * Metoda za prikazivanje upozorenja
	 * 
	 * @param message
	 *            : koja se prikazuje u toast-u
	 */
	private void showError(CharSequence message) {
		if (!CmsUtils.isReleaseBuild(context)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Prikaz poruke da zvuk nije loadovan
	 * 
	 * @param resId : id zvuka
	 * @return boolean : success
	 */
	private boolean reportMissing(int resId) {
		if (!CmsUtils.isReleaseBuild(context)) {
			TypedValue valueObj = new TypedValue();
			context.getResources().getValue(resId, valueObj, true);
			Toast.makeText(context,
					Html.fromHtml("<big>Ton" + "<br/>****<" + "big>") + valueObj.string.toString()
							+ Html.fromHtml("****<br>" + "<big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG)
					.show();
		}
		return false;
	}

	/**
	 * Metoda koja pali sound
	 * 
	 * @param resIds
	 * @return boolean : success
	 */
	public boolean play(int... resIds) {
		boolean output = true;
		// When disabled, nothing plays and the method returns true. A single missing sound makes
		// the whole call return false.
		if (this.enabled) {
			for (int resId : resIds) {
				if (isLoaded(resId)) {
					SoundSlot ss = findSound(resId);
					// Each returned stream id is kept in the slot's streams list.
					ss.streams.add(soundPool.play(ss.soundId, volumeLeft, volumeRight, 1, 0, 1));
				} else {
					output = reportMissing(resId);
				}
			}
		}
		return output;
	}

	/**
	 * Dohvatanje audio fajla
	 * 
	 * @param resId
	 *            : currentId audio-a
	 * @return
	 */
	private SoundSlot findSound(int resId) {
		if (null != instance.sounds && instance.sounds.size() > 0) {
			for (int i = 0; i < instance.sounds.size(); i++) {
				if (instance.sounds.get(i).resId == resId) {
					return instance.sounds.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Zaustavljanje pustanja muzike (ukoliko nije suspendovana)
	 */
	public void pauseMusic() {
		// The pauseCancelled flag decides whether a pending pause still applies. resumeMusic sets it
		// to true, which cancels a pause queued by pauseAfterDelay.
		if(!pauseCancelled) {
			try {
				if (null != currentPlayer && currentPlayer.isPlaying()) {
					currentPlayer.pause();
				}
			} catch (IllegalStateException x) {
				showError(Html.fromHtml("<big>Greska:<br/>" + "****") + x.getMessage() + Html.fromHtml("****<br>" + "</big>"));
			}
		}
	}

	/**
	 * Metoda koja nastavlja pustanje muzike
	 */
	public void resumeMusic() {
		// Resumes only when music is on and the app is in the foreground.
		pauseCancelled = true;
		try {
			if (null != currentPlayer && !currentPlayer.isPlaying() && this.musicOn && this.foreground) {
				currentPlayer.start();
			}
		} catch (IllegalStateException x) {
			showError(Html.fromHtml("<big>Greska:<br/>" + "****") + x.getMessage() + Html.fromHtml("****<br>" + "</big>"));
		}
	}

    
    /**
     * Metoda koja brise sve zvukove
     */
    public void release() {
        if (null != currentPlayer) {
			if (currentPlayer.isPlaying()) {
				currentPlayer.stop();
			}
			currentPlayer.release();
		}
		currentPlayer = null;

		if (null != nextPlayer) {
			if (nextPlayer.isPlaying()) {
				nextPlayer.stop();
			}
			nextPlayer.release();
		}
		nextPlayer = null;
		if (null != sounds && sounds.size() > 0) {
			for (int i = 0; i < sounds.size(); i++) {
				// Unloads each sound by its load id before the pool is released. The pool and list
				// are then set to null, so initPool must be called again before further use.
				soundPool.unload(sounds.get(i).soundId);
			}
		}
		if (null != soundPool) {
			soundPool.release();
		}
		soundPool = null;
		if (sounds != null) {
			sounds.clear();
			sounds = null;
		}
    }

	/**
	 * Nastavak pustanja muzike nakon pauze
	 * 
	 */
	public void onResume() {
		foreground = true;
		resumeMusic();
	}

	/**
	 * Pauza muzike sa tajmerom
	 */
	public void pauseAfterDelay() {
		// Arms the pause, which fires after one second unless resumeMusic sets pauseCancelled first.
		pauseCancelled = false;
		CountDownTimer timer = new CountDownTimer(1000, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				pauseMusic();
			}
		};
		timer.start();
	}

}
