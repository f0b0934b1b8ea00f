// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel;

/**
 * Told when the user starts and ends moving a wheel (drag, fling or a tap that scrolls it).
 * Scrolls started by code through setCurrentItem are not reported.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(AbstractWheel wheel);

	void onScrollingFinished(AbstractWheel wheel);
}
