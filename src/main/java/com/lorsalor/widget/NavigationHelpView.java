package com.lorsalor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalor.drawing.NavigationIcons;

public class NavigationHelpView extends View {

    private final Paint paint = new Paint();
    private final Path path  = new Path();
    private final Matrix matrix = new Matrix();

    public NavigationHelpView(Context context) {
        super(context);
        setupPaint(context);
    }

    public NavigationHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(context);
    }

    public NavigationHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint(context);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupPaint(Context context) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(android.R.color.holo_blue_dark));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The negative x scale mirrors the rotated path back into view.
        final float dx = -getMeasuredWidth()/64f;
        final float dy = getMeasuredHeight()/64f;
        // transform edits the path in place, so it is rebuilt before each transform.
        NavigationIcons.build(path);
        // setRotate resets the matrix, so transforms do not stack across measures.
        matrix.setRotate(90f,32f,32f);
        matrix.postTranslate(-64f, 0f);
        // Net effect swaps the axes of a 64-unit box: point (64,0) ends at (0, height).
        matrix.postScale(dx, dy);
        path.transform(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

}
