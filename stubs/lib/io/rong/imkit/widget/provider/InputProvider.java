// Stand-in for the RongCloud IMKit input panel providers.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public abstract class InputProvider {

    protected final RongContext context;

    public InputProvider(RongContext context) {
        this.context = context;
    }

    /** A button of the extension panel (picture, camera, ...). */
    public static abstract class ExtendProvider extends InputProvider {
        public ExtendProvider(RongContext context) {
            super(context);
        }
    }
}
