package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view, which is not served here. It fetches no ad: once an ad
 * is requested it shows a plain placeholder with the word "Ad".
 */
public class AdView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mLoaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "banner ad requested");
        mLoaded = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLoaded) {
            canvas.drawColor(Color.rgb(255, 214, 102));
            canvas.drawText("Ad", getWidth() / 2f, (getHeight() + mPaint.getTextSize()) / 2f, mPaint);
        }
    }
}
