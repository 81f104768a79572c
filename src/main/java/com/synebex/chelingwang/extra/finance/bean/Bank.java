package com.synebex.chelingwang.extra.finance.bean;

import java.io.Serializable;

/**
 * A bank from /finance/banks, or a card from /finance/cards (then card_number is set and id is
 * the card's). logo is a path relative to the image host.
 */
public class Bank implements Serializable {
    private String id;
    private String name;
    private String logo;
    private String card_number;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getCard_number() {
        return card_number;
    }
}
