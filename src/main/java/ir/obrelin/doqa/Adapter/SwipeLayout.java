/*
 * A SwipeRefreshLayout that lets horizontal drags pass to its child and asks a listener whether
 * the child can still scroll up.
 */
package ir.obrelin.doqa.Adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeLayout extends SwipeRefreshLayout {
    private float downX;
    private int touchSlop;
    private boolean swiping;
    private ChildScrollUpListener childScrollUpListener;
    public interface ChildScrollUpListener {
        boolean canScrollUp();
    }
    public void setOnChildScrollUpListener(ChildScrollUpListener childScrollUpListener) {
        this.childScrollUpListener = childScrollUpListener;
    }
    public SwipeLayout(Context context) {
        this(context, null);
    }
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
    @Override
    public boolean canChildScrollUp() {
        // With no listener, the child is treated as scrolled to the top, so the pull-to-refresh
        // gesture can always start.
        if(this.childScrollUpListener == null) {
            return false;
        } else {
            return this.childScrollUpListener.canScrollUp();
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final MotionEvent e = MotionEvent.obtain(ev);
                downX = e.getX();
                e.recycle();
                swiping = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                final float xDiff = Math.abs(x - downX);
                // Horizontal drags are not intercepted so the child can handle them
                if (swiping || xDiff > touchSlop) {
                    // Once a move has gone sideways more than touchSlop from the down point, the
                    // gesture is never intercepted until the next ACTION_DOWN. For example, with a
                    // slop of 8 and a finger moving from x=100 to x=110, xDiff is 10, so the child
                    // keeps the drag.
                    swiping = true;
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

}
