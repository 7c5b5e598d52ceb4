/*
 * Keeps the user's saved map views in memory and stores them as a JSON array in a private app
 * file. The constructor loads the file once. Every change rewrites the whole file: addView,
 * deleteView with commit, or a rename made elsewhere followed by saveViews. Each save first sorts
 * the list by name, so positions handed out by getItem can change after a save. Deleting a view
 * also removes its thumbnail image from the thumbnail folder.
 */
package com.dorvobex.vff;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyViews
{

	private static final String FILENAME = "my_views.json";

	/**
	 * Orders views by name with String.compareTo, so the sort is case-sensitive and every name
	 * must be non-null.
	 */
	private final Comparator<FavoriteView> cmp = (favoriteView, favoriteView1) -> favoriteView.name.compareTo(favoriteView1.name);

	private final ArrayList<FavoriteView> myViews = new ArrayList<>();

	private final Context ctx;

	/**
	 * Directory holding the thumbnail images; deleteView resolves each view's thumbname against
	 * it.
	 */
	private final File thumbDir;


	public MyViews(Context c)
	{
		ctx = c;
		thumbDir = new File(VFApp.VIEWS_THUMBS);
		loadViews();
	}

	private void loadViews()
	{
		final StringBuilder sb = new StringBuilder();

		// If the file cannot be opened, for example before anything was ever saved, the
		// IOException path returns and the list stays empty.
		try(FileInputStream is = ctx.openFileInput(FILENAME); Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8))
		{
			final char[] buffer = new char[512];
			int n;
			while((n = reader.read(buffer)) != -1)
			{
				sb.append(buffer, 0, n);
			}
		}
		catch(IOException ignored)
		{
			return;
		}

		try
		{
			final JSONArray inArray = new JSONArray(sb.toString());
			// If a later entry lacks a key or has the wrong type, the JSONException ends the loop,
			// but views read before it stay in the list.
			myViews.clear();
			JSONObject jsonObject;
			for(int i = 0, u = inArray.length(); i < u; i++)
			{
				jsonObject = inArray.getJSONObject(i);
				myViews.add(new FavoriteView(jsonObject.getString("name"), jsonObject.getString("thumbname"), jsonObject.getDouble("latMin"), jsonObject
						.getDouble("lonMin"), jsonObject.getDouble("latMax"), jsonObject.getDouble("lonMax"), jsonObject.getDouble("zoom"), jsonObject
						.getLong("scrollX"), jsonObject.getLong("scrollY")));
			}
		}
		catch(final JSONException e)
		{
			e.printStackTrace();
		}
	}

	void saveViews()
	{
		// Sorting before writing keeps the file in name order; callers must not keep positions
		// across this call.
		Collections.sort(myViews, cmp);

		int size = myViews.size();

		try
		{
			final JSONArray out = new JSONArray();
			JSONObject obj;
			FavoriteView tmp;
			for(int i = 0; i < size; i++)
			{
				tmp = myViews.get(i);
				obj = new JSONObject();

				obj.put("name", tmp.name);
				obj.put("thumbname", tmp.thumbname);
				obj.put("latMin", tmp.latMin);
				obj.put("lonMin", tmp.lonMin);
				obj.put("latMax", tmp.latMax);
				obj.put("lonMax", tmp.lonMax);
				obj.put("zoom", tmp.zoom);
				obj.put("scrollX", tmp.scrollX);
				obj.put("scrollY", tmp.scrollY);

				out.put(obj);
			}

			// MODE_PRIVATE replaces the previous contents, so the file always holds the full
			// current list.
			try(final FileOutputStream fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE))
			{
				fos.write(out.toString().getBytes());
			}
		}
		catch(final JSONException | IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The new view is appended and then moved to its alphabetical place by the save, e.g. adding
	 * "Alps" to ["Baltic"] gives ["Alps", "Baltic"] with the new view at position 0.
	 */
	void addView(String name, String thumbname, double latMin, double lonMin, double latMax, double lonMax, double z, long sx, long sy)
	{
		myViews.add(new FavoriteView(name, thumbname, latMin, lonMin, latMax, lonMax, z, sx, sy));
		saveViews();
	}

	public void deleteView(final int pos)
	{
		deleteView(pos, true);
	}

	/**
	 * Deletes a MyView from myViews and its thumbnail from the thumb folder
	 *
	 * @param pos    position
	 * @param commit commit yes/no
	 */
	void deleteView(final int pos, final boolean commit)
	{
		// Positions at or past the end are ignored, so a stale position deletes nothing.
		if(pos >= getSize())
			return;
		final FavoriteView tmp = myViews.get(pos);
		final File del = new File(thumbDir, tmp.thumbname);
		//noinspection ResultOfMethodCallIgnored
		del.delete();

		myViews.remove(pos);
		// Passing false lets a caller remove several views and write the file only once
		// afterwards.
		if(commit)
			saveViews();
	}

	@SuppressWarnings("unused")
	public int getSize()
	{
		return myViews.size();
	}

	@SuppressWarnings("WeakerAccess")
	final FavoriteView getItem(int i)
	{
		return myViews.get(i);
	}

	static class FavoriteView
	{

		long scrollX, scrollY;

		String name, thumbname;
		double latMin, lonMin, latMax, lonMax, zoom;

		FavoriteView(String n, String tn, double yMin, double xMin, double yMax, double xMax, double z, long sx, long sy)
		{
			name = n;
			thumbname = tn;
			latMin = yMin;
			lonMin = xMin;
			latMax = yMax;
			lonMax = xMax;
			zoom = z;
			scrollX = sx;
			scrollY = sy;
		}
	}
}
