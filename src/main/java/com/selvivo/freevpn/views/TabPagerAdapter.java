/*
 * Adapts a list of tabs, each a title resource and a Fragment class, to a ViewPager by hosting one
 * framework Fragment per page. ViewPager calls instantiateItem and destroyItem during an update
 * and finishUpdate at its end. The first two share one lazily opened transaction, which
 * finishUpdate commits and executes, so the adds, attaches and detaches of one update land
 * together. Detached fragments stay in the FragmentManager under their tag and are attached again
 * when their page returns.
 */
package com.selvivo.freevpn.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of framework Fragments, one a tab, added to the pager through the FragmentManager. A page's
 * fragment is tagged by pager id and position, so one already added is reused.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final Context context;
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Read only when a fragment is created, so setArguments must come before a page's first
     * instantiateItem for those arguments to reach it.
     */
    private Bundle arguments;
    /**
     * Open from the first instantiate or destroy of a pager update until finishUpdate; null
     * otherwise.
     */
    private FragmentTransaction transaction;

    public TabPagerAdapter(FragmentManager fm, Context c) {
        this.fragmentManager = fm;
        this.context = c;
    }

    public void addTab(int titleResId, Class<? extends Fragment> cls) {
        this.tabs.add(new Tab(titleResId, cls));
        // Tells the pager the count changed, so a tab added later appears without replacing the
        // adapter.
        this.notifyDataSetChanged();
    }

    /**
     * Given to every tab fragment created after this call.
     */
    public void setArguments(Bundle args) {
        this.arguments = args;
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.context.getString(this.tabs.get(position).titleResId);
    }

    private static String makeTag(int containerId, int position) {
        // Pager id and position make the tag, e.g. pager id 42 and page 1 give a tag ending
        // ":42:1", so the same page finds its fragment again on its next visit.
        return "android:switcher:" + containerId + ":" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if(this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }

        String tag = makeTag(container.getId(), position);
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        // An existing fragment was only detached and keeps its state, so attaching it rebuilds its
        // view.
        if(fragment != null) {
            this.transaction.attach(fragment);
        } else {
            // Created by class name with the current arguments, which needs a public no-argument
            // constructor on the tab class.
            fragment = Fragment.instantiate(this.context, this.tabs.get(position).cls.getName(), this.arguments);
            this.transaction.add(container.getId(), fragment, tag);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }

        // Detaching keeps the fragment and its tag in the manager, so instantiateItem can find it
        // again.
        this.transaction.detach((Fragment) object);
    }

    /**
     * Commits the adds and detaches of this update and runs them at once.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if(this.transaction != null) {
            this.transaction.commitAllowingStateLoss();
            this.transaction = null;
            // Executing at once makes the new fragments' views exist before the pager next calls
            // isViewFromObject.
            this.fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's view, so this matches only after the transaction has run
        // and the fragment has created its view.
        return ((Fragment) object).getView() == view;
    }

    private static class Tab {
        final int titleResId;
        final Class<? extends Fragment> cls;

        Tab(int titleResId, Class<? extends Fragment> cls) {
            this.titleResId = titleResId;
            this.cls = cls;
        }
    }
}
