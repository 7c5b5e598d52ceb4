/*
 * Shows the saved map views of the hosting BookmarksActivity as a list, each row with a thumbnail,
 * a name and the four bounding coordinates in degrees, minutes and seconds. Tapping a row sends
 * the view's centre and zoom back to MainActivity. A long tap or the edit menu item starts an
 * action mode, in which rows show rename buttons and delete checkboxes. The fragment works on the
 * activity's own MyViews instance, so changes made here are the ones the activity sees. Row
 * positions are the keys for marking, renaming and deleting, and each row's thumbnail loads in the
 * background.
 */
package com.dorvobex.vff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvobex.vff.activities.BookmarksActivity;
import com.dorvobex.vff.activities.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({ "WeakerAccess", "SameParameterValue" })
public class MyViewsFragment extends Fragment
{

	public static int cmd;

	private EfficientAdapter adapter;

	private BookmarksActivity bookmarksActivity;

	private String cache_dir;

	private ListView lstViews;

	private MyViews myViews;

	private MenuItem menuDelete;

	private TextView tvHint;

	private ActionMode mMode;

	// Screen width in dp, e.g. 1080 px at density 3 gives 360; at 320 dp or less, rows get a fixed
	// minimum thumbnail size.
	private int widthDpi;

	private float density;

	// True while the action mode is active; getView reads it to decide whether rows show the edit
	// controls.
	private boolean editMode = false;

	// Number of ticked checkboxes; the delete action is enabled only while this is above zero.
	private int checkedCount = 0;

	// Maps a row position to its checkbox state; unticked rows keep a false entry instead of being
	// removed, so deletion checks the value and not just the key.
	private final SparseBooleanArray markedForDeletion = new SparseBooleanArray();

	private boolean largeHint = false;

	public MyViewsFragment() { }

