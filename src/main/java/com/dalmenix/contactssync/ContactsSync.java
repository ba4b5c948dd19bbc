/*
 * Launcher activity that puts a NavbarCtrl into the contentView layout and pushes the home view as
 * its first item; the back key pops pushed views before leaving the activity.
 */
package com.dalmenix.contactssync;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.shcandroid.ui.NavbarCtrl;

/**
 * The launcher activity: the home view on a NavbarCtrl
 */
public class ContactsSync extends Activity {
	private NavbarCtrl m_nav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		m_nav = new NavbarCtrl(this);
		((ViewGroup) findViewById(R.id.contentView)).addView(m_nav);
		m_nav.pushItem(new ViewHome(), null, null);
	}

	@Override
	public void onBackPressed() {
		// closes a pushed view first; on the home view it leaves as usual
		if (!m_nav.popItem())
			super.onBackPressed();
	}
}
