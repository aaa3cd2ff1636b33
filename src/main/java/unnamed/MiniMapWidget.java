/*
 * Draws the map either as a small square view that follows the player (mode 0) or, in the other
 * modes, as a full-screen panel of the whole map, with area, NPC and quest markers plus heading
 * and camera arrows on top. setMap loads the map's world size and image and derives margins; these
 * margins keep a non-square world centred on the square image. updateScale turns them into
 * on-screen sizes for the current mode. draw then maps each world position through
 * computeMarkerPosition to view or panel pixels. clone shares the loaded image with the copy, and
 * refresh releases it only in the widget that is not a copy.
 */
package unnamed;

public class MiniMapWidget extends ActionWidget
{
	private static final int MAP_SIZE = TextUtil.scaleX( 240 );
	
   public static final int ZOOM_SMALL = TextUtil.scaleX( 48 );
   public static final int ZOOM_MEDIUM = TextUtil.scaleX( 64 );
   public static final int ZOOM_LARGE = TextUtil.scaleX( 96 );
	
	/**
	 * 0 selects the player-following square view; any other value takes the full-screen panel
	 * branches in draw, and some steps test for exactly 1.
	 */
	private int mode;
	/**
	 * Set only by clone, so refresh never releases an image the copy shares with its source.
	 */
	private boolean isCopy;
	
	private String mapName;
	private String mapTitle;
	private int mapWidth;
	private int mapHeight;
	private Bitmap2 mapImage;
	
	/**
	 * Pixel width of the loaded map image; it is used as both the source width and the source
	 * height when scaling.
	 */
	private int sourceSize;
	/**
	 * Margins in image pixels that pad the shorter world axis so the map sits centred in the
	 * square image; setMap sets them.
	 */
	private int offsetX;
	private int offsetY;
	
	/**
	 * Side of the square view in mode 0; 0 hides the map there.
	 */
	private int viewSize;
	/**
	 * Map side and margins in screen pixels, which updateScale derives from MAP_SIZE; mode 0 uses
	 * half of them.
	 */
	private int scaledSize;
	private int scaledOffsetX;
	private int scaledOffsetY;
	
	/**
	 * Reused output buffer for computeMarkerPosition and rotatePoint, holding one x,y pair.
	 */
	private int[] markerPos = new int[2];
	
	/**
	 * Top-left of the full-screen panel, which centres a MAP_SIZE square on the screen.
	 */
	private int panelX;
	private int panelY;
	
	private final int[] arrowDx = new int[]{ TextUtil.scaleX( -2 ), TextUtil.scaleX( 0 ), TextUtil.scaleX( 2 ), TextUtil.scaleX( -2 ) };
	private final int[] arrowDy = new int[]{ TextUtil.scaleX( -4 ), TextUtil.scaleX( 0 ), TextUtil.scaleX( -4 ), TextUtil.scaleX( -4 ) };
	private int[] arrowScreenX = new int[arrowDx.length];
	private int[] arrowScreenY = new int[arrowDy.length];
	
	private final int[] iconDx = new int[]{ TextUtil.scaleX( -8 ), TextUtil.scaleX( 0 ), TextUtil.scaleX( 8 ), TextUtil.scaleX( -8 ) };
	private final int[] iconDy = new int[]{ TextUtil.scaleX( 25 ), TextUtil.scaleX( 0 ), TextUtil.scaleX( 25 ), TextUtil.scaleX( 25 ) };
	private int[] iconScreenX = new int[iconDx.length];
	private int[] iconScreenY = new int[iconDy.length];
	
	private final int tileSize = 32;
	private final int markerSize = TextUtil.scaleX( 12 );
	/**
	 * The alpha used for pulsing markers; draw changes it by pulseStep on each call and reverses
	 * the step at the ends of the range.
	 */
	private int pulseAlpha = 255;
	private int pulseStep = -50;
	
	private Bitmap2 markerSprite;
	private Bitmap2 compassSprite;
	private Bitmap2 playerSprite;
	private Bitmap2 headingSprite;
	
	private String[][] labels = ViewStrings.getStrings( 17 );
	private String[] npcNames = labels[0];
	