	/**
	 * Called when a long click occurs. Calls {@link #showActionMode()}
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener =
			(parent, view, position, id) -> {
				showActionMode();
				return true;
			};

	/**
	 * Called when a click occurs. Calls the intent of the MainActivity and returns to MainActivity
	 */
	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{

		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			final MyViews.FavoriteView tmp = myViews.getItem(position);
			if(tmp != null)
			{
				final Intent intent = new Intent(bookmarksActivity, MainActivity.class);
				// This always sets the show-view bit of the command, whatever cmd holds.
				intent.putExtra("VF_COMMAND", cmd | MainActivity.COMMAND_SHOW_VIEW);
				// The centre is the midpoint of the bounds, e.g. latMin 40 and latMax 50 give a
				// centre latitude of 45.
				intent.putExtra("CENTER_LAT", (tmp.latMin + tmp.latMax) / 2.);
				intent.putExtra("CENTER_LON", (tmp.lonMin + tmp.lonMax) / 2.);
				intent.putExtra("NEW_ZOOM", tmp.zoom);
				// navigateUpTo leaves this screen and delivers the intent to MainActivity as the
				// up target.
				NavUtils.navigateUpTo(bookmarksActivity, intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		final DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Width in dp; 720 dp or more, e.g. 1440 px at density 2, enlarges the hint text.
		largeHint = (metrics.widthPixels / metrics.density) >= 720f;

		widthDpi = (int) (metrics.widthPixels / metrics.density);
		density = metrics.density;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.favorite_views, container, false);

		lstViews = fl.findViewById(R.id.fav_views_lst);
		tvHint = fl.findViewById(R.id.fav_views_hint);

		if(largeHint)
			tvHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		return fl;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Everything below needs the hosting BookmarksActivity; if there is none, setup is skipped
		// and the list gets no adapter.
		bookmarksActivity = (BookmarksActivity) getActivity();

		if(bookmarksActivity == null)
			return;

		cache_dir = VFApp.VIEWS_THUMBS + '/';
		// Shares the activity's instance instead of loading a new one, so the list and the
		// activity stay in step.
		myViews = bookmarksActivity.myViews;

		adapter = new EfficientAdapter(lstViews.getContext());

		lstViews.setAdapter(adapter);
		lstViews.setOnItemClickListener(listener);
		lstViews.setOnItemLongClickListener(itemLongClickListener);

		// The hint is shown only when there are no saved views.
		tvHint.setVisibility(myViews.getSize() > 0 ? View.GONE : View.VISIBLE);

		setCountLbl();
	}

	@Override
	public void onPause()
	{
		// Ending the action mode here runs onDestroyActionMode, which leaves edit mode before the
		// fragment pauses.
		if(mMode != null)
			mMode.finish();
		super.onPause();
	}

	@SuppressWarnings("NonNullableMembersAvailable")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// When detached, no menu items are added and only the default handling runs.
		if(isDetached())
		{
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}

		inflater.inflate(R.menu.fav_views, menu);

		final MenuItem mi = menu.findItem(R.id.fav_views_menu_edit);
		if(mi != null)
		{
			// Edit is offered only when there is something to edit; at 640 dp or wider it moves
			// into the action bar if there is room.
			mi.setVisible(myViews.getSize() > 0);
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			if(dm.widthPixels / dm.density >= 640f)
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		switch(id)
		{
			case R.id.fav_views_menu_edit:
				showActionMode();
				return true;
			case R.id.fav_views_menu_help:
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.menu_help))
						.setMessage(getString(R.string.fav_views_hint))
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
				// Help falls through to the default handling after showing the dialog, while edit
				// reports the item as handled directly.
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showActionMode()
	{
		// checkedCount and the marks restart with each new action mode, and notifyDataSetChanged
		// rebinds all rows so the edit controls appear.
		mMode = bookmarksActivity.startSupportActionMode(new ActionModeMyViews());
		checkedCount = 0;
		markedForDeletion.clear();
		editMode = true;
		adapter.notifyDataSetChanged();
	}

	private void setCountLbl()
	{
		// Locale.US keeps the count in ASCII digits whatever the device locale.
		bookmarksActivity.setSubtitle(String.format(Locale.US, "views: %1$d", myViews.getSize()));
	}

	private final class ActionModeMyViews implements ActionMode.Callback
	{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// The id -2 is what onActionItemClicked matches to recognise the delete action; the
			// item starts disabled until a row is ticked.
			menuDelete = menu.add(Menu.NONE, -2, 0, R.string.menu_delete);
			menuDelete.setEnabled(false)
					  .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean res = false;
			int keyPos = 0;
			// positions shift down by the number of views already removed
			int deleted = 0;
			switch(item.getItemId())
			{
				case -2:
					res = true;
					// SparseBooleanArray keeps its keys in ascending order, so each earlier
					// deletion has moved later rows up by one, e.g. marked rows 1 and 3 are
					// removed as deleteView(1) and then deleteView(2).
					for(int i = 0; i < markedForDeletion.size(); i++)
					{
						keyPos = markedForDeletion.keyAt(i);
						if(markedForDeletion.get(keyPos))
						{
							myViews.deleteView(keyPos - deleted, false);
							deleted++;
						}
					}

					// The deletions above were made without saving; this single save writes the
					// result once.
					myViews.saveViews();
					markedForDeletion.clear();
					tvHint.setVisibility(myViews.getSize() > 0 ? View.GONE : View.VISIBLE);
					// Finishing the action mode triggers onDestroyActionMode, which leaves edit
					// mode and refreshes the list and the menu.
					mode.finish();
					setCountLbl();
			}
			return res;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework that the action menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			editMode = false;
			adapter.notifyDataSetChanged();
			// Rebuilds the options menu so the edit item's visibility matches the new count.
			bookmarksActivity.supportInvalidateOptionsMenu();
		}

	}

	private final class EfficientAdapter extends BaseAdapter
	{

		/**
		 * Row backgrounds alternate: even positions use the first drawable, odd positions the
		 * second.
		 */
		private final int[] colors = new int[2];

		private LayoutInflater mInflater;

		private boolean landscape;

		EfficientAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			// Orientation is read once, when the adapter is built. In landscape, rows keep their
			// info table in edit mode and the rename dialog does not force the keyboard open.
			landscape = context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
			colors[0] = R.drawable.list_item_light_even;
			colors[1] = R.drawable.list_item_light_odd;
		}

		/**
		 * The number of items in the list
		 *
		 * @return the number of views
		 * @see Adapter#getCount()
		 */
		public int getCount()
		{
			return myViews.getSize();
		}

