package com.synebex.chelingwang.buyer.quick;

import com.google.gson.reflect.TypeToken;
import com.synebex.chelingwang.buyer.bean.Part;

/**
 * Captures Part as a Gson Type so that fromJson can build each array element.
 */
class PartListActivity$1$1 extends TypeToken<Part> {
    final PartListActivity$1 this$1;

    PartListActivity$1$1(PartListActivity$1 callback) {
        this.this$1 = callback;
    }
}
