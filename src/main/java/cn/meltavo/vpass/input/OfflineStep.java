/*
 * Step keyed offline that accepts any data, null included, and never reports an error.
 */
package cn.meltavo.vpass.input;

public final class OfflineStep implements InputStep {

	@Override
	public final String getKey() {
		return "offline";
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