   /**
    * Releases the previous image and runs a collection before loading "<mapName>mini_map.bmp", so
    * two map images are not held at once.
    */
   private void loadMapImage( ResourceLoader loader, String mapName )
   {
		if ( mapImage != null )
		{
			mapImage.release();
			GameLoop.runGc();
		}
		mapImage = GameLoop.instance.loadImage( loader, mapName + "mini_map.bmp" );
	}
	
	/**
	 * Covers the rectangle w by h at x,y with the sprite repeated in 32-pixel tiles, starting at
	 * the tile phase given by srcX,srcY. The first row and column may be partial. For example,
	 * with srcX 40 and w 70, tileX starts at 8 and the columns are 24, 32 and 14 pixels wide.
	 */
	private void drawTiled( Bitmap2 sprite, int x, int y, int srcX, int srcY, int w, int h, Graphics graphics, int alpha )
	{
		TintedGraphics tinted = ( TintedGraphics ) graphics;
		// The blend is set for the tiles and reset to its default at the end, so later drawing is
		// not tinted.
		tinted.setBlend( 1, alpha, 255 );
		
		int tileY = srcY % tileSize;
		int remainingH = h;
		
		while ( remainingH > 0 )
		{
			int stepH = tileSize - tileY;
			if ( remainingH < stepH )
			{
				stepH = remainingH;
			}
			
			int tileX = srcX % tileSize;
			int remaingW = w;
						
			while ( remaingW > 0 )
			{
				int stepW = tileSize - tileX;
				if ( remaingW < stepW )
				{
					stepW = remaingW;
				}
				TextUtil.drawScaledImage( graphics, sprite, x + w - remaingW, y + h - remainingH, stepW, stepH, tileX, tileY, stepW, stepH, tileSize, tileSize );
				
				remaingW -= stepW;
            // After the first, possibly partial, column each later column starts at the tile's
            // left edge.
            tileX = 0;
			}
			
			remainingH -= stepH;
         tileY = 0;
		}
		
		tinted.setBlend( 0, 255, 0 );
	}
	
	/**
	 * Writes the screen position of an icon's top-left into out, or leaves -iconSize in both
	 * entries when mode 0 puts it outside the view. World coordinates are first scaled into the
	 * map area between the margins. For example, with scaledSize 240, scaledOffsetX 60 and
	 * mapWidth 1000, world x 500 gives (120*500)/1000+60 = 180.
	 */
	private void computeMarkerPosition( int[] out, int worldX, int worldY, int centerX, int centerY, int scaledSize, int scaledOffsetX, int scaledOffsetY, int panelX, int panelY, int iconSize, Graphics graphics )
   {
		out[0] = -iconSize;
		out[1] = -iconSize;
		
		int mapX = ( ( scaledSize - ( scaledOffsetX << 1 ) ) * worldX ) / mapWidth + scaledOffsetX;
		int mapY = ( ( scaledSize - ( scaledOffsetY << 1 ) ) * worldY ) / mapHeight + scaledOffsetY;
		
		int halfIcon = ( iconSize >> 1 ) - 1;
		
		if ( mode == 0 )
		{
			// The view is centred on centerX,centerY, so the icon's position relative to the
			// player is shifted by half the view size.
			int x = mapX - centerX + ( viewSize >> 1 ) - halfIcon;
			int y = mapY - centerY + ( viewSize >> 1 ) - halfIcon;
			
			// Accepts only x and y strictly between -iconSize and viewSize.
			if ( -iconSize < x && x < viewSize + iconSize - iconSize && 0 - iconSize < y && y < viewSize + iconSize - iconSize )
			{
				out[0] = x;
				out[1] = y;
			}
		}
		else
		{
			// In the panel modes every position is kept, offset by the panel origin.
			out[0] = mapX + panelX - halfIcon;
			out[1] = mapY + panelY - halfIcon;
		}
	}
	
	/**
	 * Reads the world width and height from the first line of "<mapName>mini_map_size.txt" as two
	 * comma-separated integers.
	 */
	private void loadMapSize( ResourceLoader loader, String mapName )
	{
		String[] lines = TextUtil.readLinesFrom( mapName + "mini_map_size.txt", loader );
		String[] parts = TextUtil.splitString( lines[0], "," );
		
		mapWidth = Integer.parseInt( parts[0] );
		mapHeight = Integer.parseInt( parts[1] );
	}
	
