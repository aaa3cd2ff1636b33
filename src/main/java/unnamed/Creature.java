/*
 * Represents a battle unit that moves, animates, draws its model, effects and nameplate, and
 * tracks energy and MP. Each frame, update registers the unit with GameLoop, advances the
 * animation and state machine, handles death and revival, and then steps any pending move. render
 * runs in passes 2 and 3, and once per tick it recomputes the screen position and visibility flags
 * that drawNameplate later reads, so render must have run in a tick for the nameplate to be
 * current. Paired read and write methods serialise a settings block, a state block and a stats
 * block, each closed by an end marker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 전투 유닛 정의.
 * 이동, 이름표/모델 렌더링, 에너지/MP 추적.
 */
public class Creature extends Motion implements Renderable
{
    public float scaleFactor;
    /**
     * Bit flags: bit 0 visible, bit 1 targetable, bit 2 shielded, bit 3 set when not blocking, bit
     * 4 locked. Each bit has a setter below, and every bit but 0 also has a test.
     */
    int flags3;
    /** TextUtil.createLabel() 로 생성한 이름 비트맵 */
    private Bitmap2 nameTexture;
    /**
     * These values are copied back into the one-shot override after each drawn model, so a
     * setOverride call lasts for one draw and then falls back to them.
     */
    private int savedAction;
    private float savedAmount;
    /**
     * Shared by every instance; updateScreenState writes the camera-space position here and reads
     * it back straight away.
     */
    private static Vec3 scratch = new Vec3();
    /**
     * These three values are chosen once, when the class initialises, from GameLoop.useGlGraphics;
     * later changes to that flag do not affect them.
     */
    public static int baseRange = GameLoop.useGlGraphics ? 20 : 10;
    public static float baseHeight = GameLoop.useGlGraphics ? 28f : 25f;
    public static int detailLevel = GameLoop.useGlGraphics ? 2 : 1;
    private int overrideAction;
    private float overrideAmount;
    public int maxHealth;
    public int petLevel;
    /** 이번 갱신에서 서버가 보고한 유닛이면 true */
    public boolean isVisible;
    public boolean isTemporary;
    public float radius;
    /** 파츠 구성의 개정 번호 (바뀌면 모델을 다시 받는다) */
    public int modelVariant;
    /** 외형: 피부, 얼굴, 머리, 색 */
    public int skinId;
    public int faceId;
    public int hairId;
    public int colorIndex;
    public int currentHealth;
    public int maxHealthBonus;
    public int rank2;
    public int stage;
    public int maxLevel;
    public int spawnDelay;
    public int spawnCount;
    public int attackCooldown;
    public int turnRate;
    public int moveSpeed;
    public int chargeLevel;
    public BattleLimits pathTarget;
    public int ownerKind;
    public boolean renderFlag;
    public int frameCounter;
    public long lastUpdateTime;
    public boolean isFlipped;
    public boolean canRetreat;
    public int pendingAction;
    public boolean isTransformed;
    public boolean isLocked;
    public int statusFlags;
    public boolean isIdle;
    public boolean isStunned;
    public boolean isDead;
    /**
     * Milliseconds since the unit died, counted up by update; an idle dead unit starts fading its
     * health once this reaches 1000.
     */
    public int deathTimer;
    boolean deathHandled;
    public int skillId;
    public String skillName;
    public boolean hasPendingMove;
    /** 이동 대상 유닛 – 설정되어 있으면 매 프레임 그 위치를 따라간다 */
    Creature moveTargetUnit;
    /**
     * Movement speed in units per second; updateMovement divides it by the frame rate to get the
     * distance for one frame.
     */
    public float moveStep;
    public boolean isSelected;
    public int comboCount;
    public long[] timestamps;
    public byte[][][] tileData;
    public int tileCount;
    public int[] equipList;
    public boolean isMounted;
    public int waitTime;
    public Creature rival;
    public Battle controller;
    public int sequence;
    public boolean isVisibleOnMap;
    /**
     * Starts from baseRange. The static heights below likewise copy baseHeight, which is already
     * set because static fields initialise in textual order.
     */
    public static int currentRange = baseRange;
    public float heightOffset;
    /**
     * Camera-depth limit, added to the unit's heightOffset, within which updateScreenState counts
     * a collidable unit without a controller as in range.
     */
    public static float labelHeight = baseHeight;
    public static float nameHeight = baseHeight;
    /**
     * Beyond this camera depth, render may swap the model for PartsManager's default model, and
     * isLowDetail reports true.
     */
    public static float detailHeight = nameHeight;
    /**
     * Multiplier on speed in setTargetPosition, used only for special units while
     * ServerConfig.verbose is set.
     */
    public static float speedScale = 1.0F;
    /** 맵을 바꾸지 않고 필드 위에서 전투 중이면 true */
    public static boolean instance;
    int lastTick;
    public boolean inRange;
    public boolean inFullRange;
    public int screenX;
    public int screenY;
    public int nameOffsetY;
    public String title;
    public String caption;
    public int faction;
    public String label;
    public boolean isSelectable;
    public boolean drawNameplate;
    public int groupId;
    public boolean isBusy;
    public boolean isGhost;
    public int level;
    private int energy;
    public int mp;
    public String tooltip;
    /**
     * One action per equipment slot, five entries. In pass 3, a value of 4 or 5 on slot 0 draws a
     * named effect on that slot for controlled units.
     */
    public int[] attackModes;
    public boolean showStatus;
    /**
     * Health in percent. At 100 the model is opaque, below 100 it is drawn translucent in pass 3,
     * and an idle dead unit drains it to 0; displayedHealth follows it one draw behind.
     */
    public float health;
    public float displayedHealth;
    public int pathStart;
    public int pathEnd;
    public int spawnTimer;
    public int minDistance;
    public Vec3 velocity = new Vec3();
    public final TrailEffect trail;            // 잔상 및 깜빡임 효과
    /** The item slots the battle scripts read of the creature by index. */
    public ItemSlots skillBook = new ItemSlots();
    /** The effect a script plays on the creature, drawn at it in pass 3 while it plays. */
    SpriteAnimation effect;
    int effectTime;
    public final BattleAction2 stateMachine;   // 매 프레임 갱신되는 동작 상태
    /**
     * Camera-space depth from the last updateScreenState. It starts at 1 and drives the detail
     * swap and the nameplate fading.
     */
    float distanceToCamera;
    /**
     * The pass in which the model is drawn. It starts at 2, is forced to 3 for translucent,
     * shielded, default-model and trail drawing, and is reset to phase after each draw.
     */
    int renderPass;
    /**
     * Destination of the pending move; updateMovement refreshes it each frame from moveTargetUnit
     * while one is set.
     */
    protected final Vec3 moveTarget = new Vec3();
    // Battle stats that BattleUtils works out from the level, the stat points and the equipment.
    public int critRate;
    public int secondaryRate;
    public int bonusHealth;
    public int actionCount;
    public int bonusC;
    public int extra;
    // Looks: the part ids and the skin, face, hair and colour choices the model is built from.
    public int loadCount;
    public int kind;
    public int rawLevel;
    public int hairStyle;
    public int faceStyle;
    public int hairColor;
    public int sizeKind;
    public int appearance;
    public int slot;
    public int costumeId;
    public int weaponId;
    public int accessoryId;
    public int pose;
    public int face;
    public int body;
    public int color;
    public float lift;
    public float yOffset;
    public String displayName;
    public boolean isRemoved;
    public boolean isDying;
    public boolean inParty;
    public boolean highlighted;
    public boolean talking;
    public boolean floating;
    public boolean hasEscaped;
    /** The enhancement level of the equipped weapon, as the equipment flags give it to the model. */
    public int mode;
    // The unit this one holds bound, the one binding it, and the unit it stands on.
    public Creature boundTarget;
    public Creature boundBy;
    public Creature anchor;
    public static float highlightHeight = labelHeight;
    public static final float defaultSpeedScale = 1.0F;
    