		/**
		 * @param position the item position
		 * @return the object at the specified position from the underlying arrayList
		 * @see Adapter#getItem(int)
		 */
		public Object getItem(int position)
		{
			return myViews.getItem(position);
		}

		/**
		 * Since the data comes from a array just return the position as the id
		 *
		 * @param position the item position
		 * @return the item's id
		 * @see Adapter#getItemId(int)
		 */
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @param position    the item position
		 * @param convertView the convert view
		 * @param parent      the parent
		 * @return the item's view
		 * @see Adapter#getView(int, View, ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A ViewHolder keeps references to children views to avoid unneccessary calls to
			// findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
			// We only inflate a new View when the convertView supplied by ListView is null.
			if(convertView == null)
			{

				convertView = mInflater.inflate(R.layout.myviews_list_item, parent, false);

				// Creates a ViewHolder and store references to the item's views.
				holder = new ViewHolder();
				holder.viewName = convertView.findViewById(R.id.myviews_list_item_name);
				holder.info = convertView.findViewById(R.id.myviews_list_item_info);
				holder.viewSouth = convertView.findViewById(R.id.myviews_list_item_south);
				holder.viewWest = convertView.findViewById(R.id.myviews_list_item_west);
				holder.viewNorth = convertView.findViewById(R.id.myviews_list_item_north);
				holder.viewEast = convertView.findViewById(R.id.myviews_list_item_east);
				holder.thumbnail = convertView.findViewById(R.id.myviews_list_item_thumbnail);
				if(widthDpi <= 320)
				{
					holder.thumbnail.setMinimumWidth((int) (160f * density));
					// Dividing by 1.333 gives a 4:3 box, e.g. at density 2 the thumbnail is at
					// least 320 by 240 px.
					holder.thumbnail.setMinimumHeight((int) ((160f * density) / 1.33333333333));
				}
				holder.thumbnail.setBackgroundResource(android.R.color.darker_gray);

				holder.btnRename = convertView.findViewById(R.id.myviews_list_item_btn_rename);
				holder.btnRename.setOnClickListener(v -> {
					// The tag holds the row position from the last bind, because this view may
					// have been recycled for a different row.
					final int p = (Integer) v.getTag();
					final MyViews.FavoriteView tmp = myViews.getItem(p);
					EditText et = new EditText(getActivity());

					et.setText(tmp.name);
					et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

					final AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.myviews_listitem_rename))
							.setView(et)
							.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
								// The rename changes the shared object in place and then saves,
								// which re-sorts the list by name, so the row may move. The marks,
								// kept by position, follow their views to the new positions.
								final ArrayList<MyViews.FavoriteView> marked = new ArrayList<>();
								for(int i = 0; i < myViews.getSize(); i++)
									if(markedForDeletion.get(i))
										marked.add(myViews.getItem(i));
								tmp.name = et.getText().toString();
								myViews.saveViews();
								for(int i = 0; i < myViews.getSize(); i++)
									markedForDeletion.put(i, marked.contains(myViews.getItem(i)));
								adapter.notifyDataSetChanged();
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create();
					dialog.show();
					et.requestFocus();
					et.selectAll();
					if(!landscape)
					{
						Window window = dialog.getWindow();
						if(window != null)
							window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});

				holder.cbMark = convertView.findViewById(R.id.myviews_list_item_chk_delete);
				holder.cbMark.setOnClickListener(v -> {
					final CheckBox cb = (CheckBox) v;
					final int pos = (Integer) cb.getTag();
					final boolean checked = cb.isChecked();
					// Records the state under the row position; checkedCount follows each tick and
					// untick so the delete item reflects whether anything is selected.
					markedForDeletion.put(pos, checked);
					if(checked)
						checkedCount++;
					else
						checkedCount--;
					if(menuDelete != null)
						menuDelete.setEnabled(checkedCount > 0);
				});

