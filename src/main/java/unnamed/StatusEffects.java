/*
 * Runs timed status effects. Each effect is a countdown in the statusCounts of a unit's
 * pathTarget. update accumulates frame time outside active battle and, once 3000 ms have built up,
 * ticks the player and each active pet. Every frame, it mirrors some counters into PlayerStatus.
 * tickEffects counts down, applies periodic damage or healing, and bumps changeCount when certain
 * effects end. The other static helpers clear effects, build the unit's statusFlags and apply
 * pulsing overrides from GameConfig tables.
 */
package unnamed;

public class StatusEffects implements GameStep {

    /**
     * Milliseconds gathered since the last effect tick.
     */
    int tick;

    /**
     * Each status marked in statusFlagA is cleared with notification, one changeCount bump each.
     * Then pauseTicks is zeroed and entries are removed from the last to the first until none
     * remain.
     */
    public static void clearAllEffects(Creature unit)
    {

        for(int i = 0; i < GameConfig.statusCount; i++)
            if(GameConfig.statusFlagA[i])
                clearEffect(unit, i, true);

        if(unit.pathTarget != null)
        {
            unit.pathTarget.pauseTicks = 0;
            for(; unit.pathTarget.entryCount > 0; unit.pathTarget.removeEntry(unit.pathTarget.entryCount - 1));
        }
    }

    /**
     * Does nothing without a pathTarget. Status 14 also breaks the binding in both directions, so
     * neither unit keeps a reference to the other.
     */
    public static void clearEffect(Creature unit, int status, boolean notify)
    {
        if(unit.pathTarget == null)
            return;

        unit.pathTarget.statusCounts[status] = 0;
        if(notify)
            unit.pathTarget.changeCount++;

        if(status == 14)
        {
            if(unit.boundBy != null)
            {
                unit.boundBy.boundTarget = null;
                unit.boundBy = null;
            }
        }
    }

    /**
     * Statuses 12 and 13 always report false here, whatever their counters hold. Every other
     * status reports true while its counter is positive.
     */
    public static boolean hasEffect(Creature unit, int status)
    {
        if(unit.pathTarget == null)
            return false;

        BattleLimits limits = unit.pathTarget;
        int i = 0;
        switch(status)
        {
            case 12:
                i = 0;
                break;

            case 13:
                i = 0;
                break;

            default:
                i = limits.statusCounts[status];
                break;
        }
        return (i > 0);
    }

    /**
     * Each call is one tick: every active counter drops by one. Statuses 1 and 5 cost 5% and 10%
     * of maxHp per tick. Statuses 9 and 10 restore 10% and 18% of maxHp plus half of mspd. Each
     * amount goes to DamageList as positive for damage and negative for healing. Statuses 0, 2, 6,
     * 7, 12 and 13 bump changeCount when they reach zero.
     */
    public static void tickEffects(Creature unit)
    {
        if(unit.pathTarget == null)
            return;

        BattleLimits limits = unit.pathTarget;
        DamageList damages = DamageList.instance;
        int damage;

        if(limits.pauseTicks > 0)
            limits.pauseTicks--;
        if(limits.statusCounts[1] > 0)
        {
            int maxHp = unit.maxHp;
            // Integer division: maxHp 250 loses 12 per tick, and a maxHp under 20 loses nothing.
            damage = maxHp * 5 / 100;
            unit.addEnergy(-damage);
            limits.statusCounts[1]--;
            if(limits.statusCounts[1] == 0)
            {
            }
            damages.acquire(damage, unit, true);
        }
        if(limits.statusCounts[5] > 0)
        {
            int hp = unit.maxHp;
            damage = hp * 10 / 100;
            unit.addEnergy(-damage);
            limits.statusCounts[5]--;
            if(limits.statusCounts[5] == 0)
            {
            }
            damages.acquire(damage, unit, true);
        }
        if(limits.statusCounts[0] > 0)
        {
            limits.statusCounts[0]--;
            if(limits.statusCounts[0] == 0)
                limits.changeCount++;
        }
        if(limits.statusCounts[2] > 0)
        {
            limits.statusCounts[2]--;
            if(limits.statusCounts[2] == 0)
                limits.changeCount++;
        }
        if(limits.statusCounts[3] > 0)
        {
            limits.statusCounts[3]--;
            if(limits.statusCounts[3] == 0)
            {
            }
        }
        if(limits.statusCounts[8] > 0)
        {
            limits.statusCounts[8]--;
            if(limits.statusCounts[8] == 0)
            {
            }
        }
        if(limits.statusCounts[6] > 0)
        {
            limits.statusCounts[6]--;
            if(limits.statusCounts[6] == 0)
                limits.changeCount++;
        }
        if(limits.statusCounts[4] > 0)
        {
            limits.statusCounts[4]--;
            if(limits.statusCounts[4] == 0)
            {
            }
        }
        if(limits.statusCounts[7] > 0)
        {
            limits.statusCounts[7]--;
            if(limits.statusCounts[7] == 0)
                limits.changeCount++;
        }
        if(limits.statusCounts[9] > 0)
        {
            int hp = unit.maxHp;
            // With maxHp 250 and mspd 7 this restores 25 + 3 = 28.
            damage = hp * 10 / 100 + unit.mspd / 2;
            unit.addEnergy(damage);
            limits.statusCounts[9]--;
            if(limits.statusCounts[9] == 0)
            {
            }
            damages.acquire(-damage, unit, true);
        }
        if(limits.statusCounts[10] > 0)
        {
            int hp = unit.maxHp;
            damage = hp * 18 / 100 + unit.mspd / 2;
            unit.addEnergy(damage);
            limits.statusCounts[10]--;
            if(limits.statusCounts[10] == 0)
            {
            }
            damages.acquire(-damage, unit, true);
        }
        if(limits.statusCounts[11] > 0)
        {
            limits.statusCounts[11]--;
            if(limits.statusCounts[11] == 0)
            {
            }
        }
        if(limits.statusCounts[13] > 0 && --limits.statusCounts[13] == 0)
            limits.changeCount++;
        if(limits.statusCounts[12] > 0 && --limits.statusCounts[12] == 0)
            limits.changeCount++;
        // Expiry goes through clearEffect without notification, so the binding is removed without
        // a changeCount bump.
        if(limits.statusCounts[14] > 0 && --limits.statusCounts[14] == 0)
            clearEffect(unit, 14, false);

        // Only the first entryCount cooldowns count down, by one per tick, and none goes below
        // zero.
        for(int i = 0; i < limits.entryCount; i++)
            if(limits.cooldowns[i] > 0)
                limits.cooldowns[i]--;

    }

