/* Host stand-in, not app code: the device's phone service, which TelephonyManager's hidden
 * getITelephony() hands out. The host has no call to end, so endCall only answers that it did.
 * Registered by the start and tests with TelephonyManager.setupITelephonyForTest. */
package devicestub;

import com.android.internal.telephony.ITelephony;

public class DeviceTelephony implements ITelephony {

    @Override
    public boolean endCall() {
        return true;
    }
}
