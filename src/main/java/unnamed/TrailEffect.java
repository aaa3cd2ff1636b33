/*
 * Holds three overlay effects for one creature: a white hit flash timed by elapsed and duration, a
 * yellow highlight that wobbles while isActive, and an afterimage trail kept in a ring buffer.
 * Creature.render calls render in each pass; the trail draws in pass 3, and the flash and
 * highlight draw in the owner's renderPass. All instances share one static Overlay, so each effect
 * sets its range and colour before installing it.
 */
package unnamed;

/**
 * 유닛의 잔상, 깜빡임, 강조 오버레이 효과.
 */
public class TrailEffect implements Renderable
{
    public boolean isActive;
    int wobbleTime;
    /**
     * Hit-flash length and time spent, in ms; restart sets the length to 500, and a duration of 0
     * means off.
     */
    int duration;
    int elapsed;
    Matrix transform;
    float[] angles;
    int[] times;
    int[] lifetimes;
    /**
     * Highlight time left in ms; -1, set by resetTimer, means no limit.
     */
    int remaining;
    int count;
    Vec3[] positions;
    int[] offsets;
    int totalTime;
    /**
     * Ring buffer: head is the newest entry, size the number of live entries, count the capacity.
     * phase is -1 when off, 0 while recording, 1 while fading.
     */
    int head;
    int size;
    int phase;
    Creature owner;
    /**
     * The flash toggles every 100 ms and is shown while elapsed / 100 is even.
     */
    static int FLASH_PERIOD = 100;
    static Overlay flashSprite = new Overlay();
    
    TrailEffect(Creature owner)
    {
        transform = new Matrix();
        phase = -1;
        this.owner = owner;
    }
    
    void restart()
    {
        elapsed = 0;
        duration = 500;
    }
    
    public void setDelay(int i)
    {
        remaining = i;
    }
    
    /** 깜빡이는 흰색 오버레이를 적용한다. */
    void updateFlash(GameLoop j)
    {
        // With duration 500, the overlay shows during 0-99, 200-299 and 400-499 ms; then duration
        // drops to 0 and the flash stops.
        GlRenderer sx = (GlRenderer)j.graphics;
        elapsed += GameLoop.frameMs;
        if (elapsed / FLASH_PERIOD % 2 == 0)
        {
            flashSprite.setColor(0xffffff);
            sx.setOverlay(flashSprite);
        }
        if (elapsed >= duration)
            duration = 0;
    }

    @Override
    public void render(GameLoop j, GlRenderer sx, int pass)
    {
        if (pass == 3 && phase >= 0)
            drawTrail(j);
        if (pass == owner.renderPass)
        {
            if (isActive)
                updateWobble(j);
            if (duration > 0)
                updateFlash(j);
        }
    }
    
    /** 방어 모션을 재생하고 깜빡임을 시작한다. */
    public void activateDifference()
    {
        // The flash restarts even when the owner is disabled. Only an enabled owner changes
        // motion: to "Diffence" if canRetreat is set and that motion exists, otherwise to motion
        // 5, and in both cases queuedIndex is set to 6.
        restart();
        if (owner.enabled)
        {
            if (owner.canRetreat)
            {
                if (owner.hasMotion("Diffence"))
                    owner.trySelect("Diffence");
            }
            else
            {
                owner.setMotionIndex(5);
            }
            owner.queuedIndex = 6;
        }
    }
    
    /** 강조 오버레이를 주어진 시간 동안 켠다. */
    public void startTimer(int i)
    {
        isActive = true;
        remaining = i;
    }
    
    /**
     * 강조 오버레이를 시간에 따라 흔들며 적용한다.
     */
    void updateWobble(GameLoop j)
    {
        // A nonnegative timer counts down and turns the highlight off once it passes zero; that
        // frame draws nothing.
        if (remaining >= 0)
        {
            remaining -= GameLoop.frameMs;
            if (remaining < 0)
            {
                isActive = false;
                return;
            }
        }
        GlRenderer sx = (GlRenderer)j.graphics;
        float yaw = Geometry.angleTo(Camera.instance.position, owner.position) + 1f;
        // wobbleTime loops every 1000 ms and drives the sine that sways the overlay range. No
        // overlay is set while the loop is paused.
        wobbleTime = (wobbleTime + GameLoop.frameMs) % 1000;
        flashSprite.setRange(1f, yaw + 3f * MathUtil.sin(wobbleTime * 180 / 1000));
        flashSprite.setColor(0xfff45c);
        sx.setOverlay(!j.isPaused() ? flashSprite : null);
    }
    
