/*
 * Caches one profile row's image and label views, so recycled rows skip findViewById.
 */
package com.solnofen.facion.gui.history;

import android.widget.ImageView;
import android.widget.TextView;

class ProfileViewHolder {

	public ImageView icon;
	public TextView label;
	final ProfileListAdapter adapter;

	ProfileViewHolder(ProfileListAdapter adapter) {
		this.adapter = adapter;
	}
}
