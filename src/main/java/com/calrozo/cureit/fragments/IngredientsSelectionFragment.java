/*
 * Loads an ingredient list from a URL, shows it through IngredientsAdapter and passes the user's
 * selection to a listener. newInstance sets the server client, URL, app status and listener
 * directly on the instance. When the activity is created, the cached list is reused if the app
 * status says this URL was the last one loaded; otherwise the list is fetched. Both paths end in
 * onIngredientsAvailable, which installs a fresh adapter and records the URL. The find button
 * accepts between one and three checked ingredients.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.ui.Utils;

import java.util.ArrayList;
import java.util.List;

public class IngredientsSelectionFragment extends BaseFragment{
	private ServerClient serverClient;
	private ListView listView;
	private ViewGroup loadingBox;
	private IngredientsAdapter adapter;
	private String url;
	/**
	 * The same list object is handed to the adapter, so the check state set through the list is
	 * what getSelectedItems reads.
	 */
	private ArrayList<Ingredient> ingredients=new ArrayList<Ingredient>();
	private AppStatus appStatus;
	private IngredientsFragmentListener listener;
	private Button findButton;
	
	public interface IngredientsFragmentListener{
		void onIngredientsActivated();
		void onIngredientsSelected(List<Ingredient> selected);
	}
	
	public static IngredientsSelectionFragment newInstance(AppStatus appStatus, ServerClient client, String url, IngredientsFragmentListener listener){
		IngredientsSelectionFragment fragment=new IngredientsSelectionFragment();
		fragment.serverClient=client;
		fragment.url=url;
		fragment.appStatus=appStatus;
		fragment.listener=listener;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
		View v=inflater.inflate(R.layout.ingredients,null);
		
		this.listView=(ListView)v.findViewById(R.id.list);
		this.loadingBox=(ViewGroup)v.findViewById(R.id.loadingBox);
		this.findButton=(Button)v.findViewById(R.id.find);
		this.findButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ArrayList<Ingredient> selectedIngredients=getSelectedItems();
				// Example: none selected shows the not-enough message, four shows the too-many
				// message, and two are passed to the listener.
				if(selectedIngredients.size()<1){
					Utils.showMessageBox(getActivity(), R.string.search, R.string.not_enough_ingredients);
				}else if(selectedIngredients.size()>3){
					Utils.showMessageBox(getActivity(), R.string.search, R.string.too_many_ingredients);
				}else if(listener!=null){
					listener.onIngredientsSelected(selectedIngredients);
				}
			}
		});
		return v;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Requires a listener set through newInstance, since it is called here without a null
		// check.
		listener.onIngredientsActivated();
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState){
		super.onActivityCreated(saveInstanceState);
		// Reuse requires the app status to hold exactly this URL, meaning a load for it has
		// already finished.
		if(appStatus.getCurrentIngredientsUrl()!=null && appStatus.getCurrentIngredientsUrl().equals(this.url) &&
				this.ingredients!=null){
			onIngredientsAvailable(this.ingredients);
		}else{
			refresh(this.url);
		}
	}
	
	public void setUrl(String url){
		// A different URL empties the cached list. Nothing is fetched here; the next
		// onActivityCreated compares the URL with the app status and reloads if they differ.
		if(!this.url.equals(url)){
			this.ingredients.clear();
			this.url=url;
		}
	}
	
	private void refresh(String url){
		this.loadingBox.setVisibility(View.VISIBLE);
		this.serverClient.getIngredients(url,new ServerClient.ServerResponseListener(){
			@Override
			public void onResponse(boolean success, Object result){
				// Nothing to show once the screen has been left; a failure shows an empty list.
				if(getActivity()!=null)
					onIngredientsAvailable(success ? (List<Ingredient>)result : new ArrayList<Ingredient>());
			}
		});
	}
	
	private void onIngredientsAvailable(List<Ingredient> ingredients){
		this.loadingBox.setVisibility(View.GONE);

		// The result list is copied, but the selection flags still live on the same Ingredient
		// objects.
		this.ingredients=new ArrayList<Ingredient>(ingredients);
		this.adapter=new IngredientsAdapter(getActivity(), this.ingredients);
		
		this.listView.setAdapter(this.adapter);
		
		// Recorded after display, so a later onActivityCreated with the same URL reuses this list
		// without a request.
		this.appStatus.setCurrentIngredientsUrl(url);
	}
	
	private ArrayList<Ingredient> getSelectedItems(){
		ArrayList<Ingredient> selection=new ArrayList<Ingredient>();
		// Reads the full list, so ingredients that were checked and then hidden by a filter still
		// count.
		for(Ingredient ingredient:this.ingredients){
			if(ingredient.isSelected){
				selection.add(ingredient);
			}
		}
		return selection;
	}
	
	public IngredientsAdapter getListAdapter(){
		return (IngredientsAdapter)this.listView.getAdapter();
	}
}
