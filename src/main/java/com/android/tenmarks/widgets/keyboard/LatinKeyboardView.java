/*
 * Extends the platform keyboard view so that keys of the LatinKey type get their own background,
 * label or icon painted over the standard rendering. setKeyboard caches each such key's background
 * and shift icon drawables by resource id. After the base drawing, onDraw looks those drawables up
 * to repaint the keys. A long press on the key with code -3 reaches the listener as
 * KEYCODE_OPTIONS instead of getting the default handling.
 */
package com.android.tenmarks.widgets.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.android.tenmarks.ui.keyboard.LatinKeyboard;

import java.util.List;

public class LatinKeyboardView extends KeyboardView {

    /**
     * Drawables keyed by their resource id; reDrawSpecialKeys reads from this map, which
     * setKeyboard fills for the current keyboard.
     */
    private SparseArray<Drawable> mSpecialDrawables;
    private DisplayMetrics mDisplayMetrics;
    private Paint mPaint;

    static final int KEYCODE_OPTIONS = -100;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getContext().getResources();
        mDisplayMetrics = res.getDisplayMetrics();
        mSpecialDrawables = new SparseArray<Drawable>();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Each label drawn in reDrawSpecialKeys sets its own size and typeface, so this starting
        // size is always replaced before it is used.
        mPaint.setTextSize(18);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAlpha(255);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        List<Keyboard.Key> keys = keyboard.getKeys();

        // An empty keyboard returns before the clear, so the previous keyboard's drawables stay
        // cached.
        if (keys == null || keys.size() == 0) {
            return;
        }

        mSpecialDrawables.clear();

        Resources res = getContext().getResources();

        for (Keyboard.Key key : keys) {
            if (key instanceof LatinKeyboard.LatinKey) {
                LatinKeyboard.LatinKey k = (LatinKeyboard.LatinKey) key;

                int background = k.background;
                if (background != 0) {
                    // Keys that use the same resource id draw through one cached drawable, which
                    // reDrawSpecialKeys sets to each key's state and bounds before drawing it.
                    mSpecialDrawables.append(background, res.getDrawable(background));
                }

                int shiftIcon = k.shiftIcon;
                if (shiftIcon != 0) {
                    mSpecialDrawables.append(shiftIcon, res.getDrawable(shiftIcon));                    
                }
            }
        }
    }

    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        if (key.codes[0] == -3) { // KEYCODE_CANCEL
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
        } else {
            return super.onLongPress(key);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The base drawing comes first, so the special keys paint over the default key images.
        super.onDraw(canvas);
        reDrawSpecialKeys(canvas);
    }

    private void reDrawSpecialKeys(Canvas canvas) {
        Keyboard keyboard = getKeyboard();

        if (keyboard == null) {
            return;
        }
        
        List<Keyboard.Key> keys = keyboard.getKeys();

        if (keys == null || keys.size() == 0) {
            return;
        }

        final int kbdPaddingLeft = getPaddingLeft();
        final int kbdPaddingTop = getPaddingTop();

        final boolean isShifted = getKeyboard().isShifted();

        for (Keyboard.Key key : keys) {
            if (key instanceof LatinKeyboard.LatinKey) {
                final int background = ((LatinKeyboard.LatinKey) key).background;
                if (background == 0) {
                    continue;
                }

                Drawable dr = mSpecialDrawables.get(background);
                final int left = kbdPaddingLeft + key.x;
                final int top = kbdPaddingTop + key.y;
                // The key's pressed or checked state selects the matching image from a state-list
                // background.
                dr.setState(key.getCurrentDrawableState());
                dr.setBounds(left, top, left+key.width, top+key.height);
                dr.draw(canvas);
                
                // Moves the origin to the key's top-left corner so that label and icon positions
                // are relative to the key; the translate at the end of the loop undoes it.
                canvas.translate(kbdPaddingLeft + key.x, kbdPaddingTop + key.y);
                
                String label = key.label == null? null : adjustCase(key.label).toString();
                if (label != null) {
                    Paint paint = mPaint;
                    // Labels of more than one character on keys that send one code get 14 sp bold;
                    // all other labels get 18 sp regular.
                    if (label.length() > 1 && key.codes.length < 2) {
                        paint.setTextSize(toPX(14));
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        paint.setTextSize(toPX(18));
                        paint.setTypeface(Typeface.DEFAULT);
                    }
                    // The baseline is at half the height plus half of (size minus descent); a
                    // height of 100, size 36 and descent 8 give 50 + 14 = 64.
                    canvas.drawText(label, key.width/2, key.height/2 + (paint.getTextSize() - paint.descent()) / 2, paint);
                    paint.setShadowLayer(0, 0, 0, 0);
                } else {
                    Drawable icon = null;
                    // When shifted, the cached shift icon replaces the key's own icon; if there is
                    // none, key.icon is used.
                    if (isShifted) {
                        icon = mSpecialDrawables.get(((LatinKeyboard.LatinKey)key).shiftIcon);
                    }
                    if (icon == null) {
                        icon = key.icon;
                    }

                    if (icon != null) {
                        // Centres the icon in the key; a key width of 80 and an intrinsic width of
                        // 48 give an offset of 16.
                        final int drawableX = (key.width - icon.getIntrinsicWidth()) / 2;
                        final int drawableY = (key.height - icon.getIntrinsicHeight()) / 2;
                        canvas.translate(drawableX, drawableY);

                        icon.setBounds(0, 0, 
                                icon.getIntrinsicWidth(), 
                                icon.getIntrinsicHeight());
                        icon.draw(canvas);
                        
                        canvas.translate(-drawableX, -drawableY);
                    }
                    
                }
                canvas.translate(-key.x - kbdPaddingLeft, -key.y -  kbdPaddingTop);
            }
        }
    }

    private int toPX(int sp) {
        // Scales by the display's sp factor, so 14 sp becomes 28 px at a scaled density of 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mDisplayMetrics);
    }

    private CharSequence adjustCase(CharSequence label) {
        // While shifted, only labels shorter than three characters that start in lowercase are
        // upper-cased, so longer word labels keep their case.
        if (getKeyboard().isShifted() && label != null && label.length() < 3
                && Character.isLowerCase(label.charAt(0))) {
            label = label.toString().toUpperCase();
        }
        return label;
    }

}
