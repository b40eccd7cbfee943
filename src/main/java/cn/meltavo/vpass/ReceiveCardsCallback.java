/*
 * Handles the response that delivers newly received cards. A non-empty result caches its templates
 * and converts passArray into a list. The list is then either parked or added at once, depending
 * on whether the card package is snapping. Guide visibility is updated and the loading dialog
 * hidden on every success, even for an empty result.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class ReceiveCardsCallback implements TaskCallback {
	final CardsActivity activity;
	
	ReceiveCardsCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(RequestParams result) {
        if (result != null && result.size() > 0) {
            CardsActivity.cacheTemplates(result);
            ArrayList list = new ArrayList();
            Object[] passArray = (Object[]) result.get("passArray");
            if (passArray != null) {
                CardsActivity.convertPasses(passArray, list);
            }
            // While cardsPackage is snapping, the list is stored in pendingList with bindPending
            // set instead of being added. The view then goes to the top menu if procArea is
            // visible, or back to the list otherwise.
            if (activity.cardsPackage.isSnapping()) {
                activity.pendingList = list;
                activity.pendingCode = null;
                activity.bindPending = true;
                if (activity.procArea.getVisibility() == View.VISIBLE) {
                    activity.showTopMenu(true);
                } else {
                    activity.resetToList();
                }
            } else {
                // A missing passArray still reaches here, as an empty list.
                activity.addClaimedCards(null,
                        list, true, false);
            }
        }
        activity.updateGuideVisibility();
        activity.loadingDialog.hide();
    }

	@Override
	public final void onFailure(String message) {
        activity.loadingDialog.hide();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

	@Override
	public final boolean isEnabled() {
        activity.loadingDialog.setMessage(activity.getResources().getText(R.string.prompt_receive_card));
        activity.loadingDialog.show();
        return true;
    }

}
