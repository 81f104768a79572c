package com.synebex.chelingwang.comm;

/**
 * 行业：the user's trade as the server stores it (a numeric code) and its display name.
 */
public enum Trade {
    OTHER(0, "其他"),
    REPAIR(1, "修理厂"),
    PARTS(2, "汽配商"),
    OWNER(3, "车主"),
    INSURANCE(4, "保险公司");

    private final int code;
    private final String name;

    Trade(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The trade with this code; an unknown code counts as 其他. */
    public static Trade valueOf(int code) {
        for (Trade trade : values()) {
            if (trade.code == code) {
                return trade;
            }
        }
        return OTHER;
    }

    public String getName() {
        return name;
    }
}
