/*
 * Shows a drawable fitted and centred in the view, lets a pinch zoom it between the fitted size
 * and MAX_ZOOM times that, and lets one finger drag it while zoomed in. One matrix holds the whole
 * transform: fitImage rebuilds it from scratch, and the pinch and drag handlers post changes onto
 * it and apply it again. The zoom factor is kept beside the matrix so the pinch can be clamped.
 * Any new drawable, size change, or pinch back down to 1 calls fitImage, which drops the zoom and
 * any drag offset.
 */
package ir.obrelin.doqa.Utility;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms it with a pinch (up to MAX_ZOOM times) and,
 * while zoomed, moves it with one finger. Zooming back out to 1 fits the image again.
 */
public class TouchImageView extends ImageView {

    /**
     * The cap is relative to the fitted image, because zoom 1 means fitted rather than the
     * drawable's own pixel size.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * The single transform that the fit, pinch and drag all write to; it is applied with
     * setImageMatrix after each change.
     */
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * The current scale relative to the fitted image, kept in [1, MAX_ZOOM] by onScale and set
     * back to 1 by fitImage.
     */
    private float zoom = 1f;
    /**
     * The last pointer position, so each move event translates by the distance since the previous
     * event.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The matrix must exist before fitImage runs, and MATRIX scale type makes ImageView draw with
     * it instead of its own fitting.
     */
    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With zoom 3.5 and a scale factor of 1.5 the product 5.25 is clamped to 4, so
                // factor becomes 4 / 3.5 ≈ 1.14 and the matrix grows only up to the cap.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Reaching 1 rebuilds the fitted matrix instead of scaling, so any drag offset is
                // dropped and the image is centred again.
                if (zoom == 1f) {
                    fitImage();
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                // Returning true makes the detector measure the next factor from this event, so
                // each factor is a step that can be multiplied into zoom.
                return true;
            }
        });
        // The view has no size yet, so this usually sets only the identity matrix; the real fit
        // comes from onSizeChanged.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before init has run.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Maps the drawable's bounds into the view with CENTER, which keeps the aspect ratio: a
     * 400x200 image in a 200x300 view is scaled by 0.5 to 200x100 and moved down 100. Without a
     * drawable of positive intrinsic size, or before layout, the identity matrix is left.
     */
    private void fitImage() {
        zoom = 1f;
        matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a pinch is tracked even while the switch below
        // handles the same events.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            // Without this, the next move would jump by the distance between the lifted finger and
            // the one still down.
            case MotionEvent.ACTION_POINTER_UP:
                // Continue from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag only with a single finger, outside a pinch, and only while zoomed in, so
                // the fitted image cannot be moved.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The position is updated even when no drag happens, so a drag that starts after a
                // pinch begins from the current finger position.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
