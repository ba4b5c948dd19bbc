/* Stand-in for the com.shcandroid library (not served by any registry): a stack of ViewItems that shows the top one. */
package com.shcandroid.ui;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class NavbarCtrl extends FrameLayout {
	public interface IOnPop {
		public void onPop(ViewItem item);
	}

	private ArrayList<ViewItem> m_items = new ArrayList<ViewItem>();

	public NavbarCtrl(Context context) {
		super(context);
	}

	/** Shows item on top; onPop is called when it closes. The app passes no param, so none is kept. */
	public void pushItem(ViewItem item, Object param, IOnPop onPop) {
		if (!m_items.isEmpty())
			m_items.get(m_items.size() - 1).onStop();
		item.m_context = getContext();
		item.m_parent = this;
		item.m_onPop = onPop;
		m_items.add(item);
		item.onCreate();
		item.onStart();
		removeAllViews();
		addView(item.m_view);
	}

	/** Closes the top item and shows the one below; false when only the first item is left. */
	public boolean popItem() {
		if (m_items.size() < 2)
			return false;
		ViewItem item = m_items.remove(m_items.size() - 1);
		item.onStop();
		item.onDestory();
		ViewItem top = m_items.get(m_items.size() - 1);
		removeAllViews();
		addView(top.m_view);
		top.onStart();
		if (item.m_onPop != null)
			item.m_onPop.onPop(item);
		return true;
	}
}