	/**
	 * Does nothing until an image has set sourceSize, so calling setMode before setMap leaves the
	 * scale for setMap to compute. For example, with MAP_SIZE 240, sourceSize 256 and offsetX 64,
	 * scaledOffsetX is 60; mode 0 then halves this to 120 and 30.
	 */
	private void updateScale()
	{
		if ( sourceSize > 0 )
		{
			scaledSize = MAP_SIZE;
			scaledOffsetX = scaledSize * offsetX / sourceSize;
			scaledOffsetY = scaledSize * offsetY / sourceSize;
			
			if ( mode == 0 )
			{
				scaledSize >>= 1;
				scaledOffsetX >>= 1;
				scaledOffsetY >>= 1;
			}
		}
	}
	
	public void setViewSize( int size )
	{
		viewSize = size;
		width = size;
		height = size;
	}
	
	/**
	 * Reloads only for a non-null name that is not the same String reference as the current one.
	 * For a world of 1000 by 2000 with a 256-pixel image, offsetX = 1000*256/2000/2 = 64, which
	 * centres the narrower axis.
	 */
	public void setMap( ResourceLoader loader, String mapName, String mapTitle )
	{
		if ( mapName != null && this.mapName != mapName )
		{
			this.mapName = mapName;
			this.mapTitle = mapTitle;
			
			loadMapSize( loader, this.mapName );
			loadMapImage( loader, this.mapName );
			
			sourceSize = mapImage.getWidth();
			offsetX = 0;
			offsetY = 0;
			
			if ( mapWidth < mapHeight )
			{
				offsetX = ( mapHeight - mapWidth ) * sourceSize / mapHeight / 2;
			}
			else if ( mapHeight < mapWidth )
			{
				offsetY = ( mapWidth - mapHeight ) * sourceSize / mapWidth / 2;
			}
			
			updateScale();
		}
	}
	
