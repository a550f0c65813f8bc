/*
 * Builds one pager page per subcategory of a video category, picking a tablet page fragment or a
 * phone fragment from the is_tablet resource, which is read once in the constructor. On tablets
 * every page but the last is given 0.8 of the pager width, so part of the next page shows beside
 * it. The last page gets the full width, and the same factor is handed to the page fragment.
 */
package com.talnotor.vinson.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.ui.vod.VodWeekFragment;
import com.talnotor.vinson.ui.vod.VodWeekPageFragment;

import nl.sbs.sbs6.utopia.R;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private final boolean isTablet;

    private VideoCategory category;

    // Ids stay the same for this adapter's pages and differ from an earlier adapter's.
    private final long createdAt = System.currentTimeMillis();

    public CategoryPagerAdapter(FragmentManager fm, VideoCategory category) {
        super(fm);
        isTablet = VinsonApp.getInstance().getResources().getBoolean(R.bool.is_tablet);
        this.category = category;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    private Fragment getFragment(int position) {
        // With three subcategories, positions 0 and 1 get 0.8f and position 2 gets 1f, the same
        // values getPageWidth returns for them.
        return isTablet ? VodWeekPageFragment.newInstance(category.SubCategories.get(position), position == category.SubCategories.size() - 1 ? 1f : 0.8f) : VodWeekFragment.newInstance(category.SubCategories.get(position));
    }

    @Override
    public int getCount() {
        return category.SubCategories.size();
    }

    @Override
    public long getItemId(int position) {
        // Distinct positions give distinct ids, since each XORs a different value into createdAt;
        // position 0 returns createdAt unchanged.
        return position ^ createdAt;
    }

    @Override
    public float getPageWidth(int position) {
        // Phones always use full-width pages, whatever the position.
        return !isTablet ? 1 : (position == category.SubCategories.size() - 1 ? 1f : 0.8f);
    }

}
