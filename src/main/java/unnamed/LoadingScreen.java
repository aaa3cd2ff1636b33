/*
 * Shows a loading overlay that a background thread paints on each frame while the calling thread
 * works. start and stop are counted through users. Only the first start picks a message, builds
 * the centered text list and starts the thread, and only the stop that brings the count to zero
 * joins the thread and frees the list. The GL context changes hands: start releases it, run
 * acquires it to draw and releases it on exit, and stop acquires it back. Each start must
 * therefore be paired with a stop. The thread keeps repainting while users is above zero.
 */
package unnamed;

import java.util.Random;

public class LoadingScreen implements Runnable {
public static LoadingScreen instance = new LoadingScreen(1);

private Thread thread;
private int alpha;
private int blinkTimer;
private int users = 0;

private final int barWidth = 88;
private final int barHeight = 6;
private final int spriteWidth = 88;
private final int labelHeight = 13;
private final int labelWidth = 88;
private final int labelOffset = 38;
private final int textColor = Graphics.rgb(0x5d, 0x71, 0x74);
/**
 * Packed RGB backdrop colors, picked by gradientIndex; with two entries the index must be 0 or 1.
 */
private int[] gradientColors = new int[] { 0, 0xffffff };

public ItemList2 loadingBar = null;
public int gradientIndex;

public LoadingScreen(int gradientIndex) {
  this.gradientIndex = gradientIndex;
}

public void start() {
  // Done on every call, nested ones included, matching the acquire that every stop call performs.
  if (GameLoop.useGlGraphics)
    ((Viewport) GameLoop.instance.graphics).releaseContext();

  users++;
  // A nested start only raises the count; the thread and list already exist.
  if (users != 1)
    return;

  GameLoop.runGc();
  alpha = 0;
  blinkTimer = 86;

  String fileName = Platform.isAltVariant() ? "ld_msg_a.txt" : "ld_msg.txt";
  String[] lines = TextUtil.readLinesFrom("ui/txt/" + fileName, ResourceLoader.getInstance());
  // Picks one random line of the message file and splits it on "<br>" into display rows; an empty
  // file makes nextInt(0) throw IllegalArgumentException.
  String[] messages = TextUtil.splitString(lines[new Random().nextInt(lines.length)], "<br>");

  PanelBorder border = new PanelBorder();
  border.setBounds(TextUtil.scaleX(6), TextUtil.scaleX(6), TextUtil.scaleX(30 - 8), TextUtil.scaleX(30 - 8));
  loadingBar = new ItemList2(32, messages.length, border);
  loadingBar.alignment = 1;
  loadingBar.layoutMode = 1;
  loadingBar.setAlpha(255);
  loadingBar.setPosition((Screen2.getWidth() - loadingBar.getWidth()) / 2,
      (Screen2.getHeight() - loadingBar.getHeight()) / 2);
  loadingBar.setPadding(-1, 0, -1, 0);
  loadingBar.setDelay(0);
  loadingBar.clearItems();
  for (int i = 0; i < messages.length; ++i)
    loadingBar.appendString(messages[i], Theme.WHITE);
  loadingBar.updateCount();

  thread = new Thread(this, "NowLoadingThread");
  thread.start();
}

public void stop() {
  users--;
  // Cleanup happens only when the last user leaves, which also ends the run loop's users check.
  if (users <= 0) {
    thread.interrupt();
    // wait for the loading thread to finish, retrying if interrupted
    while (true) {
      try {
        thread.join();
        break;
      } catch (InterruptedException ie) {
        continue;
      }
    }
    if (loadingBar != null) {
      loadingBar.dispose();
      loadingBar = null;
      GameLoop.runGc();
    }
  }
  if (GameLoop.useGlGraphics)
    ((Viewport) GameLoop.instance.graphics).acquireContext();
}

@Override
public void run() {
  Graphics g = GameLoop.instance.graphics;
  if (GameLoop.useGlGraphics)
    ((Viewport) GameLoop.instance.graphics).acquireContext();

  while (users > 0) {
    if (GameLoop.useGlGraphics) {
      if (g instanceof Viewport)
        ((Viewport) g).setViewport(0, 0, Screen2.getWidth(), Screen2.getHeight());
    }

    GameLoop.instance.getLogger().reset();
    // While a ChoiceWindow is showing, nothing is drawn, but the loop still waits a frame.
    if (ChoiceWindow.current == null) {
      g.begin();
      g.setColor(Graphics.argb((gradientColors[gradientIndex] >> 16) & 0xff,
          (gradientColors[gradientIndex] >> 8) & 0xff, gradientColors[gradientIndex] & 0xff, alpha));
      g.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
      if (UiImages.starIcon != null) {
        UiImages.starIcon.setAlpha(alpha);
        int starCount = 19;
        // Each gradient uses 19 sprite rows, a 13-row label above a 6-row bar; index 1 reads the
        // label at row 19 and the bar at row 32.
        int baseTop = (gradientIndex * starCount);

        int bottom = Screen2.getHeight() - TextUtil.scaleX(6) - TextUtil.scaleX(3);
        int left = Screen2.getWidth() - TextUtil.scaleX(barWidth) - TextUtil.scaleX(2);
        // barWidth equals labelWidth, so the offset is 0 and the label sits directly above the
        // bar's left edge.
        int right = left + (TextUtil.scaleX(barWidth) - TextUtil.scaleX(labelWidth)) / 2;
        if (GameLoop.instance.getLogger().isWide()) {
          left -= Theme.headerHeight;
          right -= Theme.headerHeight;
        }

        TextUtil.drawScaledImage(g, UiImages.starIcon,
            right,
            bottom - TextUtil.scaleX(labelHeight),
            TextUtil.scaleX(labelWidth),
            TextUtil.scaleX(labelHeight),
            0, baseTop, labelWidth, labelHeight,
            labelWidth, labelOffset);
        baseTop += labelHeight;
        TextUtil.drawScaledImage(g, UiImages.starIcon,
            left, bottom,
            TextUtil.scaleX(barWidth), TextUtil.scaleX(barHeight),
            0, baseTop, barWidth, barHeight,
            barWidth, labelOffset);

        g.setColor(textColor);
        // Fills leftward from the bar's right end, blinkTimer pixels wide; once fully opaque it
        // shrinks by one per frame and wraps back to 86.
        g.fillRect(left - TextUtil.scaleX(blinkTimer) + TextUtil.scaleX(barWidth) - 1,
            bottom + 1, TextUtil.scaleX(blinkTimer), TextUtil.scaleX(barHeight) - 2);
        if (alpha == 255) {
          blinkTimer--;
          if (blinkTimer < 1)
            blinkTimer = 86;
        }
      }

      loadingBar.paint(g);
      g.flush(true);

      // fade in, snapping to fully opaque near the end
      if (alpha < 255)
        alpha += (255 - alpha) / 3;
      if (alpha > 250)
        alpha = 255;
    }

    ErrorReporter.pause(GameLoop.frameMs);
  }

  // Hands the context back so stop can acquire it.
  if (GameLoop.useGlGraphics)
    ((Viewport) GameLoop.instance.graphics).releaseContext();
}
}
