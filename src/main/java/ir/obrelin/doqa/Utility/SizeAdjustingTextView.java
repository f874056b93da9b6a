package ir.obrelin.doqa.Utility;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, down to MIN_TEXT_SIZE_SP, until the text fits on one line
 * of the view's width; the size set in the layout is the largest it uses. Meant for a view whose
 * width does not follow its text (match_parent or fixed).
 */
public class SizeAdjustingTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * Taken from the layout in init and never changed afterwards, so text that gets shorter can
     * grow back up to it.
     */
    private float maxTextSize;
    private float minTextSize;

    public SizeAdjustingTextView(Context context) {
        super(context);
        init();
    }

    public SizeAdjustingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout the width is 0 and fitText returns; onSizeChanged does the first
        // fit.
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // maxTextSize is 0 while the super constructor sets the first text.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        // Measures with a copy so that the view's own paint keeps its size until the final size is
        // known.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time. Text that still does not fit at minTextSize stays at that
        // size and overflows.
        while (size > minTextSize && paint.measureText(text) > available) {
            // Clamped so the last step lands exactly on minTextSize; for example, 8.6 goes to 8.0
            // rather than 7.6.
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        // setTextSize starts a new layout, so it is skipped when the size is already right.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
