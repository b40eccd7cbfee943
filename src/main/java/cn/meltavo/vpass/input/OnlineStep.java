/*
 * Step keyed online that accepts any data, null included, and never reports an error.
 */
package cn.meltavo.vpass.input;

public final class OnlineStep implements InputStep {

	@Override
	public final String getKey() {
		return "online";
	}
	
	@Override
	public final boolean validate(Object data) {
		return true;
	}

	@Override
	public final String getError() {
		return null;
	}
}
