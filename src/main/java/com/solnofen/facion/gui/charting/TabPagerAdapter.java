/*
 * Keeps action-bar tabs and ViewPager pages in step. Each added tab carries its TabInfo as a tag,
 * and the same object goes into the list. Selecting a tab therefore finds its page by reference,
 * and swiping to a page selects the tab at the same index. Pages are created from the stored class
 * name and arguments.
 */
package com.solnofen.facion.gui.charting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
    public TabPagerAdapter(SherlockFragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.actionBar = activity.getSupportActionBar();
        this.viewPager = pager;
        // Setting the page listener replaces any listener set on this pager earlier, and any set
        // later replaces this one.
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class clazz, Bundle args) {
        TabInfo info = new TabInfo(clazz, args);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        actionBar.addTab(tab);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // Builds a new fragment from the class name and arguments each time it is called;
        // FragmentPagerAdapter calls it only when no fragment for that position exists yet.
        return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < tabs.size(); i++) {
            // Comparing by identity works because the tab's tag is the same TabInfo object that
            // addTab put in the list.
            if (tabs.get(i) == tag)
                viewPager.setCurrentItem(i);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
}