    /**
     * 셋의 모든 엔티티 위치를 평균내어 대상으로 설정한다.
     */
    public static void averagePosition(Vec3 dst, Creature[] units)
    {
        // An empty array leaves dst untouched. Otherwise dst becomes the component-wise mean:
        // units at (0,0,0) and (2,0,4) give (1,0,2). Every element must be non-null, since its
        // position is read.
        if (units.length == 0)
            return ;
        dst.set(0f, 0f, 0f);
        for (int i = 0; i < units.length; i++)
            dst.add(units[i].position);
        Geometry.divide(dst, dst, units.length);
    }
    
    /**
     * 컨트롤러 유무로 소유 종류를 정한다.
     */
    private void updateOwnerKind(GameLoop loop)
    {
        // updateScreenState compares this value with RenderStep.instanceCount, so a unit gets a
        // nameplate only when its kind matches the visible kind.
        ownerKind = (controller != null) ? 1 : 0;
    }
    
    /**
     * 화면 위치, 가시성 영역 (전체 렌더, 가시, 이름 표시),
     * 이름 표시 오프셋을 계산한다.
     */
    private void updateScreenState(GameLoop loop)
    {
        Camera camera = Camera.instance;
        // lastTick records this tick, so render calls this method at most once per GameLoop tick
        // however many passes draw the unit.
        lastTick = GameLoop.tickCount;
        int halfW = Screen2.getWidth() / 2;
        int halfH = Screen2.getHeight() / 2;
        camera.transformPoint(scratch, position);
        float tanHalf = MathUtil.tan(camera.fieldOfView / 2f);
        float lx = scratch.getX();
        float ly = scratch.getY();
        float lz = scratch.getZ();
        // ratioY is half the visible height at depth lz, and ratioX is the matching half width
        // scaled by the aspect ratio. Example: halfW 400, halfH 300, tanHalf 1 and lz 10 give
        // ratioY 10 and ratioX about 13.3, so lx 6.67 maps to screenX 600.
        float ratioX = halfW * (lz * tanHalf) / halfH;
        float ratioY = tanHalf * lz;
        distanceToCamera = lz;
        screenX = halfW + (int)(halfW * lx / ratioX);
        screenY = halfH + (int)(halfH * ly / ratioY);
        // Only controlled units that are not idle lift their name. The lift is 1.8 world units
        // (1.2 for special units), divided by the camera zoom and projected to pixels with halfH /
        // ratioY.
        if (controller != null)
        {
            if (isIdle)
                nameOffsetY = 0;
            else
                nameOffsetY = (int)((isSpecial() ? 1.2f : 1.8f) * (1f / camera.zoomScale) * halfH / ratioY);
        }
        else
        {
            nameOffsetY = 0;
        }
        // The negated comparison also catches a NaN value. Displayed health of 0 or less, a hidden
        // status, or an ownerKind other than RenderStep.instanceCount clears all three flags and
        // skips the checks below.
        if (!(displayedHealth > 0f) || !showStatus || ownerKind != RenderStep.instanceCount)
        {
            inRange = false;
            inFullRange = false;
            drawNameplate = false;
            return ;
        }
        // Collidable units without a controller are culled. inRange allows 2 units of slack past
        // the horizontal edge, so the matrix still updates just off screen, while inFullRange
        // needs the unit inside the edge. Both need lz under labelHeight plus heightOffset;
        // transformed units take their nameplate limit from baseHeight plus twice UiSettings'
        // layoutX. Every other unit counts as fully in range.
        if (controller == null && isCollidable())
        {
            inRange = Math.abs(lx) < ratioX + 2f && lz < labelHeight + heightOffset;
            inFullRange = Math.abs(lx) < ratioX - 0f && lz < labelHeight + heightOffset;
            if (!isTransformed)
                drawNameplate = inFullRange;
            else
                drawNameplate = Math.abs(lx) < ratioX - 0f && lz < baseHeight + UiSettings.instance.layoutX * 2 + heightOffset;
        }
        else
        {
            inRange = true;
            inFullRange = true;
            drawNameplate = true;
        }
        // A locked unit shows its nameplate only while it is within 4 units of Player.instance in
        // height and closer than 4 units in distance, whatever the checks above decided.
        if (isLocked())
        {
            drawNameplate = false;
            if (!(Math.abs(position.getY() - Player.instance.position.getY()) > 4f) && Geometry.distance(position, Player.instance.position) < 4f)
                drawNameplate = true;
        }
    }

