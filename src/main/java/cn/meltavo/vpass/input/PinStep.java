/*
 * Pin step whose data is a Boolean verdict: true passes, false stores the Chinese retry message,
 * and null fails while keeping the prior error.
 */
package cn.meltavo.vpass.input;

public final class PinStep implements InputStep {

	private String error = null;
	
	@Override
	public final String getKey() {
		return "pin";
	}

	@Override
	public final boolean validate(Object data) {
		boolean pass = false;
		if(data != null){
			pass = (Boolean) data;
			error = pass ? null : "密码错误，请重输";
		}
		return pass;
	}

	@Override
	public final String getError() {
		return error;
	}

	
}
