/*
 * Extends the battle unit with the field player's natural regeneration and a death and revival
 * sequence. update runs the base update first, then regeneration, then the death phases, so both
 * later steps see the death and enabled state that the base step leaves. Regeneration applies only
 * to Player.instance and gives every active pet the same amounts.
 */
package unnamed;

/**
 * 플레이어 캐릭터. 자연 회복과 사망/부활 모션을 관리한다.
 */
public class Player extends Creature
{
    public int rate1;
    public int rate2;
    public int rate3;
    public int rate4;
    public int maxSp1;
    public int maxSp2;
    public int interval1;
    public int interval2;
    public int lastWeapon;
    // Damage taken since the last spawn; a spawn state from the server clears it.
    public int damage;
    public EquipItem[][] cellGrid;
    public static Player instance;
    public static int eventCount;
    
    public int getMaxHealth() { return PlayerData.instance.getPoints(); }
    
    public int getBonusCap() { return Battle2.current().totalGold; }
    
    /**
     * A special player reads its own experience entry in the current battle; any other player
     * reads the battle's total.
     */
    public int getMaxEnergy() { return isSpecial() ? Battle2.current().memberExp[Battle2.current().indexOfMember(this)] : Battle2.current().totalExp; }
    
    public int getPowerBonus() { return Battle2.current().totalItemValue; }
    
    /**
     * -1 alive, 0 dead after the death motion was started, 2 just revived; the next update turns 2
     * back to -1.
     */
    int deathPhase = -1;
    int statusTimer;
    int healTimer;
    
    /**
     * 일정 주기마다 자신과 활성 펫의 에너지와 MP 를 회복한다.
     * 앉거나 누운 상태에서는 별도의 주기와 양을 쓴다.
     */
    private void updateRecovery()
    {
        // Only the instance regenerates, and never while it is mounted or dead, or while a script
        // scene or world screen is active.
        if (this != instance || isMounted || isDead)
            return ;
        if (ScriptScene.instance != null && ScriptScene.instance.isActive())
            return ;
        if (WorldScreen.instance != null && WorldScreen.instance.isActive())
            return ;
        // Seconds become milliseconds: maxSp1 and interval1 time the energy and MP gains, or
        // maxSp2 and interval2 while sitting or sleeping. A zero or negative period defaults to
        // 8000 or 16000 ms.
        int t1 = maxSp1 * 1000;
        int t2 = interval1 * 1000;
        int r1 = rate1;
        int r2 = rate3;
        if (currentName.startsWith("SitDown StandUp") || currentName.startsWith("Sleep to GetUp"))
        {
            t1 = maxSp2 * 1000;
            t2 = interval2 * 1000;
            r1 = rate2;
            r2 = rate4;
        }
        if (t1 <= 0)
            t1 = 8000;
        if (t2 <= 0)
            t2 = 16000;

        statusTimer += GameLoop.frameMs;
        // The remainder after the modulo carries over, so a 5000 ms period with a 5010 ms timer
        // leaves 10. Each gain adds the rate to the player and to every active pet, clamped by
        // addEnergy and addMp.
        if (statusTimer > t1)
        {
            statusTimer %= t1;
            addEnergy(r1);
            for (int i = 0; i < PetManager.instance.activePets.length; i++)
                PetManager.instance.activePets[i].addEnergy(r1);
        }
        healTimer += GameLoop.frameMs;
        if (healTimer > t2)
        {
            healTimer %= t2;
            addMp(r2);
            for (int i = 0; i < PetManager.instance.activePets.length; i++)
                PetManager.instance.activePets[i].addMp(r2);
        }
    }
    
    /**
     * 사망 및 부활 모션을 처리한다.
     */
    private void updateDeath()
    {
        // A dead, enabled player is disabled and starts "Dead" once (phase 0) and is kept disabled
        // while still dead. On revival it gets motion 1, is enabled and moves to phase 2, which
        // the next update turns back to -1.
        if (deathPhase < 0)
        {
            if (isDead && enabled)
            {
                enabled = false;
                trySelect("Dead");
                looping = false;
                deathPhase = 0;
            }
        }
        else if (deathPhase == 0)
        {
            if (!isDead)
            {
                setMotionIndex(1);
                deathPhase = 2;
                enabled = true;
            }
            else
            {
                enabled = false;
            }
        }
        else
        {
            deathPhase = -1;
        }
    }
    
    /**
     * 기본 갱신 후 회복과 사망 상태를 처리한다.
     */
    @Override
    public void update(GameLoop j1)
    {
        super.update(j1);
        updateRecovery();
        updateDeath();
    }
    
    public Player()
    {
        maxSp1 = 0;
        maxSp2 = 0;
        interval1 = 0;
        interval2 = 0;
        rate1 = 0;
        rate2 = 0;
        rate3 = 0;
        rate4 = 0;
        lastWeapon = -1;
        deathPhase = -1;
    }
}
