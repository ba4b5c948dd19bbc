/* Stand-in for the com.shcandroid library (not served by any registry): one view of a NavbarCtrl's stack. */
package com.shcandroid.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewItem {
	protected Context m_context;
	protected ViewGroup m_parent;
	View m_view;
	NavbarCtrl.IOnPop m_onPop;
	private int m_resultCode = 0;

	protected abstract void onCreate();

	protected abstract void onStart();

	protected abstract void onStop();

	protected abstract void onDestory();

	protected void setContentView(int layoutId) {
		m_view = LayoutInflater.from(m_context).inflate(layoutId, m_parent, false);
	}

	protected View findViewById(int id) {
		return m_view.findViewById(id);
	}

	protected String getString(int id) {
		return m_context.getString(id);
	}

	public int getResultCode() {
		return m_resultCode;
	}

	protected void setResultCode(int resultCode) {
		m_resultCode = resultCode;
	}

	/** Closes this item, which is the top of its NavbarCtrl. */
	protected void close() {
		((NavbarCtrl) m_parent).popItem();
	}
}
