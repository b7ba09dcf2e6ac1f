package com.solnofen.facion.gui.charting;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.Human;
import com.solnofen.facion.gui.MeasureType;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.Reading;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * List adapter for breath-rate readings that also tracks one selected row, which the delete path
 * reads.
 */
class HistoryAdapter extends ArrayAdapter<Reading> {
    final BreathRateHistoryFragment fragment;
    private Activity activity;
    /**
     * -1 means no selection; getSelectedRecord then returns null.
     */
    private int selectedPosition;

    public HistoryAdapter(BreathRateHistoryFragment fragment, Activity activity, List<Reading> data) {
        super(activity, R.layout.history_list_item, data);
        this.fragment = fragment;
        this.activity = activity;
        selectedPosition = -1;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws rows so the change in selection is shown at once.
        notifyDataSetChanged();
    }

    public Reading getSelectedRecord() {
        return selectedPosition == -1 ? null : getItem(selectedPosition);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BreathRowViewHolder holder;
        // A row is inflated only when no recycled view is given. BreathRowViewHolder, stored in the
        // view's tag, caches the child lookups.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.history_list_item, null);
            holder = new BreathRowViewHolder(this);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
            holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
            holder.heartbeatView = (TextView) convertView.findViewById(R.id.heartbeatView);
            holder.colorView = convertView.findViewById(R.id.colorView);
            holder.humanImageView = (ImageView) convertView.findViewById(R.id.humanImageView);
            convertView.setTag(holder);
        }
        holder = (BreathRowViewHolder) convertView.getTag();

        final Reading rec = this.getItem(position);
        // The reading's value is treated as seconds since the epoch; the long literal keeps the
        // multiplication in long arithmetic. For example, 1,400,000,000 seconds becomes
        // 1,400,000,000,000 ms, which is past the int range.
        Date date = new Date(rec.getValue() * 1000L);

        // The same value locates the reading's image. DeleteBreathRateTask derives the file the same
        // way when deleting.
        File file = FacionUtils.createImageFile(activity, null, rec.getValue());

        // Falls back to a bundled image when no file was derived or it does not exist on disk.
        if (file != null && file.exists()) {
            holder.imageView.setImageURI(Uri.fromFile(file));
        } else {
            holder.imageView.setImageResource(R.drawable.screenshot);
        }

        // The date line is relative and the time line uses the default locale's time format.
        holder.dateView.setText(FacionUtils.formatRelativeDate(fragment.getActivity(), date));
        holder.timeView.setText(SimpleDateFormat.getTimeInstance().format(date));
        // The count is formatted with the locale's grouping and digits.
        holder.heartbeatView.setText(NumberFormat.getInstance().format(rec.getCount()));
        // The colour marks where the count falls in the breath-rate range for that kind of person.
        holder.colorView.setBackgroundColor(FacionUtils.rangeColor(MeasureType.BreathRate, rec.getHuman(), rec.getCount()));

        if (rec.getHuman() == Human.Adult) {
            holder.humanImageView.setImageResource(R.drawable.ic_adult);
        } else if (rec.getHuman() == Human.Baby) {
            holder.humanImageView.setImageResource(R.drawable.ic_baby);
        } else {
            assert false;
        }

        return convertView;
    }
}
