package com.fenlatix.mylove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the crop frame of OwnImageSelectActivity: an outline frameWidth x frameHeight with its left
 * edge at 0 and its top edge at frameTop. A white line on a wider black one shows over any picture.
 */
public class DragRectView extends View {

    private final Paint paint = new Paint();
    private int frameWidth, frameHeight, frameTop;

    public DragRectView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    void setImageWidthAndHeight(int width, int height, int top) {
        frameWidth = width;
        frameHeight = height;
        frameTop = top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        canvas.drawRect(0, frameTop, frameWidth, frameTop + frameHeight, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, frameTop, frameWidth, frameTop + frameHeight, paint);
    }
}
