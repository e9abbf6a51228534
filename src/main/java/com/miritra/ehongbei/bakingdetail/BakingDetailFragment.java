/*
 * Shows one baking recipe's detail. It reads the recipe and member IDs from the fragment
 * arguments, fetches the recipe data on a background thread, and then fills a material grid, a
 * step list and a comment list from that data. It also writes a score into a view owned by the
 * host activity and shows a comment count that opens CommentActivity. onCreateView fixes the
 * order: arguments first, then view lookups, then the fetch, whose result is used only in
 * onPostExecute on the UI thread. Page start and end are reported to the analytics agent on resume
 * and pause.
 */
package com.miritra.ehongbei.bakingdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.ehongbei.R;
import com.miritra.ehongbei.adapter.BakingStepAdapter;
import com.miritra.ehongbei.adapter.CommentAdapter;
import com.miritra.ehongbei.adapter.MaterialAdapter;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.view.GridViewForScrollView;
import com.miritra.view.SlideListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The no-argument constructor is public, so the framework can re-create the fragment when its
 * activity is restored.
 */
public class BakingDetailFragment extends Fragment {
	/**
	 * Kept across onCreateView calls, so the layout is inflated only once and later calls reuse
	 * it.
	 */
	private View view;
	private ImageLoader imageLoader;
	private GridViewForScrollView material_gridView;
	private SlideListView step_listView;
	private ListView listView;
	private Activity mActivity;
	private MaterialAdapter mAdapter;
	private List<JSONObject> materialList;
	private BakingStepAdapter sAdapter;
	private List<JSONObject> stepList;
	private CommentAdapter cAdapter;
	private List<JSONObject> commentList;
	private Bundle bundle;
	private String BakingID,ToMemID;
	private TextView txt_comment,txt_marks;
	private Map<String, Object> dataList;
	private String marks;
	
	//友盟统计
	private static final String UMENG_MOBCLICKAGENT_NAME = "BakingDetailFragment";
	public BakingDetailFragment(){}
	
	public static BakingDetailFragment newInstance(){
		return new BakingDetailFragment();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME);				
	}

	@Override
	public void onPause() {
		super.onPause();		
		//友盟统计
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME);   		 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {			
		if(view == null)
		{		
			view = inflater.inflate(R.layout.baking_detail_fragment,container,false);
		}
		
		// The order matters: the fetch needs BakingID from the arguments, and onPostExecute writes
		// into the views found by initView.
		initBundle();		
		initView(view);
		initData();			
		return view;
	}
	
	private void initBundle(){
		bundle = getArguments();
		// The arguments must carry "BakingID" and "MemID" strings.
		BakingID = bundle.getString("BakingID");
		ToMemID = bundle.getString("MemID");	
	}
	
	private void initData(){	
		BindDataToList();
	}


	private void initView(View view) {
		mActivity = getActivity();	
			
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();			
		}
		
		listView = (ListView)view.findViewById(R.id.list_comment);
		material_gridView = (GridViewForScrollView)view.findViewById(R.id.gridView_material);				      
        step_listView = (SlideListView)view.findViewById(R.id.slidelistview_step);           
        txt_comment = (TextView)view.findViewById(R.id.checkCommentCount);  
        // Looked up in the activity's view hierarchy, not the fragment's, so the score view must
        // exist in the host activity's layout.
        txt_marks = (TextView)mActivity.findViewById(R.id.txt_bake_Score);
	}

	private void setAdapter(Context context,
			final Map<String, Object> dataList) {	
		// Each adapter is created only on the first call, so later calls keep the lists taken from
		// the first response.
		if (mAdapter == null) {
			materialList = (List<JSONObject>)dataList.get("Material");				
			mAdapter = new MaterialAdapter(context, materialList);
		}
		material_gridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
		if (sAdapter == null) {
			stepList = (List<JSONObject>)dataList.get("Steps");				
			sAdapter = new BakingStepAdapter(context, stepList,imageLoader);
		}
		step_listView.setAdapter(sAdapter);
		sAdapter.notifyDataSetChanged();
		
		
		if (cAdapter == null) {
			commentList = (List<JSONObject>)dataList.get("CommentInfo");				
			cAdapter = new CommentAdapter(context, commentList,imageLoader,0);
		}		
		// Inflated on every call but attached below only when the comment list is empty.
		View footView = View.inflate(mActivity, R.layout.comment_list_footview, null);
		// The footer is shown only when there are no comments, and it is added only once, so a
		// rebuilt view does not get a second one.
		if((commentList==null||commentList.size()==0)&&listView.getFooterViewsCount()==0){
			listView.addFooterView(footView);
		}
		cAdapter.notifyDataSetChanged();
		listView.setAdapter(cAdapter);
	
		txt_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.setClass(mActivity, CommentActivity.class);
				// Passes the same arguments bundle on, so CommentActivity receives the BakingID
				// and MemID.
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});	
	}
	
	private void BindDataToList() {  
        new AsyncTask<Void, Void, Void>() {  
            @Override  
            protected Void doInBackground(Void... params) {                 	
            	// Assigned on the background thread and read in onPostExecute, which runs on the
            	// UI thread after this returns.
            	dataList = BakingAsyncHttpClient.GetBakingInfo(BakingID);
                return null;  
            }  
  
            @Override  
            protected void onPostExecute(Void result) {  
            	//设置蛋糕评分
            	marks=(String)dataList.get("Marks");
            	if(marks!=null){
	            	// Keeps at most three characters, e.g. "4.567" becomes "4.5", while "5" stays
	            	// "5" because the end index is capped at the length.
	            	marks=marks.substring(0, Math.min(3, marks.length())); 
	                txt_marks.setText(marks);
            	}
            	
            	setAdapter(mActivity,dataList);
            	int count=0;
            	// A missing count leaves 0; a present one is cast to Integer, so it must be stored
            	// as an Integer.
            	if(dataList.get("CommentCount")!=null)
            		count=(Integer)dataList.get("CommentCount");
            	txt_comment.setText("查看"+count +"条消息");
            	
            }  
  
        }.execute();  
    }  
	

	
}
