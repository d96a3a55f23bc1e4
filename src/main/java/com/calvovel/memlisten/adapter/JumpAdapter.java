/*
 * Supplies the three tabs of a pager, one fragment per position in the same order as the titles
 * array. Each fragment is built on its first request and kept in a field, so later requests for
 * that position get the same instance. The first two fragments get the book path that JumpActivity
 * holds when they are created.
 */
package com.calvovel.memlisten.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calvovel.memlisten.JumpActivity;
import com.calvovel.memlisten.fragment.CataFragment;
import com.calvovel.memlisten.fragment.MarkFragment;
import com.calvovel.memlisten.fragment.PageFragment;

public class JumpAdapter extends FragmentPagerAdapter {

    /**
     * Tab labels. The array length sets the page count, and each index matches a case in getItem.
     */
    private final String[] titles = { "目录", "书签", "位置"};
    private MarkFragment bookMarkFragment = null;
    private CataFragment catalogueFragment = null;
    /**
     * Unlike the other two, this field is public, so code holding the adapter can reach the
     * position tab once getItem has made it.
     */
    public PageFragment pageFragment = null;
    public JumpAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];

    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment ;
        switch (position) {
            case 0:
                if ( catalogueFragment == null) {
                    catalogueFragment = CataFragment.newInstance(JumpActivity.getBookpath_intent());
                }
                fragment = catalogueFragment;
                break;
            case 1:
                if (bookMarkFragment == null) {
                    bookMarkFragment = MarkFragment.newInstance(JumpActivity.getBookpath_intent());
                }
                fragment = bookMarkFragment;
                break;
            case 2:
                if (pageFragment == null) {
                    pageFragment = PageFragment.newInstance();
                }
                fragment = pageFragment;
                break;
            default:
                // getCount returns 3, which keeps the pager's positions within 0 to 2.
                fragment = null;
        }
        return fragment;
    }
}
