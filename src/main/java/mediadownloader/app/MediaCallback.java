/*
 * Receives the fetched row's values, or null when the page failed.
 */
package mediadownloader.app;

import android.content.ContentValues;

public interface MediaCallback {
    void onFetched(ContentValues values);
}