    /**
     * Disposes the cached name bitmap, so drawNameplate builds a new one on its next non-GL draw.
     */
    private void clearNameTexture()
    {
        if (nameTexture != null)
        {
            nameTexture.dispose();
            nameTexture = null;
        }
    }

    /**
     * Picks message 131 when gender is zero, and 132 otherwise.
     */
    public String getRaceName()
    {
        return gender != 0 ? MessageLog.getMessage(132) : MessageLog.getMessage(131);
    }

    /** 상태 플래그에서 0x600 비트를 뺀 값을 반환한다. */
    public int getStatusFlags()
    {
        // Bits 9 and 10 are masked out, so 0x601 gives 0x001. setFrame treats any remaining
        // nonzero value as an abnormal status.
        return statusFlags & ~0x600;
    }
    
    /** 이 유닛이 마운트 중인지 여부를 반환한다. */
    public boolean isMounted()
    {
        return isMounted;
    }
    
    /**
     * 에너지 값을 반환한다.
     */
    public int getEnergy()
    {
        return energy;
    }
    
    /**
     * Returns maxHealthBonus; Player overrides this with its point total.
     */
    public int getMaxHealth()
    {
        return maxHealthBonus;
    }
    
    /** 잔상, 깜빡임과 강조 효과를 모두 끈다. */
    public void clearEffects()
    {
        trail.clear();
    }
    
    /** 현재 체력 (에너지) */
    public int getHp()
    {
        return getEnergy();
    }
    
    /** 현재 체력 */
    public int getCurrentHealth()
    {
        return currentHealth;
    }
    
    public int getBaseLevel()
    {
        return level;
    }
    
    /**
     * Returns the larger of level and maxLevel, so a maxLevel below the current level never lowers
     * the cap.
     */
    public int getLevelCap()
    {
        return Math.max(level, maxLevel);
    }
    
    /**
     * Zero here; Player overrides this with experience from the current battle.
     */
    public int getMaxEnergy()
    {
        return 0;
    }
    
    /**
     * Zero here; Player returns the battle's gold total.
     */
    public int getBonusCap()
    {
        return 0;
    }
    
    /**
     * 사망 상태로 전환하고 에너지를 0 으로 만든다.
     */
    public void activate()
    {
        // Only the first call after a revival acts. It resets deathTimer and deathHandled, so
        // update plays the death motion and counts from zero, and it sets energy to 0 directly
        // instead of through setEnergy.
        if (!isDead)
        {
            isDead = true;
            deathHandled = false;
            deathTimer = 0;
            energy = 0;
        }
    }
    
    /**
     * 대기 중인 이동을 끝내고 정지 모션을 선택한다.
     */
    public void applyPendingMove()
    {
        // motion stays 0 without an equipList. Any result of 0 or less falls back to motion 1.
        int motion = 0;
        if (hasPendingMove)
        {
            // The flag is cleared first, so the move ends even when no motion can be chosen.
            hasPendingMove = false;
            if (equipList != null)
                motion = AnimConfig.instance.findAnimIndexForAvatar(equipList, 1);
            if (motion > 0)
                selectIndex(motion);
            else
                setMotionIndex(1);
        }
    }
    
    /**
     * 이동 대상을 향해 한 걸음 이동한다. 도달하면 이동을 끝낸다.
     */
    void updateMovement()
    {
        // Does nothing while the unit is disabled, for example during its death motion; the move
        // stays pending until the unit is enabled again.
        if (enabled)
        {
            if (moveTargetUnit != null)
                moveTarget.set(moveTargetUnit.position);
            // Example: moveStep 60 at 30 fps allows 2 units per frame.
            float maxStep = moveStep / GameLoop.currentFps;
            float dist = Geometry.distanceBetween(position, moveTarget);
            // The unit is close enough to finish: it lands on the target's X and Z but keeps its
            // own height, and then applyPendingMove ends the move.
            if (dist <= maxStep)
            {
                moveTarget.setY(position.getY());
                position.set(moveTarget);
                applyPendingMove();
            }
            else
            {
                // Walking motion: index 2 by default, or the avatar's animation at key 0 when
                // equipList yields a positive index. The motion is reselected only when it
                // differs, so the walk cycle does not restart every frame.
                if (equipList == null)
                {
                    if (getMotionIndex() != 2)
                        setMotionIndex(2);
                }
                else
                {
                    int motion = AnimConfig.instance.findAnimIndexForAvatar(equipList, 0);
                    if (motion > 0)
                    {
                        if (getMotionIndex() != motion)
                            selectIndex(motion);
                    }
                    else if (getMotionIndex() != 2)
                        setMotionIndex(2);
                }
                // The step is the XZ direction scaled to maxStep, and height never changes while
                // walking. From (0,0,0) to (3,0,4), dist 5 and maxStep 2 give a step of (1.2, 0,
                // 1.6), and heading turns to face it.
                float stepX = (moveTarget.getX() - position.getX()) / dist * maxStep;
                float stepZ = (moveTarget.getZ() - position.getZ()) / dist * maxStep;
                position.add(stepX, 0f, stepZ);
                heading = Geometry.angleOf(stepX, stepZ);
            }
        }
    }
    
