/*
 * Builds a horizontally scrolling strip of clickable page titles for a ViewPager and keeps the
 * highlighted title in step with the pager. setViewPager rebuilds the strip from the adapter's
 * titles and hooks pageListener into the pager. From then on a title click sets the pager's
 * current item, the pager reports onPageSelected, and selectTab bolds that title and centres it.
 * The strip reflects the adapter only when setViewPager is called, so it must be called again
 * after pages are added.
 */
package com.selvivo.freevpn.views;

import android.content.Context;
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
 * A row of tab titles over a ViewPager, one a page: tapping a title shows its page, and the title
 * of the page shown is selected, bold and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The only child of this scroll view; its children are the title TextViews in page order,
     * which selectTab relies on when it casts and indexes them by position.
     */
    private final LinearLayout tabStrip;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            SlidingTabLayout.this.selectTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setHorizontalScrollBarEnabled(false);
        // The titles share the full width when they fit.
        this.setFillViewport(true);
        this.tabStrip = new LinearLayout(context);
        this.tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(this.tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one title a page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        if(this.viewPager != null) {
            // Detaching from the previous pager stops its page changes from selecting titles in
            // the new strip.
            this.viewPager.removeOnPageChangeListener(this.pageListener);
        }

        this.viewPager = pager;
        this.tabStrip.removeAllViews();
        if(pager == null) {
            return;
        }

        pager.addOnPageChangeListener(this.pageListener);
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gives an empty strip but still keeps the listener.
        int count = adapter == null ? 0 : adapter.getCount();
        // 12 dp in pixels, e.g. 24 px at a density of 2.0, used on all four sides of each title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
        for(int i = 0; i < count; ++i) {
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            TextView title = new TextView(this.getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setAllCaps(true);
            title.setPadding(padding, padding, padding, padding);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the pager is changed here; the bold title follows through
                    // onPageSelected, which the pager fires when its item changes.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT with weight 1 lets titles share spare width equally when they fit,
            // while long titles make the strip wider than the view and scrollable.
            this.tabStrip.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }

        // The pager does not report its starting page to a new listener, so the first selection is
        // applied here directly.
        this.selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for(int i = 0; i < this.tabStrip.getChildCount(); ++i) {
            TextView title = (TextView) this.tabStrip.getChildAt(i);
            boolean selected = i == position;
            title.setSelected(selected);
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }

        // getChildAt gives null for an index outside the strip, such as -1 or any position of an
        // empty strip, so no scroll happens then.
        View selectedTitle = this.tabStrip.getChildAt(position);
        if(selectedTitle != null) {
            // Scrolls so the title's centre meets this view's centre: a title at left 600 and
            // width 200 in a 1000-wide view gives 600 - 400 = 200. Before layout every value is 0,
            // so the target is 0.
            this.smoothScrollTo(selectedTitle.getLeft() - (this.getWidth() - selectedTitle.getWidth()) / 2, 0);
        }
    }
}
