package stubs.device;

import android.nfc.tech.IsoDep;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * The merchant's NFC stamp device as the phone's IsoDep sees it (a device, not rebuilt): each
 * frame the app sends is kept and answered by MerchantDevice with the current code.
 */
@Implements(IsoDep.class)
public class MerchantNfc extends ShadowIsoDep {
	/** The code the device stamps with. */
	public static String code = "1234";
	/** The frames received, oldest first. */
	public static final List<byte[]> received = new ArrayList<byte[]>();

	@Implementation
	@Override
	protected byte[] transceive(byte[] data) {
		received.add(data);
		return MerchantDevice.reply(data, code);
	}
}
