package com.obtetix.tweetspie.interfaces;

import android.view.View;

/**
 * Callbacks reporting the progress of loading tweets.
 */
public interface RetweetsInterface {

    void onPreExecute();

    void onProgressUpdate();

    /**
     * success tells whether loading finished without an error.
     */
    void onPostExecute(boolean success);

    void setLastOpenedDrawer(View drawer);
}
