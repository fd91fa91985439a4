/*
 * Supplies the two equalizer tabs, basic and advanced, to the main pager and keeps references to
 * both fragments, so the activity can pass the effect switch and the service on to them.
 * References are captured both when getItem creates a fragment and when instantiateItem returns
 * one the fragment manager already holds.
 */
package com.melsalio.eq;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class MainTabAdapter extends FragmentPagerAdapter {

    /**
     * Holds two titles, so getCount is 2 and only positions 0 and 1 are requested.
     */
    private String[] tabTitles;

    private BasicEqFragment basicFragment;
    private AdvancedEqFragment advancedFragment;

    private FxService service;

    MainTabAdapter(FragmentManager fm, Activity activity, FxService service) {

        super(fm);
        this.service = service;

        tabTitles = new String[]{
                activity.getString(R.string.frag_basic_settings),
                activity.getString(R.string.frag_advanced_settings),
        };
    }

    /**
     * Both fragments must already have been created by getItem or instantiateItem before this is
     * called.
     */
    void screenOrientationChanged() {

        basicFragment.setService(service);
        advancedFragment.setService(service);
    }

    @Override
    public Fragment getItem(int position) {

        // Any position other than 0 or 1 returns null; getCount keeps the pager from asking for
        // one.
        Fragment fragment = null;

        switch (position) {
            case 0:
                basicFragment = new BasicEqFragment();
                basicFragment.setService(service);
                fragment = basicFragment;
                break;
            case 1:
                advancedFragment = new AdvancedEqFragment();
                advancedFragment.setService(service);
                fragment = advancedFragment;
                break;
        }

        return fragment;
    }

    /**
     * A fragment that the system restored comes back here without passing through getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment the fragment manager already holds when there is
        // one, and calls getItem only otherwise.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof BasicEqFragment) {
            basicFragment = (BasicEqFragment) fragment;
        } else if (fragment instanceof AdvancedEqFragment) {
            advancedFragment = (AdvancedEqFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {

        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * Needs both fragment references set, like screenOrientationChanged.
     */
    void switchUIEffects(boolean switchEffects) {

        advancedFragment.switchEffectsUI(switchEffects);
        basicFragment.switchEffects(switchEffects);
    }
}
