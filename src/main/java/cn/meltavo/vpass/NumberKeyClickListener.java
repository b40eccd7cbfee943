/*
 * Turns taps on the number pad grid into input for CardsActivity, building the text in the shared
 * pinBuffer and mirroring it into inputValue and inputEditText. In verification-code mode, keys go
 * through appendInput. Otherwise the type of the current RangeInputStep decides: "number" appends
 * a digit and shows a derived amount, and "money" edits pinBuffer as a decimal amount.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import cn.meltavo.vpass.input.InputStep;
import cn.meltavo.vpass.input.RangeInputStep;

// 数字到列表项目点击事件。
final class NumberKeyClickListener implements OnItemClickListener {
	final CardsActivity cardsActivity;

	NumberKeyClickListener(CardsActivity cardsActivity) {
		this.cardsActivity = cardsActivity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		RangeInputStep rangeInputStep;
		TextView textView;
		String amountStr;
		// The mode is chosen by comparing the prompt text with the verification-code label, so
		// changing that label changes which path is taken.
		if (this.cardsActivity.procPromptText.getText().toString().equals("输入验证码"))
			cardsActivity.appendInput((TextView) convertView, position, true);
		else {
			InputStep inputStep = cardsActivity.inputFlow.getCurrentStep();
			if (inputStep instanceof RangeInputStep) {
				rangeInputStep = (RangeInputStep) inputStep;
				if (rangeInputStep.type.equals("number")) {
					this.cardsActivity.appendInput((TextView) convertView, position,
							false);
					cardsActivity.inputAmount = this.cardsActivity.pinBuffer
							.toString();
					if (cardsActivity.inputAmount.length() > 0) {
						// The buffer is read as hundredths and offset by 10000; for example, "250"
						// gives 2.5 + 10000 = 10002.5 as the shown amount.
						double amount = Double.parseDouble(cardsActivity.inputAmount)
								/ 100.0D + 10000.0D;
						cardsActivity.cardController.setAmount(String.valueOf(amount));
					}
				} else if (rangeInputStep.type.equals("money")) {
					// 已达到最大长度时不再接受输入
					if ((this.cardsActivity.pinBuffer.length() == 7)
							|| ((this.cardsActivity.pinBuffer.length() == 4)
									&& (this.cardsActivity.pinBuffer.indexOf(".") < 0)
									&& (position != 9) && (position != 11))) {
						// Limits: seven characters in all, and without a point four whole digits,
						// after which only positions 9 and 11 get through; for example, "1234"
						// still accepts position 9 but no further digit.
						return;
					}
					textView = (TextView) convertView;
					// Position 9 is appended here only while there is no point yet; when the
					// buffer is empty and the key text is ".", a leading 0 is added first, so the
					// first tap gives "0.".
					if ((position == 9)
							&& (this.cardsActivity.pinBuffer.indexOf(".") < 0)) {
						amountStr = textView.getText()
								.toString();
						if ((cardsActivity.pinBuffer.length() == 0)
								&& (amountStr.equals(".")))
							this.cardsActivity.pinBuffer.append("0");
						this.cardsActivity.pinBuffer.append(textView
								.getText());
					} else if (cardsActivity.pinBuffer.toString().equals("0")
							&& (position < 9)) {
						this.cardsActivity.pinBuffer.setLength(0);
						this.cardsActivity.pinBuffer.append(String
								.valueOf(position + 1));
					} else {
						amountStr = cardsActivity.pinBuffer.toString()
								+ textView.getText().toString();
						// Any other key is kept only if the resulting string matches
						// amountPattern; a rejected key leaves the buffer unchanged.
						if (amountStr.matches(cardsActivity.amountPattern))
							cardsActivity.pinBuffer.append(textView
									.getText());
					}
					cardsActivity.inputAmount = this.cardsActivity.pinBuffer
							.toString();
					cardsActivity.cardController
							.setAmount(cardsActivity.inputAmount);
				}
			}
		}
		// These lines run on every path that does not return early, including the
		// verification-code path.
		cardsActivity.inputValue = this.cardsActivity.pinBuffer
				.toString();
		cardsActivity.inputEditText
				.setText((String) cardsActivity.inputValue);
	}
}
