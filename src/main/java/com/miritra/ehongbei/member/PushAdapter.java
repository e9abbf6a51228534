/*
 * Binds push-message rows from a cursor to list items. SimpleCursorAdapter copies title and
 * content into two TextViews, and newView and bindView only set the title's fake-bold paint from
 * isread, where 0 means unread. The FLAG_REGISTER_CONTENT_OBSERVER flag registers a content
 * observer on the cursor.
 */
package com.miritra.ehongbei.member;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritra.ehongbei.R;

public class PushAdapter extends SimpleCursorAdapter {
	/**
	 * The cursor must supply _id, title, content and isread.
	 */
	PushAdapter(final Context context, final Cursor c){
		// Columns map in order: title fills my_message_title and content fills my_message_content.
		super(context, R.layout.mymessage_listview_item, c, new String[]{"title", "content"},
				new int[]{R.id.my_message_title, R.id.my_message_content}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        // getColumnIndex returns -1 if the cursor has no isread column, and getInt with that index
        // then fails.
        int isread = cursor.getInt(cursor.getColumnIndex("isread"));
        Log.v("HONGBEIDASHI", "isread:"+isread);
        // 未读消息标题加粗
        if(0 == isread){
        	TextView titleTextView = (TextView)view.findViewById(R.id.my_message_title);
        	titleTextView.getPaint().setFakeBoldText(true);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // A recycled row may have been either, so each bind sets the title bold only while unread.
        TextView titleTextView = (TextView)view.findViewById(R.id.my_message_title);
        titleTextView.getPaint().setFakeBoldText(0 == cursor.getInt(cursor.getColumnIndex("isread")));
    }

}
