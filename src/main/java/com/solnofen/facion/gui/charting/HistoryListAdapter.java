/*
 * List adapter that shows each heart-rate reading as a row with its image, relative date, time,
 * count, range color and an adult or baby icon. Rows are inflated once and then reused, with their
 * child views cached in a ViewHolder stored as the row's tag. It also tracks one selected
 * position, where -1 means none, and callers read it back as a reading.
 */
package com.solnofen.facion.gui.charting;

import android.app.Activity;
import android.net.Uri;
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
import com.solnofen.facion.gui.history.VitalType;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * ArrayAdapter for the log of measurements.
 */
class HistoryListAdapter extends ArrayAdapter<Reading> {
    public HistoryListAdapter(HeartRateHistoryFragment fragment, Activity activity, List<Reading> data) {
        super(activity, R.layout.history_list_item, data);
        this.fragment = fragment;
        this.activity = activity;
        this.selectedPosition = -1;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * For -1 this returns null; any other position goes to getItem, so it must lie within the
     * current item count.
     */
    public Reading getSelectedRecord() {
        return selectedPosition == -1 ? null : getItem(selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // views are looked up once. Recycled rows reuse the holder from their tag.
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.history_list_item, null);
            holder = new ViewHolder(this);
            holder.imageView = (ImageView) view.findViewById(R.id.imageView);
            holder.dateView = (TextView) view.findViewById(R.id.dateView);
            holder.timeView = (TextView) view.findViewById(R.id.timeView);
            holder.heartbeatView = (TextView) view.findViewById(R.id.heartbeatView);
            holder.colorView = view.findViewById(R.id.colorView);
            holder.humanImageView = (ImageView) view.findViewById(R.id.humanImageView);
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final Reading item = getItem(position);
        // The reading's value is taken as seconds and converted to milliseconds in long
        // arithmetic; for example, 90 becomes 90000.
        final Date date = new Date(item.getValue() * 1000L);

        // The placeholder drawable is shown when no file is returned or the derived file does not
        // exist.
        final File path = FacionUtils.createImageFile(activity, VitalType.VITAL_TYPE_HEART, item.getValue());
        if (path != null && path.exists())
            holder.imageView.setImageURI(Uri.fromFile(path));
        else
            holder.imageView.setImageResource(R.drawable.screenshot);

        holder.dateView.setText(FacionUtils.formatRelativeDate(activity, date));
        holder.timeView.setText(SimpleDateFormat.getTimeInstance().format(date));
        holder.heartbeatView.setText(NumberFormat.getInstance().format(item.getCount()));
        holder.colorView.setBackgroundColor(FacionUtils.rangeColor(MeasureType.HeartRate, item.getHuman(), item.getCount()));
        // A Human value other than Adult or Baby throws AssertionError only when assertions are
        // enabled for the fragment class; otherwise the icon is left unchanged.
        if (item.getHuman() == Human.Adult)
            holder.humanImageView.setImageResource(R.drawable.ic_adult);
        else if (item.getHuman() == Human.Baby)
            holder.humanImageView.setImageResource(R.drawable.ic_baby);
        else if (!assertionsOff)
            throw new AssertionError();
        return view;
    }

    final HeartRateHistoryFragment fragment;
    private Activity activity;
    private int selectedPosition;

    // assertions follow the setting of the fragment class
    private static final boolean assertionsOff = !HeartRateHistoryFragment.class.desiredAssertionStatus();
}
