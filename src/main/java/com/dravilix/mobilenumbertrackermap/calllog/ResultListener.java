/*
 * Callback that receives the loaded call-log contacts; ContactLookupTask may pass null.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import java.util.List;

public interface ResultListener {
    void onResultsReady(List<ContactInfo> resultList);
}