    /** 이동 대상 설정. 다음 업데이트까지는 활성화되지 않는다. */
    public void setTargetPosition(float x, float y, float z)
    {
        // A new target is taken only while the unit is enabled or already moving. This clears
        // moveTargetUnit, so setMoveTarget must set the unit after calling here. The move begins
        // on the next update.
        if (hasPendingMove || enabled)
        {
            moveTarget.set(x, y, z);
            hasPendingMove = true;
            moveTargetUnit = null;
            float mySpeed = speed;
            if (isSpecial() && ServerConfig.verbose)
                mySpeed = speedScale * speed;
            moveStep = mySpeed;
        }
    }
    
    /**
     * Sets a one-shot flash colour and amount. render uses them for the next drawn model and then
     * restores the values from setSavedOverride.
     */
    public void setOverride(int action, float amount)
    {
        overrideAction = action;
        overrideAmount = amount;
    }
    
    /**
     * 표시자와 번호 뒤에 설정 값을 기록한다.
     */
    public void writeSnapshot(int id, DataOutput output) throws IOException
    {
        // Layout: a true flag, a 16-bit id, the settings block with its own end marker, then a
        // closing end marker.
        output.writeBoolean(true);
        output.writeShort(id);
        writeSettings(output);
        PacketUtil.writeEndMarker(output);
    }
    
    /**
     * 프레임별 업데이트 훅.
     */
    @Override
    public void update(GameLoop loop)
    {
        // The static paused flag freezes every creature's update at once.
        if (!paused)
        {
            // Registration, the animation and the state machine run before the death checks below,
            // which then act on the state those steps leave.
            GameLoop.instance.addEntity(this);
            advance();
            stateMachine.update(loop);
            updateOwnerKind(loop);
            if (isDead)
            {
                // An idle dead unit fades: after 1000 ms its health drops by 100 per second, so it
                // goes from 100 to 0 in one second, and render shows this as translucency.
                if (isIdle)
                {
                    if (deathTimer >= 1000)
                    {
                        health -= 100.0F / GameLoop.currentFps;
                        health = Math.max(0.0F, health);
                    }
                }
                else if (canDie() && !deathHandled && enabled && trySelect("Dead"))
                {
                    enabled = false;
                    looping = false;
                    deathHandled = true;
                }
                deathTimer += GameLoop.frameMs;
            }
            else
            {
                // Revival: a unit that the death branch disabled is enabled again and returns to
                // motion 6 if it has a controller, or to motion 1 if not.
                if (deathHandled && !enabled)
                {
                    enabled = true;
                    if (controller != null)
                    {
                        setMotionIndex(6);
                    }
                    else
                    {
                        setMotionIndex(1);
                    }
                }
                deathHandled = false;
                deathTimer = 0;
            }
            
            // A positive spawnTimer marks an enabled, living unit as dead and disabled with motion
            // 1. deathHandled stays false, and because the unit is disabled, the "Dead" motion is
            // not played for it.
            if (spawnTimer > 0 && enabled && !isDead)
            {
                setMotionIndex(1);
                isDead = true;
                enabled = false;
            }
            // The move is stepped last, after any death or spawn change has set enabled for this
            // frame.
            if (hasPendingMove)
                updateMovement();
            
        }
    }

