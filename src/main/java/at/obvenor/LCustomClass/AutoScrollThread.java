package at.obvenor.LCustomClass;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Moves the view 10 px every 20 ms, posted to the view's UI thread: direction 1 scrolls left, 2
 * scrolls right, anything else holds still. It loops until setRunning(false).
 */
public class AutoScrollThread extends Thread {

	private HorizontalScrollView scrollView;

	private int direction = 0;

	private ImageView indicator;

	private boolean running = false;

	private int scrollWidth = 0;

	public AutoScrollThread(HorizontalScrollView scrollView, ImageView indicator) {
		this.scrollView = scrollView;
		running = true;
		this.indicator = indicator;
		scrollView.measure(0, 0);
		this.scrollWidth = scrollView.getMeasuredWidth();
	}

	@Override
	public void run() {
		super.run();
		try {
			while (running) {
				switch (direction) {
				case 1:
					scrollView.post(() -> scrollView.setScrollX(scrollView.getScrollX() - 10));
					break;
				case 2:
					scrollView.post(() -> scrollView.setScrollX(scrollView.getScrollX() + 10));
					break;
				default:
					break;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
	}

	public synchronized void setDirection(int flag) {
		this.direction = flag;
	}
}
