/*
 * Shows email address suggestions for an auto-complete field, keeping the full candidate list in
 * allItems and the currently visible matches in items. The adapter's Filter rebuilds items from
 * allItems by prefix match, and the widget then reads the new list through getCount, getItem and
 * getView. setAllItems only swaps the source list, so matches change on the next filtering run.
 */
package com.alibaba.aliedu.activity.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.util.ArrayList;
import java.util.List;

public class AccountAutoCompleteAdapter extends BaseAdapter implements
		Filterable {
	private Context context;
	private List<String> allItems;
	/**
	 * Starts empty so the dropdown shows nothing until the first filter run; publishResults can
	 * later replace it with null.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ItemFilter itemFilter;
	private String lastQuery;

	public AccountAutoCompleteAdapter(Context context, List<String> allItems) {
		this.context = context;
		this.allItems = allItems;
	}

	@Override
	public int getCount() {
		// Guards the null that publishResults stores when allItems was null, so the dropdown
		// reports zero rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        // Reuses the recycled row directly, which relies on the root of email_login_pop_item being
        // a TextView.
        TextView textView = (TextView) v;
        if (v == null) {
            textView = (TextView) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.email_login_pop_item, null);
            textView.setText(items.get(pos));
        } else {
            textView.setText(items.get(pos));
        }
        return textView;
    }

	@Override
	public Filter getFilter() {
		// Created lazily once and then reused, so every call hands the widget the same Filter
		// instance.
		if (itemFilter == null) {
            itemFilter = new ItemFilter();
		}
		return itemFilter;
	}

	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

				ArrayList<String> values = new ArrayList<String>();
				List<String> tempItems = allItems;
				if (allItems != null) {
					for (String item : allItems) {
						if (item.startsWith(constraint.toString())) {
							values.add(item);
						}
					}
					result.values = values;
					result.count = values.size();
				}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread, replacing items wholesale; a zero count invalidates the list
			// so the dropdown can close.
			items = (ArrayList<String>) (results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}

	}

	/**
	 * The new list is not filtered here; items keeps its old matches until the widget filters
	 * again.
	 */
	public void setAllItems(List<String> allItems) {
		this.allItems = allItems;
	} 
}
