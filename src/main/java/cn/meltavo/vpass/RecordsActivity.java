package cn.meltavo.vpass;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Logs;

/**
 * The usage records of the user's cards, as the app holds them in its card list.
 */
public class RecordsActivity extends BaseActivity implements View.OnClickListener {
	Logs[] records;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.records);
		findViewById(R.id.btn_return).setOnClickListener(this);
		// Stays 0 if the package lookup fails, which gives a different key from the one the list
		// was saved under.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The same key the cards screen keeps its list under.
		ArrayList<Card> cards = AppInitializer.load(CommonUtils.crc64("FirstPageDataListKey" + versionCode));
		ArrayList<Logs> logs = new ArrayList<Logs>();
		// Null when nothing is stored under the key; the empty view then shows.
		if (cards != null)
			for (Card card : cards)
				if (card.logs != null)
					for (Logs log : card.logs)
						logs.add(log);
		// Flattened in card order, and then in each card's log order.
		records = logs.toArray(new Logs[logs.size()]);
		ListView list = (ListView) findViewById(R.id.lv_records);
		list.setEmptyView(findViewById(R.id.tv_empty));
		list.setAdapter(new RecordsAdapter(this));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return)
			finish();
	}
}
