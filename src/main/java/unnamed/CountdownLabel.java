/*
 * Label that shows caller-supplied lines plus one extra last line holding a countdown in seconds.
 * setText and setLines copy the text into an array one slot longer, and showCountdown fills that
 * slot before passing the array to the parent. Each handleInput call subtracts one frame; at zero
 * during phase 0 it leaves with state 7, while cancel or back resets the timer and leaves with
 * state 4.
 */
package unnamed;

public class CountdownLabel extends ListStyle {
  private String lines[] = null;
  private String[][] texts = ViewStrings.getStrings(30);
  public int remainingTime;
  public int totalTime;

  public CountdownLabel(int timeMs, Placement align) {
    super(align);
    mode = 1;
    remainingTime = timeMs;
    totalTime = timeMs;
  }

  private void showCountdown(int seconds) {
    String strTime = texts[0][0] + (TextUtil.isJapaneseLocale() ? "XX" : "") + texts[0][1];
    strTime = ArrayUtil.replaceToken(strTime, "XX", seconds);
    lines[lines.length - 1] = strTime;
    super.setLines(lines);
  }

  @Override
  public void setText(String text) {
    String[] content = new String[] {text};
    setLines(content);
  }

  @Override
  public void setLines(String values[]) {
    lines = new String[values.length + 1];
    for (int n = 0; n < values.length; n++) {
      lines[n] = values[n];
    }
    showCountdown(remainingTime / GameLoop.frameMs / 10);
  }

  @Override
  public void show() {
    remainingTime = totalTime;
    super.show();
  }

  // Refreshes the remaining seconds before drawing
  @Override
  protected void draw(Graphics g) {
    // Needs setText or setLines to have run first, because lines stays null until then. Integer
    // division floors, so 2500 ms shows 2.
    showCountdown(remainingTime / 1000);
    super.draw(g);
  }

  @Override
  protected void handleInput() {
    remainingTime -= GameLoop.frameMs;
    if (remainingTime < 0)
      remainingTime = 0;

    boolean toTimeout = remainingTime <= 0 && getPhase() == 0;
    if (toTimeout) {
      setState(7, 0);
      hide();
    } else if (InputState.instance.isCancelPressed() || InputState.instance.isBackPressed()) {
      SoundManager.instance.play("se_cancel1");
      remainingTime = totalTime;
      setState(4, 0);
      hide();
    }
  }
}
