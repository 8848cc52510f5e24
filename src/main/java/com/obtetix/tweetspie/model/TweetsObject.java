/*
 * Holds one timeline tweet as plain fields with getters and setters; UpdateService fills it from a
 * twitter4j status, and Utils serialises lists of it with Gson for the hidden-user list. The four
 * flags are stored as ints that the boolean getters read as true only when exactly 1. getRank
 * turns the counts and the age into a score that halves every six hours.
 */
package com.obtetix.tweetspie.model;

/**
 * This class implements Get and Set methods for a Tweet object.
 */
public class TweetsObject {

    private long statusId;
    private long userId;
    private String name;
    private String screenName;
    private String status;
    private String avatarUrl;
    private long numberOfFavs;
    private long numberOfRetweets;
    /**
     * Flags are ints because the setters take ints; any value other than 1, including the
     * constructor's 0, reads as false.
     */
    private int isFavoritedByMe;
    private int isRetweetedByMe;
    private int isMine;
    private int isRT;
    private long date;
    /**
     * The constructor does not set this field, so it stays null until setMediaUrl runs, unlike the
     * other strings, which start empty.
     */
    private String mediaUrl;

    public TweetsObject() {

        this.statusId = 0;
        this.userId = 0;
        this.name = "";
        this.screenName = "";
        this.status = "";
        this.avatarUrl = "";
        this.numberOfRetweets = 0;
        this.numberOfFavs = 0;
        this.isRetweetedByMe = 0;
        this.isFavoritedByMe = 0;
        this.isMine = 0;
        this.isRT = 0;
        this.date = 0;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRT() {
        return isRT == 1;
    }

    public void setIsRT(int isRT) {
        this.isRT = isRT;
    }

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getNumberOfFavs() {
        return numberOfFavs;
    }

    public void setNumberOfFavs(long numberOfFavs) {
        this.numberOfFavs = numberOfFavs;
    }

    public long getNumberOfRetweets() {
        return numberOfRetweets;
    }

    public void setNumberOfRetweets(long retweetCount) {
        this.numberOfRetweets = retweetCount;
    }

    public boolean isRetweetedByMe() {
        return isRetweetedByMe == 1;
    }

    public void setIsRetweetedByMe(int isRetweetedByMe) {
        this.isRetweetedByMe = isRetweetedByMe;
    }

    public boolean isFavoritedByMe() {
        return isFavoritedByMe == 1;
    }

    public void setIsFavoritedByMe(int isFavoritedByMe) {
        this.isFavoritedByMe = isFavoritedByMe;
    }

    public boolean isMine() {
        return isMine == 1;
    }

    public void setIsMine(int isMine) {
        this.isMine = isMine;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * Rank is (retweets + favs/3 - hours) / 2^(hours/6) * modifier, using integer division
     * throughout except the final scaling. For example, 10 retweets, 7 favs, 7 hours old and
     * modifier 1 give (10 + 2 - 7) / 2^1 * 1 = 2.5. Because the score falls with age and can go
     * negative, an old tweet ranks below a new one with equal counts.
     */
    public double getRank(long modifier) {

        // Whole hours only: a tweet 59 minutes old counts as 0 hours. A date of 0, the constructor
        // default, counts as decades old and gives a large negative rank.
        long numberOfHours = (System.currentTimeMillis() - date) / 3600000;
        return (this.numberOfRetweets + this.numberOfFavs / 3 - numberOfHours)
                * (1.0 / Math.pow(2, numberOfHours / 6)) * modifier;
    }
}
