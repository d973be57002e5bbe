package com.quamefen.quamefen.Presentation.ui.news.viewpager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailFragment;

/**
 * The pages behind a post's three tabs: detail, comments and likes. NewDetailFragment holds the
 * post with its comment list and its likes, so each page is one, built with the post under "new".
 */
public class NewFragmentsAdapter extends FragmentPagerAdapter {

    private static final int PAGES = 3;

    private New mNew;

    public NewFragmentsAdapter(FragmentManager fm, New mNew) {
        super(fm);
        this.mNew = mNew;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putSerializable("new", mNew);
        NewDetailFragment fragment = new NewDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
