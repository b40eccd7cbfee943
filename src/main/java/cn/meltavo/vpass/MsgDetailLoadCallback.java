/*
 * Fills the message detail screen from a loaded message. An optional layout becomes a template in
 * the shared template cache, an optional pass becomes the previewed card, and the status decides
 * whether the receive button can be used. A null result or a failure leaves the button disabled
 * and grey, and each outcome hides the progress dialog.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Template;

final class MsgDetailLoadCallback implements TaskCallback {
    final MsgDetailActivity activity;

    MsgDetailLoadCallback(MsgDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        if (result != null) {
            RequestParams cardParams = (RequestParams) result.get("pass");
            RequestParams layoutParams = (RequestParams) result.get("layout");
            if (layoutParams != null) {
                Template temp = PassApi.buildTemplate(layoutParams);
                // The template is stored, and the whole map persisted under templateCacheId,
                // before the card is built, so buildCard can find a layout that arrived in the
                // same response.
                CardsActivity.templates.put(temp.templateId, temp);
                AppInitializer.save(CardsActivity.templateCacheId, CardsActivity.templates);
            }
            if (cardParams != null) {
                Card card = PassApi.buildCard(cardParams, CardsActivity.templates);
                this.activity.cardPreview.card = card;
                this.activity.cardView.bind(card, 0, false);
            }
            // Status 0 keeps the button usable and white; 1 shows the claimed label, and any other
            // non-zero value, such as 2, shows the expired label, both disabled and grey.
            int status = result.getInt("status");
            if (status != 0) {
                this.activity.receiveButton.setEnabled(false);
                this.activity.receiveButton.setTextColor(Color.GRAY);
                String statusText = status == 1 ? "已领取" : "已过期";
                this.activity.receiveButton.setText(statusText);
            } else {
                this.activity.receiveButton.setEnabled(true);
                this.activity.receiveButton.setTextColor(Color.WHITE);
            }
        } else {
            this.activity.receiveButton.setEnabled(false);
            this.activity.receiveButton.setTextColor(Color.GRAY);
        }
        this.activity.progressDialog.hide();
    }

    @Override
    public final void onFailure(String message) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        this.activity.receiveButton.setEnabled(false);
        this.activity.receiveButton.setTextColor(Color.GRAY);
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.setMessage("正在获取信息...");
        this.activity.progressDialog.show();
        return true;
    }
}