    /**
     * With a pathTarget, statusFlags are rebuilt from hasEffect; without one, the existing flags
     * are used as they stand. l cycles 0..999 with the loop tick count, giving a sine argument
     * from 0 up to 179.82 (l 500 gives 90). For each flagged status, that sine scales the
     * statusValueB strength, and only a positive result is applied as an override of the
     * statusValueA kind.
     */
    public static void applyEffects(Creature unit)
    {
        if(unit.pathTarget != null)
        {
            unit.statusFlags = 0;
            for(int i = 0; i < GameConfig.statusCount; i++)
                unit.statusFlags = ArrayUtil.setFlag(unit.statusFlags, i, hasEffect(unit, i));

        }
        if(unit.statusFlags != 0)
        {
            int l = GameLoop.tickCount % 1000;
            for(int j = 0; j < GameConfig.statusCount; j++)
                if(ArrayUtil.hasFlag(unit.statusFlags, j))
                {
                    int k = GameConfig.statusValueA[j];
                    int i1 = (int)((float)GameConfig.statusValueB[j] * MathUtil.sin(180F * (float)l / 1000F));
                    if(i1 > 0)
                        unit.setOverride(k, i1);
                }
        }
    }

    /**
     * Clears every status with no per-status notification and bumps changeCount once. statusFlags
     * is zeroed even when there is no pathTarget.
     */
    public static void resetEffects(Creature unit)
    {
        unit.statusFlags = 0;
        if(unit.pathTarget != null)
        {
            for(int i = 0; i < GameConfig.statusCount; i++)
                clearEffect(unit, i, false);

            unit.pathTarget.changeCount++;
        }
    }

    /**
     * Statuses marked in statusFlagB survive. Everything else is cleared without per-status
     * notification and with one changeCount bump.
     */
    public static void clearUnlockedEffects(Creature unit)
    {
        unit.statusFlags = 0;
        if(unit.pathTarget != null)
        {
            for(int i = 0; i < GameConfig.statusCount; i++)
                if(!GameConfig.statusFlagB[i])
                    clearEffect(unit, i, false);

            unit.pathTarget.changeCount++;
        }
    }

    public StatusEffects()
    {
    }

    /**
     * The tick is checked before time is added, and the excess is dropped. With frameMs 33 the sum
     * first reaches 3003 after 91 frames, so effects fire on the 92nd call. During an active
     * battle the timer pauses but keeps its count.
     */
    @Override
    public void update(GameLoop loop)
    {
        PlayerStatus status = PlayerStatus.instance;
        Player player = Player.instance;
        Battle battle = Battle.instance;
        if(!battle.isActive2())
            if(tick >= 3000)
            {
                tick = 0;
                tickEffects(player);
                for(int i = 0; i < PetManager.instance.activePets.length; i++)
                    tickEffects(PetManager.instance.activePets[i]);

            } else
            {
                tick += GameLoop.frameMs;
            }
        BattleLimits limits = player.pathTarget;
        // Runs every frame, in battle too, and needs the player's pathTarget to be set.
        status.spare6 = limits.pauseTicks > 0 || limits.statusCounts[7] > 0 || limits.statusCounts[2] > 0 || limits.statusCounts[0] > 0;
        status.spare7 = limits.statusCounts[3] > 0;
        status.spare8 = limits.statusCounts[8] > 0;
        status.spare9 = limits.statusCounts[4] > 0;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public String toString()
    {
        return "BadSt";
    }
}