    /** 머리 위에 이름표 그리기 */
    public void drawNameplate(GameLoop loop, Graphics graphics)
    {
        // Uses screenX, screenY, inFullRange and drawNameplate from the last updateScreenState,
        // which only render calls.
        if (!GameLoop.showNames || !drawNameplate)
            return;
        if (!inFullRange)
            return;
        // A mounted unit shows its name only while its trail highlight is active; an unmounted
        // unit always shows it.
        if (isMounted && trail.isActive || !isMounted)
        {
            int textY = screenY + TextUtil.scaleY(12);
            int color;
            // Colour: cyan when transformed, white for unfriendly or special units, green for
            // friendly ones.
            if (isTransformed)
                color = graphics.rgb(96, 253, 255);
            else if (!isFriendly() || isSpecial())
                color = graphics.rgb(255, 255, 255);
            else
                color = graphics.rgb(0, 255, 127);
            Font font = Theme.defaultFont;
            int alpha;
            // Friendly, non-special units fade with depth from 25 on: alpha is 10 * (50 - depth)
            // clamped to 1..255. Depth 30 gives 200, depth 40 gives 100, and depth 50 or more
            // gives 1.
            if (isFriendly() && !isSpecial() && distanceToCamera >= 25f)
                alpha = ArrayUtil.clamp((int)(10f * (50f - distanceToCamera)), 1, 255);
            else
                alpha = 255;
            // Locked units get icon 12 of icon set 1 at 70% of the alpha, at the name's position,
            // and the name switches to the title font.
            if (isLocked())
            {
                Bitmap2 icon = UiImages.getIconSet(1)[12];
                int iconW = icon.getWidth();
                int iconH = icon.getHeight();
                icon.setAlpha((int)(alpha * 0.7f));
                TextUtil.drawScaledImage(graphics, icon, screenX - iconW / 2, textY, iconW, iconH, 0, 0, iconW, iconH, iconW, iconH);
                font = Theme.titleFont;
            }
            if (GameLoop.useGlGraphics)
            {
                // The GL path draws centred, shadowed text every frame. Friendly, non-special
                // names get their green and shadow with the fade alpha. Clipping is turned off
                // before drawing, and the default font is restored after.
                int halfWidth = TextUtil.scaleX(font.measure(label)) / 2;
                int x = screenX - halfWidth;
                int shadow = graphics.rgb(0, 0, 0);
                if (isFriendly() && !isSpecial())
                {
                    color = graphics.rgba(0, 255, 127, alpha);
                    shadow = graphics.rgba(0, 0, 0, alpha);
                }
                graphics.setClipping(false);
                graphics.setFont(font);
                TextUtil.drawTextShadow(graphics, label, x, textY, color, shadow);
                graphics.setFont(Theme.defaultFont);
            }
            else
            {
                // Other renderers cache the label as a bitmap built with the colour of its first
                // draw; setLabel with new text, or dispose, discards it. Its size is scaled
                // through measureGlyph and centred on screenX.
                if (nameTexture == null)
                    nameTexture = TextUtil.createLabel(graphics, label, color);
                if (nameTexture != null)
                {
                    Bitmap2 img = nameTexture;
                    int width = img.getWidth();
                    int height = img.getHeight();
                    int halfWidth = TextUtil.measureGlyph(graphics, width / 2);
                    int lx = screenX - halfWidth;
                    img.setAlpha(alpha);
                    TextUtil.drawScaledImage(graphics, img, lx, textY, TextUtil.measureGlyph(graphics, width), TextUtil.measureGlyph(graphics, height), 0, 0, width, height, width, height);
                }
            }
        }
    }

