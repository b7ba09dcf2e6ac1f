/*
 * Shows each Profile in a list as an image and its name, reusing row views through a
 * ProfileViewHolder kept as the view's tag. Every item must be a Profile, because getView casts
 * each one.
 */
package com.solnofen.facion.gui.history;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.R;

import java.io.File;
import java.util.List;

public class ProfileListAdapter extends ArrayAdapter {

	private Activity activity;

	public ProfileListAdapter (Activity activity, List items) {
		super(activity, R.layout.profile_list_item, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ProfileViewHolder holder;

		// A null convertView means there is no recycled row, so a new one is inflated and its
		// child views are looked up once and cached in the holder.
		if (convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.profile_list_item, null);

			// setup view holder
			holder = new ProfileViewHolder(this);
			holder.icon = (ImageView) view.findViewById(R.id.imageView);
			holder.label = (TextView) view.findViewById(R.id.textView);

			view.setTag(holder);
		}
		else
		{
			holder = (ProfileViewHolder) view.getTag();
		}

		Profile profile = (Profile) this.getItem(position);

		// The image file is built from what HistoryDatabase.findTimestamp returns for this
		// profile. The icon is set in both branches because a recycled row still shows the
		// previous profile's image, and it falls back to the screenshot drawable when no file
		// exists.
		File imageFile = FacionUtils.createImageFile(activity, null, HistoryDatabase.getInstance().findTimestamp(profile.timestamp));
		if (imageFile != null && imageFile.exists()) holder.icon.setImageURI(Uri.fromFile(imageFile));
		else holder.icon.setImageResource(R.drawable.screenshot);

		holder.label.setText(profile.name);

		return view;
	}

}
