/*
 * Serves a fixed list of fragments to a ViewPager through FragmentPagerAdapter, and reads both the
 * page count and each page's content from that list.
 */
package at.obvenor.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentListAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentListAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		// The constructor copies the caller's fragment references into its own list, so later
		// additions to or removals from the caller's list do not change the pages.
		this.fragments.clear();
		this.fragments.addAll(fragments);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
