/*
 * Shows the materials of one recipe in a grid and lets the user add, edit or delete them. The
 * recipe id arrives through the arguments set by newInstance; each onStart loads a fresh material
 * cursor and binds name and dosage into grid items through a SimpleCursorAdapter. A long press
 * opens a menu whose chosen label picks delete or edit; those actions and addMaterial change the
 * table through NewBakingHelper and then requery the shared cursor so the grid refreshes. The
 * helper and grid must exist before onStart, which onActivityCreated arranges.
 */
package com.miritra.ehongbei.newbaking;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.miritra.MiritraSDK;
import com.miritra.ehongbei.CONFIG;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.miritra.view.GridViewForScrollView;
import com.umeng.analytics.MobclickAgent;

public class ShowMaterialFragment extends Fragment {

    private static NewBakingHelper newBakingHelper;
    final static int DEL_MATERIAL_HANDLER = 1;
    private int bakingid; //用来区分数据库中的记录
    /* 存储材料信息的数据库记录*/
    private Cursor materialCursor;
    /* 和视图相关*/
    private GridViewForScrollView gridView;
    /*增加材料的标志*/
    final static int ADD_MATERIAL_IDENTIFY = -1;


    /**
     * The id is stored in the arguments bundle so it is kept with the fragment; onActivityCreated
     * reads it back with the same key.
     */
    public static ShowMaterialFragment newInstance(int bakingid){
        ShowMaterialFragment fragment = new ShowMaterialFragment();
        Bundle bundle = new Bundle();
        // Fragment传递参数
        bundle.putInt("com.miritra.ehongbei.EDITING_BAKING_ID", bakingid);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.newbaking_showmaterial, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* 取出bakingid*/
        bakingid = getArguments().getInt("com.miritra.ehongbei.EDITING_BAKING_ID");
        // The grid is looked up through the activity, so the fragment view must already be
        // attached, which holds by onActivityCreated.
        initViews();
        initDatabase();

    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh cursor is loaded on every start. SimpleCursorAdapter needs it to contain a
        // BaseColumns._ID column. The previous start's cursor is closed first.
        if (materialCursor != null) materialCursor.close();
        // The fragment owns this cursor: delete, edit and add call requery on it instead of
        // creating a new one.
        materialCursor = newBakingHelper.getBakingMaterialWithBakingid(bakingid);
        CursorAdapter cursorAdapter =  new SimpleCursorAdapter(  //创建适配器
                getActivity(),
                R.layout.newbaking_showmaterial_listview_item,
                //Cursor必须包含名为BaseColumns._ID的列
                materialCursor,
                //要将上面取出的值绑定到Listview Item中的TextView组件上
                //对应关系如下：
                new String[]{"name","dosage"},
                new int[]{R.id.textview_name,R.id.edittext_name},
                //构造函数：
                //public SimpleCursorAdapter (Context context, int layout, Cursor c, String[] from, int[] to, int flags)
                //context :应用程序环境
                //layout：Listview Item的布局文件ID
                //c：Cursor
                //from：Cursor中的列名
                //to：Cursor中各个列对应到装载到TextView组件中
                //flags：标志位。FLAG_REGISTER_CONTENT_OBSERVER表示创建一个
                //ContentObserver，并通过它去观察Cursor的改变
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        gridView.setAdapter(cursorAdapter);
        gridView.setOnItemLongClickListener(  //为Listview注册一个长按事件
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1,
                                                   int position,
                                                   long id
                    ) {
                        Log.v("HONGBEIDASHI", "position:" + position);
                        Log.v("HONGBEIDASHI", "id:" + id);
                        // The adapter reports the row's _id as id; it is narrowed to int to serve
                        // as the material key.
                        final Integer itemid = (int) id;
                        new AlertDialog.Builder(getActivity())
                                .setTitle("对Item进行操作")
                                .setItems(R.array.newbakng_material, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] items = getResources().getStringArray(R.array.newbakng_material);
                                        // The chosen label is only toasted when CONFIG.DEBUG is
                                        // on.
                                        if (CONFIG.DEBUG) Toast.makeText(getActivity(), items[which], Toast.LENGTH_LONG).show();
                                        // The action is picked by comparing the tapped label with
                                        // fixed strings; any other label in the array falls
                                        // through and does nothing.
                                        switch (items[which]) {
                                            case "删除":
                                                delAlertDialog(itemid);
                                                break;
                                            case "编辑":
                                                editMaterial(itemid);
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        return true; //表示事件已经被处理了
                    }
                }
        );
    }

