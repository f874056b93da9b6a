/*
 * A horizontal scroll view that holds a row of TextView tabs. setViewPager builds the tabs from
 * the adapter's titles and links them both ways: a tab tap moves the pager, and a page change
 * calls selectTab. selectTab updates the alphas, scrolls the chosen tab toward the centre and asks
 * for a redraw. onDraw then paints the underline under the tab stored in selected, which is the
 * only state the drawing depends on.
 */
package ir.obrelin.doqa.Utility.MaterialTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, a tap selects the page and the selected tab
 * follows the pager. The selected tab is fully opaque and underlined in its text colour, the others
 * are dimmed. Tabs share the width when they fit and scroll when they don't.
 */
public class StaticMaterialTabs extends HorizontalScrollView {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private LinearLayout tabsContainer;
    private Paint indicatorPaint;
    private int indicatorHeight;
    private int tabPadding;
    private ViewPager pager;
    private int selected;
    private Typeface typeface;
    private int typefaceStyle;

    public StaticMaterialTabs(Context context) {
        this(context, null);
    }

    public StaticMaterialTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to this view's width when its content is narrower,
        // which the weighted tabs need in order to share the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this the scroll view, as a ViewGroup, would skip onDraw and no underline would
        // appear.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint = new Paint();
        // applyDimension returns a float that the int cast truncates: at density 1.5, 3 dp is 4.5
        // px and becomes 4.
        indicatorHeight = dp(3);
        tabPadding = dp(12);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Clears tabs from any earlier call, so a second call does not add a second set.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            if (typeface != null) {
                tab.setTypeface(typeface, typefaceStyle);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Matches the highlight to the pager's current page, since no page-change event fires for
        // a page that is already showing.
        selectTab(pager.getCurrentItem());
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface, style);
        }
    }

    private void selectTab(int position) {
        selected = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
        // getChildAt returns null for an index with no tab, and the scroll is then skipped.
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Aims to centre the tab: with a tab left of 300, a tab width of 100 and a strip width
            // of 400, it scrolls to 300 - (400 - 100) / 2 = 150.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        // Redraws so that onDraw moves the underline to the new selection.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextView tab = (TextView) tabsContainer.getChildAt(selected);
        if (tab == null) {
            return;
        }
        indicatorPaint.setColor(tab.getCurrentTextColor());
        // tab.getLeft is relative to the row, so the row's own left is added to get a position in
        // this view's content.
        int left = tabsContainer.getLeft() + tab.getLeft();
        canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
    }
}
