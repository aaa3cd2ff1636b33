package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The host's canvas (Robolectric's legacy one) that also keeps the texts drawn on it. The game
 * renders each text it shows into a bitmap through a canvas before GL draws it, so these are the
 * texts that it puts on screen, which the GL stand-in can't see. A text stays cached once rendered,
 * so each one is seen when it is first shown.
 */
@Implements(Canvas.class)
public class ShadowTextCanvas extends ShadowLegacyCanvas {
	private static final Set<String> drawn = new LinkedHashSet<>();

	@Implementation
	@Override
	protected void drawText(String text, float x, float y, Paint paint) {
		synchronized (drawn) {
			drawn.add(text);
		}
		super.drawText(text, x, y, paint);
	}

	/**
	 * The texts drawn since the last call, each once, in the order they were first drawn.
	 */
	static List<String> take() {
		synchronized (drawn) {
			List<String> texts = new ArrayList<>(drawn);
			drawn.clear();
			return texts;
		}
	}
}
