/*
 * Replacement for the level meter library's view (com.google.speech.levelmeter): a row of bars,
 * lit from the left in proportion to the level.
 */
package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarLevelDrawable extends View {
    private static final int BARS = 20;
    private final Paint paint = new Paint();
    private double level;

    public BarLevelDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The level from 0 (silence) to 1 (loudest); values outside are clamped. */
    public void setLevel(double level) {
        this.level = Math.max(0, Math.min(1, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / BARS;
        int lit = (int) Math.round(level * BARS);
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i >= lit ? 0xFFDDDDDD : i < BARS * 0.6 ? 0xFF2E7D32 : i < BARS * 0.85 ? 0xFFF9A825 : 0xFFC62828);
            canvas.drawRect(i * width + 1, 0, (i + 1) * width - 1, getHeight(), paint);
        }
    }
}
