/*
 * Pages a caller-supplied fragment list by position. FragmentPagerAdapter calls getItem only when
 * the FragmentManager does not already hold that page's fragment, and it keeps the fragments it
 * creates in memory.
 */
package net.fenvofen.middleschool.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 下载管理页的页卡Adapter。Page i is fragments.get(i), so getItem(0) returns the same instance
 * that VideoDownloadAty keeps at index 0 of its list.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
