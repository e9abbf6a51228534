/*
 * A tab widget whose icon, label and background layout are inflated from ac_baking_detail_tab_cw,
 * with setters that change each of those parts.
 */
package com.miritra.ehongbei.customWidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.ehongbei.R;

public class BakingDetailTab  extends LinearLayout{
	public ImageView imageView;
	public TextView textView;
	public LinearLayout linearLayout;
	private Context context;
	/**
	 * Inflates nothing, so imageView, textView and linearLayout stay null and the setters cannot
	 * be used on a tab built this way.
	 */
	public BakingDetailTab(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Used when the tab is declared in XML. It inflates the layout into this view and keeps
	 * references to its three children.
	 */
	public BakingDetailTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater=(LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.ac_baking_detail_tab_cw, this);
		imageView = (ImageView)findViewById(R.id.tabImg);
		textView = (TextView)findViewById(R.id.tabText);
		linearLayout = (LinearLayout)findViewById(R.id.tabLinerLay);
		this.context = context;
	}
	
	public void setImageResource(int resource)
	{
		imageView.setImageResource(resource);
	}
	public void setLineLayOutBackground(int resource)
	{
		linearLayout.setBackgroundResource(resource);
	}
	
	public void setTextViewText(String text)
	{
		textView.setText(text);
	}
	
	/**
	 * resColor is a color resource id, resolved to a ColorStateList so that states such as pressed
	 * can show different colors; a null result leaves the text color unchanged.
	 */
	public void setTextViewColor(int resColor)
	{
		Resources resource =context.getResources();
		ColorStateList csl =resource.getColorStateList(resColor);  
        if (csl != null)  
        {  
        	textView.setTextColor(csl);
        } 
	}
	
	
	

}