    //友盟统计
    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart("ShowMaterialFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ShowMaterialFragment");
    }

    /*初始化视图*/
    private void initViews(){
        // The id is searched in the whole activity window, which includes this fragment's inflated
        // view once attached.
        gridView = (GridViewForScrollView) getActivity().findViewById(R.id.gridView_material);
    }

    /*初始化数据库*/
    private void initDatabase(){
        // Assigns the static helper field, so each new fragment replaces the instance shared by
        // all of them.
        newBakingHelper = new NewBakingHelper(getActivity());
    }

    void delAlertDialog(final Integer itemid){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确认删除吗？");
        builder.setTitle("删除提示");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by the material row id taken from the long-pressed item.
                newBakingHelper.delBakingMaterialWithId(itemid);
                // requery reloads the same cursor in place, and the adapter's content observer
                // then redraws the grid.
                materialCursor.requery();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();

    }
    void editMaterial(final Integer itemid){
        LayoutInflater  inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.newbaking_showmaterial_edit_item,
                (ViewGroup)getActivity().findViewById(R.id.dialog));
        final EditText nameEditText = (EditText) layout.findViewById(R.id.edittext_name);
        final EditText dosageEditText = (EditText) layout.findViewById(R.id.edittext_dosage);
        try {
            // Current values are loaded before the dialog opens, both to prefill the fields and to
            // compare against when OK is pressed.
            final Cursor savedMaterialCursor = newBakingHelper.getBakingMaterialWithId(itemid);
            // With no matching row, getString throws and the catch below ends the method without
            // showing the dialog.
            savedMaterialCursor.moveToFirst();
            final String savedNameString = savedMaterialCursor.getString(savedMaterialCursor.getColumnIndex("name"));
            final String savedDosageString = savedMaterialCursor.getString(savedMaterialCursor.getColumnIndex("dosage"));
            // The cursor is closed at once; the captured strings are all the dialog needs.
            savedMaterialCursor.close();
            nameEditText.setText(savedNameString);
            dosageEditText.setText(savedDosageString);
            new AlertDialog.Builder(getActivity())
                    .setTitle("编辑食材")
                    .setView(layout)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String nameString = nameEditText.getText().toString();
                            String dosageString = dosageEditText.getText().toString();
                            /*若有项被修改，则更新表*/
                            if(!MiritraSDK.equalStringIgnoreNull(savedNameString, nameString) ||
                                    !MiritraSDK.equalStringIgnoreNull(savedDosageString, dosageString)
                                    ) {
                                ContentValues contentValues = new ContentValues();
                                // The row to update is chosen by the _id value inside the
                                // ContentValues.
                                contentValues.put(BaseColumns._ID, itemid);
                                contentValues.put("name", nameString);
                                contentValues.put("dosage", dosageString);
                                newBakingHelper.updateBakingMaterial(contentValues);
                            }
                            // The cursor is requeried whether or not any field changed.
                            materialCursor.requery();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addMaterial(){

        LayoutInflater  inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.newbaking_showmaterial_edit_item,
               (ViewGroup)getActivity().findViewById(R.id.dialog));

        final EditText nameEditText = (EditText) layout.findViewById(R.id.edittext_name);
        final EditText dosageEditText = (EditText) layout.findViewById(R.id.edittext_dosage);

        try {
                new AlertDialog.Builder(getActivity())
                        .setTitle("增加食材")
                        .setView(layout)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String nameString = nameEditText.getText().toString();
                                String dosageString = dosageEditText.getText().toString();
                                // getText().toString() gives an empty string for an empty field,
                                // so empty input still inserts a row with empty name or dosage.
                                if(nameString != null && dosageString != null) {
                                    ContentValues contentValues = new ContentValues();
                                    // bakingid links the new material to the recipe this fragment
                                    // shows.
                                    contentValues.put("bakingid", bakingid);
                                    contentValues.put("name", nameString);
                                    contentValues.put("dosage", dosageString);
                                    newBakingHelper.insertBakingMaterial(contentValues);
                                }
                                // Requerying makes the inserted row appear in the grid through the
                                // adapter's observer.
                                materialCursor.requery();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }catch(Exception e){
                e.printStackTrace();
            }
    }
}
