/*
 * Shows ailments as list rows, each with a name, a remedy count and an optional subscription
 * checkbox, and filters them by name. A separate filtered list overrides the full list whenever it
 * holds items, so getItem, getFilteredItem and getCount all choose between the two lists. Checkbox
 * taps are passed to the listener instead of changing the row, and the row shows the new state
 * only after the data is rebound.
 */
package com.calrozo.cureit.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;

import java.util.ArrayList;
import java.util.Locale;

// Adapter used for ailments list
@SuppressLint("DefaultLocale") 
public class AilmentsAdapter extends ArrayAdapter<Ailment>{
	
	// Interface
	public interface AilmentsAdapterListener {
		void onAddAilmentFavorite(Ailment ailment);
	}
	
	// Field(s)
	private ArrayList<Ailment> ailments;
	/**
	 * An empty list stands for no filter: getItem and getCount then use the full list, which also
	 * happens when a search matches nothing.
	 */
	private ArrayList<Ailment> filteredAilments = new ArrayList<Ailment>();
	private AilmentsAdapterListener listener;
	private boolean showRss;
	
	public AilmentsAdapter(Context ctx, ArrayList<Ailment> ailments, AilmentsAdapterListener listener, boolean showRss) {
		// getView inflates its own row layout, so the resource id passed to the base class is
		// never used to build rows.
		super(ctx, -1, ailments);
		this.ailments = ailments;
		this.listener = listener;
		this.showRss = showRss;
	}
	
	public void setItems(ArrayList<Ailment> items) {
		ailments = items;
		// The old filter results hold items of the previous list, so they are dropped and
		// positions again index the new list directly.
		filteredAilments.clear();
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	// Callback
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		if (convertView == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.ailments_screen_list_item, null);
		} else {
			v = convertView;
		}
		
		final Ailment ailment = getItem(position);
		
		// Ailment name
		TextView name = (TextView)v.findViewById(R.id.name);
		name.setText(ailment.Name);
		
		// Number of remedies
		TextView counter = (TextView)v.findViewById(R.id.counter);
		counter.setText(String.valueOf(ailment.NoOfRemedies));
		
		// Rss checkbox
		final CheckBox rssBox = (CheckBox)v.findViewById(R.id.rss);
		rssBox.setVisibility(showRss ? View.VISIBLE : View.GONE);
		// A recycled row still carries the previous row's listener, so it is detached before
		// setChecked; otherwise binding the stored state would report a tap for another ailment.
		rssBox.setOnCheckedChangeListener(null);
		rssBox.setChecked(ailment.isSubscribed);
		rssBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				// The box is put back to unchecked with the listener detached, which avoids
				// re-entering this method. Its real state comes from isSubscribed when the list is
				// rebound after the listener's work.
				rssBox.setOnCheckedChangeListener(null);
				rssBox.setChecked(false);
				rssBox.setOnCheckedChangeListener(this);
				listener.onAddAilmentFavorite(ailment);
			}
		});
		
		return v;
	}
	
	// Getter(s)
	@Override public Ailment getItem(int position) {
		return filteredAilments.size() > 0 ? filteredAilments.get(position) : ailments.get(position); 
	}

	public Ailment getFilteredItem(int position) {
		// Unlike getItem, a position at or past the end of the filtered list reads the full list.
		// For example, with 2 matches position 3 returns the full list's fourth item instead of
		// throwing.
		return filteredAilments.size() > position ? filteredAilments.get(position) : ailments.get(position); 
	}
	
	@Override public int getCount() {
		return filteredAilments.size() > 0 ? filteredAilments.size() : ailments.size();
	}

	@Override
	public Filter getFilter() {
		// The framework runs performFiltering on a worker thread and publishResults on the UI
		// thread.
		return new Filter(){

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the filtered list with the matches built in performFiltering. This runs
				// on the UI thread that reads the list, so the list changes only there.
				filteredAilments = (ArrayList<Ailment>)results.values;
				notifyDataSetChanged();
			}

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				
				ArrayList<Ailment> tmpAilments = new ArrayList<Ailment>();
				for (Ailment ailment : ailments) {
					// This is a case-insensitive substring match: "head" matches "Headache" and
					// "Migraine headache". An empty constraint matches every name, so the filtered
					// list then equals the full list.
					if (ailment.Name.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US))) {
						tmpAilments.add(ailment);
					}
				}
				
				results.count = tmpAilments.size();
				results.values = tmpAilments;
				return results;
			}			
		};
	}
}
