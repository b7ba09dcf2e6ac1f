/*
 * Adapter that binds ShareItem entries to share_list_item rows, reusing recycled rows through a
 * ViewHolder kept in each row's tag.
 */
package com.solnofen.facion.gui.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnofen.facion.gui.R;

import java.util.List;

class ShareListAdapter extends ArrayAdapter {

    private final Activity activity;
    private final List items;

    public ShareListAdapter(final Activity activity, final List items) {
        super(activity, R.layout.share_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View resultView = view;
        // A holder is created only when a row is inflated; recycled rows reuse the tag they
        // already carry.
        if (resultView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            resultView = inflater.inflate(R.layout.share_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.label = (TextView) resultView.findViewById(R.id.textView);
            viewHolder.icon = (ImageView) resultView.findViewById(R.id.imageView);
            resultView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) resultView.getTag();
        final ShareItem item = (ShareItem) items.get(position);
        holder.label.setText(item.label);
        holder.icon.setImageDrawable(item.icon);
        // Overwritten on every bind so a recycled row never keeps the target of the item it showed
        // before; ShareItemClickListener reads this field.
        holder.info = item.info;

        return resultView;
    }
}
