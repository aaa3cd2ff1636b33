/*
 * Draws a card panel with three scratch slots, a title and a subtitle, and a pulsing glow behind
 * the selected slot. It routes reveal calls to the selected CardScratch, and init creates the
 * slots, glow and labels, so it must run first. startReveal starts the selected slot, update
 * advances it (stop also runs update), and isRevealed reports when it is done. updateOffset puts
 * every slot back under its covers and selects the middle one.
 */
package unnamed;

public class ZellCard extends SpriteWidget {
	
	private static final Vec2 cardSize = new Vec2(54.0F, 100.0F);
	private int	  selected;
	private CardScratch[] cards;
	private CardGlow	glow;
	private TextLabel2[] labels;
	/**
	 * Texture id shared by all three slots; release frees it through the cache.
	 */
	private int		  scratchTexture;
	
	public ZellCard() {
		super();
		scratchTexture = 0;
	}

	@Override
	public int handleInput(EffectSlot slots) {
		int result = 0;
		// when active, handle card selection input
		int i = 0;
		// The first slot that reports a non-zero result ends the scan, and only result 1 also
		// selects that slot.
		while(i < cards.length) {
			CardScratch card = cards[i];
			int inputEvent = card.handleInput(slots);
			if (inputEvent != 0) {
				// if selected, update card index
				if (inputEvent == 1) {
					setSelected(i);
				}
				result = inputEvent;
				break;
			}
			i++;
		}
		return result;
	}
	
	@Override
	public void init() {
		TextureCache tcache = TextureCache.getInstance();
		setTextureId(tcache.load("zell_card.tex"));
		getTexture().setFilter(0, 0);
		scratchTexture = tcache.load("zell_scratch.tex");
		
		int i;
		cards = new CardScratch[3];
		for (i = 0; i < cards.length; i++) {
			CardScratch card = new CardScratch(this);
			card.initPieces(scratchTexture);			
			cards[i] = card;
		}
		
		glow = new CardGlow(this);
		
		labels = new TextLabel2[2];
		for (i = 0; i < labels.length; i++) {
			TextLabel2 label = new TextLabel2();
			label.setAlignH(1);
			label.setAlignV(2);
			labels[i] = label;
		}
		labels[0].setColor(224, 178, 102);
		
		setPosition(320, 184);
		updateOffset();
	}

	public void setSelected(int i) {
		selected = i;
	}

	public void setTitle(String text) {
		labels[0].setText(text);
	}
	
	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		Vec2 size = getSize();

		Texture tex = getTexture();
		float scaleX = 1.0F / tex.getWidth(), 
		 	  scaleY = 1.0F / tex.getHeight();
		// compute full texture block
		float tw = 160 * scaleX,
			  th = 184 * scaleY;
		
		// Same mirrored two-quad drawing as the background, here from a 160x184 block.
		float hw = size.x * 0.5F;
		
		tex.bind(0);
		gfx.drawQuad(
				pos.x, pos.y, hw + 1, size.y,
				0, 0, tw, th,
				getColor().toPacked()
				);
		gfx.drawQuad(
				pos.x + hw, pos.y, hw, size.y,
				tw, 0, -tw, th,
				getColor().toPacked()
				);
		tex.unbind(0);

		if (glow.glowing) {
			glow.innerColor.set(glow.outerColor);
			glow.innerColor.multiplyWith(getColor());
			// The glow rect is 60x60 and sits two units up and left of the selected slot's 56x56
			// cell. With selected 2, its x is pos.x + 54 + 152 - 2.
			gfx.drawRect(
					pos.x + cardSize.x + 76 * selected - 2.0F,
					pos.y + cardSize.y - 2,
					60, 60, glow.innerColor.toPacked()
					);
		}
		// foreground
		Texture sctex = TextureCache.getInstance().getTexture(scratchTexture);
		// The scratch texture is bound once here because the slots draw their meshes without
		// binding it.
		sctex.bind(0);
		for (int i = 0; i < cards.length; i++) {
			CardScratch card = cards[i];
			card.setPosition(
					pos.x + cardSize.x + (76 * i), pos.y + cardSize.y,
					0.0F
					);
			card.draw(gfx);
		}
		sctex.unbind(0);
		
		
		labels[0].setPosition(
				pos.x + hw,
				pos.y +  26
				);
		labels[1].setPosition(
				pos.x + hw,
				pos.y +  50
				);
		for (int i = 0; i < labels.length; i++) {
			labels[i].draw(gfx);
		}

		// do effects last
		CardScratch card = cards[selected];
		// Only the selected slot's effect is drawn.
		card.drawEffect(gfx);
	}

	public void setGlowing(boolean active) {
		glow.glowing = active;
	}
	
	@Override
	public void release() {
		for (int i = 0; i < labels.length; i++) {
			TextLabel2 label = labels[i];
			label.clearLayout();
			labels[i] = null;
		}
		labels = null;
		
		for (int i = 0; i < cards.length; i++) {
			CardScratch card = cards[i];
			card.release();
			cards[i] = null;
		}
		cards = null;
		
		// Frees the cache entry loaded in init; CardScratch.release only frees its own mesh.
		TextureCache.getInstance().release(scratchTexture);
		scratchTexture = 0;
		
		super.release();
	}

	public void setCardState(int status) {
		CardScratch card = cards[selected];
		// Changes the face of the currently selected slot only; status must be 0 to 3.
		card.setCardType(status);
	}

	public void setSubtitle(String text) {
		labels[1].setText(text);
	}

	public void updateOffset() {
		for (int i = 0; i < cards.length; i++) {
			CardScratch card = cards[i];
			card.updateOffset();
		}
		// The selection returns to the middle slot.
		setSelected(1);
	}
	
	@Override
	public void setAlpha(int nextAlpha) {
		super.setAlpha(nextAlpha);
		for (int i = 0; i < labels.length; i++) {
			TextLabel2 lbl = labels[i];
			lbl.setAlpha(nextAlpha);
		}
	}

	public void startReveal() {
		// Starts only the selected slot, so setSelected must come first to reveal another one.
		CardScratch current = cards[selected];
		
		current.start();
	}
	
	/**
	 * The card's step of a frame, which its slider runs each frame: the glow and the reveal go on.
	 */
	public void stop() {
		update();
	}

	public boolean isRevealed() {
		CardScratch current = cards[selected];

		return current.isDone();
	}

	@Override
	public void update() {
		glow.updatePulse();
		
		for (int i = 0; i < cards.length; i++) {
			CardScratch card = cards[i];
			// Every slot gets update, but only a slot in state 1 animates.
			card.update();
		}
	}
}
