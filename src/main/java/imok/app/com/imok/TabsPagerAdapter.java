/*
 * Supplies the six tabs of a pager: indices 0 to 5 map to the message, Anjos, alert, useful-phone,
 * safe-place and preference fragments. Only the message tab receives the constructor's messageId,
 * as a "messageId" argument.
 */
package imok.app.com.imok;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	
	private int messageId;

	public TabsPagerAdapter (FragmentManager fm, int messageId) {
		super(fm);
		
		this.messageId = messageId;
	}

	@Override
	public Fragment getItem(int index) {
		
		Fragment fragment;
		
		switch (index) {
		case 0:
			Bundle extra = new Bundle();
			extra.putInt("messageId", messageId);
			fragment = new MensagensFragment();
			fragment.setArguments(extra);
			break;
		case 1:
			fragment = new AnjosFragment();
			break;
		case 2:
			fragment = new AlertasFragment();
			break;
		case 3:
			fragment = new UsefulPhones();
			break;
		case 4:
			fragment = new SafeplacesFragment();
			break;
		case 5:
			fragment = new PreferencesFragment();
			break;
		default:
			// Indices outside 0–5 yield null; getCount keeps the pager within that range.
			fragment = null;
			break;
		}		
		return fragment;
	}

	@Override
	public int getCount() {
		return 6;
	}

}
