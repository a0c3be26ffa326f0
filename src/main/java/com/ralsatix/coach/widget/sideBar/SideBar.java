/*
 * Draws a column of index labels in equal-height rows and highlights the row under the finger.
 * Touch handling maps the finger's y to a row, stores it in choose, redraws and reports that label
 * to the listener. Release or cancel clears the highlight and reports the stop. Subclasses can
 * replace letters in their constructor to use another set of labels.
 */
package com.ralsatix.coach.widget.sideBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar for the city list: "!" (located city), "@" (hot cities), "A" to "Z" and "#",
 * spread evenly over the height. Touching or sliding over an entry reports it; lifting the finger
 * reports the stop.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);

        void onTouchingLetterStop();
    }

    protected String[] letters = {"!", "@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    /**
     * Index of the highlighted row, or -1 when no finger is down. onTouchEvent compares against
     * it, so the listener hears each row once per change rather than on every move.
     */
    private int choose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getHeight() / (float) letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#0288ce") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            // Puts the text's baseline so the glyphs are centred in row i: the row's midpoint
            // minus half of (ascent + descent), where ascent is negative. For example, a 580 px
            // bar with 29 labels has 20 px rows, so row 2's midpoint is 50.
            float y = rowHeight * i + rowHeight / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
            if (listener != null) listener.onTouchingLetterStop();
            return true;
        }
        setBackgroundColor(0x22000000);
        // Maps y to a row by proportion. With 29 labels on a 580 px bar, y = 45 gives 45 / 580 *
        // 29 = 2.25, which is row 2 ("A"). The bounds check below skips an index past either end.
        int index = (int) (event.getY() / getHeight() * letters.length);
        if (index != choose && index >= 0 && index < letters.length) {
            choose = index;
            invalidate();
            if (listener != null) listener.onTouchingLetterChanged(letters[index]);
        }
        return true;
    }
}
