/*
 * Plays one recorded call, received as a CallRecord in the intent extra "path". initViews prepares
 * a MediaPlayer on the record's file, sets the seek bar range to the duration in milliseconds,
 * fills the name, number and contact picture, and wires the play button. A Handler reposts
 * progressUpdater once a second so the seek bar follows the player, while user drags on the bar
 * seek it. The flag `playing` tells the play button whether to resume the prepared player or
 * reload the file, and the completion listener clears it. onDestroy releases the player, and Back
 * releases it if it is still playing.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.ads.AdSettings;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;
import com.dravilix.mobilenumbertrackermap.contacts.ContactLookup;

import java.io.IOException;

public class RecordedCallsPlayScreen extends AppCompatActivity {

	private MediaPlayer mediaPlayer = null;
	/**
	 * Set true by startPlayback and false on completion. While false, the next press reloads the
	 * file through startPlayback instead of resuming.
	 */
	private boolean playing;
	private SeekBar seekBar = null;
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private CallRecord recordedCall;
	private TextView nameView, numberView;
	private ImageView contactImage;
	private TextView endTimeView, startTimeView;

	private AudioManager audioManager;

	/**
	 * Each run calls updateProgress, which posts this runnable again one second later. The loop
	 * ends only when handler.removeCallbacks is called for it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			updateProgress();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recordedcalls_play);

		// The extra named "path" carries the whole CallRecord, not a path string. A missing record
		// closes the screen before any view or player is set up.
		recordedCall = (CallRecord) getIntent().getSerializableExtra("path");

		if (recordedCall != null) {
			initViews();
			// This starts the once-per-second loop at once, so the bar shows the player position
			// even before playback begins.
			updateProgress();

			if (AdSettings.isAdLoaded(getApplication())) {
				AdSettings.showAd();
			}
		} else {
			finish();
		}
	}

	public void updateProgress() {
		// Removing any pending run first means repeated calls from onCreate, resume and
		// startPlayback still leave only one scheduled update.
		handler.removeCallbacks(progressUpdater);
		// Progress is in milliseconds because the bar's maximum is set from getDuration.
		seekBar.setProgress(mediaPlayer.getCurrentPosition());
		seekBar.setOnSeekBarChangeListener(seekListener);
		handler.postDelayed(progressUpdater, 1000);
	}

	private void initViews() {

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		playButton = (ImageButton) findViewById(R.id.imageButton_play);
		seekBar = (SeekBar) findViewById(R.id.seekBarAudio);
		nameView = (TextView) findViewById(R.id.txtName);
		numberView = (TextView) findViewById(R.id.txtNumber);
		endTimeView = (TextView) findViewById(R.id.textViewEndTime);
		startTimeView = (TextView) findViewById(R.id.textViewStartTime);
		contactImage = (ImageView) findViewById(R.id.imgPic);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.stop();
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(recordedCall.getFilePath());
			// prepare is synchronous. Other failures are only logged, and the code below carries on.
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be read cannot be played: say so and close the screen.
			Toast.makeText(this, R.string.sorry_file_not_present, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The bar spans 0 to the duration in milliseconds, so every progress value is a player
		// position that seekTo accepts as is.
		seekBar.setProgress(0);
		seekBar.setMax(mediaPlayer.getDuration());

		// For example, a duration of 75000 ms gives 75 s, which is shown as "1:15".
		String duration = formatTime(mediaPlayer.getDuration());
		endTimeView.setText(duration);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// There are three cases. If the player is running, it pauses. If it was paused
					// after a start, it resumes. Otherwise the file is reloaded and played from
					// the beginning.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setImageResource(R.drawable.play_button_selector);
					} else {
						if (playing) {
							int volLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							mediaPlayer.start();
							mediaPlayer.setVolume(volLevel, volLevel);
							playButton.setImageResource(R.drawable.pause_button_selector);
							// This re-arms the progress loop after a resume, so the seek bar moves
							// again.
							updateProgress();
						} else {
							startPlayback();
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});

		// Blank names and numbers get fixed placeholder texts, not empty labels.
		if (TextUtils.isEmpty(recordedCall.getName()))
			nameView.setText("Unknown");
		else {
			nameView.setText(recordedCall.getName());
		}

		if (TextUtils.isEmpty(recordedCall.getNumber())) {
			numberView.setText("(000)000-000");
		} else {
			numberView.setText(recordedCall.getNumber());
		}

		// The picture is looked up by the record's number. Any failure while decoding leaves image
		// null, which falls through to the no-picture drawable.
		Uri contactUri = ContactLookup.findContactUri(this, recordedCall.getNumber());
		Bitmap image = null;

		if (contactUri != null) {
			try {
				image = MediaStore.Images.Media.getBitmap(getContentResolver(), contactUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (image != null) {
			contactImage.setImageBitmap(image);
		} else {
			contactImage.setImageResource(R.drawable.ic_contact_nopicture);
		}
	}

	@Override
	protected void onDestroy() {
		// Released whether playing, paused or never started; this also ends the progress updates.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			handler.removeCallbacks(progressUpdater);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A paused or finished player is not released here; onDestroy releases it instead.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			handler.removeCallbacks(progressUpdater);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (AdSettings.isAdLoaded(getApplication())) {
			AdSettings.showAd();
		}

		super.onBackPressed();
	}

	/**
	 * Every call resets the player and prepares it again from the file, so playback always
	 * restarts at position 0. The bar's maximum is reset in case the duration changed.
	 */
	private void startPlayback() {
		seekBar.setProgress(0);
		mediaPlayer.stop();
		mediaPlayer.reset();

		try {
			mediaPlayer.setDataSource(recordedCall.getFilePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		seekBar.setMax(mediaPlayer.getDuration());
		playButton.setImageResource(R.drawable.pause_button_selector);
		updateProgress();
		playing = true;
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String time = formatTime(progress);
			startTimeView.setText(time);
			// Only a move by the user seeks; the progress updates merely follow the player.
			if (fromUser)
				mediaPlayer.seekTo(progress);
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Resetting returns the player to its idle state. Together with playing = false, this
			// sends the next press through startPlayback. The progress loop is stopped and the bar
			// rewound.
			mediaPlayer.stop();
			mediaPlayer.reset();

			playButton.setImageResource(R.drawable.play_button_selector);
			handler.removeCallbacks(progressUpdater);
			seekBar.setProgress(0);
			playing = false;
		}
	};

	/**
	 * Integer division drops leftover milliseconds. Minutes are padded only when an hour is shown.
	 * For example, 3725000 ms gives 1 h, 2 min, 5 s, shown as "1:02:05". 65000 ms gives "1:05",
	 * and 999 ms gives "0:00".
	 */
	private String formatTime(int millis) {
		long total_secs = millis / 1000;
		long total_hours = total_secs / 3600;
		long total_minutes = (total_secs / 60) % 60;
		long seconds = total_secs % 60;

		String minutes_str;
		String seconds_str;

		if(total_minutes==0){
			minutes_str = "00";
		} else if (total_minutes < 10){
			minutes_str = ("0" + total_minutes);
		} else {
			minutes_str = "" + total_minutes;
		}

		if(seconds==0){
			seconds_str = "00";
		} else if (seconds < 10){
			seconds_str = ("0" + seconds);
		} else {
			seconds_str = "" + seconds;
		}

		if(total_hours>0){
			return total_hours + ":" + minutes_str + ":" + seconds_str;
		} else if (total_minutes > 0) {
			return total_minutes + ":" + seconds_str;
		} else {
			return "0:" + seconds_str;
		}
	}
}
