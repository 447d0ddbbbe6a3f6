/*
 * Shows a feed of community events (new remedies, comments, likes and dislikes) and opens the
 * detail screen for a tapped entry. The host activity, cast to FragmentCallback when attached,
 * provides the server client and the shared app status. Once the activity exists, the fragment
 * requests the feed. The response hides the loading box and installs a list adapter over the
 * returned entries. Tapping an entry first copies each entry's remedy, in list order, into the app
 * status, so the tapped position picks out the same remedy on the detail screen.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.CommunityActivity;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.RemedyComment;
import com.calrozo.cureit.network.ServerClient;

import java.util.ArrayList;
import java.util.List;

public class CommunityFragment extends BaseFragment{
	
	private ListView listView;
	private ViewGroup loadingBox;
	/**
	 * Replaced by the server's list on a successful response; both the adapter and
	 * storeRemediesToAppStatus read it.
	 */
	private List<CommunityActivity> activities = new ArrayList<CommunityActivity>();
	private FragmentCallback callback;
	private CommunityListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
		View v=inflater.inflate(R.layout.community_screen, null);
		
		this.listView=(ListView)v.findViewById(R.id.list);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				storeRemediesToAppStatus();
				// The store must come first, because the detail screen reads the current remedies
				// and indexes them with this position.
				callback.showDetailsFragment(position);
			}
		});
		this.loadingBox=(ViewGroup)v.findViewById(R.id.loadingBox);
		return v;
	}
	
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement FragmentCallback; the
		// request in onActivityCreated and the item clicks depend on this callback.
		this.callback=(FragmentCallback)activity;
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState){
		super.onActivityCreated(saveInstanceState);
		
		this.callback.getServerClient().getCommunityActivity(new ServerClient.ServerResponseListener(){
			@Override
			public void onResponse(boolean success, Object result){
				// Hidden on success and failure alike, so a failed request leaves an empty list
				// without a loading indicator.
				loadingBox.setVisibility(View.GONE);
				// Once the screen has been left there is no activity to build the list for.
				if(success && result!=null && getActivity()!=null){
					 activities=(List<CommunityActivity>)result;
					 
					 adapter=new CommunityListAdapter();
					 listView.setAdapter(adapter);
				}	
			}
		});
	}
	
	private void storeRemediesToAppStatus(){
		ArrayList<Remedy> remedies = new ArrayList<Remedy>();
        // One remedy is added per entry, even when several entries refer to the same remedy, so
        // list positions and remedy indices stay aligned.
        for (CommunityActivity anActivity : this.activities) {
            remedies.add(anActivity.remedy);
        }
        this.callback.getAppStatus().setCurrentRemedies(remedies);
	}
	
	private class CommunityListAdapter extends ArrayAdapter<CommunityActivity>{
		public CommunityListAdapter(){
			// The resource id is -1 because getView inflates its own rows; the adapter is backed
			// by the activities list as it stands at construction.
			super(getActivity(),-1, activities);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Recycled rows are reused, so the fields below are set again for the new entry.
			if(convertView==null){
				convertView=LayoutInflater.from(getContext()).inflate(R.layout.activity_list_item,null);
			}
			CommunityActivity activity=getItem(position);
			
			ImageView img=(ImageView)convertView.findViewById(R.id.eventImg);
			img.setImageResource(getActivityImgResourceId(activity.event));
			
			TextView tv=(TextView)convertView.findViewById(R.id.remedyName);
			tv.setText(activity.remedy.Name);
			
			TextView detailView=(TextView)convertView.findViewById(R.id.ailmentName);
			// Only the first ailment is shown; with no ailments the label is hidden.
			if(activity.remedy.Ailments.size()>0){
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(activity.remedy.Ailments.get(0).Name);
			}else{
				detailView.setVisibility(View.GONE);
			}
			detailView=(TextView)convertView.findViewById(R.id.remedyDescription);
			if(activity.event==CommunityActivity.Event.NewRemedy){
				detailView.setText(activity.remedy.Description);
			}else if(activity.event==CommunityActivity.Event.Like ||
					activity.event==CommunityActivity.Event.Dislike){
				detailView.setText(activity.remedy.Description);
			}else if(activity.event==CommunityActivity.Event.Comment){
				String commentId=activity.commentId;
				// Cleared first, so a recycled row shows no text when none of the remedy's
				// comments has the entry's commentId.
				detailView.setText(null);
				for(RemedyComment comment:activity.remedy.Comments){
					if(comment.commentId.equals(commentId)){
						detailView.setText(comment.text);
						break;
					}
				}
			}
			
			detailView=(TextView)convertView.findViewById(R.id.userName);
			detailView.setText(activity.user.UserName);
			
			return convertView;
		}
	
		
		private int getActivityImgResourceId(CommunityActivity.Event event){
			// The value stays -1 for an event that none of the four cases matches.
			int imgResId=-1;
			switch(event){
				case NewRemedy:
					imgResId=R.drawable.leaf;
					break;
				case Comment:
					imgResId=R.drawable.activity_comment;
					break;
				case Like:
					imgResId=R.drawable.up;
					break;
				case Dislike:
					imgResId=R.drawable.down;
					break;
			}
			return imgResId;
		}
	}
}
