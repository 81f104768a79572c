/*
 * Sorts CarBean items by getSortLetters in plain string order, except that "#" goes after every
 * other letter and two "#" compare equal; "#" against "A" gives 1.
 */
package com.synebex.chelingwang.widget;

import com.synebex.chelingwang.seller.bean.CarBean;

import java.util.Comparator;

/** Orders brands by their sort letter, with "#" (no letter) last. */
public class PinyinComparator implements Comparator<CarBean> {

    @Override
    public int compare(CarBean o1, CarBean o2) {
        if (o1.getSortLetters().equals("#")) {
            return o2.getSortLetters().equals("#") ? 0 : 1;
        }
        if (o2.getSortLetters().equals("#")) {
            return -1;
        }
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
