package com.obtetix.tweetspie.interfaces;

import com.obtetix.tweetspie.model.TweetsObject;

/**
 * Callback for clicks on a tweet's image and action buttons.
 */
public interface ImageClickInterface {

    /**
     * Called with the tweet whose image or action button was clicked.
     */
    void onImageClick(int clickId, int status, TweetsObject tweetsObject);
}