				// Associate the holder with the view for later reuse.
				convertView.setTag(holder);
			}
			else
			{
				// Get the ViewHolder back to get fast access to the TextView and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// position & 1 is 0 for even rows and 1 for odd ones.
			convertView.setBackgroundResource(colors[position & 1]);

			if(editMode)
			{
				final boolean checked = markedForDeletion.get(position);
				holder.cbMark.setChecked(checked);
				// Tags are refreshed on every bind so the listeners read the position of the row
				// now shown, not the row the view was first created for.
				holder.cbMark.setTag(position); //NOSONAR
				holder.btnRename.setTag(position); //NOSONAR
				if(!landscape)
					holder.info.setVisibility(View.GONE);
				holder.btnRename.setVisibility(View.VISIBLE);
				holder.cbMark.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.info.setVisibility(View.VISIBLE);
				holder.btnRename.setVisibility(View.GONE);
				holder.cbMark.setVisibility(View.GONE);
			}

			// Bind the data efficiently with the holder.
			final MyViews.FavoriteView tmp = (MyViews.FavoriteView) getItem(position);

			holder.viewName.setText(tmp.name);

			// Converts decimal degrees to degrees, minutes and seconds, e.g. -12.5 gives
			// hemisphere S, 12 degrees and 30.0 minutes, hence 30 minutes and 0.0 seconds, shown
			// as " 12°30´00.0″ S".
			String hem = tmp.latMin < 0 ? "S" : "N";
			double coord = Math.abs(tmp.latMin);
			int degrees = (int) coord;
			float minutes = (float) ((coord - degrees) * 60d);
			int wholeMinutes = (int) minutes;
			String val = String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s", degrees, '\u00b0', wholeMinutes,
									   '\u00b4', (minutes - wholeMinutes) * 60f, '\u2033', hem);
			holder.viewSouth.setText(val);

			hem = tmp.lonMin < 0 ? "W" : "E";
			coord = Math.abs(tmp.lonMin);
			degrees = (int) coord;
			minutes = (float) ((coord - degrees) * 60d);
			wholeMinutes = (int) minutes;
			val = String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s", degrees, '\u00b0', wholeMinutes,
								'\u00b4', (minutes - wholeMinutes) * 60f, '\u2033', hem);
			holder.viewWest.setText(val);

			hem = tmp.latMax < 0 ? "S" : "N";
			coord = Math.abs(tmp.latMax);
			degrees = (int) coord;
			minutes = (float) ((coord - degrees) * 60d);
			wholeMinutes = (int) minutes;
			val = String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s", degrees, '\u00b0', wholeMinutes,
								'\u00b4', (minutes - wholeMinutes) * 60f, '\u2033', hem);
			holder.viewNorth.setText(val);

			hem = tmp.lonMax < 0 ? "W" : "E";
			coord = Math.abs(tmp.lonMax);
			degrees = (int) coord;
			minutes = (float) ((coord - degrees) * 60d);
			wholeMinutes = (int) minutes;
			val = String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s", degrees, '\u00b0', wholeMinutes,
								'\u00b4', (minutes - wholeMinutes) * 60f, '\u2033', hem);
			holder.viewEast.setText(val);

			// Each bind starts a new background load for this row's thumbnail file.
			new ThumbLoader(holder.thumbnail, cache_dir + tmp.thumbname);

			return convertView;
		}

		final class ViewHolder
		{

			TextView viewName, viewWest, viewSouth, viewEast, viewNorth;

			ImageView thumbnail;

			Button btnRename;

			CheckBox cbMark;
			TableLayout info;

			ViewHolder() { }
		}

	}

	private static final class ThumbLoader extends AsyncTask<Object, Object, Bitmap>
	{
		/**
		 * A weak reference, so a pending load does not keep a removed row's image view alive; the
		 * result is dropped if the view is gone.
		 */
		private WeakReference<ImageView> imageViewRef;
		private final String thumbPath;

		/**
		 * The task starts itself in the constructor, so creating a ThumbLoader is enough to load
		 * the image.
		 */
		ThumbLoader(ImageView iv, String path)
		{
			imageViewRef = new WeakReference<>(iv);
			thumbPath = path;
			//noinspection deprecation
			this.execute();
		}

		protected Bitmap doInBackground(Object... params)
		{
			// decodeFile returns null when the file is missing or cannot be decoded, and that null
			// then clears the row's image.
			return BitmapFactory.decodeFile(thumbPath);
		}

		protected void onPostExecute(Bitmap b)
		{
			final ImageView iv = imageViewRef.get();
			if(iv != null)
				iv.setImageBitmap(b);
		}
	}

}
