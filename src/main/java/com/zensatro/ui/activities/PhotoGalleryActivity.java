/*
 * Shows a grid of photos and, on a tap, a full-screen pager dialog opened at the tapped photo. The
 * grid's ImageAdapter and the pager's MyPagerAdapter both read the same photos list, which is
 * handed together with the grid adapter to a RetrievePhotosTask on create and again on each
 * refresh. A null entry is treated as a photo not loaded yet: its grid cell keeps its progress
 * bar, the pager shows a centered progress bar, and each time the grid draws a loaded photo it
 * tells the pager to rebuild its waiting pages.
 */
package com.zensatro.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.tasks.RetrievePhotosTask;
import com.zensatro.ui.components.TouchImageView;

import java.util.ArrayList;

public class PhotoGalleryActivity extends AbstractMenuActivity {

	private ArrayList<Bitmap> photos;
	private ImageAdapter imageAdapter;
	private Dialog dialog;
	private MyPagerAdapter myPagerAdapter;
	private GridView gallery;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);
		initMenu();
		showHeaderImage();

		setTabTitle((TextView) findViewById(R.id.txtTitle), "photo_gallery");

		photos = new ArrayList<Bitmap>();
		// One dialog is built here and reused for every tap; onDestroy dismisses it so its window
		// does not outlive the activity.
		dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fullscreen_photo);
		viewPager = (ViewPager) dialog.findViewById(R.id.vpPhotos);
		myPagerAdapter = new MyPagerAdapter(this);
		imageAdapter = new ImageAdapter(this, R.layout.photo_gallery, ViewGroup.LayoutParams.MATCH_PARENT, photos);
		gallery = (GridView) findViewById(R.id.gridView);
		gallery.setAdapter(imageAdapter);
		viewPager.setAdapter(myPagerAdapter);

		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page is set before the dialog shows so it opens on the tapped photo; grid
				// positions equal list indexes, as getItemId returns the position.
				viewPager.setCurrentItem(position);
				dialog.show();
			}

		});

		getPhotos();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
	}

	public class ImageAdapter extends ArrayAdapter<Bitmap> {

		public ImageAdapter(Context context, int resource, int textViewResourceId, ArrayList<Bitmap> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is ignored, so no image or
			// progress state carries over from another position.
			View vg = getLayoutInflater().inflate(R.layout.photo_gallery, parent, false);
			ImageView iv = (ImageView) vg.findViewById(R.id.imgPhoto);
			Bitmap bitmap = getItem(position);
			if (bitmap != null) {
				iv.setImageBitmap(getItem(position));
				iv.setScaleType(ScaleType.FIT_XY);
				vg.findViewById(R.id.progressBar).setVisibility(View.GONE);
				// Makes the pager ask getItemPosition again, so pages still holding a progress
				// layout return POSITION_NONE and are rebuilt with the loaded bitmap.
				myPagerAdapter.notifyDataSetChanged();
			}

			return vg;
		}

	}

	private class MyPagerAdapter extends PagerAdapter {

		private final Context context;

		public MyPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {

			// position is below getCount, the list size.
			Bitmap bitmap = photos.get(position);
			View v = null;
			if (bitmap != null) {
				TouchImageView iv = new TouchImageView(context);
				v = iv;
				iv.setImageBitmap(bitmap);
				((ViewGroup) view).addView(iv);
			} else {
				// Photo not loaded yet: show a centered progress bar instead
				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER);
				v = layout;
				View progressBar = getLayoutInflater().inflate(R.layout.progress_bar, null);
				layout.addView(progressBar);
				((ViewGroup) view).addView(layout);
			}

			return v;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages still waiting for their photo are built again
			return object instanceof TouchImageView ? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity is enough here.
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager restarts from the current list.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	@Override
	public void doAfterRefresh(Object object) {
		// A refresh starts a new task on the same list and adapter instead of reusing the old
		// task.
		getPhotos();
	}

	private void getPhotos() {
		RetrievePhotosTask retrievePhotosTask = new RetrievePhotosTask(imageAdapter, photos, this);
		retrievePhotosTask.execute();
	}

	@Override
	public Object[] getRefreshParams() {
		return null;
	}

}