    public void resetTimer()
    {
        isActive = true;
        remaining = -1;
    }
    
    /** 강조 오버레이, 깜빡임과 잔상을 모두 끈다. */
    public void clear()
    {
        isActive = false;
        duration = 0;
        phase = -1;
    }
    
    /** 트레일 버퍼 할당. */
    void allocate(int i)
    {
        // Positions are allocated once here and later reused through set.
        count = i;
        positions = new Vec3[i];
        angles = new float[i];
        times = new int[i];
        offsets = new int[i];
        lifetimes = new int[i];
        for (int i1 = 0; i1 < i; i1++)
            positions[i1] = new Vec3();
    }
    
    /**
     * 저장된 잔상을 점점 흐리게 그리고, 기록 중이면 현재 자세를 새 잔상으로 넣는다.
     */
    void drawTrail(GameLoop j)
    {
        // Without a mesh and a skeleton, the trail switches off.
        if (owner.mesh == null || owner.skeleton == null)
        {
            phase = -1;
            return;
        }
        float yaw = Geometry.angleTo(Camera.instance.position, owner.position);
        flashSprite.setRange(0f, yaw);
        flashSprite.setColor(0x202060);
        j.getRenderer().setOverlay(flashSprite);
        owner.renderPass = 3;
        owner.mesh.setMode(32);
        // Entries are drawn from newest to oldest. Each draw takes 15 from an entry's lifetime, so
        // an entry inserted at 60 draws with 45, 30, 15 and then 0.
        for (int i = 0; i < size; i++)
        {
            int idx = (head + i) % count;
            transform.setIdentity();
            transform.translate(positions[idx]);
            transform.rotate(0f, 1f, 0f, angles[idx]);
            transform.scale(owner.stepSize, owner.stepSize, owner.stepSize);
            lifetimes[idx] -= 15;
            float alpha = Math.max(0, lifetimes[idx]);
            owner.mesh.setValue(alpha);
            if (owner.skeleton != null)
                owner.mesh.bindSkeleton(owner.skeleton, times[idx]);
            owner.mesh.setProgress(offsets[idx]);
            if (owner.mesh != null)
                j.getRenderer().drawMesh(owner.mesh, transform);
        }

        // The mode and value are reset because the owner's mesh is also used for its normal draw.
        owner.mesh.setMode(0);
        owner.mesh.setValue(100f);
        j.getRenderer().setOverlay(null);
        // While recording, head steps back one, wrapping from 0 to count - 1, and once size
        // reaches count the new entry overwrites the oldest. With a single step, the weights are 1
        // for the owner and 0 for the previous entry, so the entry copies the current pose.
        if (phase == 0)
        {
            int oldHead = head;
            for (int i1 = 1; i1 <= 1; i1++)
            {
                int oldWeight = 1 - i1;
                size = Math.min(size + 1, count);
                head = ArrayUtil.wrap(head - 1, 0, count - 1);
                int newIdx = head;
                lifetimes[newIdx] = 60;
                angles[newIdx] = owner.heading;
                times[newIdx] = owner.currentFrame;
                if (size == 1)
                {
                    positions[newIdx].set(owner.position);
                    offsets[newIdx] = owner.progress;
                    break;
                }
                positions[newIdx].setX((owner.position.getX() * i1 + positions[oldHead].getX() * oldWeight) / 1);
                positions[newIdx].setY((owner.position.getY() * i1 + positions[oldHead].getY() * oldWeight) / 1);
                positions[newIdx].setZ((owner.position.getZ() * i1 + positions[oldHead].getZ() * oldWeight) / 1);
                int[] offs = offsets;
                int newOffset = owner.progress * i1;
                offs[newIdx] = (oldWeight * offsets[oldHead] + newOffset) / 1;
            }

            // Recording stops once totalTime, counted down by frame milliseconds, runs out.
            totalTime -= GameLoop.frameMs;
            if (totalTime <= 0)
                phase = 1;
            return;
        }
        // While fading, each pass-3 draw drops the oldest entry until none remain.
        size--;
        if (size <= 0)
            phase = -1;
    }
    
    /** 잔상 기록을 시작한다. */
    public void start()
    {
        // Buffers of 10 entries are allocated on first use; later starts reuse them and empty the
        // buffer.
        if (count == 0)
            allocate(10);
        phase = 0;
        head = 0;
        size = 0;
        totalTime = owner.getFramePercent() * 1;
    }
}
