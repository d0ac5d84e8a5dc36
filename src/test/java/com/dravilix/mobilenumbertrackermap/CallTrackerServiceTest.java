/*
 * Exercises the caller overlay end to end. A ringing state sent through TrackerCallRecieverTest's
 * helpers makes the receiver request CallTrackerService, and the test builds and starts the
 * service itself from that requested intent. The overlay window is read back from the shadow
 * window manager, so its text, height and window type can be checked and its close, record and
 * block buttons clicked. Shared telephony state is reset before each test and torn down after it,
 * and the receiver package is listed for Robolectric instrumentation.
 */
package com.dravilix.mobilenumbertrackermap;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static com.dravilix.mobilenumbertrackermap.TrackerCallRecieverTest.app;
import static com.dravilix.mobilenumbertrackermap.TrackerCallRecieverTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;
import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;
import com.dravilix.mobilenumbertrackermap.service.CallTrackerService;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(TrackerTestRunner.class)
@Config(instrumentedPackages = "com.dravilix.mobilenumbertrackermap.broadcastreceiver")
public class CallTrackerServiceTest {

    /**
     * Kept from overlayFor into the test body, so a later stop intent reaches the same service
     * instance and that instance can be destroyed.
     */
    private ServiceController<CallTrackerService> service;

    @Before
    public void setUp() throws Exception {
        TrackerCallRecieverTest.reset();
    }

    @After
    public void tearDown() {
        TrackerCallRecieverTest.tearDownTelephony();
    }

    /** Rings the number and starts the overlay service the receiver asked for. */
    private View overlayFor(String number) {
        // Clears earlier requests so getNextStartedService returns the one this ring triggers.
        shadowOf(app).clearStartedServices();
        state(CALL_STATE_RINGING, number);
        // create followed by startCommand with start id 1 runs the service's start path once. A
        // later stop command uses id 2.
        service = Robolectric.buildService(CallTrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one window must exist; otherwise index 0 could be a stale overlay.
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The text of the overlay's child with this id (or the map's text child, index 0); null if hidden. */
    private String text(View overlay, int id) {
        // Id 0 is a marker that means the map view's first child, which holds the pin label.
        TextView view = id == 0 ? (TextView) ((MapView) overlay).getChildAt(0) : overlay.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void overlayShowsCallerCarrierAndPinAndCloses() {
        DeviceStubs.addContact("Priya Sharma", "+919810012345");
        View overlay = overlayFor("+919810012345");
        assertEquals("Priya Sharma", text(overlay, R.id.textView_name));
        assertEquals("+919810012345", text(overlay, R.id.textView_number));
        assertEquals("Airtel", text(overlay, R.id.textView_carrier));
        // The pin label shows the city followed by its coordinates.
        assertEquals("Delhi 28.6139, 77.209", text(overlay.findViewById(R.id.map_view), 0));
        int screen = app.getResources().getDisplayMetrics().heightPixels;
        // A caller with a map gets an overlay 40 percent of the screen height, using integer
        // division.
        assertEquals(40 * screen / 100, ((WindowManager.LayoutParams) overlay.getLayoutParams()).height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

        // Closing removes the overlay window.
        overlay.findViewById(R.id.closeOverlay).performClick();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void unknownAndHiddenCallersShowUnknownWithoutCarrier() {
        View overlay = overlayFor("4155550123");
        assertEquals("Unknown", text(overlay, R.id.textView_name));
        // A number that is not in the contacts shows Unknown, and its carrier view is hidden, so
        // text() returns null.
        assertNull(text(overlay, R.id.textView_carrier));
        assertEquals("San Francisco 37.7749, -122.4194", text(overlay.findViewById(R.id.map_view), 0));
        overlay.findViewById(R.id.closeOverlay).performClick();
        // Idle ends the call so that the next ring starts a fresh overlay.
        state(CALL_STATE_IDLE, null);

        // A hidden number shows no number text, the map section is gone, and the window shrinks to
        // wrap its content.
        overlay = overlayFor(null);
        assertEquals("Unknown", text(overlay, R.id.textView_name));
        assertNull(text(overlay, R.id.textView_number));
        assertEquals(View.GONE, overlay.findViewById(R.id.ll_map_view).getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).height);
    }

    @Test
    public void recordingIsSavedWhenTheServiceStops() {
        DeviceStubs.addContact("Priya Sharma", "+919810012345");
        View overlay = overlayFor("+919810012345");
        TextView record = overlay.findViewById(R.id.btnRecordCall);
        // Starting a recording flips the button label and creates the recordings folder under
        // external storage.
        record.performClick();
        assertEquals("Stop recording", record.getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "Mobile Number Tracker");
        assertTrue(folder.isDirectory());

        // Offhook then idle ends the answered call, and the receiver asks for the service again
        // with a stop intent.
        state(CALL_STATE_OFFHOOK, null);
        state(CALL_STATE_IDLE, null);
        Intent stop = shadowOf(app).getNextStartedService();
        // Delivering that intent as the second command makes the service stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
        // Looper time is advanced before the query so that the save has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<CallRecord> saved = VoiceRecordDatabase.getInstance(app).getRecordsByNumber("+919810012345");
        assertEquals(1, saved.size());
        // The saved record keeps the call type, the contact name and a file inside the recordings
        // folder.
        assertEquals("INCOMING", saved.get(0).getCallType());
        assertEquals("Priya Sharma", saved.get(0).getName());
        assertEquals(folder.getPath(), new File(saved.get(0).getFilePath()).getParent());
    }

    @Test
    public void blockEndsTheCallAndBlocksTheCallerNextTime() {
        DeviceStubs.addContact("Priya Sharma", "+919810012345");
        // Blocking ends the live call and adds one blocked-call row.
        overlayFor("+919810012345").findViewById(R.id.btnBlockCall).performClick();
        assertEquals(1, TrackerCallRecieverTest.ended.size());
        assertEquals(1, new CallLogDatabase(app).getBlockedCalls().getCount());
        state(CALL_STATE_IDLE, null);
        shadowOf(app).clearStartedServices();
        // A second ring from the same number is ended at once with no overlay service requested,
        // and it is logged as a second blocked call.
        state(CALL_STATE_RINGING, "+919810012345");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, TrackerCallRecieverTest.ended.size());
        assertEquals(2, new CallLogDatabase(app).getBlockedCalls().getCount());
    }
}
