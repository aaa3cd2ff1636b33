/*
 * Task that crossfades from the slider's current card to the next one over getDuration()
 * milliseconds of accumulated frame time. It then hides the old card, makes the new one glow and
 * advances currentIndex with wraparound.
 */
package unnamed;

class SlideOutAnimation extends Task
{
	final CardSlider outer;

	private CardSlider ownerRef;
	private int elapsed;

	public SlideOutAnimation(CardSlider outer, CardSlider menu)
	{
		this.outer = outer;

		ownerRef = menu;
		elapsed = 0;

		ZellCard slide0 = ownerRef.cards[ownerRef.currentIndex];
		// With two cards the next index alternates: 0 leads to 1, and 1 leads back to 0.
		ZellCard slide1 = ownerRef.cards[(ownerRef.currentIndex + 1) % ownerRef.cards.length];

		// Reset the next card and place it off the left edge.
		slide1.updateOffset();
		slide1.setGlowing(false);
		slide1.setPosition(-slide1.getSize().x, slide0.getPosition().z, 0);
		slide1.setVisible(true);
	}

	@Override
	public boolean isComplete()
	{
		boolean completed;

		int duration = ownerRef.getDuration();

		elapsed += GameLoop.frameMs;

		// elapsed is clamped so the final frame lands exactly at progress 1.
		if (elapsed >= duration)
	    {
			elapsed = duration;
			completed = true;
		}
	    else
	    {
			completed = false;
		}

		float progress = (float)elapsed / (float)duration;
		// With duration 300 and elapsed 150, progress is 0.5, so the old card gets alpha 128 and
		// the new one 127.
		int alpha = (int)(progress * 255);

		ZellCard slide0 = ownerRef.cards[ownerRef.currentIndex];
		ZellCard slide1 = ownerRef.cards[(ownerRef.currentIndex + 1) % ownerRef.cards.length];

		slide0.getPosition().y = SurfaceMath.lerp(ownerRef.originX, Display3.getWidth(), progress);
		slide0.setAlpha(255 - alpha);

		slide1.getPosition().y = SurfaceMath.lerp(-slide1.getSize().x, ownerRef.originX, progress);
		slide1.setAlpha(alpha);

		if (completed)
		{
			slide0.setVisible(false);

			slide1.setGlowing(true);

			ownerRef.currentIndex = (ownerRef.currentIndex + 1) % ownerRef.cards.length;
			ownerRef.animState = 0;
		}

		return completed;
	}
}
