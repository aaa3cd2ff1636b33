/*
 * Task that puts the slider's current card into the given state, starts its reveal and plays a
 * jingle when created. It reports completion once the card is revealed and then sets animState
 * back to 0, so CardSlider and GachaScreen can move on.
 */
package unnamed;

class SlideInAnimation extends Task
{
	final CardSlider outer;

	private CardSlider ownerRef;

	public SlideInAnimation(CardSlider outer, CardSlider menu, int which)
	{
		this.outer = outer;

		ownerRef = menu;

		// Animate the card
		ZellCard card = ownerRef.cards[ownerRef.currentIndex];
		card.setCardState(which);
		card.setGlowing(false);
		card.startReveal();

		Sound.instance.play("jingle_getitem");
	}

	@Override
	public boolean isComplete()
	{
		// Keep this animation running while the card is animating.
		boolean checked;

		ZellCard card = ownerRef.cards[ownerRef.currentIndex];

		if (card.isRevealed())
		{
			checked = true;
			ownerRef.animState = 0;
		}
		else
		{
			checked = false;
		}

		return checked;
	}
}
