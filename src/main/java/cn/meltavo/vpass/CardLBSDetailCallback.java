/*
 * Loads the details of a location-based card into CardLBSDetailActivity. isEnabled shows the
 * dialog with a fetching message. On success, any layout is built into a Template, put into the
 * shared CardsActivity.templates map and saved to the cache; then any pass is built into a Card,
 * stored on cardPreview and bound to cardView.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Template;

final class CardLBSDetailCallback implements TaskCallback {
	final CardLBSDetailActivity cardLBSDetailActivity;

	CardLBSDetailCallback(CardLBSDetailActivity cardLBSDetailActivity) {
		this.cardLBSDetailActivity = cardLBSDetailActivity;
	}

	@Override
	public final void onSuccess(RequestParams params) {
		if (params != null) {
			RequestParams pass = (RequestParams) params.get("pass"),
					layout = (RequestParams) params.get("layout");
			// The layout is handled before the pass because buildCard is given
			// CardsActivity.templates, so a template from the same response is already in the map;
			// a template with an existing templateId replaces the old entry.
			if (layout != null) {
				Template template = PassApi.buildTemplate(layout);
				CardsActivity.templates.put(template.templateId, template);
				AppInitializer.save(CardsActivity.templateCacheId, CardsActivity.templates);
			}
			if (pass != null) {
				Card card = PassApi.buildCard(pass, CardsActivity.templates);
				this.cardLBSDetailActivity.cardPreview.card = card;
				this.cardLBSDetailActivity.cardView.bind(card, 0, false);
			}
		}
		this.cardLBSDetailActivity.progressDialog.hide();
	}

	@Override
	public final void onFailure(String message) {
		this.cardLBSDetailActivity.progressDialog.hide();
		Toast.makeText(this.cardLBSDetailActivity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final boolean isEnabled() {
		this.cardLBSDetailActivity.progressDialog.setMessage("正在获取信息...");
		this.cardLBSDetailActivity.progressDialog.show();
		return true;
	}
}
