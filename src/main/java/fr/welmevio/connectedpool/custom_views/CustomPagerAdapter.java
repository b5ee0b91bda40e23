/*
 * Supplies the main screen's pager with four or five tab pages, each with a fragment, title and
 * icon chosen by position. The page count is set in the constructor and recomputed in
 * notifyDataSetChanged from whether the activity's connectedPool has a non-null getMPC(). When it
 * has one, position 3 becomes the MPC page and settings moves to position 4. getItem, getPageTitle
 * and getPageIcon repeat that same check, so all three agree with the count only when the check
 * answers as it did at the last recount.
 */
package fr.welmevio.connectedpool.custom_views;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.ConnectedPoolFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;
import fr.welmevio.connectedpool.fragments.ProtocolFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> addedFragments = new ArrayList<>();
	private MainActivity mActivity;

	private int mSize;

	public CustomPagerAdapter(MainActivity activity, FragmentManager fm, JSONObject obj) {
		super(fm);
		mActivity = activity;
		// Four base tabs are pool, indicators, diagnosis and settings, and a fifth is added when
		// an MPC exists. For example, a count of 5 puts the MPC page at 3 and settings at 4.
		mSize = 4;
		if (mActivity.connectedPool != null && mActivity.connectedPool.getMPC() != null)
			mSize++;
	}

	@Override
	public void notifyDataSetChanged() {
		// The count is recomputed before super so that the pager reads the new value when it asks
		// for pages again; otherwise a change in MPC presence would keep the old tab count.
		mSize = 4;
		if (mActivity.connectedPool != null && mActivity.connectedPool.getMPC() != null)
			mSize++;

		super.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;

		switch (position) {
			case 0 :
				fragment = ConnectedPoolFragment.getInstance();
				break;

			case 1 :
				fragment = IndicatorsFragment.getInstance();
				break;

			case 2 :
				fragment = ProtocolFragment.getInstance();
				break;

			// Position 3 is the last tab when there is no MPC (the account page) and the fourth of
			// five when there is one.
			case 3 :
				if (mActivity.connectedPool != null && mActivity.connectedPool.getMPC() != null)
					fragment = PoolProgrammingFragment.getInstance();
				else
					fragment = AccountFragment.getInstance();
				break;

			case 4 :
				fragment = AccountFragment.getInstance();
				break;

			// A position outside the cases above gets an empty placeholder fragment.
			default :
				fragment = new Fragment();
				break;
		}

		// Each fragment instance is recorded once, even when getItem hands back the same instance
		// again.
		if (!addedFragments.contains(fragment))
			addedFragments.add(fragment);

		return fragment;
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title;

		switch (position) {
			case 0 :
				title = mActivity.getResources().getString(R.string.myPool);
				break;

			case 1 :
				title = mActivity.getResources().getString(R.string.indicators);
				break;

			case 2 :
				title = mActivity.getResources().getString(R.string.diagnosis);
				break;

			case 3 :
				if (mActivity.connectedPool != null && mActivity.connectedPool.getMPC() != null)
					title = mActivity.getResources().getString(R.string.myMpc);
				else
					title = mActivity.getResources().getString(R.string.settings);
				break;

			case 4 :
				title = mActivity.getResources().getString(R.string.settings);
				break;

			default :
				// A position outside the known tabs gets an empty title.
				title = "";
				break;
		}

		return title;
	}

	public Drawable getPageIcon(int position) {
		Drawable icon;

		switch (position) {
			case 0 :
				icon = ContextCompat.getDrawable(mActivity, R.drawable.pool_picto);
				break;

			case 1 :
				icon = ContextCompat.getDrawable(mActivity, R.drawable.indicators_picto);
				break;

			case 2 :
				icon = ContextCompat.getDrawable(mActivity, R.drawable.diagnosis_picto);
				break;

			case 3 :
				if (mActivity.connectedPool != null && mActivity.connectedPool.getMPC() != null)
					icon = ContextCompat.getDrawable(mActivity, R.drawable.mpc_picto);
				else
					icon = ContextCompat.getDrawable(mActivity, R.drawable.settings_picto);
				break;

			case 4 :
				icon = ContextCompat.getDrawable(mActivity, R.drawable.settings_picto);
				break;

			default :
				// A position outside the known tabs gets no icon.
				icon = null;
				break;
		}

		return icon;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells FragmentStatePagerAdapter that no existing page keeps its place, so
		// every notifyDataSetChanged rebuilds all pages; this is how tab 3 switches between the
		// MPC and account fragments.
		return POSITION_NONE;
	}
}
