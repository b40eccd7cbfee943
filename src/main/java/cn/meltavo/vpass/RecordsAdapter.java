/*
 * Lists the activity's log records, reading the records array directly so the list follows
 * whatever the activity currently holds. A null array gives a count of 0, and getItem then returns
 * null.
 */
package cn.meltavo.vpass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.meltavo.vpass.vo.Logs;

final class RecordsAdapter extends BaseAdapter {
    final RecordsActivity activity;

    RecordsAdapter(RecordsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return this.activity.records != null ? this.activity.records.length : 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.records != null ? this.activity.records[position] : null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.recorditem, null);
        }

        Logs record = this.activity.records[position];
        TextView text = (TextView) view.findViewById(R.id.tv_messagebody);
        TextView time = (TextView) view.findViewById(R.id.tv_time);
        // Carriage returns are removed from the description, and the cleaned text is written back
        // into the record.
        record.description = record.description.replace("\r", "");
        text.setText(record.description);
        time.setText(record.time);
        return view;
    }
}
