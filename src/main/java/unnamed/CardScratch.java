/*
 * Animates the scratch-off reveal of one card slot using five 56x56 cells from a shared texture: a
 * face cell at index 0 and four cover cells drawn over it. start picks and places a particle
 * effect, shows every cell and sets state to 1. update then runs animate each frame, which fades
 * the covers' corner alphas in stages and later plays the effect, until stop hides the covers and
 * sets state to 0. initPieces must run before the other methods, because they all read pieces.
 */
package unnamed;

class CardScratch extends Widget {
	private ScratchCell[] pieces;
	private VertexBuffer  mesh;
	private int  cardType;
	/**
	 * Elapsed time since start, summed from GameLoop.getFrameRate on each animate call; it drives
	 * the staged fades.
	 */
	private int  age;
	private FxEntry effect;
	/**
	 * Playback position of effect, advanced by GameLoop.frameMs once age reaches 80 and capped at
	 * duration.
	 */
	private int  progress;
	private int duration;
	private boolean animating;	
	private Matrix transform;
	private Matrix scaleMatrix;
	final ZellCard owner;
	
	public CardScratch(ZellCard dest) {
		super();
		owner = dest;
	}

	private void animate() {
		age += GameLoop.getFrameRate();
		
		// update colors
		final int stride = 20;
		// Each r value uses the weight clamp((age - start) / 20, 0, 1) in SurfaceMath.lerp(255, 0,
		// ...), with starts 0, 20, and so on up to 120. At age 30 the weight is 1 for r1, 0.5 for
		// r2 and 0 from r3 on.
		int r1 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 0),0) / (float)stride, 1.0F));
		int r2 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 20),0) / (float)stride, 1.0F));
		int r3 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 40),0) / (float)stride, 1.0F));
		int r4 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 60),0) / (float)stride, 1.0F));
		int r5 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 80),0) / (float)stride, 1.0F));
		int r6 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 100),0) / (float)stride, 1.0F));
		int r7 = (int) SurfaceMath.lerp(255, 0, Math.min(Math.max((age - 120),0) / (float)stride, 1.0F));
		
		// Row i gives the four corner alphas of piece i, and row 0 is never read because the loop
		// starts at 1. Piece 4 uses the earliest ramps (r1, r2), pieces 3 and 2 the middle ones,
		// and piece 1 the last one (r7).
		int[][] alphas = new int[][] {
				{ 255, 255, 255,255 },
		  { r7, r7, r7, r7 },
		  { r5, r5, r6, r6 },
		  { r3, r4, r3, r4 },
		  { r1, r1, r2, r2 },
		};
		
		for (int i = 1; i < pieces.length; i++) {
			ScratchCell piece = pieces[i];
			for (int j = 0; j < piece.colors.length; j++) {
				piece.colors[j].alpha = alphas[i][j];
			}
		}
		
		// Progress only starts once age reaches 80. It is capped at duration, and the call after
		// it gets there ends the reveal through stop.
		if (age >= 80) {
			if (progress >= duration) {
				stop();
			} else {
				animating = true;
				progress  += GameLoop.frameMs;
				if (progress > duration) {
					progress = duration;
				}
			}
		}
	}

	public void initPieces(int texId) {
		Texture tex = TextureCache.getInstance().getTexture(texId);
		
		float scaleX = 1.0F / tex.getWidth(), 
			  scaleY = 1.0F / tex.getHeight();
		
		pieces = new ScratchCell[5];
		for (int i = 0; i < pieces.length; i++) {
			ScratchCell piece = new ScratchCell(owner);
			piece.flags = texId;
			piece.size.x = 56.0F;	   piece.size.y = 56.0F;
			pieces[i] = piece;
		}
		
		mesh = new VertexBuffer();
		mesh.allocate(157, 4);
		
		ScratchCell next; 
		// Covers 1 to 4 take the 56-wide cells at x 168, 112, 56 and 0 of the texture's top row;
		// setCardType reads the face cells from the row at y 56.
		next = pieces[1];
		next.uvOrigin.x = 168*scaleX;   next.uvOrigin.y = 0*scaleY;
		next.uvSize.x   = next.size.x*scaleX; next.uvSize.y   = next.size.y*scaleY;
		next = pieces[2];
		next.uvOrigin.x = 112*scaleX;   next.uvOrigin.y = 0*scaleY;
		next.uvSize.x   = next.size.x*scaleX; next.uvSize.y   = next.size.y*scaleY;
		next = pieces[3];
		next.uvOrigin.x = 56*scaleX;   next.uvOrigin.y = 0*scaleY;
		next.uvSize.x   = next.size.x*scaleX; next.uvSize.y   = next.size.y*scaleY;
		next = pieces[4];
		next.uvOrigin.x = 0*scaleX;   next.uvOrigin.y = 0*scaleY;
		next.uvSize.x   = next.size.x*scaleX; next.uvSize.y   = next.size.y*scaleY;
		
		scaleMatrix = new Matrix();
		scaleMatrix.scale(1.0F, -1.0F, -1.0F);
		
		setPosition(56, 56);
		setCardType(1);
	}

	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		
		// render
		for (int i = 0; i < pieces.length; i++) {
			ScratchCell piece = pieces[i];
			
			if (!piece.visible) continue;

			// update positions
			float x0 = pos.x + piece.offset.x;
			float x1 = pos.x + piece.offset.x + piece.size.x;
			float y0 = pos.y + piece.offset.y;
			float y1 = pos.y + piece.offset.y + piece.size.y;
			// update uvs
			float u0 = piece.uvOrigin.x;
			float u1 = piece.uvOrigin.x + piece.uvSize.x;
			float v0 = piece.uvOrigin.y;
			float v1 = piece.uvOrigin.y + piece.uvSize.y;
			
			// Vertices go top-left, top-right, bottom-left, bottom-right, and texture coordinate k
			// and colour k belong to vertex k, so colors[0..3] are those corners.
			mesh.setVertex (0, x0, y0, 0);
			mesh.setVertex (1, x1, y0, 0);
			mesh.setVertex (2, x0, y1, 0);
			mesh.setVertex (3, x1, y1, 0);
			mesh.setTexCoord(0, u0, v0);
			mesh.setTexCoord(1, u1, v0);
			mesh.setTexCoord(2, u0, v1);
			mesh.setTexCoord(3, u1, v1);
			for (int j = 0; j < piece.colors.length; j++) {
				piece.color.set(piece.colors[j]);
				// multiply with root
				piece.color.multiplyWith(owner.getColor());
				// update mesh color
				mesh.setColor(j, piece.color.toPacked());
			}
			gfx.drawVertices(
					4, 
					mesh, 
					null
					);
		}
	}

	@Override
	public void release() {
		mesh.release();
		mesh = null;
	}
	
	public void setCardType(int n) {
		ScratchCell center = pieces[0];
		Texture tex = TextureCache.getInstance().getTexture(center.flags);
		
		float scaleX = 1.0F / tex.getWidth(), 
			  scaleY = 1.0F / tex.getHeight();
		
		final float[] offsets = new float[] {
				0, 0, 56, 112
		};
		// n selects the face cell at y 56: 0 and 1 both read x 0, 2 reads x 56 and 3 reads x 112.
		// Any other n throws ArrayIndexOutOfBoundsException.
		center.uvOrigin.x = offsets[n] * scaleX; center.uvOrigin.y = 56 * scaleY;
		center.uvSize.x   = center.size.x * scaleX;     center.uvSize.y   = center.size.y * scaleY;
		cardType = n;
	}

	public void drawEffect(Widget2 gfx) {
		if (animating) {
			GlRenderer render = (GlRenderer)gfx;
			render.setMatrix(scaleMatrix);
			FxRegistry.instance.renderAt(effect,  render, transform, 100, (progress * GameLoop.frameMs) / 100);
			render.popMatrix();
		}
	}

	public void updateOffset() {
		for (int i = 0; i < pieces.length; i++) {
			// Only the last cover, piece 4, stays visible; the face and the other covers are
			// hidden, and all alphas return to 255.
			pieces[i].visible = (i >= (pieces.length-1));
			for (int j = 0; j < pieces[i].colors.length; j++) {
				pieces[i].colors[j].alpha = 255;
			}
		}
	}

	public void start() {
		String modes[] = new String[] { 
				"eff_002_008", "eff_002_010", "eff_002_011", "eff_002_012"
		};
		
		final float[] effectSize = {
				1.0F, 0.8F, 0.9F, 0.9F
		};
		final float[] effectYShift = {
				0.0F, 100.0F, 110.0F, 50.0F
		};
		final int[] probs = {
				0, 70, 10, 10, 
		};
		
		int rand = ArrayUtil.nextInt(100);
		// rand below probs[cardType] picks effect 1 + rand % 3, and any other rand picks effect 0.
		// With cardType 1, rand 45 gives effect 1 (view distance 0.8, shift 100), while rand 80
		// gives effect 0. Type 0 has odds 0, so a non-negative rand always gives effect 0.
		int idx  = (rand < probs[cardType]) ? (1 + (rand % 3)) : 0;
		
		Vec32 pos = getPosition();
		
		Matrix4 orthogonal = new Matrix4();
		Matrix4 projection = new Matrix4();
		Matrix4 view       = new Matrix4();
		Matrix4 mvMatrix   = new Matrix4();
		Vec32 result = new Vec32();
		
		Matrix4.orthographic(0, 0, Screen2.getWidth(), Screen2.getHeight(), 0, 1.0F, orthogonal);
		Matrix4.perspective(
				(float)Math.toRadians(Camera.instance.fieldOfView),
				 Screen2.getAspect(),
				SceneConfig.instance.landNear,
				SceneConfig.instance.landFar,
				projection
				);
		
		Matrix4.lookAt(
				new Vec32(0, 0, effectSize[idx]), 
				new Vec32(0, 0, 0),
				new Vec32(0, 1, 0),
				view
				);
		Matrix4.setIdentity(mvMatrix);
		
		// map the card centre through the screen and camera matrices
		SurfaceMath.computeNormal(pos.x + 28, pos.y + 28 + effectYShift[idx], orthogonal, projection, view, mvMatrix, result);
		
		for (int i = 0; i < pieces.length; i++) {
			ScratchCell piece = pieces[i];
			piece.visible = true;
			for (int j = 0; j < piece.colors.length; j++) {
				piece.colors[j].alpha = 255;
			}
		}
		
		// setup effect
		transform = new Matrix();
		transform.translate(result.x, result.y, -1);
		transform.scale(0.3F, 0.3F, 0.3F);
		effect = FxRegistry.instance.findByName(modes[idx]);
		
		age  = 0;
		progress = 0;
		duration = effect.duration;
		animating = false;
		// activate
		state = 1;
	}
	
	/**
	 * Ends a running reveal at once: the covers are hidden and the card is done. A card that is
	 * not revealing keeps its covers.
	 */
	public void stop() {
		if (state != 1) {
			return;
		}
		animating = false;
		for (int i = 1; i < pieces.length; i++) {
			pieces[i].visible = false;
		}
		// deactivate
		state = 0;
	}

	public boolean isDone() {
		return state == 0;
	}

	/**
	 * 0 when idle or finished and 1 while revealing; a new card starts at 0, so isDone is true
	 * before any start.
	 */
	private int state = 0;
	
	@Override
	public void update() {
		switch (state) {
		case 1:
			animate();
			break;
		}
	}
}
