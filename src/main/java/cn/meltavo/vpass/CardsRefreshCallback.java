/*
 * Drives the refresh of the card list in CardsActivity. isEnabled stamps the update time and loads
 * cached cards; for a signed-out user it shows only the welcome card, ends the refresh and returns
 * false. onSuccess replaces the list with the server's passes, updates the message badge and
 * stores a new user token, while onFailure redraws the list it already holds. Both finish the
 * pull-to-refresh state only if cardsPackage has not already completed its refresh.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.util.DateFormatter;
import cn.meltavo.vpass.vo.Card;

import java.util.ArrayList;
import java.util.Date;

// 刷新数据
final class CardsRefreshCallback implements TaskCallback {
	final CardsActivity cardsActivity;

	CardsRefreshCallback(final CardsActivity cardsActivity) {
		this.cardsActivity = cardsActivity;
	}

	@Override
	public final void onSuccess(RequestParams params) {
		if (params != null) {
			RequestParams passList = (RequestParams) params.get("passList");
			// cacheTemplates receives the passList object, not the whole response, and runs before
			// the size check, so templates are cached even when no passes come back.
			CardsActivity.cacheTemplates(passList);
			// Only a non-empty list clears the cards and the cache. A size of 0 keeps what is
			// already shown; the message badge and the token are read either way.
			if (passList.getInt("size") > 0) {
				cardsActivity.newCardCount = 0;
				cardsActivity.cards.clear();
				AppInitializer.store.remove(cardsActivity.cardListCacheKey);
				AppInitializer.store.commit();
			}

			try {
				Object[] passArray = (Object[]) passList.get("passArray");
				if (passArray != null && passArray.length > 0) {
					// convertPasses appends to cards, which was cleared only if size was above 0;
					// the welcome card is then added at the end before the list is redrawn and
					// cached.
					CardsActivity.convertPasses(passArray, cardsActivity.cards);
					cardsActivity.cards.add(cardsActivity.welcomeCard);
					cardsActivity.refreshCardList();
					AppInitializer.save(
							cardsActivity.cardListCacheKey, cardsActivity.cards);
				}
				RequestParams newMessage = (RequestParams) params
						.get("newMessage");
				if (newMessage != null) {
					int messageCount = newMessage.getInt("count");
					if (messageCount > 0) {
						cardsActivity.msgCountView.setVisibility(View.VISIBLE);
						cardsActivity.msgCountView.setText(String.valueOf(messageCount));
					} else {
						cardsActivity.msgCountView.setVisibility(View.GONE);
					}
				}
				RequestParams userProfile = params.has("userProfile") ? (RequestParams) params.get("userProfile") : null;
				if (userProfile != null) {
					// The token is stored only when the profile holds a userToken entry; has() is
					// checked first, so a missing key gives null and the stored token is left
					// unchanged.
					byte[] bytes = userProfile.has("userToken") ? (byte[]) userProfile.get("userToken") : null;
					if (bytes != null) {
						UserPrefs.getInstance(cardsActivity);
						UserPrefs.setBytes("userToken", bytes);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// isRefreshDone keeps completion from running twice. This block also hides the loading
		// dialog, and if no scheme intent has been handled and procArea is not visible, it handles
		// the launching intent now that the list is loaded.
		if (!this.cardsActivity.cardsPackage.isRefreshDone()) {
			this.cardsActivity.cardsPackage.completeRefresh();
			this.cardsActivity.loadingDialog.hide();
			this.cardsActivity.pullCardsPackage.completeRefresh();
			if (!this.cardsActivity.intentHandled && cardsActivity.procArea.getVisibility() != View.VISIBLE) {
				this.cardsActivity.handleSchemeIntent(this.cardsActivity.getIntent());
			}
			cardsActivity.updateGuideVisibility();
		}
	}

	@Override
	public final void onFailure(String message) {
		this.cardsActivity.loadingDialog.hide();
		if (!this.cardsActivity.cardsPackage.isRefreshDone()) {
			// On failure the list is redrawn from whatever cards are held, such as those loaded
			// from the cache in isEnabled.
			this.cardsActivity.refreshCardList();
			this.cardsActivity.cardsPackage.completeRefresh();
			this.cardsActivity.pullCardsPackage.completeRefresh();
		}
		// A toast appears only when handleBindError does not take the error.
		if (!this.cardsActivity.handleBindError(message)) {
			this.cardsActivity.updateGuideVisibility();
			Toast.makeText(this.cardsActivity, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final boolean isEnabled() {
		cardsActivity.updateTimeView.setText(String.format("最近更新:%s", DateFormatter.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm")));

		// A cached list replaces cards only when it has at least one entry; a missing or empty
		// cache keeps the current list.
		ArrayList<Card> cards = AppInitializer.load(this.cardsActivity.cardListCacheKey);
		if(cards != null &&cards.size() > 0) {
			this.cardsActivity.cards = cards;
			this.cardsActivity.refreshCardList();
		}

		if (this.cardsActivity.cards == null) {
			cardsActivity.cards = new ArrayList<>();
		}
		// With no user, cards is cleared, so the size check that follows holds and the welcome
		// card becomes the only card, which is also saved to the cache.
		if (UserPrefs.getInstance(this.cardsActivity).getUser() == null) {
			cardsActivity.cards.clear();
			if (this.cardsActivity.cards.size() == 0) {
				cardsActivity.cards.add(this.cardsActivity.welcomeCard);
				AppInitializer.save(
						this.cardsActivity.cardListCacheKey, this.cardsActivity.cards);
			}
			cardsActivity.cardsPackage.completeRefresh();
			this.cardsActivity.loadingDialog.hide();
			this.cardsActivity.pullCardsPackage.completeRefresh();
			// Returning false ends this path after the package and pull refresh states and the
			// loading dialog have already been finished.
			return false;
		}

		return true;
	}
}