	@Override
	protected void draw( Graphics graphics )
	{
		// Nothing is drawn before a map is loaded, or in mode 0 while setZoom has set the view
		// size to 0.
		if ( mapImage == null || ( mode == 0 && viewSize <= 0 ) )
		{
			return;
		}
		
		// Starting from 255 with step -50, alpha falls to 5, reverses, rises back to 255 and
		// repeats, so it stays within 5..255.
		pulseAlpha += pulseStep;
		if ( pulseAlpha > 255 || pulseAlpha < 0 )
		{
			pulseStep *= -1;
			pulseAlpha += pulseStep;
		}
		
		Creature player = Player.instance;
		int playerX = ( int ) player.position.getX();
		int playerY = ( int ) player.position.getZ();
		
		// The player's position on the scaled map, by the same formula as computeMarkerPosition;
		// the view is centred on it.
		int centerX = ( ( scaledSize - ( scaledOffsetX << 1 ) ) * playerX ) / mapWidth + scaledOffsetX;
		int centerY = ( ( scaledSize - ( scaledOffsetY << 1 ) ) * playerY ) / mapHeight + scaledOffsetY;
		
		int halfX = viewSize >> 1;
		int halfY = viewSize >> 1;
		
		int mapShiftX = 0;
		int mapShiftY = 0;
		int overlapX = 0;
		int overlapY = 0;
		
		// When the view reaches past the map's margin, overlap is the uncovered width. On the left
		// or top, mapShift also moves the image right or down so it starts at the margin. For
		// example, centerX 40, half view 32 and margin 30 give overlapX 22.
		if ( mode == 0 )
		{
			if ( centerX - halfX < 0 + scaledOffsetX )
			{
				overlapX = ( -centerX + halfX + scaledOffsetX );
				mapShiftX = overlapX;
			}
			else if ( centerX + halfX > scaledSize - scaledOffsetX )
			{
				overlapX = ( centerX + halfX - scaledSize + scaledOffsetX );
			}
			
			if ( centerY - halfY < 0 + scaledOffsetY )
			{
				overlapY = ( -centerY + halfY + scaledOffsetY );
				mapShiftY = overlapY;
			}
			else if ( centerY + halfY > scaledSize - scaledOffsetY )
			{
				overlapY = ( centerY + halfY - scaledSize + scaledOffsetY );
			}
		}
		
		int alpha;
		
		if ( mode == 0 )
		{
			graphics.translate( posX, posY );
			alpha = getAlpha();
			mapImage.setAlpha( alpha );
			
			int drawWidth = viewSize - overlapX;
			int drawHeight = viewSize - overlapY;
			int mapDrawX = ( centerX - halfX ) + mapShiftX;
			int mapDrawY = ( centerY - halfY ) + mapShiftY;
			
			if ( drawWidth > 0 && drawHeight > 0 )
			{
				graphics.setColor( Graphics.rgba( 22, 22, 22, alpha ) );
				
				// Fills the uncovered strip on the side where the view runs past the map, using
				// the same dark colour as the panel background.
				if ( overlapX > 0 )
				{
					if ( mapShiftX > 0 )
					{
						graphics.fillRect( 0, 0, overlapX, viewSize );
					}
					else
					{
						graphics.fillRect( viewSize - overlapX, 0, overlapX, viewSize );
					}
				}
				
				if ( overlapY > 0 )
				{
					// The horizontal strip starts after the left fill, when there is one, so the
					// corner is not filled twice.
					int overlapXShift = 0;
					if ( mapShiftX > 0 )
					{
						overlapXShift = overlapX;
					}
					if ( mapShiftY > 0 )
					{
						graphics.fillRect( overlapXShift, 0, viewSize - overlapX, overlapY );
					}
					else
					{
						graphics.fillRect( overlapXShift, viewSize + 0 - overlapY, viewSize - overlapX, overlapY );
					}
				}
				
				mapImage.setAlpha( alpha );
				// The destination rectangle is converted back to image pixels by scaling with
				// sourceSize/scaledSize.
				TextUtil.drawScaledImage( graphics, mapImage, mapShiftX, mapShiftY, drawWidth, drawHeight, ( sourceSize * mapDrawX ) / scaledSize, ( sourceSize * mapDrawY ) / scaledSize, ( sourceSize * drawWidth ) / scaledSize, ( sourceSize * drawHeight ) / scaledSize, mapImage.getWidth(), mapImage.getHeight() );
				drawTiled( playerSprite, 0, 0, centerX, centerY, viewSize, viewSize, graphics, alpha );
			}
			
			// Clipping to inside the one-pixel frame keeps markers and arrows off the border drawn
			// later.
			graphics.clipRect( 1, 1, viewSize - 2, viewSize - 2 );
		}
		else
		{
			alpha = scaleAlpha( 255 );
			graphics.setColor( Graphics.rgba( 22, 22, 22, alpha ) );
			
			// Darkens the screen area outside the centred map square.
			if ( panelY > 0 )
			{
				graphics.fillRect( 0, 0, Screen2.getWidth(), panelY );
				graphics.fillRect( 0, Screen2.getHeight() - panelY, Screen2.getWidth(), panelY );
			}
			
			if ( panelX > 0 )
			{
				graphics.fillRect( 0, 0, panelX, Screen2.getHeight() );
				graphics.fillRect( Screen2.getWidth() - panelX - 1, 0, panelX + 1, Screen2.getHeight() );
			}
			
			mapImage.setAlpha( alpha );
			TextUtil.drawScaledImage( graphics, mapImage, panelX, panelY, scaledSize, scaledSize, 0, 0, sourceSize, sourceSize, mapImage.getWidth(), mapImage.getHeight() );
			drawTiled( playerSprite, 0, 0, 0, 0, Screen2.getWidth(), Screen2.getHeight(), graphics, alpha );
			
			// The title is shown only when getTransitionState is 0. Its baseline sits at the map's
			// top margin, but it is moved down so the text stays at least 2 pixels below the top
			// of the screen.
			if ( mapTitle != null && getTransitionState() == 0 )
			{
				int titleY = panelY + scaledOffsetY - Theme.defaultFont.getDescent();
				if ( titleY - Theme.defaultFont.getAscent() < 2 )
				{
					titleY = Theme.defaultFont.getAscent() + 2;
				}
				String title = labels[1][0] + mapTitle;
				if ( ArenaData.hasInstance() )
				{
					int floor = ArenaData.getInstance().getStage();
					// The "XX" in the stage template is replaced with the current stage number.
					title = title + " " + ArrayUtil.replace( labels[1][2], "XX", "" + floor );
				}
				title = title + labels[1][1];
				
				graphics.setColor( Theme.WHITE );
				graphics.drawString( title, ( Screen2.getWidth() - Theme.defaultFont.stringWidth( title ) ) / 2, titleY );
			}
		}
		
		graphics.setColor( Graphics.rgba( 230, 0, 18, alpha ) );
		
		// Only visited areas get a marker. The area whose target map equals MapGuide.startIndex
		// gets the pulsing sprite from cell startIndex of the 10-cell sheet; the others get a
		// filled circle.
		for ( int i = 0; i < MapArea.instance.count; ++i )
		{
			if ( MapArea.instance.visitedFlags[i] )
			{
				if ( MapArea.instance.targetMaps[i] == MapGuide.startIndex )
				{
					computeMarkerPosition( markerPos, ( int ) MapArea.instance.centers[i].getX(), ( int ) MapArea.instance.centers[i].getZ(), centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, markerSize, graphics );
					
					if ( markerPos[0] < -markerSize )
					{
						continue;
					}
					if ( markerPos[1] < -markerSize )
					{
						continue;
					}
					
					markerSprite.setAlpha( pulseAlpha );
					TextUtil.drawScaledImage( graphics, markerSprite, markerPos[0], markerPos[1], markerSize, markerSize, 0, MapGuide.startIndex * 32, 32, 32, 32, 10 * 32 );
					markerSprite.setAlpha( 255 );
				}
				else
				{
					int size = TextUtil.scaleX( 8 );
					
					computeMarkerPosition( markerPos, ( int ) MapArea.instance.centers[i].getX(), ( int ) MapArea.instance.centers[i].getZ(), centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, size, graphics );
					
					// In mode 1, circles are clamped to the screen edges so an off-screen area
					// still shows at the border.
					if ( mode == 1 )
					{
						if ( markerPos[0] < 0 )
						{
							markerPos[0] = 0;
						}
						else if ( markerPos[0] + size > Screen2.getWidth() )
						{
							markerPos[0] = Screen2.getWidth() - size;
						}
						
						if ( markerPos[1] < 0 )
						{
							markerPos[1] = 0;
						}
						else if ( markerPos[1] + size > Screen2.getHeight() )
						{
							markerPos[1] = Screen2.getHeight() - size;
						}
					}
					
					if ( markerPos[0] < 0 || markerPos[1] < 0 )
					{
						continue;
					}
					
					graphics.fillArc( markerPos[0], markerPos[1], size, size, 0, 360 );
				}
			}
		}
		
		NpcSet npcSet = NpcSet.instance;
		
		if ( npcSet != null && npcSet.size() > 0 )
		{
			int npcAlpha = mode != 0 ? alpha : 255;
			
			// The first pass marks non-friendly NPCs with squares. It skips stunned ones and those
			// both idle and dead. Idle and locked states set the colour first; otherwise the party
			// colour is used if the NPC's comboCount matches a battle slot member id, checked in
			// sorted order from slot 1.
			for ( int i = 0; i < npcSet.size(); ++i )
			{
				Creature npc = npcSet.get( i );
				if ( npc.isFriendly() )
				{
					continue;
				}
				if ( npc.isStunned )
				{
					continue;
				}
				if ( npc.isIdle && npc.isDead )
				{
					continue;
				}
				
				int size;
				if ( mode == 1 )
				{
					size = TextUtil.scaleX( 4 );
				}
				else
				{
					size = TextUtil.scaleX( 3 );
				}
				computeMarkerPosition( markerPos, ( int ) npc.position.getX(), ( int ) npc.position.getZ(), centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, size, graphics );
				
				int color;
				
				if ( npc.isIdle )
				{
					color = 16607232;
				}
				else if ( npc.isLocked() )
				{
					color = 3407616;
				}
				else
				{
					color = 18822;
					
					for ( int j = 1; j < BattleSlots.instance.count; ++j )
					{
						int playerIndex = PartySlotSorter.instance.sortedIndex[j];
						if ( BattleSlots.instance.memberIds[playerIndex] == npc.comboCount )
						{
							color = PartySlotSorter.colors[1];
							break;
						}
					}
				}
				
				// The colour is chosen before this check, so an NPC outside the view costs the
				// colour lookup but draws nothing.
				if ( markerPos[0] < 0 || markerPos[1] < 0 )
				{
					continue;
				}
				
				graphics.setColor( Graphics.rgba( ( color >> 16 ) & 255, ( color >> 8 ) & 255, color & 255, alpha ) );
				graphics.fillRect( markerPos[0], markerPos[1], size, size );
			}
			
			// The second pass handles friendly NPCs that are not stunned, idle or special. One
			// skill-name literal hides the NPC. A skill name found in npcNames is drawn as that
			// sprite cell, pulsing when its index is MapGuide.startIndex. All others fall through
			// to a plain square.
			for ( int i = 0; i < npcSet.size(); ++i )
			{
				Creature npc = npcSet.get( i );
				
				if ( !npc.isFriendly() )
				{
					continue;
				}
				if ( npc.isStunned )
				{
					continue;
				}
				if ( npc.isIdle )
				{
					continue;
				}
				if ( npc.isSpecial() )
				{
					continue;
				}
				
				boolean hidden = false;
				
				if ( npc.skillName != null && !npc.skillName.equals( "NPC" ) )
				{
					if ( npc.skillName.equals( "無し" ) )
					{
						hidden = true;
					}
					else
					{
						computeMarkerPosition( markerPos, ( int ) npc.position.getX(), ( int ) npc.position.getZ(), centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, markerSize, graphics );
						
						if ( markerPos[0] >= -markerSize && markerPos[1] >= -markerSize )
						{
		               hidden = false;
							
							for ( int j = 0; j < npcNames.length; ++j )
							{
								if ( !npc.skillName.equals( npcNames[j] ) )
								{
									continue;
								}
								
								if ( j == MapGuide.startIndex )
								{
									markerSprite.setAlpha( pulseAlpha );
								}
								else
								{
									markerSprite.setAlpha( npcAlpha );
								}
								
								TextUtil.drawScaledImage( graphics, markerSprite, markerPos[0], markerPos[1], markerSize, markerSize, 0, j * 32, 32, 32, 32, 10 * 32 );
								hidden = true;
								break;
							}
							
							markerSprite.setAlpha( 255 );
						}
					}
				}
				
				if ( hidden )
				{
					continue;
				}
				
				if ( npc.isStunned )
				{
					continue;
				}
				if ( npc.isIdle && npc.isDead )
				{
					continue;
				}
				
				int size;
				if ( mode == 1 )
				{
					size = TextUtil.scaleX( 4 );
				}
				else
				{
					size = TextUtil.scaleX( 3 );
				}
				computeMarkerPosition( markerPos, ( int ) npc.position.getX(), ( int ) npc.position.getZ(), centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, size, graphics );
				
				int color = 8310516;
				// Friendly NPCs with this skill-name literal use a different square colour.
				if ( npc.skillName != null && npc.skillName.equals( "敵" ) )
				{
					color = 16607232;
				}
				
				graphics.setColor( Graphics.rgba( ( color >> 16 ) & 255, ( color >> 8 ) & 255, color & 255, alpha ) );
				if ( markerPos[0] < 0 || markerPos[1] < 0 )
				{
					continue;
				}
				graphics.fillRect( markerPos[0], markerPos[1], size, size );
			}
		}
		
		QuestManager quests = QuestManager.instance;
		
		// Only quests whose priority equals MapGuide.startIndex get a pulsing marker.
		for ( int i = 0; i < quests.loadedCount; ++i )
		{
			if ( quests.priority[i] == MapGuide.startIndex )
			{
				computeMarkerPosition( markerPos, ( int ) quests.posX[i], ( int ) quests.posZ[i], centerX, centerY, scaledSize, scaledOffsetX, scaledOffsetY, panelX, panelY, 9, graphics );
				
				if ( markerPos[0] < 0 )
				{
					continue;
				}
				if ( markerPos[1] < 0 )
				{
					continue;
				}
				
				markerSprite.setAlpha( pulseAlpha );
				TextUtil.drawScaledImage( graphics, markerSprite, markerPos[0], markerPos[1], markerSize, markerSize, 0, MapGuide.startIndex * 32, 32, 32, 32, 10 * 32 );
				markerSprite.setAlpha( 255 );
			}
		}
		
		markerPos = new int[2];
		graphics.setColor( Graphics.rgba( 255, 255, 255, alpha ) );
		
		// The arrow and camera offsets are rotated by the player's heading and the camera yaw. In
		// mode 0 they are anchored at the view centre, where the player always is. In the panel
		// modes they are doubled and anchored at the player's panel position.
		if ( mode == 0 )
		{
			for ( int i = 0; i < arrowDx.length; ++i )
			{
				TextUtil.rotatePoint( arrowDx[i], arrowDy[i], player.heading, markerPos );
				arrowScreenX[i] = markerPos[0] + halfX;
				arrowScreenY[i] = markerPos[1] + halfY;
				
				TextUtil.rotatePoint( iconDx[i], iconDy[i], Camera.instance.yaw, markerPos );
				iconScreenX[i] = markerPos[0] + halfX;
				iconScreenY[i] = markerPos[1] + halfY;
			}
		}
		else
		{
			for ( int i = 0; i < arrowDx.length; ++i )
			{
				TextUtil.rotatePoint( arrowDx[i] << 1, arrowDy[i] << 1, player.heading, markerPos );
				arrowScreenX[i] = markerPos[0];
				arrowScreenY[i] = markerPos[1];
				
				TextUtil.rotatePoint( iconDx[i] << 1, iconDy[i] << 1, Camera.instance.yaw, markerPos );
				iconScreenX[i] = markerPos[0];
				iconScreenY[i] = markerPos[1];
			}
			
			for ( int i = 0; i < arrowDx.length; ++i )
			{
				arrowScreenX[i] += panelX + centerX;
				arrowScreenY[i] += panelY + centerY;
				
				iconScreenX[i] += panelX + centerX;
				iconScreenY[i] += panelY + centerY;
			}
			
			if ( getTransitionState() == 0 )
			{
				// The coordinates are placed 8 pixels right of the player, or to his left when
				// fewer than nine line heights of map remain on the right.
				String coords = "(" + playerX + "," + playerY + ")";
				int textWidth = Theme.getLineHeight() * 9;
				
				int textX = panelX + centerX;
				
				if ( centerX < scaledSize - textWidth )
				{
					textX += 8;
				}
				else
				{
					textWidth += 8;
					textX -= textWidth;
				}
				
				graphics.drawString( coords, textX, panelY + centerY + 5 );
			}
		}
		
		headingSprite.setAlpha( 255 );
		// Entry 1 of each rotated array is the anchor for the heading sprite. The player's heading
		// is drawn opaque and the camera direction at alpha 150, each from its own region of the
		// sprite.
		drawRotatedSprite( headingSprite, arrowScreenX[1], arrowScreenY[1], headingSprite.getWidth() / 4, headingSprite.getHeight() / 4, player.heading, 819, graphics, ( headingSprite.getWidth() / 2 ), 0, headingSprite.getWidth(), headingSprite.getHeight() );
		
		headingSprite.setAlpha( 150 );
		drawRotatedSprite( headingSprite, iconScreenX[1], iconScreenY[1], headingSprite.getWidth() / 4, 0, Camera.instance.yaw, 1365, graphics, 0, 0, headingSprite.getWidth() / 2, headingSprite.getHeight() );
		
		// The clip is reset before the one-pixel frame is drawn on the border, then the compass
		// icon.
		if ( mode == 0 )
		{
			graphics.resetClip();
			graphics.setColor( Graphics.rgba( 43, 69, 91, alpha ) );
			graphics.fillRect( 0, 0, width, 1 );
			graphics.fillRect( 0, height - 1, width, 1 );
			graphics.fillRect( 0, 1, 1, height - 2 );
			graphics.fillRect( width - 1, 1, 1, height - 2 );
			
			compassSprite.setAlpha( alpha );
			TextUtil.drawScaledImageAt( graphics, compassSprite, -13, 0, 17, 10, 0, 0, 17, 10, 17, 10 );
			compassSprite.setAlpha( 255 );
		}
		
		graphics.translate( 0, 0 );
	}
	
