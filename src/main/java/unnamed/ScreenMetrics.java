/*
 * Tracks the physical screen size and a logical drawing size. The logical size comes from
 * DojaSystem.instance.palette when that is set, with a zero entry derived from the other by aspect
 * ratio; otherwise it comes from the display or the view. measure() computes both from the default
 * display during construction. setSurface later installs the game view and keypad on the main
 * thread, sizes the renderer, and recomputes the logical size from the laid-out view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class ScreenMetrics extends ViewBase {
	private int width;
	private int height;
	private int screenHeight;
	private int screenWidth;
	private int statusBarHeight;
	
	ScreenMetrics() {
		super();
		measure();
		float factor = AndroidDojaSystem.activity.getResources().getDisplayMetrics().density;
		// This overwrites the status-bar height measure() just stored with 25 density-scaled
		// pixels, rounded up; at density 1.5 that is 38.
		statusBarHeight = (int)Math.ceil(25 * factor);
	}
	
	public void measure() {
		WindowManager wm = (WindowManager)AndroidDojaSystem.activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Rect rect = new Rect();
		Window window = AndroidDojaSystem.activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		
		int statusBarHeight = rect.top;
		
		int width = display.getWidth();
		int height = display.getHeight();


		// Low-detail mode forces landscape order (width at least height) and drops the status bar;
		// otherwise portrait order is used.
		if (DojaSystem.instance.isLowDetail()) {
			if (width < height) {
				int temp = width;
				width = height;
				height = temp;
			}
			statusBarHeight = 0;
		} else {
			if (width > height) {
				int temp = width;
				width = height;
				height = temp;
			}
		}
		if (AndroidDojaSystem.getModel().equals("L-06C")) {
			statusBarHeight = 50;
		}

		// The names cross over: screenHeight takes the ordered width and screenWidth takes the
		// ordered height.
		screenHeight = width;
		screenWidth = height;
		this.statusBarHeight = statusBarHeight;


		if (DojaSystem.instance.palette != null) {
			this.width = DojaSystem.instance.palette[0];
			this.height = DojaSystem.instance.palette[1];
			// For example, palette {0, 240} on a 480 by 800 display gives a width of 240*480/800 =
			// 144.
			if (this.width == 0) {
				this.width = (this.height * width) / height;
			}
			if (this.height == 0) {
				this.height = (this.width * height) / width;
			}
		} else {
			this.width = width;
			// Without a palette, twice the status-bar height is subtracted from the height.
			this.height = height - statusBarHeight * 2;
		}
	}

	@Override
	public void setSurface(Scene host) {
		this.surface = host;
		
		GameContainer container = (GameContainer)host.content;
		GameView view = container.view;
		
		// Both steps block until the main thread has run them, so the view is installed and the
		// keypad placed before the renderer is sized from the view.
		AndroidDojaSystem.runOnMainAndWait(new ContentViewSetter(this, view, container));
		
		
		VirtualKeypadView keypad = (VirtualKeypadView)container.overlay;
		Rect bounds = keypad.getBounds();
		AndroidDojaSystem.runOnMainAndWait(new KeypadPlacement(this, bounds, view));
		
		GlRenderer renderer = (GlRenderer)view.getRenderer();
		renderer.setSize(view.getWidth(), view.getHeight());
		
		System.out.println("AndroidDojaSystem.Display_setCurrent()"+view.getWidth()+","+view.getHeight());
		if (DojaSystem.instance.palette == null) {
			width = view.getWidth();
			height = view.getHeight();
		} else {
			width = DojaSystem.instance.palette[0];
			height = DojaSystem.instance.palette[1];
			if (width == 0) {
				// Here a missing palette dimension follows the keypad bounds' aspect ratio, not
				// the display's.
				width = (height * bounds.width()) / bounds.height();
			}
			if (height == 0) {
				height = (width * bounds.height()) / bounds.width();
			}
		}
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getUsableWidth() {
		return screenWidth - statusBarHeight;
	}
}
