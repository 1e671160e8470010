package com.lormetix.coincollectionmanager;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter keeping fragment states, flagging the primary fragment
 * with setMenuVisibility(true) and all others with setMenuVisibility(false)
 *
 */
public abstract class TabFragmentStateAdapter extends PagerAdapter {

    /**
     * Slot i holds the fragment for page i, or null; the list is padded with nulls as needed.
     */
    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentPrimary = null;

    TabFragmentStateAdapter(FragmentManager fm) {
        super();
        fragmentManager = fm;
    }

    /**
     * Get item at specified position (getter)
     *
     * @param position required
     * @return Fragment
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        // Nothing to do here
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing to do.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // One transaction collects all adds and removals until finishUpdate.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = this.getItem(position);
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // New fragments start out flagged as not primary
        fragment.setMenuVisibility(false);
        fragments.set(position, fragment);

        currentTransaction.add(container.getId(), fragment);
        // No need to explicitly commit this transaction, finishUpdate takes care of it.

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Clearing the slot makes a later instantiateItem for this position build a new fragment
        // through getItem.
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        // Identity comparison. The previous primary gets setMenuVisibility(false) before the new one gets setMenuVisibility(true),
        // so at most one held fragment is flagged true.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
            }

            fragment.setMenuVisibility(true);
            currentPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Does nothing when no item was added or removed since the last call.
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Saves only fragments whose isAdded() is true, under "f" plus their position, for example "f2".
     * Returns null when no fragment qualifies.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = null;

        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);

            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }

                String key = "f" + i;

                fragmentManager.putFragment(state, key, f);
            }
        }

        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // A null state leaves the current list untouched. A key such as "f3" restores into slot 3
        // and pads lower slots with null. Keys that do not start with "f" are ignored.
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);

            Iterable<String> keys = bundle.keySet();
            fragments.clear();

            for (String key : keys) {
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager
                            .getFragment(bundle, key);

                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }

                        // Restored fragments start out flagged as not primary
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }
}