	/**
	 * Values other than 0 to 3 leave the view size unchanged.
	 */
	public void setZoom( int zoom )
	{
		if ( zoom == 0 )
		{
			setViewSize( 0 );
		}
		else if ( zoom == 1 )
		{
			setViewSize( ZOOM_SMALL );
		}
		else if ( zoom == 2 )
		{
			setViewSize( ZOOM_MEDIUM );
		}
		else if ( zoom == 3 )
		{
			setViewSize( ZOOM_LARGE );
		}
	}
	
	@Override
	protected void onActivate()
	{
		if ( InputState.instance.isCancelPressed() )
		{
			hide();
		}
	}
	
	/**
	 * Every sprite comes from icon set 1. The widget starts disabled in mode 0 at the small zoom,
	 * with the panel centred on the screen.
	 */
	public MiniMapWidget()
	{
		markerSprite = ( UiImages.getIconSet( 1 ) )[6];
		compassSprite = ( UiImages.getIconSet( 1 ) )[5];
		playerSprite = ( UiImages.getIconSet( 1 ) )[7];
		headingSprite = ( UiImages.getIconSet( 1 ) )[11];
		
		panelX = ( Screen2.getWidth() - MAP_SIZE ) / 2;
		panelY = ( ( Screen2.getHeight() + 1 ) - MAP_SIZE ) / 2;
		
		setLayer( 300 );
		setViewSize( ZOOM_SMALL );
		setAlpha( 191 );
		setMode( 0 );
		
      enabled = false;
	}
	
