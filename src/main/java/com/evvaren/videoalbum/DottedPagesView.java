/*
 * Draws a row of page-indicator dots centred in the view, with the selected page's dot in a second
 * colour. Dot size is 6 dp and the spacing between dot centres is two and a half times that.
 */
package com.evvaren.videoalbum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class DottedPagesView extends View {
    private Paint mDotPaint;
    private Paint mSelectedDotPaint;
    private int mCount = 0;
    private int mSelectedIndex = 0;

    private final int mSize;
    private final int mInterval;

    public DottedPagesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // E.g. density 2 gives a 12 px dot and 30 px spacing.
        mSize = (int)(6 * dm.density);
        mInterval = mSize * 5 / 2;
        initPaint();
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        int mw = MeasureSpec.getSize(wSpec);
        int mh = MeasureSpec.getSize(hSpec);
        int hmode = MeasureSpec.getMode(hSpec);
        if (hmode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(mw, mh);
        } else if (hmode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(mw, mh);
        } else {
            setMeasuredDimension(mw, mInterval);
        }

    }

    private void initPaint() {
        mDotPaint = new Paint();
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setColor(Color.GRAY);
        mSelectedDotPaint = new Paint();
        mSelectedDotPaint.setStyle(Paint.Style.FILL);
        mSelectedDotPaint.setColor(Color.argb(255, 192, 0, 0));
    }

    public void setDotCount(int c) {
        mCount = c;
        invalidate();
    }

    public void selectPageIndex(int index) {
        mSelectedIndex = index;
        invalidate();
    }

    public void setColors(int color, int selectedColor) {
        mDotPaint.setColor(color);
        mSelectedDotPaint.setColor(selectedColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int vcenter = getHeight()/2;
        int dotsWidth = (mCount - 1) * mInterval;
        // E.g. 5 dots at 30 px span 120, so in a 400 px view the first centre is at 140; the floor
        // of mSize keeps the first dot off the left edge.
        int hstart = Math.max(mSize, (getWidth() - dotsWidth)/2);
        for (int i = 0; i < mCount; ++i) {
            // A selected index outside 0 to mCount-1 leaves every dot in the normal colour; a
            // count of 0 draws nothing.
            canvas.drawCircle(hstart + mInterval * i, vcenter, mSize /2, (i == mSelectedIndex) ? mSelectedDotPaint : mDotPaint);
        }

    }
}
