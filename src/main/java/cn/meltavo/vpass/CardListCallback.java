/*
 * Connects the card-stack widget to CardsActivity by reading and writing the activity's shared
 * fields on each stack event. selectItem stores currentIndex and currentCard, and onItemOpened
 * then configures the detail panel for that card. If the opened card was still new, onItemOpened
 * marks it seen and sets pendingFlag. onItemClosing and onItemClosed consume pendingFlag, drop the
 * per-card data and, after the last entry closes, start a list refresh. getView hands out one
 * shared cardView for every position, and finishLoad settles claimed cards that were held back
 * during a load.
 */
package cn.meltavo.vpass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CardsProvider;
import cn.meltavo.vpass.comp.CommAsyncTask;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Region;

final class CardListCallback implements CardsProvider {
	final CardsActivity activity;

	CardListCallback (CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void reset () {
		// Clears the background of every cardView child. Bitmap backgrounds are recycled first
		// unless the child's Region tag names a sys_ image, in which case only the reference is
		// dropped.
		int childCount = activity.cardView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = activity.cardView.getChildAt(i);
			if (child.getBackground() != null) {
				Region region = (Region) child.getTag();
				boolean leaveImage = false;
				// system images are shared and must not be recycled
				if ((region != null) && (region.imageFile != null) && (region.imageFile.startsWith("sys_")))
					leaveImage = true;

				if (leaveImage)
					child.setBackgroundDrawable(null);
				else {
					// The bitmap is recycled, so the drawable is detached at once; the child must
					// not draw it again.
					CardsActivity.recycleDrawable((BitmapDrawable) child.getBackground());
					child.setBackgroundDrawable(null);
				}
			}
		}
	}
	
	@Override
	public final void onItemClosed(int position) {
		// Drops the closed card's detail data; onItemOpened sets stampData and logs again for the
		// next card.
		this.activity.stampData = null;
		this.activity.logs = null;
		// Claimed cards held back while a card was open are added only now, from the pendingCode
		// and pendingList kept on the activity.
		if (this.activity.bindPending) {
			this.activity.addClaimedCards(this.activity.pendingCode, this.activity.pendingList, false, false);
			this.activity.bindPending = false;
		}

		// Closing the last entry starts the refresh picked by refreshMode. 1 reloads the first
		// page from PassApi, 2 posts delayedRefreshTask after 200 ms, and any other value skips
		// the refresh; sortCards runs in every case.
		if (position == this.activity.cards.size() - 1) {
			switch (this.activity.refreshMode) {
			case 1:
				this.activity.loadingDialog.setMessage(this.activity.getResources().getText(R.string.prompt_loadlist));
				this.activity.loadingDialog.show();
				PassApi.getFirstPageData(this.activity, this.activity.refreshCallback);
				break;
			case 2:
				this.activity.loadingDialog.setMessage(this.activity.getResources().getString(R.string.prompt_seq_card));
				this.activity.loadingDialog.show();
				this.activity.handler.postDelayed(this.activity.delayedRefreshTask, 200L);
				break;
			}

			this.activity.sortCards();
		}

		this.activity.currentCard = null;
		this.activity.currentIndex = -1;
		// Reached only when onItemClosing has not already consumed pendingFlag. Once newCardCount
		// is zero or below it is clamped to 0 and claimedIds is emptied; for example, opening the
		// only new card takes the count from 1 to 0 and clears the ids.
		if (this.activity.pendingFlag) {
			this.activity.pendingFlag = false;
			if (this.activity.newCardCount <= 0) {
				this.activity.newCardCount = 0;
				this.activity.claimedIds.clear();
			}
		}
	}

	@Override
	public final boolean onItemClosing () {
		this.activity.cardInfoView.setVisibility(View.INVISIBLE);
		this.activity.setTopListVisible(true);
		this.activity.resetPinPrompt();
		if (this.activity.pendingFlag) {
			// A card that was new when opened is moved to its group here.
			this.activity.moveCardToGroup(this.activity.currentCard);
			this.activity.pendingFlag = false;
			if (this.activity.newCardCount <= 0) {
				this.activity.newCardCount = 0;
				this.activity.claimedIds.clear();
			}
		}
		return true;
	}

