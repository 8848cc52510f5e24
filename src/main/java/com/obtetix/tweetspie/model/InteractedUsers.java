/*
 * A plain bean around one list of names. getNames returns null until setNames is called, and the
 * list is kept exactly as it is given.
 */
package com.obtetix.tweetspie.model;

import java.util.List;

/**
 * Names of the users whose tweets were retweeted or favourited, stored as JSON by Utils.
 */
public class InteractedUsers {

    private List<String> names;

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }
}