    /**
     * 3D 렌더링 구현.
     * 렌더 패스 2, 3 에서 모델과 이펙트를 그린다.
     */
    @Override
    public void render(GameLoop loop, GlRenderer renderer, int pass)
    {
        // Only passes 2 and 3 draw anything, and both may run in one tick.
        if (pass == 3 || pass == 2)
        {
            // Screen state is refreshed once per tick, and the model matrix is updated only for
            // units in range.
            if (GameLoop.tickCount != lastTick)
            {
                updateScreenState(loop);
                if (inRange)
                    updateMatrix();
            }
            Mesh model = this.mesh;
            // Distant units that use PartsManager's shared anim track, other than the loop's
            // player, are drawn with the default model.
            if (distanceToCamera > detailHeight && skeleton == PartsManager.instance.animTrack && this != loop.getPlayer())
                model = PartsManager.instance.defaultModel;
            // Translucent, default-model and shielded drawing moves the model to pass 3.
            if (displayedHealth < 100f || model == PartsManager.instance.defaultModel || isShielded())
                renderPass = 3;
            trail.render(loop, renderer, pass);
            // A nonzero skillId draws that effect instead of the model. It draws only in pass 3,
            // except for the two listed ids, which draw in both passes. A flipY effect turns with
            // the camera yaw and has no tilt; any other effect uses the unit's heading and a
            // -speedFactor tilt. FxRegistry must hold the id.
            if (skillId != 0)
            {
                if (inRange && (pass == 3 || skillId == 1011007 || skillId == 1011008))
                {
                    renderer.setOverlay(null);
                    matrix.setIdentity();
                    matrix.translate(position);
                    FxEntry fx = FxRegistry.instance.findById(skillId);
                    matrix.rotate(0f, 1f, 0f, fx.flipY ? Camera.instance.yaw : heading);
                    matrix.rotate(1f, 0f, 0f, fx.flipY ? 0f : -speedFactor);
                    matrix.scale(stepSize, stepSize, stepSize);
                    FxRegistry.instance.renderAt(fx, renderer, matrix, displayedHealth, GameLoop.tickCount);
                }
            }
            else
            {
                // The model is drawn once, in the pass named by renderPass, which is then reset to
                // phase for the next tick.
                if (pass == renderPass)
                {
                    renderPass = phase;
                    if (inRange && model != null)
                    {
                        if (skeleton != null)
                        {
                            model.bindSkeleton(skeleton, currentFrame);
                            model.setProgress(progress);
                        }
                        // Mode 64 draws a shielded model and mode 32 a translucent one, both with
                        // displayedHealth as the value; mode 0 with value 100 is the plain model.
                        if (isShielded())
                        {
                            model.setMode(64);
                            model.setValue(displayedHealth);
                        }
                        else if (displayedHealth < 100f)
                        {
                            model.setMode(32);
                            model.setValue(displayedHealth);
                        }
                        else
                        {
                            model.setMode(0);
                            model.setValue(100f);
                        }
                        // The override flash sets an overlay range around the camera's angle to
                        // the unit. Amount 2 gives offset 20, so the range runs from yaw - 20 to
                        // yaw + 980. The flash is skipped while the trail highlight is active.
                        if (overrideAmount > 0f && !trail.isActive)
                        {
                            Overlay flash = TrailEffect.flashSprite;
                            float yaw = Geometry.angleTo(Camera.instance.position, position);
                            float offset = 10f * overrideAmount;
                            flash.setRange(yaw - offset, yaw + (1000f - offset));
                            flash.setColor(overrideAction);
                            loop.getRenderer().setOverlay(flash);
                        }
                        // The override is consumed here and replaced by the saved values, so it
                        // lasts one draw.
                        overrideAction = savedAction;
                        overrideAmount = savedAmount;
                        renderer.drawMesh(model, matrix);
                        // The mode and value are reset after drawing because the default model is
                        // shared between units.
                        model.setMode(0);
                        model.setValue(100f);
                    }
                    // displayedHealth catches up with health only after the model's pass, so a
                    // change shows on the next drawn frame.
                    displayedHealth = health;
                }
                // The overlay is cleared so that it does not tint the buff and effect meshes drawn
                // next.
                renderer.setOverlay(null);
                if (statusFlags != 0 && pass == 3 && inRange)
                    GameLoop.instance.applyItemBuffs(renderer, matrix, this);
                // The effect's clock advances by frameMs on each pass-3 draw, and only while the
                // unit is in range. The effect is drawn with the unit's model matrix.
                if (effect != null && effect.playing && pass == 3 && inRange)
                {
                    effectTime += GameLoop.frameMs;
                    effect.setTime(effectTime);
                    renderer.drawMesh(effect, matrix);
                }
                // Controlled units draw an effect for attack modes 4 and 5 on each named slot, and
                // only slot 0 has a name. offsetName is swapped in and then restored because the
                // FxEntry comes from the registry and is reused.
                if (pass == 3 && controller != null)
                {
                    String[] slotNames = {"右手", null, null, null, null};
                    for (int slot = 0; slot < 5; slot++)
                    {
                        if (slotNames[slot] == null)
                            continue;
                        FxEntry fx = null;
                        int action = attackModes[slot];
                        switch (action)
                        {
                        default:
                            break;
                        case 4:
                        case 5:
                            fx = FxRegistry.instance.findByName("ef_013_001");
                            break;
                        }
                        if (fx != null)
                        {
                            String oldName = fx.offsetName;
                            fx.offsetName = slotNames[slot];
                            FxRegistry.instance.renderOn(fx, renderer, this);
                            fx.offsetName = oldName;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Plays the effect at the creature from its start, in place of any effect playing before.
     */
    public void playEffect(SpriteAnimation effect)
    {
        this.effect = effect;
        this.effectTime = 0;
        // Marks the passed animation as playing; render draws it only while playing stays true.
        effect.playing = true;
    }

    /** 스트림에서 이름과 상태 값을 읽는다. */
    public void readState(DataInputStream stream)
    {
        // The field order must mirror writeState: label, gender, counter, the version-dependent
        // state count (1 for older clients), the pending, default and override indexes, then the
        // end marker. Any exception, checked or not, is rethrown unchanged through rethrow.
        try
        {
            setLabel(PacketUtil.readString(stream));
            gender = stream.readUnsignedByte();
            counter = stream.readUnsignedByte();
            if (ServerProtocol.clientVersion >= 13031435)
            {
                stateCount = stream.readUnsignedByte();
            }
            else
            {
                stateCount = 1;
            }
            pendingIndex = stream.readUnsignedByte();
            defaultIndex = stream.readUnsignedByte();
            overrideIndex = stream.readShort();
            PacketUtil.checkEndMarker(stream);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public void writeState(DataOutput output) throws IOException
    {
        // Writes the layout that readState reads; the state-count byte is left out for client
        // versions that readState gives a default of 1.
        PacketUtil.writeString(output, label);
        output.writeByte(gender);
        output.writeByte(counter);
        if (ServerProtocol.clientVersion >= 13031435)
            output.writeByte(stateCount);
        output.writeByte(pendingIndex);
        output.writeByte(defaultIndex);
        output.writeShort(overrideIndex);
        PacketUtil.writeEndMarker(output);
    }

    public void drawPortrait(Graphics graphics, int x, int y, int width, int height)
    {
        // Draws the animated model into a viewport rectangle; graphics must be a GlRenderer and
        // the mesh must have a skeleton. Nothing is drawn without a mesh.
        if (mesh != null)
        {
            int screenW = Screen2.getWidth() / 2;
            int screenH = Screen2.getHeight() / 2;
            // width / 2 is integer division, done before the offset is added.
            float centerX = width / 2 + x;
            // Likewise, height / 2 is truncated: height 51 and y 0 give 25.
            float centerY = height / 2 + y;
            // The animation frame loops over the period of the skeleton's first frame and is
            // driven by tickCount.
            int period = Geometry.periodOf(skeleton.getFrame(0));
            int frame = Geometry.wrapAngle(GameLoop.tickCount % period);
            mesh.bindSkeleton(skeleton, 0);
            mesh.setProgress(frame);
            GlRenderer renderer = (GlRenderer)graphics;
            Matrix m2 = new Matrix();
            m2.scale(1f, -1f, -1f);
            renderer.setTransform(m2);
            BaseCamera cam = Camera.instance;
            float aspect = (float)Screen2.getWidth() / Screen2.getHeight();
            float spread = MathUtil.tan(cam.fieldOfView / 2f) * 5f;
            // The offsets place the viewport centre in view space at depth -5, scaled by five
            // times the tangent of half the field of view and by the aspect ratio, then shifted by
            // 0.2 and -1.35. The model is drawn at 1% scale.
            float offsetX = (screenW - centerX) / screenW * -(aspect * spread) + 0.2f;
            float offsetY = (screenH - centerY) / screenH * spread + -1.35f;
            Matrix origin = new Matrix();
            origin.translate(offsetX, offsetY, -5f);
            origin.scale(0.01f, 0.01f, 0.01f);
            renderer.setViewport(x, y, width, height);
            // The full-screen viewport is restored even if drawing throws.
            try
            {
                renderer.drawMesh(mesh, origin);
                renderer.endDraw();
            }
            finally
            {
                renderer.setViewport(0, 0, Screen2.getWidth(), Screen2.getHeight());
            }
        }
    }

    public void onSelectChanged(boolean selected)
    {
    }

    /**
     * Sets the colour and amount that render restores into the override after each drawn model;
     * the flash keeps them while no one-shot override is set.
     */
    public void setSavedOverride(int action, float amount)
    {
        savedAction = action;
        savedAmount = amount;
    }
    
    /**
     * 표시자와 번호 뒤에 전투 통계 값을 기록한다.
     */
    public void writeExtended(int id, DataOutput output) throws IOException
    {
        // Same layout as writeSnapshot, but with the stats block, which comes from the static
        // Battle fields rather than from this unit.
        output.writeBoolean(true);
        output.writeShort(id);
        writeStats(output);
        PacketUtil.writeEndMarker(output);
    }
    
    /** 이 Creature를 이동 대상으로 설정한다. */
    public void setMoveTarget(Creature target)
    {
        // The unit is set after the position because setTargetPosition clears moveTargetUnit;
        // while it is set, updateMovement re-reads its position every frame. A refused move leaves
        // the unit set but no move pending.
        setTargetVector(target.position);
        moveTargetUnit = target;
    }
    
    /** Vec3 위치를 이동 대상으로 설정한다. */
    public void setTargetVector(Vec3 vec)
    {
        setTargetPosition(vec.getX(), vec.getY(), vec.getZ());
    }

    /** Vec3 위치를 이동 대상으로 설정하고, 초당 speed만큼 이동한다. */
    public void setTargetVectorAt(Vec3 vec, float speed)
    {
        setTargetVector(vec);
        // The speed applies only if setTargetVector accepted the move.
        if (hasPendingMove)
            moveStep = speed;
    }
    
    public void setBlocking(boolean blocking)
    {
        // Bit 3 is stored inverted, so a zeroed flags3 reads as collidable.
        flags3 = ArrayUtil.setBit(flags3, 3, !blocking);
    }
    
    @Override
    public void dispose()
    {
        // Resets the motion, zeroes heading and frees the cached name bitmap.
        restart();
        heading = 0.0F;
        clearNameTexture();
    }
    
    public void readSettings(DataInputStream stream)
    {
        try
        {
            // maxHp and maxMp are raised to at least 1 so that the clamps in setEnergy and setMp
            // keep a valid range, while energy and mp are stored as read, without clamping. The
            // layout mirrors writeSettings: int, unsigned short, int, unsigned short, end marker.
            maxHp = Math.max(1, stream.readInt());
            maxMp = Math.max(1, stream.readUnsignedShort());
            energy = stream.readInt();
            mp = stream.readUnsignedShort();
            PacketUtil.checkEndMarker(stream);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public void writeSettings(DataOutput output) throws IOException
    {
        output.writeInt(maxHp);
        // maxMp and mp are written as 16-bit values, which readSettings reads back as unsigned.
        output.writeShort(maxMp);
        output.writeInt(getEnergy());
        output.writeShort(mp);
        PacketUtil.writeEndMarker(output);
    }

    public void setTargetable(boolean targetable)
    {
        flags3 = ArrayUtil.setBit(flags3, 1, targetable);
    }

    public void readStats(DataInputStream stream)
    {
        try
        {
            // Reads into static Battle fields, so the values are shared by every unit rather than
            // stored on this one.
            Battle.points = stream.readUnsignedShort();
            Battle.maxGainPercent = stream.readInt();
            PacketUtil.checkEndMarker(stream);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public void writeStats(DataOutput output) throws IOException
    {
        output.writeShort(Battle.points);
        output.writeInt(Battle.maxGainPercent);
        PacketUtil.writeEndMarker(output);
    }

    public void setVisible(boolean visible)
    {
        flags3 = ArrayUtil.setBit(flags3, 0, visible);
    }

    /** 상태 이상 중에는 6번 모션 대신 "Abnormal" 모션을 쓴다. */
    @Override
    public void setFrame(int frame)
    {
        // Only a request for the frame mapped to motion 6 is redirected, and only while
        // getStatusFlags is nonzero. Without an "Abnormal" motion (a negative index), the
        // requested frame stays.
        if (sequenceMap != null && frame == sequenceMap[6] && getStatusFlags() != 0)
        {
            int abnormal = resolveName("Abnormal");
            if (abnormal >= 0)
                frame = abnormal;
        }
        super.setFrame(frame);
    }

    public void setShielded(boolean shielded)
    {
        flags3 = ArrayUtil.setBit(flags3, 2, shielded);
    }

    public void setLocked(boolean locked)
    {
        flags3 = ArrayUtil.setBit(flags3, 4, locked);
    }
    
    public boolean startAction(String name)
    {
        boolean result;
        // Returns true whenever the unit is enabled, whether or not trySelect found the motion; a
        // disabled unit is left unchanged.
        if (!enabled)
        {
            result = false;
        }
        else
        {
            trySelect(name);
            result = true;
        }
        return result;
    }

    public void setLabel(String text)
    {
        // The cached name bitmap is discarded only when the text changes, so repeated calls with
        // the same text keep it.
        if (!label.equals(text))
            clearNameTexture();
        label = text;
    }
    
    public void stopMoving(boolean snap)
    {
        // Works only while the unit is enabled. A followed unit's current position becomes the
        // target and the link is dropped; applyPendingMove then ends any pending move.
        if (enabled)
        {
            if (moveTargetUnit != null)
            {
                moveTarget.set(moveTargetUnit.position);
                moveTargetUnit = null;
            }
            // With snap set, the unit snaps to the target at its own height. Without it, the unit
            // stops where it is.
            if (snap)
            {
                moveTarget.setY(position.getY());
                position.set(moveTarget);
            }
            applyPendingMove();
        }
    }
    
    /** 에너지를 설정한다. 사망 시 0, 아니면 1 ~ 최대 HP 로 제한한다. */
    public void setEnergy(int value)
    {
        // A living unit keeps at least 1, so addEnergy alone never brings it to zero, while a dead
        // unit may reach 0. With maxHp 500, a value of -20 gives 1 alive or 0 dead, and 600 gives
        // 500.
        energy = ArrayUtil.clamp(value, isDead ? 0 : 1, maxHp);
    }
    
    /** 에너지 값을 설정한다. */
    public void setEnergyRaw(int value)
    {
        // No clamp is applied, so the value may fall outside the range 0 to maxHp.
        energy = value;
    }
    
    /**
     * 에너지를 더한다 (범위 제한).
     */
    public void addEnergy(int amount)
    {
        setEnergy(energy + amount);
    }
    
    public void setMp(int value)
    {
        // Clamped to 0..maxMp; readSettings keeps maxMp at least 1.
        mp = ArrayUtil.clamp(value, 0, maxMp);
    }
    
    /** MP 를 더하고 0 ~ 최대 MP 로 제한한다. */
    public void addMp(int amount)
    {
        mp = ArrayUtil.clamp(mp + amount, 0, maxMp);
    }
    
    /**
     * These hooks return false here, and subclasses may override them. isFriendly and isSpecial
     * control nameplate colour and fading, and canDie controls whether the death motion plays.
     */
    public boolean isFriendly()
    {
        return false;
    }

    public boolean canDie()
    {
        return false;
    }

    public boolean canSwap()
    {
        return false;
    }

    public boolean isSpecial()
    {
        return false;
    }
    
    /** 필드의 플레이어 캐릭터이면 true */
    public boolean isPlayer()
    {
        return false;
    }
    
    /** 상태를 바꾼다. 기본 구현에서 상태는 모션 번호 (1 필드 대기, 6 전투 대기) 이다. */
    public void setState(int state)
    {
        setMotionIndex(state);
    }
    
    /** 지금 동작의 번호. 동작이 새로 시작될 때마다 바뀐다. */
    public int getStateId()
    {
        return stateMachine.actionCount;
    }
    
    /** 카메라에서 detailHeight 보다 멀면 true. 먼 유닛은 간략 모델로 그린다. */
    public boolean isLowDetail()
    {
        // Uses the same threshold as render's default-model swap.
        return distanceToCamera > detailHeight;
    }
    
    /**
     * 기본 구현은 null 을 반환한다.
     */
    public Creature getTargetUnit()
    {
        return null;
    }

    /** 기본에서 0L 반환 */
    public long getTimestamp()
    {
        return 0L;
    }
    
    @Override
    public String toString()
    {
        return "PC";
    }
    
    public Creature()
    {
        // trail and stateMachine receive this unit during construction, before the fields below
        // are set.
        trail = new TrailEffect(this);
        stateMachine = new BattleAction2(this);
        scaleFactor = 1.0F;
        heightOffset = 0.0F;
        title = "";
        caption = "";
        faction = 0;
        label = "";
        isSelectable = false;
        drawNameplate = true;
        groupId = -1;
        isBusy = false;
        isGhost = false;
        level = 1;
        // energy and mp start at 999 until readSettings or a setter replaces them.
        energy = 999;
        mp = 999;
        tooltip = "";
        attackModes = new int[5];
        showStatus = true;
        health = 100F;
        displayedHealth = 100F;
        pathStart = -1;
        pathEnd = -1;
        spawnTimer = -1;
        // minDistance starts at the largest int, so any real distance compares smaller.
        minDistance = 0x7fffffff;
        distanceToCamera = 1.0F;
        renderPass = 2;
    }
    
    public boolean isActive()
    {
        return enabled;
    }
    
    /** 재시작을 수행한다 (리셋과 동일). */
    public final void restart()
    {
        reset();
    }
    
    /** 플래그 비트 3 이 꺼져 있으면 true 를 반환한다. */
    public boolean isCollidable()
    {
        return !ArrayUtil.hasBit(flags3, 3);
    }
    
    public boolean isTargetable()
    {
        return ArrayUtil.hasBit(flags3, 1);
    }
    
    /** 플래그 비트 2 가 켜져 있으면 true 를 반환한다. */
    public boolean isShielded()
    {
        return ArrayUtil.hasBit(flags3, 2);
    }
    
    public boolean isLocked()
    {
        return ArrayUtil.hasBit(flags3, 4);
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Throws thrown unchanged: the unchecked cast to T lets a checked exception pass without a
        // throws clause, and the RuntimeException return type lets callers write throw
        // rethrow(...). It never returns.
        throw (T)thrown;
    }
    
    /**
     * Checked by every update call; when true, every creature skips all of its per-frame work.
     */
    public static boolean paused = false;

    /**
     * Applies this unit's model scale (stepSize) times factor to m, as the skill effects scale
     * their matrix; the shadow passes 1.
     */
    public void applyTransform(Matrix m, int factor)
    {
        m.scale(stepSize * factor, stepSize * factor, stepSize * factor);
    }
}