	@Override
	public final boolean selectItem (int position) {
		boolean result;
		// While the stack is snapping, the selection is refused and the current card stays
		// unchanged. Otherwise the selection is stored even when the result is false because the
		// pull-to-refresh view is still loading.
		if (this.activity.cardsPackage.isSnapping()) {
			result = false;
		} else {
			this.activity.resetPinPrompt();
			this.activity.currentIndex = position;
			this.activity.currentCard = (Card) this.activity.cards.get(position);
			result = !this.activity.pullCardsPackage.isLoading();
		}
		return result;
	}

	@Override
	public final void onLaidOut () {
		// With no logged-in user and a single entry, the guide is shown and that entry is opened
		// automatically.
		if ((UserPrefs.getInstance(this.activity).getUser() == null) && (this.activity.cards.size() == 1)) {
			this.activity.guideView.setVisibility(View.VISIBLE);
			this.activity.cardsPackage.openItem(0);
		}
	}

	@Override
	public final void onItemOpened (int position) {
		this.activity.pullCardsPackage.setVisibility(View.GONE);
		// The last entry gets the login or hidden-cards controls instead of use, delete and share;
		// whether a user is logged in decides which set appears.
		if (position == this.activity.cards.size() - 1) {
			if (UserPrefs.getInstance(this.activity).getUser() == null) {
				this.activity.useButton.setVisibility(View.VISIBLE);
				this.activity.useButton.setText(this.activity.loginLabel);
				this.activity.hiddenCardView.setVisibility(View.GONE);
			} else {
				this.activity.setTopListVisible(false);
				this.activity.useButton.setVisibility(View.INVISIBLE);
				this.activity.hiddenCardView.setVisibility(View.VISIBLE);
				this.activity.hiddenCardsIcon.setBackgroundResource(this.activity.sequenceEnabled ? R.drawable.pin_yes : R.drawable.pin_no);
				this.activity.cardsShowView.setVisibility(View.VISIBLE);
			}
			this.activity.welcomeCommentView.setVisibility(View.VISIBLE);
			this.activity.useProcView.setVisibility(View.GONE);
			this.activity.useButton.setEnabled(true);
			this.activity.useButton.setBackgroundResource(R.drawable.selector_longblue);
			this.activity.deleteCardButton.setVisibility(View.GONE);
			this.activity.shareCardButton.setVisibility(View.GONE);
		} else {
			this.activity.hiddenCardView.setVisibility(View.GONE);
			this.activity.cardsShowView.setVisibility(View.GONE);
			this.activity.welcomeCommentView.setVisibility(View.GONE);
			this.activity.useProcView.setVisibility(View.VISIBLE);
			this.activity.useButton.setVisibility(View.VISIBLE);
			this.activity.useButton.setBackgroundResource(R.drawable.selector_longgreen);
			this.activity.useButton.setEnabled(true);
			this.activity.useButton.setTextColor(Color.WHITE);
			this.activity.useButton.setText(this.activity.useLabel);
			this.activity.useButton.setShadowLayer(1.0F, -1.0F, 1.0F, this.activity.maskColor);
			this.activity.deleteCardButton.setVisibility(View.VISIBLE);
			this.activity.shareCardButton.setVisibility(View.VISIBLE);
			this.activity.setTopListVisible(false);
			// Card types 4, 5 and -1 can be viewed but not used or shared: the use button is
			// disabled and grayed and the share button is hidden.
			if (this.activity.currentCard.cardType == 4 || this.activity.currentCard.cardType == 5 ||
					this.activity.currentCard.cardType == -1) {
				this.activity.useButton.setEnabled(false);
				this.activity.useButton.setTextColor(Color.GRAY);
				this.activity.shareCardButton.setVisibility(View.GONE);
			}
			// The payment record list appears only for cards with logs; the adapter reads them
			// through activity.logs.
			if (this.activity.currentCard.logs == null) {
				this.activity.infoSplitLineView.setVisibility(View.GONE);
				this.activity.payRecordView.setVisibility(View.GONE);
			} else {
				this.activity.infoSplitLineView.setVisibility(View.VISIBLE);
				this.activity.payRecordView.setVisibility(View.VISIBLE);
				this.activity.logs = this.activity.currentCard.logs;
				this.activity.logAdapter.notifyDataSetChanged();
			}
		}
		this.activity.cardInfoView.setVisibility(View.VISIBLE);

		// measure the processing area once
		if (this.activity.procArea.baseHeight == 0) {
			// These heights come from measured views, so the screen must already be laid out.
			// Example: screen 800, card view 300, top menu 100 and 12 dp at density 1.5 (18 px)
			// give baseHeight 800 - 300 - 100 + 18 = 418.
			int screenHeight = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
			this.activity.procArea.restHeight = screenHeight - this.activity.procTopView.getMeasuredHeight();
			this.activity.procArea.baseHeight = (int)(screenHeight - this.activity.cardView.getMeasuredHeight()
					- this.activity.topMenuView.getMeasuredHeight() + CommonUtils.dipToPx(this.activity, 12.0f));

			this.activity.procArea.touchBounds = new Rect();
			this.activity.procCancelButton.getHitRect(this.activity.procArea.touchBounds);
		}

		// enabled marks a card that has not yet been opened. The flag is cleared, newCardCount is
		// decremented and the list is saved; when online the server is told through
		// updatePassNewFlag, otherwise the id is queued on msgService.
		this.activity.pendingFlag = this.activity.currentCard.enabled;
		if (this.activity.pendingFlag) {
			this.activity.currentCard.enabled = false;
			this.activity.newCardCount -= 1;
			this.activity.saveCardList();
			if (CommAsyncTask.isNetworkAvailable(this.activity))
				PassApi.updatePassNewFlag(this.activity, new String[] { this.activity.currentCard.cardId });
			else {
				this.activity.msgService.addPendingId(this.activity.currentCard.cardId);
			}
		}
		
		// Redraws the entry so getView binds it with enabled now false.
		this.activity.cardsPackage.refreshItem(this.activity.currentIndex);
		this.activity.stampData = this.activity.currentCard.stampOff;
		// Type -1 also shows an alert saying the card can't be used because the account was not
		// logged out safely on another device, and the use button is disabled again.
		if (this.activity.currentCard.cardType == -1) {
			String tempMessage = "抱歉，因您的账号未在其他设备上安全退出，为保障您的账号安全，所以您暂不能使用此卡。\n" +
				"解决方案：\n1、在原登录过的设备上成功进行退出操作，或由示例券包成功自动退出\n2、拨打示例券包客服热线：4000000000";
			this.activity.showAlert(tempMessage, false);
			this.activity.useButton.setEnabled(false);
			this.activity.useButton.setTextColor(Color.GRAY);
		}
	}

	@Override
	public final View getView (int position) {
		View result;
		Card card = (Card) this.activity.cards.get(position);
		// When sequenceEnabled is on, cards with a nonzero type get no view.
		if ((this.activity.sequenceEnabled) && (card.cardType != 0)) {
			result = null;
		} else {
			if (card.template != null) {
				// Only cards with a template are bound; otherwise the shared cardView is returned
				// still showing whatever it last held. The same view object serves every position.
				this.activity.cardView.bind(card, position, card.enabled);
			}

			result = this.activity.cardView;
		}

		return result;
	}

	@Override
	public final void finishLoad () {
		// Held-back claimed cards are discarded here and pendingList is set to null, so
		// onItemClosed must not rely on it once bindPending is false.
		if (this.activity.bindPending) {
			this.activity.clearPendingCards();
			this.activity.pendingList.clear();
			this.activity.pendingList = null;
			this.activity.bindPending = false;

			this.activity.cardsPackage.refresh();
		} else if (this.activity.cardsPackage.isSnapping()) {
			this.activity.pullCardsPackage.setVisibility(View.GONE);
			this.activity.cardView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final int getCount () {
		return this.activity.cards.size();
	}
}
