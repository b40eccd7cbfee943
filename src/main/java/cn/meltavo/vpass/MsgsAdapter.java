/*
 * Shows the activity's message list as rows, reading messages directly from the activity so
 * getCount and getView follow its current list. While binding a row it also records unread
 * messages in readMsgMap and strips carriage returns from the body in place.
 */
package cn.meltavo.vpass;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.meltavo.vpass.vo.Message;

final class MsgsAdapter extends BaseAdapter {
    final MsgsActivity activity;

    MsgsAdapter(MsgsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return this.activity.messages.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.messages.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.msgitem, null);
        }

        Message msg = (Message) this.activity.messages.get(position);
        // Each rendered unread row of any type but 5 adds its id and type to readMsgMap; rendering
        // the same row again overwrites the same key.
        if (msg.status == 0 && msg.type != 5) {
            this.activity.readMsgMap.put(msg.id, msg.type);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.iv_type);
        TextView text = (TextView) view.findViewById(R.id.tv_messagebody);
        TextView time = (TextView) view.findViewById(R.id.tv_time);

        // Types start at 1, so type 1 uses iconIds[0] and type 5 uses iconIds[4].
        icon.setImageResource(this.activity.iconIds[msg.type - 1]);
        msg.body = msg.body.replace("\r", "");
        text.setText(msg.body);
        time.setText(MsgsActivity.formatTime(msg.time));
        // Every visibility and line setting is reapplied on each call, because a recycled
        // convertView still carries the previous row's state.
        view.findViewById(R.id.iv_new).setVisibility(msg.status == 0 ? View.VISIBLE : View.INVISIBLE);
        if (msg.type == 5) {
            text.setLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            view.findViewById(R.id.iv_arrow).setVisibility(View.VISIBLE);
        } else {
            text.setMinLines(2);
            text.setEllipsize(null);
            view.findViewById(R.id.iv_arrow).setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
