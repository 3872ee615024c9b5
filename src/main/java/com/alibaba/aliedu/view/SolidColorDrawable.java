/*
 * Paints its whole bounds in one ARGB color and keeps that color in a ConstantState, so copies
 * made through newDrawable start from the same values. baseColor holds the color last passed to
 * setColor, while color is what is drawn after setAlpha scales the base alpha.
 */
package com.alibaba.aliedu.view;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SolidColorDrawable extends Drawable {
    private final Paint paint = new Paint();
    private SolidColorState state;

    static final class SolidColorState extends ConstantState {
        int changingConfigs;

        int baseColor;

        int color;

        /**
         * Copies both colors but not changingConfigs; a null source leaves both at 0, which is
         * fully transparent.
         */
        SolidColorState(SolidColorState state) {
            if (state != null) {
                baseColor = state.baseColor;
                color = state.color;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new SolidColorDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new SolidColorDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }
    }

    /**
     * Works on a copy of the given state, so changing the color of a drawable made from a
     * ConstantState leaves the original unchanged.
     */
    private SolidColorDrawable(SolidColorState state) {
        this.state = new SolidColorState(state);
    }

    public SolidColorDrawable() {
        this(null);
    }

    public SolidColorDrawable(int color) {
        this(null);
        setColor(color);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs;
    }

    @Override
    public void draw(Canvas canvas) {
        // The unsigned shift yields the alpha byte; with zero alpha, nothing is drawn.
        if (state.color >>> 24 != 0) {
            paint.setColor(state.color);
            canvas.drawRect(getBounds(), paint);
        }
    }

    public int getColor() {
        return state.color;
    }

    public void setColor(int color) {
        // Compares both fields, so after setAlpha has altered color, setting the same base color
        // again still restores it.
        if (state.baseColor != color || state.color != color) {
            invalidateSelf();
            state.color = state.baseColor = color;
        }
    }

    @TargetApi(19)
    public int getAlphaValue() {
        return state.color >>> 24;
    }

    @Override
    public void setAlpha(int alpha) {
        // scale the base alpha by the given alpha, keeping the base RGB
        int baseAlpha = state.baseColor >>> 24;
        // Maps 0..255 onto 0..256 so that full alpha keeps the base alpha. Base 255 with alpha 255
        // gives 255 * 256 >> 8 = 255; alpha 128 becomes 129, giving 255 * 129 >> 8 = 128.
        alpha += alpha >> 7;
        int newAlpha = (baseAlpha * alpha) >> 8;
        int oldColor = state.color;
        // baseColor << 8 >>> 8 clears the alpha byte, keeping the base RGB under the new alpha.
        state.color = newAlpha << 24 | state.baseColor << 8 >>> 8;
        if (oldColor != state.color) {
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        int opacity;
        switch (state.color >>> 24) {
            case 255:
                opacity = PixelFormat.OPAQUE;
                break;
            case 0:
                opacity = PixelFormat.TRANSPARENT;
                break;
            default:
                opacity = PixelFormat.TRANSLUCENT;
                break;
        }
        return opacity;
    }

    @Override
    public ConstantState getConstantState() {
        // Records the current changing configurations before sharing the state.
        state.changingConfigs = getChangingConfigurations();
        return state;
    }
}
