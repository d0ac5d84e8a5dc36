/*
 * Lists the call recordings stored for one phone number and lets the user play or delete them.
 * onCreate reads the number and name from the intent and loads matching rows from
 * VoiceRecordDatabase into the static list CallRecordRegistry.records, and the list adapter is
 * built on that list. List clicks and adapter callbacks set selectedIndex and then call
 * playSelected or deleteRecording, which both index into that same list. Playback goes through one
 * MediaPlayer field that playRecording recreates for each recording, while a Handler reposts
 * mUpdateTimeTask every second to move the seek bar. The player panel linearMediaPlayer is shown
 * for playback and hidden on completion, on back, or when a file cannot be opened.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.adapter.CallLogDeleteListener;
import com.dravilix.mobilenumbertrackermap.adapter.ContactRecordingAdapter;
import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;
import com.dravilix.mobilenumbertrackermap.model2.CallRecordRegistry;
import com.dravilix.mobilenumbertrackermap.model2.RecordListener;

import java.io.File;
import java.io.IOException;

public class ContactRecordingListActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,CallLogDeleteListener,RecordListener
{

    /**
     * Key for getRecordsByNumber, both on load and after a delete; it is null when the intent has
     * no "phoneNumber" extra.
     */
    private String phoneNumber;
    private RelativeLayout linearMediaPlayer;
    private AudioManager audioManager;
    private ImageButton imageButton_play;
    private TextView textViewStartTime;
    private TextView textViewEndTime;
    /**
     * Set by startPlayback and cleared by onComplete. togglePlayback uses it to tell a paused
     * player, which it resumes, from one not yet started, which it prepares again from the path.
     */
    private boolean isPlaying;

    private ListView listView;
    private TextView textView_msg;
    private ContactRecordingAdapter recordingAdapter;
    private Dialog contextDialog;
    private String name;
    private VoiceRecordDatabase voiceRecordDatabase;
    private MediaPlayer mediaPlayer = null;
    private SeekBar seekBar=null;
    /**
     * A Handler built with no looper binds to the thread that creates the activity, so the
     * progress ticks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when the player reaches the end. It resets the player, stops the ticks, rewinds the bar
     * and hides the panel, and it clears isPlaying so the next play press goes through
     * startPlayback.
     */
    private MediaPlayer.OnCompletionListener onComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp)
        {

            mediaPlayer.stop();
            mediaPlayer.reset();
            imageButton_play.setImageResource(R.drawable.play_button_selector);
            handler.removeCallbacks(mUpdateTimeTask);
            seekBar.setProgress(0);
            linearMediaPlayer.setVisibility(View.GONE);
            isPlaying=false;
        }
    };



    /**
     * Each run calls updateProgress, which posts this task again, so it repeats every second until
     * removeCallbacks is called.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Position in CallRecordRegistry.records of the recording being acted on. Every entry point
     * sets it before calling playSelected or deleteRecording.
     */
    private int selectedIndex;
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        // Progress is in milliseconds because setMax receives the duration. Only a move by the
        // user (fromUser) seeks; the setProgress call in updateProgress only refreshes the label.
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            String time = formatTime(progress);
            textViewStartTime.setText(time);
            if (fromUser)
                mediaPlayer.seekTo(progress);
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it goes on to call
     * onComplete, which hides the panel.
     */
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            return false;
        }
    };
    private TextView textView_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so these two calls must stay
        // in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contact_recording_list);
        setupToolbar();
        Intent intent = getIntent();



        if(intent!=null)
        {
            phoneNumber = intent.getStringExtra("phoneNumber");
            name = intent.getStringExtra("name");
        }

        textView_name = (TextView)findViewById(R.id.txtContactName);
        linearMediaPlayer = (RelativeLayout)findViewById(R.id.linearMediaPlayer);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        imageButton_play = (ImageButton)findViewById(R.id.imageButton_play);
        seekBar = (SeekBar)findViewById(R.id.seekBarAudio);
        textViewEndTime     = (TextView)findViewById(R.id.textViewEndTime);
        textViewStartTime   = (TextView)findViewById(R.id.textViewStartTime);
        listView            = (ListView)findViewById(R.id.listView1);
        voiceRecordDatabase = VoiceRecordDatabase.getInstance(ContactRecordingListActivity.this);
        listView.setOnItemClickListener(this);
        // One dialog is built here and reused for every item; its play, delete and close images
        // all route to onClick.
        contextDialog=new Dialog(this);
        contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contextDialog.setContentView(R.layout.context_layout);
        contextDialog.setCancelable(true);
        ImageView imageview_play = (ImageView)contextDialog.findViewById(R.id.imageview_play);
        ImageView imageview_delete = (ImageView)contextDialog.findViewById(R.id.imageview_delete);
        ImageView imageview_close = (ImageView)contextDialog.findViewById(R.id.imageview_close);
        imageview_delete.setOnClickListener(this);
        imageview_play.setOnClickListener(this);
        imageview_close.setOnClickListener(this);

        // The list is static and shared, so it is emptied first. With no phone number it stays
        // empty and the "no recordings" message is shown.
        CallRecordRegistry.records.clear();

        if(phoneNumber!=null)
         CallRecordRegistry.records =  voiceRecordDatabase.getRecordsByNumber(phoneNumber);

        textView_msg = (TextView)findViewById(R.id.textView_msg);
        if(CallRecordRegistry.records.isEmpty())
            textView_msg.setVisibility(View.VISIBLE);
        else
            textView_msg.setVisibility(View.GONE);


        // For an empty list recordingAdapter stays null, and setAdapter(null) below leaves the
        // ListView empty.
        if(CallRecordRegistry.records.size()>0)
            recordingAdapter = new ContactRecordingAdapter(getApplicationContext(), CallRecordRegistry.records,this);


        // An empty or null name falls back to the phone number in the heading.
        textView_name.setText(getString(R.string.recorded_calls_with_contact,(TextUtils.isEmpty(name)?phoneNumber:name)));
        listView.setAdapter(recordingAdapter);
        showAd();
        if (AdSettings.shouldShowAd(getApplication()))
            AdSettings.showInterstitial();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.shouldShowAd(getApplication()))
            AdSettings.showInterstitial();
        // The first back closes an open player panel and a later back leaves the screen. The
        // player is released here only while it is playing; a paused one is kept until
        // playRecording or onDestroy.
        if (linearMediaPlayer.isShown()) {
            handler.removeCallbacks(mUpdateTimeTask);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            linearMediaPlayer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void showAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(adLayout,this);
    }



    /**
     * Creates a new player for each recording, releasing the previous one. A file that cannot be
     * read shows a toast and closes the panel; other prepare failures are only logged, and the
     * duration read afterwards sets the seek bar range and the end-time label.
     */
    private void playRecording(final String path)
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(onComplete);
        mediaPlayer.setOnErrorListener(onError);
        mediaPlayer.stop();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ContactRecordingListActivity.this, R.string.sorry_file_not_available_on_your_sd_card, Toast.LENGTH_SHORT).show();
            linearMediaPlayer.setVisibility(View.GONE);
            return;
        }

        seekBar.setProgress(0);
        seekBar.setMax(mediaPlayer.getDuration());
        String endTime           = formatTime(mediaPlayer.getDuration());
        textViewEndTime.setText(endTime);
        // On a fresh player isPlaying is normally false, so togglePlayback calls startPlayback,
        // which resets and prepares the file again. If isPlaying is still true from an earlier
        // recording, the prepared player is started directly.
        togglePlayback(path);
        // The listener is replaced for every recording so that the play button always refers to
        // the current path.
        imageButton_play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                togglePlayback(path);
            }
        });
    }

    /**
     * Three cases: playing leads to pause, paused after a start leads to resume and restarts the
     * ticks, never started leads to startPlayback. State errors are only logged.
     */
    private void togglePlayback(String path) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                imageButton_play.setImageResource(R.drawable.play_button_selector);
            } else if (isPlaying) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setVolume(volume, volume);
                imageButton_play.setImageResource(R.drawable.pause_button_selector);
                updateProgress();
            } else {
                startPlayback(path);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the player and prepares the path again before starting it. The seek bar maximum, the
     * pause icon and isPlaying are set even when prepare fails.
     */
    private void startPlayback(String path) {

        seekBar.setProgress(0);
        mediaPlayer.stop();
        mediaPlayer.reset();
        try {



            mediaPlayer.setDataSource(path);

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
        imageButton_play.setImageResource(R.drawable.pause_button_selector);
        updateProgress();
        isPlaying = true;
    }

    /**
     * Converts milliseconds to h:mm:ss, or to m:ss under an hour. For example, 3,725,000 ms gives
     * 3725 s, 62 min and 1 h, with 2 minutes and 5 seconds left over, so "1:02:05". 65,000 ms
     * gives "1:05", and 5,000 ms gives "0:05".
     */
    private String formatTime(int millis) {
        String output = "";
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderMinutes = minutes - (hours * 60);
        long remainderSeconds = seconds - (minutes * 60);

        String secondsString = Long.toString(remainderSeconds);
        String minutesString = Long.toString(remainderMinutes);

        if (remainderSeconds < 10){
            secondsString = "0" + secondsString;
        }
        if (remainderMinutes < 10 && hours > 0){
            minutesString = "0" + minutesString;
        }
        if (remainderSeconds == 0){
            secondsString = "00";
        }
        if (remainderMinutes == 0){
            minutesString = "00";
        }

        if (hours > 0){
            output = hours + ":" + minutesString + ":" + secondsString;
        } else if (minutes > 0) {
            output = minutes + ":" + secondsString;
        } else {
            output = "0:" + secondsString;
        }
        return output;
    }


    /**
     * Removing the pending task first means calls from togglePlayback or startPlayback never start
     * a second tick chain alongside the one already running.
     */
    public void updateProgress(){
        handler.removeCallbacks(mUpdateTimeTask);
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        seekBar.setOnSeekBarChangeListener(seekBarChanged);
        handler.postDelayed(mUpdateTimeTask, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player is released whether playing, paused or finished, and the ticks end with it.
        handler.removeCallbacks(mUpdateTimeTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedIndex = position;
        playSelected();
    }



    /**
     * Deletes the file at getFilePath() if it exists. refreshRecordings then always removes the
     * database row, even when the file was already gone.
     */
    private void deleteRecording() {
        // selectedIndex must be valid for the current list, or get throws.
        CallRecord record =CallRecordRegistry.records.get(selectedIndex);
        File delfile = new File(record.getFilePath());

        if(delfile.exists())
        {
            delfile.delete();
            Toast.makeText(ContactRecordingListActivity.this, "File Deleted", Toast.LENGTH_SHORT).show();
        }

        refreshRecordings();

        // After the reload an empty list shows the message again.
        if(CallRecordRegistry.records.isEmpty()){
            textView_msg.setVisibility(View.VISIBLE);
        }
        else {
            textView_msg.setVisibility(View.GONE);
        }
    }

    private void refreshRecordings()
    {
        // getId() of the selected item is used as the row id. It has to be read before the
        // registry is reloaded below, because selectedIndex refers to the old list.
        String whereClause = " id = "+((CallRecord)listView.getAdapter().getItem(selectedIndex)).getId();
        // Deletes from "voiceRecordTable" with the clause " id = <n>" and no selection arguments.
        voiceRecordDatabase.deleteRecords("voiceRecordTable",whereClause,null);

        CallRecordRegistry.records.clear();
        CallRecordRegistry.records =  voiceRecordDatabase.getRecordsByNumber(phoneNumber);

        // The registry now points at a newly loaded list, so a new adapter is set. The old adapter
        // held the list that was just cleared.
        ContactRecordingAdapter adapter = new ContactRecordingAdapter(getApplicationContext(), CallRecordRegistry.records,ContactRecordingListActivity.this);
        listView.setAdapter(adapter);
    }

    private void playSelected()
    {
        // The panel is shown before the file check, so it stays visible even when the toast
        // reports a missing file.
        linearMediaPlayer.setVisibility(View.VISIBLE);
        CallRecord record = CallRecordRegistry.records.get(selectedIndex);
        File playFile = new File(record.getFilePath());
        if(playFile.exists())
            playRecording(record.getFilePath());
        else
            Toast.makeText(ContactRecordingListActivity.this, R.string.sorry_file_not_available_on_your_sd_card, Toast.LENGTH_SHORT).show();

        contextDialog.dismiss();
    }

    @Override
    public void onClick(View v)
    {
            switch (v.getId())
            {
                case R.id.imageview_close:
                    contextDialog.dismiss();
                    break;
                case R.id.imageview_play:
                    playSelected();
                    break;
                case R.id.imageview_delete:
                    deleteRecording();
                    break;
            }
    }

    /**
     * Adapter delete callback: the item at position is deleted straight away, without the dialog.
     */
    @Override
    public void onItemSelected(int position)
    {
        selectedIndex = position;
        deleteRecording();
    }

    @Override
    public void onRecordChanged(CallRecord record, int index) {
        selectedIndex = index;
        playSelected();
    }
}
