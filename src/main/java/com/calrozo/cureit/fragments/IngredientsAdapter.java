/*
 * Lists ingredients, each with a check box, and lets the user filter them by name. The adapter
 * keeps the full list it was given plus a filtered list. Count and item lookups use the filtered
 * list when it is non-empty and the full list otherwise. The filter builds its matches in the
 * background step and swaps them in and redraws in the UI-thread step. Checking a box or tapping a
 * name writes the selection onto the Ingredient object itself, so the caller sees it through the
 * list it passed in.
 */
package com.calrozo.cureit.fragments;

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
import com.calrozo.cureit.model.Ingredient;

import java.util.ArrayList;
import java.util.Locale;

public class IngredientsAdapter extends ArrayAdapter<Ingredient>{
	private ArrayList<Ingredient> ingredients;
	/**
	 * Empty means no filter applies. A filter that matches nothing also leaves it empty, so in
	 * that case every ingredient is shown.
	 */
	private ArrayList<Ingredient> filteredIngredients=new ArrayList<Ingredient>();
	
	public IngredientsAdapter(Context context, ArrayList<Ingredient> ingredients) {
		// The resource id is -1 because getView inflates its own rows. The base class holds no
		// items, which is why getCount and getItem are overridden.
		super(context, -1);
		this.ingredients=ingredients;
	}
	
	@Override
	public int getCount(){
		return this.filteredIngredients.size()>0?this.filteredIngredients.size():this.ingredients.size();
	}
	
	@Override
	public Ingredient getItem(int position){
		return this.filteredIngredients.size()>0?this.filteredIngredients.get(position):this.ingredients.get(position);
	}
	
	@Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering, the only place the filtered list changes.
                // The list is swapped before notifying so the redraw reads the new items.
                IngredientsAdapter.this.filteredIngredients=(ArrayList<Ingredient>) results.values;
                IngredientsAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Ingredient> tmpIngredients = new ArrayList<Ingredient>();
                for (Ingredient anIngredient : IngredientsAdapter.this.ingredients) {
                    // Case-insensitive substring match using US rules; for example, "GIN" matches
                    // "Ginger".
                    if (anIngredient.Name.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US))) {
                        tmpIngredients.add(anIngredient);
                    }
                }
                results.count = tmpIngredients.size();
                results.values = tmpIngredients;
                return results;
            }
        };
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView==null){
			 convertView=LayoutInflater.from(getContext()).inflate(R.layout.ingredients_list_item,null);
		}
		
		final Ingredient anIngredient = getItem(position);
		
	    final CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.check);
	    // The listener is replaced before setChecked. This way the state set for this row is
	    // written to this row's ingredient, not to the one the recycled view showed before.
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		anIngredient.isSelected=isChecked;
	    	}
	    });
	    checkBox.setChecked(anIngredient.isSelected);
	    
	    TextView nameView=(TextView)convertView.findViewById(R.id.name);
	    nameView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Flipping the box below fires the listener, which writes the same new value
				// again, so the flag and the box stay in step.
				anIngredient.isSelected=!anIngredient.isSelected;
				checkBox.setChecked(!checkBox.isChecked());
			}
	    });
	    nameView.setText(anIngredient.Name);
	    return convertView;
	}
}
