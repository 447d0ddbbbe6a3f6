/*
 * Pages through the remedies held in the app status, one RemedyDetailFragment per page, starting
 * at the position given to newInstance. The prev and next buttons and swiping all move
 * currentItemPos. Each page change updates the title and the button states, and reinitialises the
 * ads with the selected remedy's GUID. As the pages' DetailsListener, the fragment copies vote,
 * favourite and comment changes onto the matching remedies by GUID. Vote and comment changes are
 * also written back to the app status.
 */
package com.calrozo.cureit.fragments;

import ads.AdsManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Remedy;
import com.adwhirl.AdWhirlLayout;

import java.util.List;

public class DetailFragment extends BaseFragment implements AdWhirlLayout.AdWhirlInterface, RemedyDetailFragment.DetailsListener{
	
	/**
	 * Index into remedies; it is set by newInstance, by the buttons and by onPageSelected.
	 */
	private int currentItemPos;
	private ViewPager pager;
	private List<Remedy> remedies;
	private DetailsAdapter adapter;
	private FragmentCallback callback;
	private TextView txtName;
	private Button btnPrev, btnNext;
	private AdsManager adsManager;
	
	public static DetailFragment newInstance(int currentItemPos){
		DetailFragment instance=new DetailFragment();
		instance.currentItemPos=currentItemPos;
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
		View v=inflater.inflate(R.layout.detail_screen,null);
		
		this.txtName=(TextView)v.findViewById(R.id.name);
		this.btnPrev=(Button)v.findViewById(R.id.prev);
		this.btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The field changes before paging, and onPageSelected then sets it to the same
				// value. updateNavButtonsVisibility disables this button at position 0, which
				// keeps the index from going negative.
				pager.setCurrentItem(--currentItemPos);
			}
		});
        this.btnNext=(Button)v.findViewById(R.id.next);
        this.btnNext.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		pager.setCurrentItem(++currentItemPos);
        	}
        });
		
		this.pager=(ViewPager)v.findViewById(R.id.pager);
		
		
		return v;
	}
	
	@Override
	public void onDestroyView(){
		// Ads are released before the view is torn down; adsManager is created in
		// onActivityCreated.
		this.adsManager.cleanup();
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState){
		super.onActivityCreated(saveInstanceState);
		
		this.callback=(FragmentCallback)getActivity();		
		
		// Filled by the screen that opened this one, for example CommunityFragment's item click.
		// The list must hold currentItemPos, because get(currentItemPos) is called directly below.
		this.remedies=this.callback.getAppStatus().getCurrentRemedies();
		
		this.adsManager=new AdsManager(getActivity(), callback.getServerClient(),getView().findViewById(R.id.adsContainer));
		
		this.adsManager.init(this.remedies.get(currentItemPos).RemedyGUID);
		
		this.adapter=new DetailsAdapter();
		this.pager.setAdapter(adapter);
		this.pager.setOffscreenPageLimit(0);
		// The pager jumps to the starting page before the listener is attached, so onPageSelected
		// does not repeat the ads init above.
		this.pager.setCurrentItem(this.currentItemPos);
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			
			@Override
			public void onPageSelected(int position){
				currentItemPos=position;
				updateNavButtonsVisibility();
				
				adsManager.init(remedies.get(position).RemedyGUID);
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state){}
		});
		
		updateName();
		updateNavButtonsVisibility();
	}
	
	private void updateNavButtonsVisibility(){
		// Example: with 5 remedies, position 0 disables prev and position 4 disables next; with a
		// single remedy both are disabled.
		this.btnPrev.setEnabled(this.currentItemPos!=0);
		this.btnNext.setEnabled(this.currentItemPos!=this.remedies.size()-1);
		updateName();
	}
	
	private void updateName(){
		this.txtName.setText(remedies.get(currentItemPos).Name);
	}
	
	@Override
	public void adWhirlGeneric(){
		
	}
	
	@Override
	public void onRemedyVote(Remedy r){
		for(Remedy aRemedy:this.remedies){
			// Matching is by GUID, so every copy of the same remedy in the list is updated.
			if(aRemedy.RemedyGUID.equals(r.RemedyGUID)){
				aRemedy.NoOfLikes=r.NoOfLikes;
				aRemedy.NoOfDislikes=r.NoOfDislikes;
			}
		}
		this.callback.getAppStatus().setCurrentRemedies(this.remedies);
	}
	
	@Override
	public void onFavRemedy(Remedy r, boolean fav){
		for(Remedy aRemedy:this.remedies){
			if(aRemedy.RemedyGUID.equals(r.RemedyGUID)){
				// Only the flag in this list changes; the list is not stored back to the app
				// status here.
				aRemedy.IsFavorite=fav;
			}
		}
	}
	
	@Override
	public void onComment(Remedy r){
		for(Remedy aRemedy:this.remedies){
			if(aRemedy.RemedyGUID.equals(r.RemedyGUID)){
				aRemedy.NoOfComments++;
			}
		}
		this.callback.getAppStatus().setCurrentRemedies(this.remedies);
	}
	
	private class DetailsAdapter extends FragmentStatePagerAdapter{
		
		public DetailsAdapter(){
			// The child fragment manager is used because the pager lives inside this fragment. The
			// state adapter destroys page fragments that move out of range and keeps only their
			// saved state.
			super(getChildFragmentManager());
		}
		
		@Override
		public Fragment getItem(int position) {
			return RemedyDetailFragment.newInstance(callback.getAppStatus(),callback.getServerClient(),remedies.get(position));
		}
		
		@Override
		public int getCount() {
			return remedies.size();
		}
		 
		@Override
		public CharSequence getPageTitle(int position) {
			return remedies.get(position).Name;
		}
	}
}
