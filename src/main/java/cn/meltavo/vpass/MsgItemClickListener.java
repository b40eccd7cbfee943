/*
 * Routes a tap on a message row by message type: type 3 returns its pass id to the caller and
 * closes the list, type 5 opens the detail screen, and other types are marked read in place.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.meltavo.vpass.vo.Message;

final class MsgItemClickListener implements AdapterView.OnItemClickListener {
    final MsgsActivity activity;

    MsgItemClickListener(MsgsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
        Message msg = (Message) this.activity.messages.get(position);

        if (msg.type == 3) {
            // A type 3 message without a passId does nothing. With one, the id goes back as the
            // "selectCard" extra with RESULT_OK, and the message is reported read through
            // updateMessageStatus.
            if (msg.passId != null) {
                Intent intent = new Intent();
                intent.putExtra("selectCard", msg.passId);
                this.activity.setResult(Activity.RESULT_OK, intent);
                this.activity.finish();
                this.activity.overridePendingTransition(R.anim.close_enter_right, R.anim.close_exit_right);
                MsgsActivity.updateMessageStatus(this.activity, new String[]{msg.id});
            }
        } else if (msg.type == 5) {
            Intent intent = new Intent(this.activity, MsgDetailActivity.class);
            // The tapped position is kept in pendingIndex, and the whole Message travels as a
            // Parcelable under the same "selectCard" key that type 3 uses for a plain id.
            this.activity.pendingIndex = position;
            intent.putExtra("selectCard", (android.os.Parcelable) msg);
            this.activity.startActivityForResult(intent, 0);
            this.activity.overridePendingTransition(R.anim.open_enter_left, R.anim.open_exit_left);
        } else {
            // Other types only clear the "new" badge locally and mark the
            // message read.
            if (msg.status == 0) {
                view.findViewById(R.id.iv_new).setVisibility(View.INVISIBLE);
                msg.status = 1;
                MsgsActivity.updateMessageStatus(this.activity, new String[]{msg.id});
            }
        }
    }
}
