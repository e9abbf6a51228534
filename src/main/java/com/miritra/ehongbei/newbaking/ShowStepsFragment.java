/*
 * Lists the steps of one baking record in a sliding list and sends taps to the step screens.
 * newInstance stores the baking id in the arguments. onActivityCreated reads that id, finds the
 * list view in the host activity and creates the database helper, so all three are ready before
 * onStart queries this baking's steps and binds them through a SimpleCursorAdapter. Each row's
 * left slide menu has edit and delete buttons wired by ListViewBinder; delete asks for
 * confirmation, removes the row and its image file, then requeries the shared cursor so the list
 * refreshes.
 */
package com.miritra.ehongbei.newbaking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miritra.ehongbei.CONFIG;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.miritra.view.SlideListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 　显示步骤Fragment
 *
 * 显示与编辑过程步骤的Fragment
 *
 * @see ManageStepActivity
 * @see AddStepActivity
 */
public class ShowStepsFragment extends Fragment {
    /**
     * Id of the baking whose steps are listed; onStart uses it for the query and addStep uses it
     * for the new step.
     */
    private int bakingid;
    private SlideListView slideListView;
    /**
     * Created in initDatabase; onStart queries through it and the delete dialog deletes through
     * it.
     */
    private static NewBakingHelper newBakingHelper;
    /**
     * Cursor behind the list, owned by this fragment; it is closed at the next onStart and
     * requeried after a delete.
     */
    private Cursor stepCursor;

    /**
     * @param bakingid 烘焙ID
     * @return 新的ShowStepsFragment
     */
    public static ShowStepsFragment newInstance(int bakingid) {
        ShowStepsFragment fragment = new ShowStepsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // onActivityCreated reads the id back with this same key, so the two strings must match.
        args.putInt("com.miritra.ehongbei.EDITING_BAKING_ID", bakingid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.newbaking_showstep, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 获取bakingid
        bakingid = getArguments().getInt("com.miritra.ehongbei.EDITING_BAKING_ID");

        initViews();

        initDatabase();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Load the steps of this baking and bind them to the list, closing the previous start's
        // cursor first.
        if (stepCursor != null) stepCursor.close();
        // The cursor must include an _id column, which SimpleCursorAdapter requires; that value
        // reaches the click listener as id.
        stepCursor = newBakingHelper.getBakingStepWithBakingId(bakingid);

        // Columns map to views by position: _id to layout_left, stepnum to text_title, img to
        // image_step and desc to text_desc. The _id pairing is how ListViewBinder gets each row's
        // step id.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.newbaking_showstep_listview_item,
                stepCursor,
                new String[]{"_id", "stepnum", "img", "desc"},
                new int[]{R.id.layout_left, R.id.text_title, R.id.image_step, R.id.text_desc},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // The binder handles only layout_left and returns false for the other views, so the
        // adapter binds them its default way: TextViews get text, and the ImageView gets the img
        // string as an image URI.
        adapter.setViewBinder(new ListViewBinder());

        //在onStart中初始化侧滑菜单
        slideListView.initSlideMode(SlideListView.MOD_LEFT, 160, 0);

        //适配器必须放到最后
        slideListView.setAdapter(adapter);

        slideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The toast shows the tapped row id and appears only in debug builds.
                if (CONFIG.DEBUG) Toast.makeText(getActivity(), "点击" + id, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setClass(getActivity(), ManageStepActivity.class);
                // The adapter's row id is the step's _id, narrowed to int to match editStep, which
                // sends an int under the same key.
                intent.putExtra("com.miritra.ehongbei.EDITING_BAKING_STEP_ID", (int) id);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ShowStepsFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ShowStepsFragment");
    }


    private void initViews() {
        slideListView = (SlideListView) getActivity().findViewById(R.id.slidelistview_step);
    }

    private void initDatabase() {
        newBakingHelper = new NewBakingHelper(getActivity());
    }

    /**
     * 新增步骤
     */
    public void addStep() {
        Intent intent = new Intent(getActivity(), AddStepActivity.class);
        intent.putExtra("com.miritra.ehongbei.EDITING_BAKING_ID", bakingid);
        startActivity(intent);
    }

    /**
     * 编辑步骤
     * @param stepid 步骤ID
     */
    public void editStep(int stepid){
        Intent intent = new Intent(getActivity(), ManageStepActivity.class);
        intent.putExtra("com.miritra.ehongbei.EDITING_BAKING_STEP_ID", stepid);
        startActivity(intent);
    }

    /**
     * 删除步骤
     * @param stepid step ID
     * @param stepimguri step image uri
     */
    public void delStep(final int stepid, final String stepimguri){

        // Only the button labelled "删除" has a listener, so only it deletes; the other button just
        // closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle("删除")
                .setMessage("确定删除该步骤吗？")
                .setPositiveButton("取消", null)
                .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row is deleted first and the image file after it; delImg's
                        // result is ignored.
                        newBakingHelper.delBakingStepWithStepid(stepid);
                        delImg(stepimguri);

                        Toast.makeText(getActivity(), R.string.del_success, Toast.LENGTH_SHORT).show();

                        //重新加载listview
                        stepCursor.requery();
                    }
                }).show();

    }

    /**
     * 删除步骤imageview的图片
     * @param stepimguri 步骤图片uri
     * @return if删除成功return true, otherwise false
     */
    private Boolean delImg(String stepimguri){
        // The result stays false when the URI is null, and no file is touched.
        Boolean result = false;

        if(stepimguri != null){
            Uri imgUri = Uri.parse(stepimguri);
            File imgFile = new File(imgUri.getPath());

            Log.v("HONGBEIDASHI", stepimguri);
            result = imgFile.delete();
        }

        return result;
    }

    private class ListViewBinder implements SimpleCursorAdapter.ViewBinder{

        @Override
        public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
            // For layout_left the bound column is _id, so this value is the step id; for other
            // views it is read but not used.
            final int stepid = cursor.getInt(columnIndex);
            // The image URI is read by column name so that delete can remove this row's file.
            final String stepImgUri = cursor.getString(cursor.getColumnIndex("img"));

            switch (view.getId()) {
                case R.id.layout_left:
                    // These are the edit and delete panels inside the row's left slide menu.
                    RelativeLayout edit = (RelativeLayout) view.findViewById(R.id.edit);
                    RelativeLayout del = (RelativeLayout) view.findViewById(R.id.delete);

                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editStep(stepid);
                            // slideBack closes the open slide menu after the action starts.
                            slideListView.slideBack();
                        }
                    });
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delStep(stepid, stepImgUri);
                            slideListView.slideBack();
                        }
                    });

                    return true;

            }
            // Returning false hands every other view to the adapter's default binding.
            return false;
        }
    }
}
