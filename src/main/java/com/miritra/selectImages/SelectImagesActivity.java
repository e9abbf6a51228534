package com.miritra.selectImages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.quarevan.selectimages.bean.Photo;
import com.github.quarevan.selectimages.utils.Constan;
import com.miritra.Common;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to SELECT_PHOTO_MAX_SIZE of the device's pictures (DCIM and Pictures folders) and
 * returns them as an ArrayList of Photo under PHOTO_LIST. The photos passed in start selected.
 */
public class SelectImagesActivity extends Activity {

	private final List<Photo> photos = new ArrayList<Photo>();
	private final ArrayList<Photo> selected = new ArrayList<Photo>();
	private int maxSize;
	private Button doneButton;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxSize = getIntent().getIntExtra(Constan.SELECT_PHOTO_MAX_SIZE, Constan.MAX_SIZE);
		ArrayList<Photo> given = getIntent().getParcelableArrayListExtra(Constan.ARG_PHOTO_LIST);
		findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		for (Photo photo : photos) {
			if (given != null && selected.size() < maxSize && containsPath(given, photo.path)) {
				selected.add(photo);
			}
		}
		initView();
	}

	private void findPhotos(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				findPhotos(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				Photo photo = new Photo();
				photo.id = String.valueOf(photos.size());
				photo.path = file.getAbsolutePath();
				photo.text = file.getName();
				photos.add(photo);
			}
		}
	}

	private static boolean containsPath(List<Photo> list, String path) {
		for (Photo photo : list) {
			if (photo.path != null && photo.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private void initView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		doneButton = new Button(this);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putParcelableArrayListExtra(Constan.RES_PHOTO_LIST, selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(doneButton);

		final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object getItem(int position) {
				return photos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(SelectImagesActivity.this);
					imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				Photo photo = photos.get(position);
				// a selected picture gets a thick coloured frame
				boolean isSelected = selected.contains(photo);
				imageView.setPadding(isSelected ? 12 : 2, isSelected ? 12 : 2, isSelected ? 12 : 2, isSelected ? 12 : 2);
				imageView.setBackgroundColor(isSelected ? Color.rgb(0xE8, 0x5D, 0x24) : Color.WHITE);
				ImageLoader.getInstance().displayImage("file://" + photo.path, imageView, Common.options);
				return imageView;
			}
		};
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Photo photo = photos.get(position);
				if (selected.contains(photo)) {
					selected.remove(photo);
				} else if (selected.size() < maxSize) {
					selected.add(photo);
				} else {
					Toast.makeText(SelectImagesActivity.this, "最多选择" + maxSize + "张", Toast.LENGTH_SHORT).show();
				}
				updateSelection();
			}
		});
		root.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		updateSelection();
	}

	private void updateSelection() {
		doneButton.setText("完成(" + selected.size() + "/" + maxSize + ")");
		adapter.notifyDataSetChanged();
	}
}
