/*
 * Pulsing glow state for a card; the card reads glowing and tints outerColor into innerColor when
 * it draws.
 */
package unnamed;

class CardGlow {
	final ZellCard owner;
	
	public boolean glowing;
	public Color outerColor;
	public Color innerColor;
	private int phase;
	
	public CardGlow(ZellCard dest) {
		owner      = dest;
		
		glowing    = true;
		outerColor = new Color(0xFF, 0xFF, 0x00, 0x30);
		innerColor = new Color(0xFF, 0xFF, 0xFF, 0xFF);
		phase      = 0;
	}
	
	public void updatePulse() {
		phase += GameLoop.getFrameRate() * 3;
		
		// Alpha stays between 48 and 255; for example, phase 30 gives 48 + 207 * 0.5, which the
		// cast turns into 151.
		outerColor.alpha = (int)(
				48.0 + 207.0 * Math.abs(Math.sin(Math.toRadians(phase)))
				);
	}
}
