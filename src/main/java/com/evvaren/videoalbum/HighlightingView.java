/*
 * Dims the whole view and cuts out a window the size of a bitmap, centred on a point that can be
 * set, then draws the bitmap inside it. setHighlightingPoint moves the window and triggers a
 * redraw.
 */
package com.evvaren.videoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class HighlightingView extends View {

    private Paint mPaint;
    private Paint mPaintClear;

    private Bitmap mBitmap;
    
    private int mX;
    private int mY;
    
    public HighlightingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tutorial_3_bg);
        
        mPaint = new Paint();
        mPaintClear = new Paint();
        mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        // A software layer gives the view its own buffer, so the CLEAR paint erases this view's
        // dimmed pixels and what lies beneath shows through the hole.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
    }

    public void setHighlightingPoint(float x, float y) {

        mX = (int) x;
        mY = (int) y;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        int rectWidth = mBitmap.getWidth();
        int rectHeight = mBitmap.getHeight();
        // Window centred on the point: a 200x100 bitmap at (500, 300) spans 400..600 across and
        // 250..350 down.
        int rectLeft = mX - rectWidth / 2;
        int rectTop = mY - rectHeight / 2;
        
        super.onDraw(canvas);
        // Half-opaque black over everything, then the hole, then the bitmap; the clear must follow
        // the dimming or there is nothing to erase.
        canvas.drawColor(Color.argb(128, 0, 0, 0));
        canvas.drawRect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight, mPaintClear);
        canvas.drawBitmap(mBitmap, rectLeft, rectTop, mPaint);

    }
    
}
