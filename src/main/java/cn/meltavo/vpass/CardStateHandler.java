/*
 * Drives the payment panel of CardsActivity as the input flow moves through its steps, chosen by
 * each step's key: "input…" for the amount or count, "pin" for the local password, and "online" or
 * "offline" for the stamp checks. onStepStarted shows one frame in procArea and hides the others,
 * and onStepAccepted hands the step's value back to the flow. onStepSkipped and onStepRejected
 * clear the input or report the error. The handler keeps no state of its own; it reads and writes
 * CardsActivity fields such as inputValue, countBased and spannableText that later steps rely on.
 */
package cn.meltavo.vpass;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.input.InputStep;
import cn.meltavo.vpass.input.RangeInputStep;
import cn.meltavo.vpass.input.StepListener;

final class CardStateHandler implements StepListener {
	private final CardsActivity activity;

	CardStateHandler(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStepStarted(InputStep inputstep) {
		String actionName = inputstep.getKey();
		// The online stamp step shows the stamp frame and, when a value was entered earlier, a
		// confirmation title for that value.
		if (actionName.equals("online")) {
			// 在线印章验证
			activity.procCancelButton.setVisibility(View.VISIBLE);
			activity.procPromptText.setText("扫描验证");
			activity.procOkButton.setVisibility(View.VISIBLE);
			activity.procOkButton.setText("验证码");
			activity.procCloseButton.setVisibility(View.GONE);
			activity.moneyFrameView.setVisibility(View.GONE);
			activity.pinFrameView.setVisibility(View.GONE);
			activity.payResultFrameView.setVisibility(View.GONE);
			activity.stampFrameView.setVisibility(View.VISIBLE);
			activity.detailScroll.setVisibility(View.GONE);
			activity.recordList.setVisibility(View.GONE);
			activity.shareFrameView.setVisibility(View.GONE);

			// The green prompt is built once and cached on the activity, and the offline branch
			// reuses the same cached text. The span 7..11 covers the four characters of "电子印章".
			if (activity.spannableText == null) {
				activity.spannableText = new SpannableStringBuilder(
						"请使用微护照 电子印章 验证");
				activity.spannableText.setSpan(
						new ForegroundColorSpan(activity.greenColor), 7, 11,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			activity.stampPromptText
					.setText(activity.spannableText);
			if (activity.inputValue != null) {
				SpannableStringBuilder ssb = null;
				// countBased picks the wording. The colour span starts right after the fixed
				// prefix and stops before the unit character. For example, value "3" gives a
				// 9-character string coloured over 7..8, and "12.5" in the money form gives 9
				// characters coloured over 4..8.
				if (activity.countBased) {
					ssb = new SpannableStringBuilder(
							String.format("确认扣减次数：%s次",
									activity.inputValue));
					ssb.setSpan(new ForegroundColorSpan(
							activity.greenColor), 7, ssb.length() - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ssb = new SpannableStringBuilder(
							String.format("确认金额%s元",
									activity.inputValue));
					ssb.setSpan(new ForegroundColorSpan(
							activity.greenColor), 4, ssb.length() - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				activity.stampTitleText.setText(ssb);
			} else {
				activity.stampTitleText.setText(null);
			}
			activity.payTime = System.currentTimeMillis();
			// showDetail runs only when the panel first opens; if procArea is already up, only the
			// frame visibilities above change.
			if (activity.procArea.getVisibility() != View.VISIBLE) {
				activity.procArea.setVisibility(View.VISIBLE);
				activity.showDetail(false, activity.stampFrameView);
			}
			activity.showStampCode();
		} else if (actionName.startsWith("input")) {
			// 支付输入框
			RangeInputStep ifstep = (RangeInputStep) inputstep;
			// The cast expects every "input…" key to belong to a RangeInputStep. The countBased
			// value set here is what the later online step reads for its confirmation title.
			activity.countBased = ifstep.type.equals("number");
			activity.procCancelButton.setVisibility(View.VISIBLE);
			activity.procPromptText.setText(activity.countBased?"扣减次数" : "刷卡支付");
			activity.resetInput();
			activity.inputEditText
					.setHint(activity.countBased ? "输入扣减次数" : "请输入本次消费金额");
			activity.procOkButton.setVisibility(View.VISIBLE);
			activity.procOkButton.setText("确定");
			activity.procCloseButton.setVisibility(View.GONE);
			activity.stampTitleText.setText(null);
			activity.moneyFrameView.setVisibility(View.VISIBLE);
			activity.pinFrameView.setVisibility(View.GONE);
			activity.stampFrameView.setVisibility(View.GONE);
			activity.payResultFrameView.setVisibility(View.GONE);
			activity.detailScroll.setVisibility(View.GONE);
			activity.recordList.setVisibility(View.GONE);
			activity.shareFrameView.setVisibility(View.GONE);
			if (activity.procArea.getVisibility() != View.VISIBLE) {
				activity.procArea.setVisibility(View.VISIBLE);
				activity.showDetail(false, activity.moneyFrameView);
			}
		} else if (actionName.equals("pin")) {
			// 本地PIN验证, need pin
			UserPrefs.getInstance(activity);
			String pin = UserPrefs.getPin();
			if (pin != null) {
				activity.procCancelButton.setVisibility(View.VISIBLE);
				activity.procPromptText.setText("输入凭证使用密码");
				activity.procOkButton.setVisibility(View.GONE);
				activity.procCloseButton.setVisibility(View.GONE);
				activity.moneyFrameView.setVisibility(View.GONE);
				activity.pinFrameView.setVisibility(View.VISIBLE);
				activity.stampFrameView.setVisibility(View.GONE);
				activity.payResultFrameView.setVisibility(View.GONE);
				activity.detailScroll.setVisibility(View.GONE);
				activity.recordList.setVisibility(View.GONE);
				activity.shareFrameView.setVisibility(View.GONE);
				if (activity.procArea.getVisibility() != View.VISIBLE) {
					activity.procArea.setVisibility(View.VISIBLE);
					activity.showDetail(false, activity.pinFrameView);
				}
			} else {
				// no pin set, skip the pin step
				activity.inputFlow.skipCurrent();
			}
		} else if (actionName.equals("offline")) {// 离线印章验证
			// A locked card is refused, and the whole flow reset, when there is no stampData or
			// cardType is 4. Otherwise the offline stamp frame opens with the code input cleared.
			if (activity.currentCard.locked
					&& (activity.stampData == null || activity.currentCard.cardType == 4)) {
				Toast.makeText(activity, "卡已使用！", Toast.LENGTH_SHORT).show();
				activity.inputFlow.reset();
			} else {
				activity.procCancelButton.setVisibility(View.VISIBLE);
				activity.procPromptText.setText("扫描验证");
				activity.procOkButton.setVisibility(View.VISIBLE);
				activity.procOkButton.setText("验证码");
				activity.procCloseButton.setVisibility(View.GONE);
				activity.moneyFrameView.setVisibility(View.GONE);
				activity.pinFrameView.setVisibility(View.GONE);
				activity.payResultFrameView.setVisibility(View.GONE);
				activity.stampFrameView.setVisibility(View.VISIBLE);
				activity.detailScroll.setVisibility(View.GONE);
				activity.recordList.setVisibility(View.GONE);
				activity.shareFrameView.setVisibility(View.GONE);
				if (activity.spannableText == null) {
					activity.spannableText = new SpannableStringBuilder(
							"请使用微护照 电子印章 验证");
					activity.spannableText.setSpan(
							new ForegroundColorSpan(activity.greenColor), 7, 11,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				activity.stampPromptText
						.setText(activity.spannableText);
				activity.stampTitleText.setText(null);
				activity.resetInput();
				activity.inputEditText.setHint("请输入验证码");
				if (activity.procArea.getVisibility() != View.VISIBLE) {
					activity.procArea.setVisibility(View.VISIBLE
							);
				}
				// Unlike the online branch, showDetail is called here even when procArea was
				// already visible.
				activity.showDetail(false, activity.stampFrameView);
				activity.showStampCode();
			}
		}
	}

	@Override
	public Object onStepAccepted(InputStep inputstep) {

		String actionName = inputstep.getKey();
		// An empty pinBuffer clears inputValue and falls through to return null. Otherwise the
		// typed text becomes the step's value.
		if (actionName.startsWith("input")) {
			String v = activity.pinBuffer.toString();
			if (v.length() <= 0) {
				activity.inputValue = null;
			} else {
				return v;
			}
		} else if (actionName.equals("pin")) { // pin OK
			// The pin step returns the stored inputValue, so the amount from the input step passes
			// through it unchanged.
			activity.clearPinInput();
			return activity.inputValue;
		} else if (actionName.equals("online") || actionName.equals("offline")) {// 印章
			activity.setTopListVisible(true);
		}
		return null;
	}

	@Override
	public void onStepSkipped(InputStep inputstep) {
		// The pin key keeps the entered value, and any other skipped step clears the input.
		if (!inputstep.getKey().equals("pin")) {
			// reset input
			activity.resetInput();
		}
	}

	@Override
	public void onStepRejected(InputStep inputstep) {
		String err = inputstep.getError();
		// A wrong pin is shown in the prompt line in the alert colour. Other rejections hide the
		// top list and toast the error if there is one.
		if (inputstep.getKey().equals("pin")) {
			activity.procPromptText.setTextColor(activity.getResources().getColor(
					R.color.alert_text));
			activity.procPromptText.setText(err);
		} else {
			activity.setTopListVisible(false);
			if (err != null) {
				Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
