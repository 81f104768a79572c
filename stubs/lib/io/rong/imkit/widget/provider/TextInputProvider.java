// Stand-in for the RongCloud IMKit text input: it keeps the text put into it.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class TextInputProvider extends InputProvider {

    private CharSequence content;

    public TextInputProvider(RongContext context) {
        super(context);
    }

    public void setEditTextContent(CharSequence content) {
        this.content = content;
    }
}
