package com.obtetix.tweetspie.interfaces;

import com.obtetix.tweetspie.model.TweetsObject;

/**
 * Callback for clicks on a tweet's image.
 */
public interface ImageClickInterface {

    /**
     * Called with the image's on-screen y coordinate, the row's position and its tweet.
     */
    void onImageClick(int imageY, int position, TweetsObject tweetsObject);
}
