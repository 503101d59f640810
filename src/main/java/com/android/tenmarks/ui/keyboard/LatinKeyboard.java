/*
 * Builds a keyboard from an XML layout whose keys are all LatinKeys, and remembers the key that
 * carries the done code while the layout is parsed. setImeOptions then relabels that key from the
 * editor's action bits. It also stores the resources and options passed to it, which the getters
 * return.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.android.tenmarks.R;

/**
 * A Keyboard of LatinKeys whose action key (code -4) is labelled by setImeOptions.
 */
public class LatinKeyboard extends Keyboard {

    private Key mEnterKey;
    private Resources mResources;
    private int mOptions;

    public LatinKeyboard(Context context, int xmlLayoutResId, int modeId, int width, int height) {
        super(context, xmlLayoutResId, modeId, width, height);
        mResources = context.getResources();
    }

    /**
     * The Keyboard constructor calls this for each key in the layout, so mEnterKey is set before
     * the constructor returns; if several keys carry KEYCODE_DONE, the last one wins.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new LatinKey(res, parent, x, y, parser);
        if (key.codes[0] == KEYCODE_DONE) {
            mEnterKey = key;
        }
        return key;
    }

    public void setImeOptions(Resources res, int options) {
        // This replaces the resources stored by the constructor, so getResources returns the last
        // ones passed here.
        mResources = res;
        mOptions = options;
        if (mEnterKey != null) {
            // The icon is cleared so that the label shows. For example, IME_ACTION_GO gives the go
            // label, while IME_ACTION_SEARCH or no action falls through to done.
            mEnterKey.icon = null;
            mEnterKey.label = res.getText((options & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO
                    ? R.string.keyboard_label_go : R.string.keyboard_label_done);
        }
    }

    public int getOptions() {
        return mOptions;
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * A key with the drawables of its plain XML attributes background="@drawable/…" and
     * shiftIcon="@drawable/…" (0 when absent).
     */
    public static class LatinKey extends Key {

        public int background;
        public int shiftIcon;

        public LatinKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // Both attributes are read with no namespace, so only unprefixed attributes match.
            background = parser.getAttributeResourceValue(null, "background", 0);
            shiftIcon = parser.getAttributeResourceValue(null, "shiftIcon", 0);
        }
    }
}
