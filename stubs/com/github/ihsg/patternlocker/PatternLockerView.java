/*
 * Stand-in for the pattern lock library com.github.ihsg.patternlocker, which no registry here
 * serves: only the members this app calls, written from its calls. A 3x3 grid of dots; touches
 * are hit-tested into cells 0-8 (row by row), reported through OnPatternChangeListener, shown in
 * the colours set by updateStatus, and cleared after a short pause.
 */
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    private static final long CLEAR_DELAY_MS = 1000;
    private static final int COLOR_NORMAL = Color.LTGRAY;
    private static final int COLOR_HIT = Color.rgb(0x15, 0x65, 0xC0);
    private static final int COLOR_ERROR = Color.rgb(0xD3, 0x2F, 0x2F);

    private final List<Integer> hitCells = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternChangeListener listener;
    private boolean isError;

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            hitCells.clear();
            isError = false;
            invalidate();
            if (listener != null) {
                listener.onClear(PatternLockerView.this);
            }
        }
    };

    public PatternLockerView(Context context) {
        super(context);
    }

    /**
     * Layout attributes are passed only to View here; the library's view also reads its own styled
     * attributes, such as colours and auto-clean settings, which this class never applies.
     */
    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    public void updateStatus(boolean isError) {
        this.isError = isError;
        invalidate();
    }

    private float cellCenterX(int cell) {
        return (cell % 3 + 0.5f) * getWidth() / 3;
    }

    private float cellCenterY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    /** The cell whose dot (twice the drawn radius) holds the point, or -1. */
    private int hitCell(float x, float y) {
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (x < 0 || y < 0 || column > 2 || row > 2) {
            return -1;
        }
        int cell = row * 3 + column;
        float dx = x - cellCenterX(cell);
        float dy = y - cellCenterY(cell);
        float hitRadius = 2 * radius();
        return dx * dx + dy * dy <= hitRadius * hitRadius ? cell : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clearRunnable);
                hitCells.clear();
                isError = false;
                if (listener != null) {
                    listener.onStart(this);
                }
                // falls through: the first touch may already hit a cell
            case MotionEvent.ACTION_MOVE:
                int cell = hitCell(event.getX(), event.getY());
                if (cell >= 0 && !hitCells.contains(cell)) {
                    hitCells.add(cell);
                    if (listener != null) {
                        listener.onChange(this, new ArrayList<Integer>(hitCells));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!hitCells.isEmpty()) {
                    if (listener != null) {
                        listener.onComplete(this, new ArrayList<Integer>(hitCells));
                    }
                    postDelayed(clearRunnable, CLEAR_DELAY_MS);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int hitColor = isError ? COLOR_ERROR : COLOR_HIT;
        paint.setStrokeWidth(radius() / 3);
        paint.setColor(hitColor);
        for (int i = 1; i < hitCells.size(); i++) {
            int from = hitCells.get(i - 1);
            int to = hitCells.get(i);
            canvas.drawLine(cellCenterX(from), cellCenterY(from), cellCenterX(to), cellCenterY(to), paint);
        }
        for (int cell = 0; cell < 9; cell++) {
            paint.setColor(hitCells.contains(cell) ? hitColor : COLOR_NORMAL);
            canvas.drawCircle(cellCenterX(cell), cellCenterY(cell), radius(), paint);
        }
    }
}
