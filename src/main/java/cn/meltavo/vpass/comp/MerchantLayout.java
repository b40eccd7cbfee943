/*
 * Lists merchants as collapsible entries ordered by distance. Child 0 is a message TextView from
 * showMessage, and every later child is a merchant container built by addDetailViews. setMerchants
 * grows or hides containers to fit the list, computes distances from the stored latitude and
 * longitude, sorts the merchants by those distances and binds each one with bindItem. onClick
 * serves the controls that bindItem wires: a branch-name tap expands one entry and collapses the
 * rest, and the navigate, copy and phone controls open a map, fill the clipboard or open the
 * dialer.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import image.loader.core.ImageLoader;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.R;

import java.text.DecimalFormat;

public class MerchantLayout extends LinearLayout implements OnClickListener {

	private double latitude;
	private double longitude;

	/**
	 * Child index of the single expanded entry; -1 after setMerchants, which expands every entry,
	 * or after a collapse.
	 */
	private int selectedIndex = -1;

	private ImageLoader imageLoader;
	private DecimalFormat df;
	/**
	 * Index-aligned with the sorted merchants of the last list; 0 marks a distance that could not
	 * be computed.
	 */
	private double[] distances;

	public MerchantLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		df = new DecimalFormat("##0.0");
		distances = null;
	}

	/**
	 * Starts at index 2 so that the divider and name row, which addDetailViews adds first, stay
	 * visible when an entry collapses.
	 */
	private static void setChildrenVisibility(int visibility, ViewGroup parent) {
		int count = parent.getChildCount();
		for (int i = 2; i < count; i++) {
			parent.getChildAt(i).setVisibility(visibility);
		}
	}

	/**
	 * Sorts a[low..high] ascending and mirrors every move in b, keeping b[i] paired with a[i]; the
	 * pivot a[low] is lifted out and the hole is filled alternately from the right and the left.
	 * For example, a {3.2, 0, 1.5} with b {M0, M1, M2} ends as {0, 1.5, 3.2} with {M1, M2, M0}.
	 */
	private void quickSort(double[] a, int low, int high, Object[] b) {
		if (low < high) {
			double val_a = a[low];
			Object val_b = b[low];

			int beginIndex = low;
			int endIndex = high;

			while (beginIndex < endIndex) {
				while (beginIndex < endIndex && a[endIndex] >= val_a) --endIndex;
				a[beginIndex] = a[endIndex];
				b[beginIndex] = b[endIndex];

				while (beginIndex < endIndex && a[beginIndex] < val_a) ++beginIndex;
				a[endIndex] = a[beginIndex];
				b[endIndex] = b[beginIndex];
			}

			a[beginIndex] = val_a;
			b[beginIndex] = val_b;

			quickSort(a, low, beginIndex - 1, b);
			quickSort(a, beginIndex + 1, high, b);
		}
	}

	private ImageView createDivider() {
		ImageView divider = new ImageView(getContext());
		LayoutParams parentLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		divider.setLayoutParams(parentLP);
		divider.setBackgroundResource(R.drawable.detail_split_line);
		return divider;
	}

	public final double getLatitude() {
		return latitude;
	}

	/**
	 * Returns 0 while latitude is 0, which the code treats as having no position; otherwise it
	 * uses the item's own location entry, not the address's.
	 */
	public final double distanceTo(RequestParams item) {
		if (item != null && latitude != 0) {
			Object[] location = (Object[]) item.get("location");
			return cn.meltavo.vpass.util.CommonUtils.calcDistance(longitude, latitude, Double.parseDouble(location[0].toString()), Double.parseDouble(location[1].toString()));
		}

		return 0;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * The ids set here are what bindItem and onClick look up, and the first two children must stay
	 * the divider and name row for setChildrenVisibility.
	 */
	public final void addDetailViews(final ViewGroup parent) {
		parent.addView(createDivider());

		LayoutInflater inflater = LayoutInflater.from(this.getContext());

		View nameView = inflater.inflate(R.layout.merchant_info_name, null);
		parent.addView(nameView);

		parent.addView(createDivider());

		// addr
		View addressView = inflater.inflate(R.layout.merchant_info_addr, null);
		TextView addrCopyButton = (TextView) addressView.findViewById(R.id.btn_copy_addr);
		addrCopyButton.getPaint().setFlags(addrCopyButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		parent.addView(addressView);

		parent.addView(createDivider());

		TextView telView = new TextView(this.getContext());
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int padding = cn.meltavo.vpass.util.CommonUtils.dipToPixels(getContext(), 10);
		telView.setPadding(padding, padding, padding, padding);
		telView.setLayoutParams(lp);
		telView.setTextColor(Color.parseColor("#ff85ca00"));
		telView.setTextSize(12);
		telView.setId(R.id.tv_merchant_tel);
		telView.getPaint().setFlags(telView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.phone_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		telView.setCompoundDrawables(drawable, null, null, null);
		telView.setCompoundDrawablePadding(cn.meltavo.vpass.util.CommonUtils.dipToPixels(getContext(), 10));
		parent.addView(telView);
	}

	/**
	 * Fills a container built by addDetailViews from item's optional fields, binding absent fields
	 * as null. A copyDistance of 0 hides the distance label; any other value shows one decimal,
	 * for example 3.456 as 3.5KM.
	 */
	public final void bindItem(RequestParams item, View view, double copyDistance) {
		if (null != item) {
			RequestParams address = null;
			String name = null;
			String shortName = null;
			String tel = null;
			String logo = null;

			if (item.has("address")) {
				address = (RequestParams) item.get("address");
			}

			if (item.has("name")) {
				name = item.getString("name");
			}

			if (item.has("shortName")) {
				shortName = item.getString("shortName");
			}

			if (item.has("tel")) {
				tel = item.getString("tel");
			}

			if (item.has("logo")) {
				logo = item.getString("logo");
			}

			ImageView logoView = (ImageView) view.findViewById(R.id.iv_merchant_logo);
			// Containers are reused across lists, so the previous logo bitmap is recycled and
			// cleared before the new logo loads.
			BitmapDrawable drawable = (BitmapDrawable) logoView.getDrawable();
			if (drawable != null) {
				drawable.getBitmap().recycle();
				logoView.setImageDrawable(null);
			}

			imageLoader.displayImage(logoView, logo);

			TextView shortNameView = (TextView) view.findViewById(R.id.tv_merchant_shortname);
			shortNameView.setText(shortName);

			TextView nameView = (TextView) view.findViewById(R.id.tv_merchant_name);
			nameView.setText(name);

			TextView addrView = (TextView) view.findViewById(R.id.tv_merchant_addr);
			if (address != null) {
				String address_detail = address.getString("address_detail");
				addrView.setText(address_detail);

				TextView copyButton = (TextView) view.findViewById(R.id.btn_copy_addr);
				copyButton.setOnClickListener(this);
				// The tags carry what onClick needs: the address text to copy and the address
				// record whose location and city build the route.
				copyButton.setTag(address_detail);

				View navigateLayout = view.findViewById(R.id.ll_merchant_navigate);
				navigateLayout.setOnClickListener(this);
				navigateLayout.setTag(address);

				TextView distanceView = (TextView) view.findViewById(R.id.tv_distance);
				if (copyDistance != 0) {
					distanceView.setVisibility(View.VISIBLE);
					distanceView.setText(String.format("%sKM", df.format(copyDistance)));
				}
				else {
					distanceView.setVisibility(View.GONE);
				}
			}
			else {
				// A merchant without an address keeps nothing of the one bound before.
				addrView.setText(null);
				view.findViewById(R.id.btn_copy_addr).setTag(null);
				view.findViewById(R.id.ll_merchant_navigate).setTag(null);
				view.findViewById(R.id.tv_distance).setVisibility(View.GONE);
			}

			TextView telView = (TextView) view.findViewById(R.id.tv_merchant_tel);
			telView.setOnClickListener(this);
			telView.setText(tel);
		}
	}

	public final void showMessage(String message) {
		TextView messageView;
		// Once any child exists, child 0 is reused as the message view, keeping the message above
		// the merchant containers.
		int childCount = getChildCount();
		if (childCount > 0) {
			messageView = (TextView) getChildAt(0);
		}
		else {
			messageView = new TextView(this.getContext());
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			messageView.setLayoutParams(lp);
			messageView.setGravity(Gravity.CENTER);
			messageView.setTextColor(Color.WHITE);
			int padding = cn.meltavo.vpass.util.CommonUtils.dipToPixels(this.getContext(), 5);
			lp.setMargins(padding, padding, padding, padding);
			messageView.setTextSize(16);
			addView(messageView);
		}
		messageView.setText(message);
	}

	public final void setMerchants(Object[] merchants) {
		int count = getChildCount();
		// Without child 0 nothing is bound, so showMessage must run first; a null list is ignored.
		if (count == 0 || merchants == null) {}
		else {
			selectedIndex = -1;
			int length = merchants.length;
			// Counts the missing containers beyond the count - 1 that exist. With 3 children and 5
			// merchants this is -3, so 3 containers are added; with 7 children and 4 merchants it
			// is 2, so children 5 and 6 are hidden.
			int left = count - 1 - length;
			if (left < 0) {
				left = Math.abs(left);
				for (int i = 0; i < left; i++) {
					LinearLayout parent = new LinearLayout(getContext());
					LayoutParams parentLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					parent.setLayoutParams(parentLP);
					parent.setOrientation(LinearLayout.VERTICAL);
					addDetailViews(parent);
					addView(parent);
				}
			}
			else if (left > 0) {
				// hide the detail views that are not needed for this list
				for (int i = count - left; i < count; i++) {
					getChildAt(i).setVisibility(View.GONE);
				}
			}

			distances = null;
			distances = new double[length];

			for (int i = 0; i < length; i++) {
				final RequestParams item = (RequestParams) merchants[i];
				RequestParams address = null;
				if (item.has("address")) {
					address = (RequestParams) item.get("address");
				}

				// Uses each merchant's address location; the distance stays 0 when there is no
				// address or no known position.
				if (address != null && latitude != 0) {
					Object[] location = (Object[]) address.get("location");
					double distance = cn.meltavo.vpass.util.CommonUtils.calcDistance(longitude, latitude, Double.parseDouble(location[0].toString()), Double.parseDouble(location[1].toString()));
					distances[i] = distance;
				}
				else {
					distances[i] = 0;
				}
			}

			if (distances.length > 0) {
				// Sorts the caller's array in place together with distances, so merchants without
				// a distance come first.
				quickSort(distances, 0, distances.length - 1, merchants);
			}

			int index = 1;
			for (int i = 0; i < length; i++) {
				// Child i + 1 gets the i-th merchant in sorted order, and is made visible again in
				// case a shorter earlier list hid it.
				ViewGroup parent = (ViewGroup) getChildAt(index++);
				parent.setVisibility(View.VISIBLE);
				bindItem((RequestParams) merchants[i], parent, distances[i]);
				setChildrenVisibility(View.VISIBLE, parent);
				View branchName = parent.findViewById(R.id.tv_branch_name);
				// The tag is the container's child index, which onClick passes to getChildAt.
				branchName.setTag(Integer.valueOf(index - 1));
				branchName.setOnClickListener(this);
			}
		}
	}

	public final double getLongitude() {
		return longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
			case R.id.tv_branch_name: {
				int tag = ((Integer) view.getTag()).intValue();
				// Tapping a different entry shows its details and collapses all others; tapping
				// the open entry again collapses it and clears the selection.
				if (selectedIndex != tag) {
					selectedIndex = tag;
					int childCount = getChildCount();
					for (int i = 1; i < childCount; i++) {
						ViewGroup parent = (ViewGroup) getChildAt(i);
						setChildrenVisibility(i == selectedIndex ? View.VISIBLE : View.GONE, parent);
					}
				}
				else {
					ViewGroup parent = (ViewGroup) getChildAt(tag);
					setChildrenVisibility(View.GONE, parent);
					selectedIndex = -1;
				}
				break;
			}

			case R.id.ll_merchant_navigate:
				// Any failure, such as a malformed intent URI or no activity to handle it, is
				// caught and printed, so the click does nothing instead of crashing.
				try {
					RequestParams tag = (RequestParams) view.getTag();
					if (tag != null) {

						String address_detail = tag.getString("address_detail");
						Object[] location = (Object[]) tag.get("location");
						Intent i = null;
						// Prefers the Baidu Map app, then the Google Maps app, and otherwise falls
						// back to a web directions page; longitude and latitude fill the start
						// point in that order.
						if (cn.meltavo.vpass.util.CommonUtils.isPackageInstalled(getContext(), "com.baidu.BaiduMap")) {
							String startPoint = String.valueOf(longitude);
							String endPoint = String.valueOf(latitude);

							String format = "intent://map/direction?origin=name:我的位置|latlng:%s,%s&destination=name:%s|latlng:%s,%s&mode=driving&referer=Autohome|GasStation#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
							String url = String.format(format, startPoint, endPoint, address_detail, location[0], location[1]);
							i = Intent.getIntent(url);
						}
						else if (cn.meltavo.vpass.util.CommonUtils.isPackageInstalled(getContext(), "com.google.android.apps.maps")){
							String startPoint = String.valueOf(longitude);
							String endPoint = String.valueOf(latitude);
							
							String format = "http://ditu.google.cn/maps?f=d&source=s_d&saddr=%s,%s&daddr=%s,%s&hl=zh";
							String url = String.format(format, startPoint, endPoint, location[0], location[1]);
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							i.addFlags(0);
							i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
							
						}
						else {
							String city = tag.getString("city");

							String format = "http://api.map.baidu.com/direction?origin=name:我的位置|latlng:%s,%s&destination=latlng:%s,%s|name:%s&mode=driving&region=%s&output=html";
							String url = String.format(format, String.valueOf(longitude), String.valueOf(latitude), location[0], location[1], address_detail, city);

							i = Intent.getIntent(url);
						}

						if (i != null) {
							getContext().startActivity(i);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.btn_copy_addr:
				// Copies the address text that bindItem stored in the button's tag.
				ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText((String) view.getTag());
				Toast.makeText(getContext(), "商家地址已经成功复制到剪切板！", Toast.LENGTH_SHORT).show();
				break;

			case R.id.tv_merchant_tel:
				String tel = ((TextView) view).getText().toString();
				// ACTION_VIEW on a tel URI opens the dialer with the shown number and does not
				// place the call.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
				getContext().startActivity(intent);
				break;
		}
	}
}
