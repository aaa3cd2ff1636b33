/*
 * Shows a draw result as a title panel plus two cards inside a selection list, with one card shown
 * at a time. startSlideIn and fitToScreen set animState to 1 or 2 and queue a task on animator.
 * That task moves and fades the cards, then sets animState back to 0, which countItems and
 * isReadyToCancel report to the owning screen. While animState is 0, paintItems pins the current
 * card under the list. Input reaches the current card first once it is revealed; otherwise it
 * becomes list events 1, 4 or 9.
 */
package unnamed;

public class CardSlider extends SelectionList
{
	private TitlePanel cardsState;

	ZellCard[] cards;
	int currentIndex;

	/**
	 * 0 when idle, 1 while a card is being revealed, 2 while the next card slides in; only the two
	 * task classes set it back to 0.
	 */
	int animState;

	private Matrix4 cardTransform;

	private TaskQueue animator;

	public CardSlider(Object[] items, int menuInstance, Placement painter, int maxWidth, int cursor)
	{
		super(items, menuInstance, painter, maxWidth, cursor);

		// cardsState already exists here because the instance initializer below runs after
		// super(...) returns and before this body.
		cardsState.init();

		cards = new ZellCard[2];

		for (int i = 0; i < cards.length; i++)
		{
			ZellCard card = new ZellCard();
			card.init();

			cards[i] = card;
		}

		currentIndex = 0;
		animState = 0;

		cardTransform = new Matrix4();

		animator = new TaskQueue();

		// The second card stays hidden until it slides in.
		cards[1].setVisible(false);

		// Fit menu to card size.
		width = (int)cards[0].getSize().x;
		height = (int)cards[0].getSize().y;
	}

	{
		cardsState = new TitlePanel();
	}

	@Override
	protected void refreshItems()
	{
		for (int i = 0; i < cards.length; i++)
		{
			ZellCard card = cards[i];
			card.release();
		}

		cards = null;

		cardsState.release();
		cardsState = null;

		super.refreshItems();
	}

	public boolean countItems()
	{
		return animState == 0;
	}

	public void fitToScreen()
	{
		animState = 2;
		animator.add(new SlideOutAnimation(this, this), 0);
	}

	public boolean isReadyToCancel()
	{
		return animState == 0;
	}

    public void startSlideIn(int selectedIndex)
	{
		animState = 1;
		animator.add(new SlideInAnimation(this, this, selectedIndex), 0);
	}

	@Override
	protected void paintItems(Graphics sb)
	{
		int alpha = applyAlpha(255);

		float scale = applyAlpha(100) / 100f;

		// Centres the scaled title panel on the list. With width 260, panel width 200 and scale
		// 0.5, the x offset is 130 - 50 = 80, and the panel drops by a quarter of its height.
		Matrix4.scale(scale, cardTransform);
		cardTransform.setTranslation(
			originX + width * 0.5f - cardsState.getSize().x * 0.5f * scale,
			originY - 20 + cardsState.getSize().y * 0.5f * (1f - scale),
			0);

		sb.setMatrix(cardTransform);
		cardsState.setAlpha(alpha);
		cardsState.draw(sb);
		sb.setMatrix(Matrix4.identity);

		// During an animation the running task owns the card positions and alphas, so they are
		// only pinned here when idle.
		if (animState == 0)
		{
			cards[currentIndex].setPosition(posX, posY + 40, 0);
			cards[currentIndex].setAlpha(alpha);
		}

		for (int i = 0; i < cards.length; i++)
		{
			ZellCard card = cards[i];
			card.draw(sb);
		}
	}

	@Override
	protected void updateState()
	{
		for (int i = 0; i < cards.length; i++)
		{
			ZellCard card = cards[i];
			card.stop();
		}

		animator.removeFinished();
	}

	public void setTitle(String text)
	{
		cardsState.setTitleText(text);
	}

	@Override
	public void handleInput()
	{
		if (consumeRepeat())
			return;

		if (!enabled)
			return;

		EffectSlot[] hits = EffectSlot.getSlots();

		// Only the first input slot is examined, and a nonzero card result consumes the input.
		for (int i = 0; i < 1; i++)
		{
			EffectSlot test = hits[i];

			for (int j = 0; j < 1; j++)
			{
				if (cards[currentIndex].isRevealed())
				{
					int result = cards[currentIndex].handleInput(test);

					if (result != 0)
					{
						if (result == 1)
						{
							Sound.instance.play("se_submit2");
						}

						return;
					}
				}
			}
		}

		if (Input.state.isConfirmed())
		{
			Sound.instance.play("se_submit2");
			sendEvent(1, 0);
		}
		else if (Input.state.isCancelled())
		{
			Sound.instance.play("se_cancel2");

			sendEvent(4, 0);
			deactivate();
		}
		else if (Input.state.isPressed(22))
		{
			sendEvent(9, 0);
		}
	}

	public void setLabel(String text)
	{
		for (int i = 0; i < cards.length; i++)
		{
			cards[i].setTitle(text);
		}
	}

	public void setSubtitle(String text)
	{
		for (int i = 0; i < cards.length; i++)
		{
			cards[i].setSubtitle(text);
		}
	}

	@Override
	public void setCursor(int value)
	{
		super.setCursor(value);

		for (int i = 0; i < cards.length; i++)
		{
			cards[i].setSelected(value);
		}
	}
}
