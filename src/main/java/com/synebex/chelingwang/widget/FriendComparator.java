/*
 * Compares friends by their sort letter as a plain string, treating "#" as greater than any other
 * letter so that those friends sort last.
 */
package com.synebex.chelingwang.widget;

import com.synebex.chelingwang.rong.bean.Friend;

import java.util.Comparator;

/** Orders friends by their sort letter, with "#" (no letter) last. */
public class FriendComparator implements Comparator<Friend> {

    @Override
    public int compare(Friend o1, Friend o2) {
        // Two "#" friends are equal, so each group keeps its order under a stable sort.
        if (o1.getSortLetters().equals("#")) {
            return o2.getSortLetters().equals("#") ? 0 : 1;
        }
        if (o2.getSortLetters().equals("#")) {
            return -1;
        }
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