	/**
	 * Places the widget over the whole screen, where the whole-map mode draws its panel.
	 */
	public void resetView()
	{
		setPosition( 0, 0 );
		width = Screen2.getWidth();
		height = Screen2.getHeight();
	}
	
	public void setMode( int mode )
	{
		this.mode = mode;
		updateScale();
	}
	
	@Override
	public Object clone()
	{
		MiniMapWidget copy = new MiniMapWidget();
		
		copy.setMode( mode );
		
		copy.mapName = mapName;
		copy.mapTitle = mapTitle;
		copy.mapWidth = mapWidth;
		copy.mapHeight = mapHeight;
		copy.mapImage = mapImage;
		copy.offsetX = offsetX;
		copy.offsetY = offsetY;
		copy.sourceSize = sourceSize;
		copy.viewSize = viewSize;
		copy.isCopy = true;
		copy.updateScale();
		
		return copy;
	}
	
	@Override
	public void refresh()
	{
		// Only the widget that loaded the image releases it, because a copy shares the same
		// Bitmap2.
		if ( !isCopy )
		{
			if ( mapImage != null )
			{
				mapImage.release();
			}
			mapImage = null;
		}
	}
	
	// Draws the sprite through a 2x3 rotation/scale matrix in which 4096 stands for 1.0
	void drawRotatedSprite( Bitmap2 sprite, int x, int y, int pivotX, int pivotY, float angle, int scale, Graphics graphics, int srcX, int srcY, int srcWidth, int srcHeight )
	{
		// Matrix entries are fixed point. Rows are cos,-sin,tx and sin,cos,ty, and the translation
		// rotates the negated pivot and adds the target point times 4096.
		int[] out = new int[6];
		
		// Degrees are converted to radians after mirroring with 360 - angle, which reverses the
		// rotation direction.
		angle = ( 3.141592f * ( 360.0f - angle ) ) / 180.0f;
		
		int cosScaled = ( int ) ( Math.cos( angle ) * scale );
		int sinScaled = ( int ) ( Math.sin( angle ) * scale );
		
		out[0] = cosScaled;
		out[1] = -sinScaled;
		out[2] = cosScaled * -pivotX - sinScaled * -pivotY + x * 4096;
		out[3] = sinScaled;
		out[4] = cosScaled;
		out[5] = sinScaled * -pivotX + cosScaled * -pivotY + y * 4096;
		
		graphics.drawTransformed( sprite, out, srcX, TextUtil.scaleX( srcY ), srcWidth, srcHeight );
	}
}
