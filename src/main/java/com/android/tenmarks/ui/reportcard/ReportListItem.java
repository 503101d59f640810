package com.android.tenmarks.ui.reportcard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface class defining the types of rows there are
 * it requires a view to represent itself. 
 */
public interface ReportListItem {
	/**
	 * Return a distinct value from 0 to 3, within the adapter's getViewTypeCount.
	 */
	int getItemViewType();
	View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
