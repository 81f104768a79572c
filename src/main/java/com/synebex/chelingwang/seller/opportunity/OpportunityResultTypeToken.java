/*
 * Carries the generic type List<OfferPartBean> through a TypeToken subclass so Gson can build
 * typed lists from JSON arrays.
 */
package com.synebex.chelingwang.seller.opportunity;

import com.google.gson.reflect.TypeToken;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.util.List;

class OpportunityResultTypeToken extends TypeToken<List<OfferPartBean>> {
  final OpportunityResultCallback callback;

  OpportunityResultTypeToken(OpportunityResultCallback callback) {
    this.callback = callback;
  }
}
