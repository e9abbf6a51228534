/*
 * Shows a product image and four rating bars, and posts the chosen scores for one baking entry.
 * The image name and BakingID come from the launching Intent's extras, so initBundle must run
 * before init. Tapping the finish image copies each bar's rating into marks and calls postRating.
 * postRating sends the scores through BakingAsyncHttpClient.SetMark with this activity as the
 * callback, and both result callbacks do nothing.
 */
package com.miritra.ehongbei.bakingdetail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.loopj.android.http.RequestParams;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BakingRatingActivity extends Activity implements MiritraAsyncHttpClient.HttpPostUIupdate {

	private Bundle bakingInfo;
	private ImageView img_finish;
	private RatingBar rating_color,rating_style,rating_idea,rating_desc;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * One whole-number score per bar, in a fixed order (0 color, 1 style, 2 idea, 3 desc); the
	 * index is sent to the server as the score's Type.
	 */
	private int[] marks;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_baking_grade);

		MiritraSDK.beforeActivity(this);
		// Must come before init, because init reads bakingInfo to find the ProductImage name.
		initBundle();
		init();
	}
	
	public void onResume() {
		super.onResume();
		//umeng 的方法
		MobclickAgent.onPageStart("BakingRatingActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		//umeng 的方法
		MobclickAgent.onPageEnd("BakingRatingActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	//点返回键后回退到上一页面
	public void OnBack(View view) {
		finish();
	}

	
	public void InitFrontImg(String url){
		
		ImageView FrontImgView = (ImageView) findViewById(R.id.baking_FrontImg);
		
		final ProgressBar spinner = (ProgressBar) findViewById(R.id.baking_FrontImgloading);
		
		String completeurl;
		
		// A bare file name gets the image base path put in front, so "a.jpg" becomes the base path
		// plus "a.jpg". The test is contains, not startsWith, so a value holding the base path
		// anywhere is used unchanged.
		if(!url.contains("http://img.example/BakingImg/")){
			completeurl = "http://img.example/BakingImg/" +url;
		}else{
			completeurl =url;
		}

		// The spinner is hidden on failure as well as on completion, so it cannot stay visible
		// after a failed load.
		imageLoader.displayImage(completeurl, FrontImgView, Common.options, new SimpleImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}

		});
		
	}
	
	private void initBundle() {
		bakingInfo = this.getIntent().getExtras();
	}
	
	private void init() {
		marks = new int[4];
		img_finish = (ImageView)findViewById(R.id.rating_finish);
		rating_color = (RatingBar)findViewById(R.id.baking_color);
		rating_style = (RatingBar)findViewById(R.id.baking_style);
		rating_idea = (RatingBar)findViewById(R.id.baking_idea);
		rating_desc = (RatingBar)findViewById(R.id.baking_desc);
		
		img_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getRating returns a float and the cast truncates, so a bar showing 3.5 stars is
				// sent as 3.
				marks[0] = (int) rating_color.getRating();
				marks[1] = (int) rating_style.getRating();
				marks[2] = (int) rating_idea.getRating();
				marks[3] = (int) rating_desc.getRating();
				postRating();
			}
		});
		
		String frontImgUrl = bakingInfo.getString("ProductImage");
		InitFrontImg(frontImgUrl);
		
	}
	
	private void postRating() {
		RequestParams params = new RequestParams();
		params.put("BakingID", this.getIntent().getExtras().getString("BakingID"));
		List<Map<String, Integer>> listOfMaps = new ArrayList<Map<String,Integer>>();
		// Builds one map per score, so bars at 4, 3, 5 and 2 become [{Type 0, Mark 4}, {Type 1,
		// Mark 3}, {Type 2, Mark 5}, {Type 3, Mark 2}].
		for(int i=0;i<marks.length;i++) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("Type", i);
			map.put("Mark",marks[i]);
			listOfMaps.add(map);
		}
		
		params.put("Marks", listOfMaps); 
		// Request code 0; the reply arrives in afterPostSuccess or afterPostFailure, both empty,
		// so the screen stays open after posting.
		BakingAsyncHttpClient.SetMark(this, 0, params);
	}

	@Override
	public void afterPostSuccess(int requestCode, int statusCode,
			JSONObject response) {
		
	}

	@Override
	public void afterPostFailure(int requestCode, int statusCode,
			JSONObject response) {
		
	}

	@Override
	public Activity getContextActivity() {
		return this;
	}
	
	
}
