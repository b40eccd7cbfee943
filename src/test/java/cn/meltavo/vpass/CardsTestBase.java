package cn.meltavo.vpass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.meltavo.vpass.vo.Card;

/** Starts the cards screen against the replacement server and drives it as a finger would. */
public abstract class CardsTestBase extends ServerTestBase {
	/**
	 * Kept so that tests can send new intents and step the lifecycle of the screen they started.
	 */
	protected ActivityController<CardsActivity> controller;

	/**
	 * Does not sign in. Waits until the stack has finished refreshing, has laid out its first card
	 * and is unlocked, then idles one second for the animations.
	 */
	protected CardsActivity start() {
		controller = Robolectric.buildActivity(CardsActivity.class).setup();
		CardsActivity activity = controller.get();
		waitFor(() -> activity.cardsPackage.isRefreshDone() && activity.cardsPackage.getItemOffset(0) >= 0
				&& !activity.cardsPackage.isLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/**
	 * Four cards: p1, p2, p3 and the welcome card.
	 */
	protected CardsActivity startSignedIn() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		CardsActivity activity = start();
		waitFor(() -> activity.cards.size() == 4);
		return activity;
	}

	/**
	 * Card ids joined by single spaces; an empty list gives an empty string.
	 */
	protected static String ids(CardsActivity activity) {
		StringBuilder ids = new StringBuilder();
		for (Object card : activity.cards)
			ids.append(((Card) card).cardId).append(' ');
		return ids.toString().trim();
	}

	protected static void touch(View view, int action, float y) {
		// One pointer at x 100. Each event is recycled after dispatch, so it must not be kept.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the stack at y, then lets the card's opening run. */
	protected static void tap(CardsActivity activity, float y) {
		touch(activity.cardsPackage, MotionEvent.ACTION_DOWN, y);
		touch(activity.cardsPackage, MotionEvent.ACTION_UP, y);
		// Returns only after the card's animation has unlocked the stack and one more second has
		// passed.
		waitFor(() -> !activity.cardsPackage.isLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Presses a key of a keypad grid. */
	protected static void press(GridView grid, int position) {
		// Child indices count from the first visible row. A key that is off screen gets a fresh
		// view from the adapter.
		View key = grid.getChildAt(position - grid.getFirstVisiblePosition());
		if (key == null)
			key = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(key, position, position);
	}

	/** Runs the main looper for the given time. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
