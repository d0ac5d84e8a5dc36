/*
 * Shows a floating caller panel over other apps for the number in the start intent, with contact
 * name, carrier and, when the map setting is on and a location is known, a map marker.
 * onStartCommand looks the number up, builds the panel through showOverlay and attaches it once,
 * guarded by isViewAdded. The panel's buttons start or stop a call recording, or end the call and
 * store a blocked-call entry and a contact row. A start intent with isStopService records the
 * ringing and picked flags and stops the service. onDestroy then stops the recorder and, if a
 * recording ran, saves its record one second later.
 */
package com.dravilix.mobilenumbertrackermap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.callblocker.util.ContactNameResolver;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;
import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model.CallLogEntry;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;

public class CallTrackerService extends Service implements OnMapReadyCallback {

    Button recordButton, blockButton;
    private WindowManager mWindowManager;
    private MapView map;
    private View mPopupView;
    private MobileInfo info;
    /**
     * Pixel height of the default display, filled by measureScreenHeight and used only for the 40%
     * panel height.
     */
    private int mScreenHeight;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams mWindowParam;
    /**
     * Set only from a stop intent (together with isCallPicked) and read later by saveVoiceRecord
     * to choose the call type; both stay false if no stop intent arrives.
     */
    private boolean isRingingCall;
    private boolean isCallPicked;
    private MediaRecorder mediaRecorder;
    /**
     * Holds the folder path first, then the full .mp3 path; startFallbackRecording reuses it as it
     * stands.
     */
    private String recordFile;
    /**
     * Recording start in epoch milliseconds as a decimal string; saveVoiceRecord parses it back
     * with Long.valueOf.
     */
    private String startTime;
    /**
     * True means the panel is not attached and may be added. It starts true so the first start
     * intent shows the panel, turns false after addView and goes back to true after each
     * removeView.
     */
    private boolean isViewAdded = true;
    private boolean isRecording = false;
    private String number;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service works only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.getBooleanExtra("isStopService", false)) {
                // These flags must be stored before stopSelf, because onDestroy and the delayed
                // save read them afterwards.
                isCallPicked = intent.getBooleanExtra("isPickedCall", false);
                isRingingCall = intent.getBooleanExtra("isRinging", false);
                stopSelf();

            } else {
                number = intent.getStringExtra("Number");
                info = new MobileInfo();
                // Only numbers of at least ten characters are looked up; a null or shorter number,
                // for example "12345", keeps the empty MobileInfo, so the panel still shows, with
                // the number alone.
                if (number != null && number.length() >= 10) {
                    info = ContactHelper.lookupContactInfo(CallTrackerService.this, number);
                }

                // A null lookup result shows no panel. While the panel is attached, a repeat start
                // intent neither rebuilds nor re-adds it.
                if (info != null && isViewAdded) {
                    NativeAdHelper.loadEndAd(getApplicationContext());
                    // showOverlay must run before addView, since it creates mWindowManager,
                    // mPopupView and mWindowParam.
                    showOverlay();
                    try {
                        if (isViewAdded) {
                            mWindowManager.addView(mPopupView, mWindowParam);
                            isViewAdded = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Needs mWindowManager, so it is called only from inside showOverlay after that field is set.
     */
    private void measureScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        this.mScreenHeight = metrics.heightPixels;
    }

    /**
     * Posted by scheduleRecordSave, so it runs one second after onDestroy, once the recorder has
     * been stopped and released.
     */
    Runnable saveRecordTask = new Runnable() {
        @Override
        public void run() {
            saveVoiceRecord();

        }
    };

    /**
     * Builds the panel, wires its buttons, fills its text and picks its window parameters, but
     * does not attach it; onStartCommand does that.
     */
    public void showOverlay() {

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupView = inflater.inflate(R.layout.layout_calltrackerservice, null);

        TextView nameView = (TextView) mPopupView.findViewById(R.id.textView_name);
        TextView numberView = (TextView) mPopupView.findViewById(R.id.textView_number);
        TextView carrierView = (TextView) mPopupView.findViewById(R.id.textView_carrier);
        recordButton = (Button) mPopupView.findViewById(R.id.btnRecordCall);
        blockButton = (Button) mPopupView.findViewById(R.id.btnBlockCall);

        ImageView closeButton = (ImageView) mPopupView.findViewById(R.id.closeOverlay);
        this.map = (MapView) this.mPopupView.findViewById(R.id.map_view);

        // The MapView lives outside any activity, so its lifecycle is driven by hand: onCreate and
        // onResume must come before getMapAsync, which later calls onMapReady.
        if (ContactHelper.isShowMapEnabled(getBaseContext())) {
            this.map.onCreate(null);
            this.map.onResume();
            this.map.getMapAsync(this);
        } else {
            mPopupView.findViewById(R.id.ll_map_view).setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing detaches the panel but leaves the service running and any recording
                // going.
                if (mPopupView != null) {
                    try {
                        mWindowManager.removeView(mPopupView);
                        isViewAdded = true;

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRecording alone decides whether a press starts or stops recording.
                if (isRecording) {
                    stopRecording();

                } else {
                    startRecording();
                }
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        if (number != null) {
            numberView.setText(number);
        } else {
            numberView.setVisibility(View.GONE);
        }

        // A null info hides both name and carrier; an empty name shows the unknown string instead.
        if (info != null) {

            if (!TextUtils.isEmpty(info.getContactName())) {
                nameView.setText(info.getContactName());
            } else {
                nameView.setText(getString(R.string.unknown));
            }
            if (!TextUtils.isEmpty(info.getCarrier())) {
                carrierView.setText(info.getCarrier());
            } else {
                carrierView.setVisibility(View.GONE);
            }

        } else {
            carrierView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        }

        measureScreenHeight();

        // the overlay only takes 40% of the screen height when a map with a location is shown
        if (!ContactHelper.isShowMapEnabled(getBaseContext()) || info.getLat() == 0 || info.getLon() == 0) {

            // From API 26 the legacy system window types are refused, so the overlay is an
            // application overlay there, and FLAG_SHOW_WHEN_LOCKED is added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mWindowParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            } else {
                mWindowParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            }

        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Integer arithmetic with the multiply first keeps precision: a 1920-pixel screen
                // gives 40 * 1920 / 100 = 768 pixels.
                mWindowParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, (40 * mScreenHeight) / 100,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            } else {
                mWindowParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, (40 * mScreenHeight) / 100,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            }
        }

        // The panel is centred; the wrap-content branch lets the layout decide its height.
        mWindowParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;

    }

    /**
     * Both saves run even when ending the call fails, because endCall catches every error.
     */
    private void hangUp() {
        // The call ends first, then the blocked entry and the contact row are written, in that
        // order.
        endCall(CallTrackerService.this, number);

        saveCallEntry();
        saveCallLog();
    }

    // ends the current call through the hidden ITelephony interface
    private void endCall(Context context, String inComingNumber) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
            // getITelephony is looked up on the runtime class of the TelephonyManager, and
            // setAccessible is needed to call it; any failure along the way is printed and
            // swallowed.
            Class mTelephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method mTelephonyMethod = mTelephonyClass.getDeclaredMethod("getITelephony");
            mTelephonyMethod.setAccessible(true);
            ITelephony telephonyService = (ITelephony) mTelephonyMethod.invoke(telephonyManager);
            telephonyService.endCall();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stored with duration 0, the blocked flag set, incoming type and the current time. It uses
     * the caller's number, which info holds only for numbers that were looked up.
     */
    private void saveCallEntry() {
        CallLogEntry callEntry = new CallLogEntry(number, info.getContactName(), System.currentTimeMillis(),
                0, true, CallLog.Calls.INCOMING_TYPE,
                ContactNameResolver.getContactId(getApplicationContext(), number));

        CallLogDatabase db = new CallLogDatabase(getApplicationContext());
        db.insertBlockedCall(callEntry);
    }

    private void startRecording() {

        // Taken before the file is named, so startTime and the file name's milliseconds can differ
        // slightly.
        startTime = System.currentTimeMillis() + "";
        recordButton.setText(R.string.stop_recording);
        isRecording = true;

        // The folder is named after the app under the external storage root; mkdir creates only
        // this last level.
        recordFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator;
        File f = new File(recordFile);

        if (!f.exists()) {
            f.mkdir();
        }

        recordFile = recordFile + System.currentTimeMillis() + ".mp3";
        // A recorder left over from an earlier attempt is reused and reconfigured from its source
        // onward.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // VOICE_CALL is tried first; a prepare failure is only printed, start then throws, and the
        // microphone fallback takes over.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(recordFile);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mediaRecorder.start();
        } catch (Exception e) {
            startFallbackRecording();
        }

    }

    /**
     * Any existing recorder is released and replaced, so the microphone setup starts from a fresh
     * instance. If this second start fails too, nothing is recording: the button reads Record
     * again and no recording is saved.
     */
    private void startFallbackRecording() {
        if (mediaRecorder != null) {
            try {
                // Stopping a recorder that never started throws; the error is ignored so release
                // still runs.
                mediaRecorder.stop();
            } catch (Exception ex) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(recordFile);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mediaRecorder.start();
        } catch (Exception e) {
            isRecording = false;
            recordButton.setText(R.string.record_call1);
        }

    }

    /**
     * Also detaches the panel. isRecording is left unchanged here, so scheduleRecordSave in
     * onDestroy still sees true after a recording stopped from the button and saves it.
     */
    private void stopRecording() {
        if (mPopupView != null) {
            recordButton.setText(R.string.record_call1);
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mPopupView != null) {
            // removeView is tried only while the panel is shown, so an already closed panel is not
            // removed twice.
            if (mPopupView.isShown()) {
                if (mWindowManager != null) {
                    try {
                        mWindowManager.removeView(mPopupView);
                        isViewAdded = true;

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * startTime must have been set by startRecording. If it is null, Long.valueOf throws and
     * nothing is saved.
     */
    private void saveVoiceRecord() {
        try {
            CallRecord callRecord = new CallRecord();
            String phoneNumber = number;
            String incomingTime = startTime;
            // Date and Time are built from the same millisecond value; the date is formatted with
            // the pattern below and the Time prints as hh:mm:ss.
            Date dateTime = new Date(Long.valueOf(incomingTime));
            Time time = new Time(Long.valueOf(incomingTime));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyy");

            callRecord.setNumber(phoneNumber);
            callRecord.setDateText(simpleDateFormat.format(dateTime));
            callRecord.setName(info.getContactName());
            callRecord.setTimeText(time.toString());
            callRecord.setFilePath(recordFile);  //to store voice recorded file name
            callRecord.setStartMillis(incomingTime);  // to store recording start time
            String type = "";
            // Ringing and not picked gives MISSED, ringing and picked gives INCOMING, picked
            // without ringing gives OUTGOING. With no stop intent both flags are false and the
            // type stays an empty string.
            if (isRingingCall && !isCallPicked) {
                type = "MISSED";
            } else if (isRingingCall && isCallPicked) {
                type = "INCOMING";
            } else if (!isRingingCall && isCallPicked) {
                type = "OUTGOING";
            }

            callRecord.setCallType(type);
            VoiceRecordDatabase db = VoiceRecordDatabase.getInstance(this);
            db.insertRecord("voiceRecordTable", callRecord, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The resolver result is read at indexes 0, 2 and 3 (contact id, photo thumbnail URI, lookup
     * key). It must be non-null and hold at least four entries.
     */
    private void saveCallLog() {

        String contactId = "";
        String lookupKey = "";

        String[] contactDetails = ContactNameResolver.getContactInfo(CallTrackerService.this, number);

        if (contactDetails[0] != null)
            contactId = contactDetails[0];

        String thumbUri;
        if (!TextUtils.isEmpty(contactDetails[2]))
            thumbUri = contactDetails[2];
        else
            thumbUri = null;

        if (!TextUtils.isEmpty(contactDetails[3])) {
            lookupKey = contactDetails[3];
        }
        // Name from the lookup done in onStartCommand, not from the contacts resolver.
        String apiContactName = info.getContactName();

        CallLogDatabase db = new CallLogDatabase(getBaseContext());

        // The API name takes priority, then the raw number. The thumbnail is stored only in the
        // last branch, where number is empty or null.
        if (!TextUtils.isEmpty(apiContactName)) {
            db.insertContact(contactId, apiContactName, lookupKey, "", "", "0", null);
        } else if (!TextUtils.isEmpty(number)) {
            db.insertContact("", number, lookupKey, "", "", "0", null);
        } else {
            db.insertContact(contactId, number, lookupKey, "", thumbUri == null ? "" : thumbUri, "0", null);
        }

        if (db != null) {
            db.close();
        }
    }

    @Override
    public boolean stopService(Intent name) {
        // Runs only when stopService is called on this service's own context; it detaches the
        // panel before delegating.
        if (mPopupView != null) {
            try {
                mWindowManager.removeView(mPopupView);
                isViewAdded = true;

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // The recorder must be stopped and released before the save is queued, so the file is
        // complete when the record is written.
        stopRecording();
        scheduleRecordSave();
        super.onDestroy();
    }

    private void scheduleRecordSave() {
        if (isRecording) {
            // The Handler binds to the looper of the thread running onDestroy, so the save runs
            // there one second later. isRecording is cleared so a second call queues nothing.
            new Handler().postDelayed(saveRecordTask, 1000);
            isRecording = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is torn down and hidden only when both coordinates are 0.
        if (info.getLat() == 0 && info.getLon() == 0) {
            this.map.onPause();
            this.map.onStop();
            this.map.onDestroy();
            this.map.setVisibility(View.GONE);
            this.mPopupView.findViewById(R.id.ll_map_view).setVisibility(View.GONE);
        } else {
            // Zoom cannot go below 5; the marker title is the city, or getTelCircle when the city
            // is empty.
            googleMap.setMinZoomPreference(5.0F);
            LatLng p = new LatLng(info.getLat(), info.getLon());
            if (!TextUtils.isEmpty(info.getCity())) {
                googleMap.addMarker(new MarkerOptions().position(p).title(info.getCity()));
            } else {
                googleMap.addMarker(new MarkerOptions().position(p).title(info.getTelCircle()));
            }

            googleMap.moveCamera(CameraUpdateFactory.newLatLng(p));
        }
    }
}
