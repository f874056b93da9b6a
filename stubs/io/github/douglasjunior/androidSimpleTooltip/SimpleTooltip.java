/*
 * Replacement for the simple tooltip library (io.github.douglasjunior.androidSimpleTooltip),
 * which the package registries here do not serve. Only the members the app calls are present.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text shown in a popup window beside an anchor view: above it for Gravity.TOP, below it
 * otherwise. A touch on the text or outside it closes the popup.
 */
public class SimpleTooltip {

    private final Context context;
    private final View anchorView;
    private final CharSequence text;
    private final int gravity;
    private final boolean animated;

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        text = builder.text;
        gravity = builder.gravity;
        animated = builder.animated;
    }

    public void show() {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xEE333333);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        if (anchorView.getWidth() > 0) {
            textView.setMaxWidth(anchorView.getWidth());
        }

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(animated ? android.R.style.Animation_Toast : 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        int yOffset = 0;
        if (gravity == Gravity.TOP) {
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            yOffset = -(anchorView.getHeight() + textView.getMeasuredHeight());
        }
        popup.showAsDropDown(anchorView, 0, yOffset);
    }

    /**
     * Collects the tooltip's settings.
     */
    public static class Builder {

        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * No overlay is drawn behind the tooltip, so it is always transparent, which is what
         * true asks for.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /**
         * When true the popup fades in and out.
         */
        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Does not check that an anchor was given, so a missing one fails only in show(). The
         * library's build() throws IllegalArgumentException instead.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
