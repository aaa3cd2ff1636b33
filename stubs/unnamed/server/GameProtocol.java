/*
 * Stand-in for the game server's side of the game protocol (TuusinProtocol, TuusinManager,
 * PacketDelegate, CommandBuffer and the Persistable request classes): it reads each request chunk
 * and writes the reply chunk in the layout that the program's reader for it takes, from the
 * request and the server's small state (the account's characters, their session, lists, contacts
 * and messages, and a shop).
 *
 * Its rules for the field and battles:
 * - The area's monsters (1002): on the character's first request three are placed from where it
 *   stands, a level 1 one 3 ahead, a level 2 one 8 ahead and 2 aside and a level 20 one 3 aside
 *   (MONSTERS); a defeated one stays away for RESPAWN ms.
 * - A battle (1003) asked for by its number N (the debug menu's Win and Lose the battle) is with
 *   a monster of the level of MONSTERS' Nth row; in one asked to be lost (the flag sent with it)
 *   each enemy's strike fells the character.
 * - A battle (1003) with a monster of level L brings min(L, 2) enemies of level L, each with HP
 *   20 + 10L, attack 4 + 3L, defence 1 + L, experience 10L, money 5L and L bonus points (the
 *   points the shops priced in points take), each dropping a potion.
 *   The character's HP, MP, attack, defence and magic are taken from its member record.
 * - A turn (1004): each action the character sent strikes the enemies it names (or the first
 *   living one when it names none) for max(1, power - defence), power being the attack for the
 *   attacks (22, 0, 99) and 3/2 of the better of attack and magic for the other skills; a skill
 *   aimed at the character itself (not Wait or Prepare) strikes no enemy but heals it by that
 *   power, and an item used on it (taken from the bag) gives what its script gives (USES: HP or
 *   MP), each up to the maximum of its member record (effects 2 and 4 of the answer); an action
 *   sent again (same owner and sequence number) is answered once. When the character acted, each
 *   living enemy strikes it for max(1, attack - defence). A target brought to 0 HP is marked
 *   felled. The battle is over when every enemy or the character is at 0 HP.
 * - A battle's result (save command 7) leaves the money the client sends and puts the drops it
 *   records in the bag; the save tells the client its guild, post rights and the guild's master.
 * - A new character wears a spell case (CASE) in its ninth equipment slot, holding the cores
 *   CASE_CORES, each of which gives a skill of the bundled skill table (waza/sys_skill_data.bin of
 *   src/main/data, read as the client reads it); it is in the bag as the server knows it, which
 *   the login (1060) hands over, and the skills of the cores (1034) are answered from that table.
 *
 * Its rules for the other players, parties and pets:
 * - The other player (OTHER, a character of the server's own, online in the first world) stands
 *   OTHER_AT to the side of where the first character that asks for the players (1001) stands,
 *   in that character's area; each character of the same world and area sees it there. Every
 *   character made has it as a contact, and it as them.
 * - A character that is in no party seeks one: 1001 shows it with its wish (levels 1 to
 *   OTHER_LEVELS, all four purposes) and the party search (1008) lists it. Asking one that seeks
 *   (1018, kind 30) forms a party with the asker as leader, or adds it to the asker's party, up to
 *   4; leaving (kind 31) takes the character out, and a party of one left breaks up. The party
 *   package (1009), the save (1000) and the party battle (1050) tell the character's party.
 * - A new character has two pets, wolves (species 1 of pet/pet.csv) named PETS, the first out
 *   with it and the second kept; the login (1060) hands them over.
 *
 * Its rules for the delivery box and the bag:
 * - A new character finds GIFT potions in its delivery box. The box is shown (1012) in pages of
 *   BOX_PAGE entries; the post's list of the build that is not debuggable (1061 and 1062 in a
 *   block) shows the same pages and takes one item of an entry at a time.
 * - The bag as the server knows it holds the stacks that the shop's buys and sales (commands 3
 *   and 4) leave, by their uids, and what was taken from the box. Taking (1013) moves the counts
 *   asked from the box to the bag, refused when the box holds less or when the bag the client
 *   reported with the box's page (its MD5) is not the server's; the answer carries the whole bag
 *   and the box's page.
 * - The character has storage boxes of the sizes BOXES (1048). A box is shown (1021) when the bag
 *   the client reports with it is the server's; the box and the bag the client sends back after
 *   its moves (1022) are kept when together they hold the same items as the box and the bag did,
 *   the box no more than its size; the answer carries the bag's stacks as the server then knows them.
 * - An enhancement (12) takes when the bag holds the material it names: one is used and the money
 *   is what the client sends after the cost; without the material it fails and uses none. A
 *   rank-up (55) leaves the money the client sends after its price.
 * - A stack's rank is that of a new stack of its item (rank: an equipment's level, else 0), in the
 *   bag handed over and its MD5. A glow (11) turns a stack the bag holds into the item it names,
 *   keeping its rank, using the materials; a core taken out of an equipment the bag holds (9)
 *   comes back as a new stack of the session's numbering, else it is lost; the Cook's recipe
 *   (13, by its key in rc.csv of the town's map archive) makes its reward's least count when the
 *   bag holds the ingredients, else nothing. Each leaves the money the client sends.
 *
 * Its rules for what scripts ask and record:
 * - A gain or loss a script gives (20: items, money, experience) is kept: the bag follows the
 *   stack's record, the money and experience are those the client has after it. The place a
 *   script keeps (25) is kept; the board's first cores (100) are START_CORES.
 * - The guild (1071) is the character's, none without one; the raid (1072) is on the character's
 *   monsters (those down of all) with the characters online in its world as its fighters, each
 *   with its level; the records (1073) are its level, nodes made, gacha draws and bag stacks.
 * - The arena's event (1074-1076) ranks the characters as the arena's ranking does (arenaEvent).
 * - A flag event (1051) keeps the flag and gives the character's stat points back (the client
 *   sets its stats back to their base); 1056 tells a character's id and where it last said it
 *   stands; 1058 tells whether its delivery box holds something.
 */
package unnamed.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request is the header (chunk 100: version, application id, tail), then either one request
 * chunk or a request block (chunk 3) with the offsets of its chunks, then the footer (chunk 101).
 * The reply has the same frame: the header with result 0 and the client's version, the block's
 * result when there was a block, one reply chunk per request chunk in order, and the footer.
 * Strings are Shift_JIS with a 2-byte length; records and chunks end with the byte 255.
 */
class GameProtocol {
    static final int HEAD = 100, FOOT = 101, BLOCK = 3, TAIL = 1884291071;
    static final Charset SJIS = Charset.forName("Shift_JIS");
    /** Character slots of the account. */
    static final int SLOTS = 3;
    /** The worlds a character logs in to, and the places in each. */
    static final String[] WORLDS = { "World 1", "World 2" };
    static final int WORLD_PLACES = 50;
    /** The field's monsters: level, and the distance ahead of and to the side of where the character first stands. */
    static final int[][] MONSTERS = { { 1, 3, 0 }, { 2, 8, 2 }, { 20, 0, 3 } };
    /** The model of the monsters, the time a defeated one stays away, the rows of the status table. */
    static final String MOB = "m001";
    static final int RESPAWN = 30000, STATUSES = 15;
    /** The skill ids of the attacks: the chosen one and the two automatic ones; the turn's Wait and Prepare. */
    static final int ATTACK = 22, AUTO = 0, SHOOT = 99, WAIT = 8, PREPARE = 9;
    /** The spell case a new character wears in its ninth slot (as the equipment shop's items), and its cores: core id, skill id. */
    static final Object[] CASE = { 0, 360001, 1, 100, "Spell case", 8, 0 };
    static final int[][] CASE_CORES = { { 110011, 1004 }, { 110012, 1011 } };
    static final String SKILLS = "src/main/data/waza/sys_skill_data.bin";
    /** The base of each stat, which a character's stats go back to when its points come back. */
    static final int BASE_STAT = 8;
    /** The map archive that holds the Cook's recipes, and their table. */
    static final String[] RECIPES = { "src/main/data/mapres/twn_001.zip", "map/area/twn_001/rc.csv" };
    /** The money a new character starts with. */
    static final int START_MONEY = 500;
    /** The sizes of the character's storage boxes. */
    static final int[] BOXES = { 20, 10 };
    /** The potions a new character finds in its delivery box, and the entries of a page of the box. */
    static final int GIFT = 3, BOX_PAGE = 8;
    /** The players a character may block at most (1018 kind 40; more is refused with 40, the list is full). */
    static final int BLOCKS = 10;
    /** The posts a guild's board keeps (a new one past them takes the oldest's place), and the posts of a page of it. */
    static final int BOARD_POSTS = 20, BOARD_PAGE = 4;
    /** The time an expelled member has to wait before it joins the guild again. */
    static final long REJOIN = 600000;
    /**
     * The slots of a character's goods in the market (category 0) and in its own shop (category
     * 1), as the settings (1048) give them; the listings of a page of the market; the time a listing
     * stays up (in minutes); and the least distance between two open shops.
     */
    static final int[] SHOP_SLOTS = { 10, 5 };
    static final int SHOP_PAGE = 8, LISTING_MINUTES = 7 * 24 * 60;
    static final float SHOP_ROOM = 1;
    /** The other player's goods: category, slot, item id, count, price; her own shop stands where she does. */
    static final int[][] OTHER_GOODS = { { 0, 1, 10002, 1, 250 }, { 0, 2, 10001, 3, 150 }, { 1, 1, 120001, 2, 30 } };
    /** The other player: id, name, level, its place beside the character (x, z) and the highest level it seeks. */
    static final int OTHER = 901, OTHER_LEVEL = 3, OTHER_LEVELS = 99;
    static final String OTHER_NAME = "Mia";
    /** A new character's pets (wolves): the first is out with it, the others kept. */
    static final String[] PETS = { "Pochi", "Tama" };
    static final float[] OTHER_AT = { -0.2f, 0 };
    /**
     * The shop: entry id, item id, quantity, price, name; its items are plain (type 3) items, but
     * those of USES and the enhancement material (type 5), whose row adds the effect it gives a weapon.
     */
    static final Object[][] SHOP = {
        { 1, 10001, 1, 100, "Potion" }, { 2, 10002, 1, 300, "Ether" }, { 3, 17005, 1, 500, "Voucher" },
        { 4, 120001, 1, 10, "Whetstone", 3 }, { 5, 17003, 1, 50, "Warp stone" }, { 6, 17006, 1, 50, "Name tag" },
        { 7, 17007, 1, 50, "Whistle" }, { 8, 10003, 1, 50, "EXP charm" } };
    /**
     * The items that put an effect on the character (type 2, used with command 70): item id, the
     * effect (a row of ui/txt/kouka_type.csv), its amount (a percentage) and its time in minutes.
     */
    static final int[][] EFFECTS = { { 10003, 100, 150, 90 } };
    /**
     * The items used on the character (type 1): item id, the script's call (306 gives HP, 309 MP,
     * 433 opens the warp list, 492 asks to take it along, 503 calls the pet of a slot) and its amount.
     */
    static final int[][] USES = { { 10001, 306, 100 }, { 10002, 309, 20 }, { 17003, 433, 0 }, { 17006, 492, 0 }, { 17007, 503, 1 } };
    /**
     * The equipment shop's items (its list names their ids): as the shop's, then the slot they are worn in and the price in points;
     * those of categories 30 to 35 (ids 300000 to 359999) are costume pieces, worn over the equipment (head slot 3, body slot 5).
     */
    static final Object[][] EQUIPMENT = {
        { 0, 40001, 1, 200, "Short sword", 0, 20 }, { 0, 40002, 1, 400, "Long sword", 0, 40 }, { 0, 50001, 1, 150, "Buckler", 1, 15 },
        { 0, 300001, 1, 50, "Feather hat", 3, 5 }, { 0, 310001, 1, 80, "Festival coat", 5, 8 } };
    /** The skill boards' nodes (item/core/node.csv): item id, name, text; they are cores (type 5). */
    static final Object[][] CORES = {
        { 110001, "Core I", "The first core of the board." }, { 110002, "Core II", "A core set in after Core I." },
        { 110003, "Core I", "The first core of the board." }, { 110004, "Core II", "A core set in after Core I." },
        { 160001, "Start core", "A core the first board gives at the start." } };
    /** The cores a character's board gets at the start (command 100), as the client unlocks them. */
    static final int[] START_CORES = { 110001, 160001 };
    /** The arena's event: its length in seconds. */
    static final int EVENT_TIME = 600;

    /** The news of the title (date, title, text), and whether it opens by itself. */
    String[] news = { new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()), "Test server",
        "The game's servers are a stand-in on this machine." };
    boolean newsOpens;

    final GameServer server;
    final Map<Integer, Chara> characters = new LinkedHashMap<>();
    final Map<String, Chara> sessions = new HashMap<>();
    int lastCharacterId = 1000;
    /** Sessions number the uids of the items made in them. */
    int sessionCount;

    /** A character and what the server keeps of it. */
    static class Chara {
        int id, slot, gender, appearance, hairStyle, level = 1, maxHp = 100, maxMp = 30, hp = 100, mp = 30;
        String name, world;
        int sessionId, idCounter = 1, bonus, area, flags, traceSeq;
        /**
         * The id of the last command of the session's saves answered: a command sent again is not
         * played twice, and gets the answer kept of it (the client lost the reply that held it).
         */
        int lastCommand;
        /** Whether it logged out (1066) and has not logged in since. */
        boolean loggedOut;
        final Map<Integer, byte[]> answers = new HashMap<>();
        /** The money: a new character starts with START_MONEY. */
        int points = START_MONEY;
        /** The job: a new character has the first one (1), as the character screen makes it. */
        int job = 1;
        /** The growth type the save's trailer last sent (Creature.waitTime): 0 until chosen, then 1 or 2. */
        int growth;
        /** The effects on it: the item used, the effect, its amount and when it ends (in seconds). */
        final List<long[]> effects = new ArrayList<>();
        /**
         * Its goods for sale, by category (0: in the market, 1: in its own shop), by slot (1 on):
         * uid, item, count, price; where its own shop stands (map, x, z; map 0: not open); and the
         * takings of its sales not collected yet (item, count, money, buyer).
         */
        final Object[][][] goods = { new Object[SHOP_SLOTS[0] + 1][], new Object[SHOP_SLOTS[1] + 1][] };
        int shopMap;
        float shopX, shopZ;
        final List<Object[]> takings = new ArrayList<>();
        /** Its guild, or null, and the recruiting note it last posted (levels from, to, members wanted, text). */
        Guild guild;
        Object[] note;
        /** The players it blocked (their chat lines don't reach it), and those it has greeted in its area. */
        final List<Integer> blocked = new ArrayList<>();
        final java.util.Set<Integer> greeted = new java.util.HashSet<>();
        /** The nodes of its job's skill board that it has made. */
        final List<Integer> cores = new ArrayList<>();
        /** The five stats and the points left to raise them: a new character has the 4 points of its first level-up. */
        int[] stats = { 10, 10, 10, 10, 10 };
        int statPoints = 4;
        final List<Object[]> messages = new ArrayList<>();
        /** Chat lines said since the character's last chat exchange: channel, speaker id, name, text. */
        final List<Object[]> chat = new ArrayList<>();
        final List<Object[]> contacts = new ArrayList<>();
        /** The storage boxes' stacks: uid, item id, count and box. */
        final List<long[]> storage = new ArrayList<>();
        /** The delivery box (uid, item, count) and the bag as the server knows it (uid, item, count). */
        final List<Object[]> delivery = new ArrayList<>();
        final List<Object[]> bag = new ArrayList<>();
        /** Whether the bag the client last reported (its MD5 with the box's page asked) is the server's. */
        boolean bagKnown;
        final Map<Integer, List<Object[]>> bookmarks = new HashMap<>();
        final Map<Integer, Integer> bookmarkRevisions = new HashMap<>();
        byte[] settings;
        /** The monsters of the field: id, level, x, z, y, and the time it comes back after a defeat. */
        final List<float[]> monsters = new ArrayList<>();
        Fight fight;
        /** Where it stands (x, z, y) when the server moves it; its party, the leader first, or null. */
        float[] at;
        List<Chara> party;
        /** Its experience in its level, as the last gain it recorded tells it. */
        int exp;
        /** Where it last said it stands (x, z, y, heading), and the place it keeps (map, x, y, z). */
        float[] pos, kept;
        /** The flags it raised (flag events). */
        final java.util.Set<Integer> raised = new java.util.TreeSet<>();
    }

    /**
     * A guild: its id, name, level, notice (its recruiting note's text) and master, its members (the
     * master first) with their post rights (bit 0), and its board.
     */
    static class Guild {
        int id, master, revision, level = 1;
        String name, notice = "";
        final List<Chara> members = new ArrayList<>();
        final Map<Integer, Integer> rights = new HashMap<>();
        /** The board's posts, the newest first: key, poster id, poster name, date, text. */
        final List<Object[]> posts = new ArrayList<>();
        long lastKey;
        /** When each expelled member was expelled: it may not join again for REJOIN ms. */
        final Map<Integer, Long> expelled = new HashMap<>();
    }

    final Map<Integer, Guild> guilds = new LinkedHashMap<>();
    int lastGuildId;

    /** A battle in progress: the character's stats from the start request and the enemies. */
    static class Fight {
        int leader, hp, maxHp, atk, def, matk, mp, maxMp, actions, monster;
        /** Asked to be lost (1003's flag): each enemy's strike fells the character. */
        boolean lose;
        /** Per enemy: id, hp, max hp, attack, defence, level, experience, money. */
        final List<int[]> enemies = new ArrayList<>();
        /** The actions answered: owner and sequence number. */
        final java.util.Set<String> answered = new java.util.HashSet<>();
    }

    GameProtocol(GameServer server) {
        this.server = server;
        this.sessionCount = server.random.nextInt(1 << 20);
        Chara other = new Chara();
        other.id = OTHER;
        other.slot = -1;
        other.name = OTHER_NAME;
        other.level = OTHER_LEVEL;
        other.world = WORLDS[0];
        characters.put(other.id, other);
        sessions.put("-", other);
        for (int[] g : OTHER_GOODS) {
            other.goods[g[0]][g[1]] = new Object[] { ((long) OTHER << 32) + other.idCounter++, shopItem(g[2]), g[3], g[4] };
        }
    }

    /** A request body of the game protocol starts with its header chunk. */
    static boolean isPacket(byte[] body) {
        return body.length >= 15 && (body[0] & 255) == 0 && (body[1] & 255) == HEAD;
    }

    Chara findCharacter(String id) {
        try {
            return characters.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized byte[] answer(String path, String token, byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        in.readShort();
        int version = in.readInt();
        in.readShort();
        in.readInt();
        int end = b.length - 3;
        Chara c = token == null ? null : sessions.get(token);
        boolean block = ((b[12] & 255) << 8 | (b[13] & 255)) == BLOCK;
        List<byte[]> chunks = new ArrayList<>();
        if (block) {
            in.readShort();
            Chara own = characters.get(in.readInt());
            if (own != null) {
                c = own;
            }
            in.readShort();
            int n = in.readUnsignedByte();
            int[] at = new int[n + 1];
            for (int i = 0; i < n; i++) {
                at[i] = in.readUnsignedShort();
            }
            at[n] = end;
            for (int i = 0; i < n; i++) {
                chunks.add(Arrays.copyOfRange(b, at[i], at[i + 1]));
            }
        } else {
            chunks.add(Arrays.copyOfRange(b, 12, end));
        }
        Out body = new Out();
        int result = 0;
        // A character that logged out (1066) has no session: the requests of its field are
        // refused with status 8, the client's "disconnected", until it logs in again.
        int status = block && c != null && c.loggedOut ? 8 : 0;
        for (int k = 0; status == 0 && k < chunks.size(); k++) {
            byte[] chunk = chunks.get(k);
            if (!chunk(c, path, chunk, block, body)) {
                // A chunk the server can't answer: the whole block is refused.
                result = 1;
                break;
            }
        }
        Out o = new Out();
        o.writeShort(HEAD);
        o.writeByte(status);
        o.writeInt(version);
        o.writeInt(TAIL);
        if (block && status == 0) {
            o.writeShort(BLOCK);
            o.writeByte(result);
            o.writeUTF(result == 0 ? "" : "unsupported");
            o.writeLong(System.currentTimeMillis());
            o.writeShort(0);
            o.end();
        }
        if (result == 0 && status == 0) {
            body.writeTo(o);
        }
        o.writeShort(FOOT);
        o.end();
        return o.toByteArray();
    }

    /** Answers one request chunk; false when the server has no answer for it. */
    boolean chunk(Chara c, String path, byte[] e, boolean block, Out o) throws IOException {
        In in = new In(e);
        int id = in.readUnsignedShort();
        // The length of the chunk after its id tells apart the requests that share an id.
        int len = e.length - 2;
        o.writeShort(id);
        switch (id) {
            case 6: {
                // Model data of a character's equipment: the server has none, so every table is empty.
                int n = in.readUnsignedByte();
                o.writeByte(0);
                o.writeShort(n);
                for (int i = 0; i < n; i++) {
                    int kind = in.readUnsignedByte();
                    o.writeInt(in.readInt());
                    o.writeByte(kind);
                    o.writeByte(0);
                }
                break;
            }
            case 1060:
                if (!block) {
                    login(in, o);
                    return true;
                }
                o.writeByte(0);
                o.writeBoolean(false);
                break;
            case 1061:
                if (!block) {
                    create(in, o);
                    return true;
                }
                o.writeByte(0);
                postList(c, in.readShort(), o);
                break;
            case 1062:
                if (!block) {
                    // Deletes the character of the slot, with its session.
                    int slot = in.readInt();
                    int charId = in.readInt();
                    Chara ch = characters.get(charId);
                    boolean found = ch != null && ch.slot == slot;
                    if (found) {
                        characters.remove(charId);
                        sessions.values().remove(ch);
                        System.out.println("server: deleted character " + charId + " \"" + ch.name + "\" of slot " + slot);
                    }
                    o.writeByte(found ? 0 : 1);
                    break;
                }
                listTake(c, in, o);
                break;
            case 1063:
                o.writeByte(0);
                o.writeByte(SLOTS);
                for (int s = 0; s < SLOTS; s++) {
                    Chara ch = inSlot(s);
                    o.writeBoolean(ch != null);
                    if (ch != null) {
                        o.writeInt(ch.id);
                        o.str(ch.name);
                        o.writeByte(ch.gender);
                        o.writeByte(ch.appearance);
                        o.writeByte(1);
                        o.writeByte(ch.slot);
                        o.writeByte(ch.hairStyle);
                        o.writeShort(-1);
                        o.end();
                        settings(ch, o);
                    }
                }
                // The worlds: name, key, crowd level (the share of their places taken) and open.
                o.writeByte(WORLDS.length);
                for (String world : WORLDS) {
                    int players = 0;
                    for (Chara ch : sessions.values()) {
                        players += world.equals(ch.world) ? 1 : 0;
                    }
                    o.str(world);
                    o.str(world);
                    o.writeByte(Math.min(100, players * 100 / WORLD_PLACES));
                    o.writeBoolean(true);
                }
                break;
            case 1064: {
                String code = in.str();
                boolean ok = code.equals(server.migrationCode);
                if (ok) {
                    server.migrationCode = null;
                    server.mail.add("The data of migration code " + code + " moved to this device.");
                }
                o.writeByte(ok ? 0 : 1);
                break;
            }
            case 1065:
                o.writeByte(c != null ? 0 : 1);
                break;
            case 1066:
                sessions.values().removeIf(v -> v == c);
                if (c != null) {
                    c.loggedOut = true;
                }
                System.out.println("server: " + (c != null ? c.name : "-") + " logged out");
                o.writeByte(0);
                break;
            case 1067:
                // The start-up request: the news, when the server has some.
                o.writeByte(0);
                o.writeBoolean(news != null);
                if (news != null) {
                    o.str(news[0]);
                    o.str(news[1]);
                    o.str(news[2]);
                    o.writeBoolean(newsOpens);
                }
                break;
            default:
                if (c == null) {
                    return false;
                }
                return field(c, path, id, len, in, o);
        }
        o.end();
        return true;
    }

    /** Chunks of a logged-in character. */
    boolean field(Chara c, String path, int id, int len, In in, Out o) throws IOException {
        switch (id) {
            case 1000:
                return save(c, in, o);
            case 1008: {
                // Party search: the others of the world who seek a party; no answers.
                List<Chara> seeking = others(c, false);
                seeking.removeIf(p -> p.party != null);
                o.writeByte(0);
                o.writeByte(seeking.size());
                for (Chara p : seeking) {
                    o.writeInt(p.level);
                    o.writeInt(p.id);
                    o.str(p.name);
                    o.end();
                }
                o.writeByte(0);
                break;
            }
            case 1001:
                players(c, in, o);
                break;
            case 1034:
            case 1036:
                skills(id == 1034, in, o);
                break;
            case 1038:
                // The item slots (PacketDelegate reads 1038 as them): none on this server.
                o.writeByte(0);
                o.writeByte(0);
                break;
            case 1040:
                // The players the character blocked (UnitList).
                o.writeByte(0);
                o.writeByte(c.blocked.size());
                for (int b : c.blocked) {
                    o.writeInt(b);
                    o.str(characters.containsKey(b) ? characters.get(b).name : "");
                    o.end();
                }
                break;
            case 1002:
                // The area's monsters, placed around the character's position. The hash is the
                // area the client reported.
                monsters(c, in, o);
                break;
            case 1003:
                battleStart(c, in, o);
                break;
            case 1004:
                battleTurn(c, in, o);
                break;
            case 1009:
                if (len == 4 || len == 12) {
                    // The status panel: the area, and the level and mana when they changed.
                    c.area = in.readShort();
                    if (in.readBoolean()) {
                        c.level = in.readInt();
                        c.mp = in.readInt();
                    }
                    o.writeInt(c.level);
                    o.writeInt(c.mp);
                    break;
                }
                // The party package: the character's party, no notices or invitations.
                o.writeByte(0);
                o.writeBoolean(false);
                o.writeInt(c.party != null ? c.party.get(0).id : 0);
                o.writeByte(c.party != null ? c.party.size() : 0);
                for (int i = 0; c.party != null && i < c.party.size(); i++) {
                    Chara p = c.party.get(i);
                    o.writeInt(p.id);
                    o.str(p.name);
                    o.writeByte(p.hp * 100 / p.maxHp);
                    o.writeByte(p.mp * 100 / p.maxMp);
                    o.writeBoolean(false);
                    o.writeInt(i);
                    o.writeByte(0);
                    o.writeByte(0);
                }
                o.writeByte(0);
                o.writeByte(0);
                break;
            case 1010:
                o.writeByte(0);
                if (len > 1) {
                    int n = in.readUnsignedByte();
                    o.writeByte(n);
                    for (int i = 0; i < n; i++) {
                        o.writeInt(0);
                    }
                }
                break;
            case 1011: {
                // The trace log: kept, and acknowledged up to the last sequence received.
                int n = in.readUnsignedByte();
                for (int i = 0; i < n; i++) {
                    c.traceSeq = Math.max(c.traceSeq, in.readInt());
                    int kind = in.readShort();
                    server.clientLog.add(c.id + "/" + kind + ": " + in.str());
                    in.readByte();
                }
                o.writeByte(0);
                o.writeInt(c.traceSeq);
                break;
            }
            case 1012:
                // The delivery box: a new character's gift.
                int level = in.readUnsignedShort();
                c.bagKnown = Arrays.equals(in.readNBytes(16), bagHash(c));
                o.writeByte(0);
                deliveryPage(c, level, o);
                break;
            case 1013:
                take(c, in, o);
                break;
            case 1014:
                // An item of the box taken with its own record (1014): the server's items have none.
                o.writeByte(1);
                break;
            case 1023:
                collect(c, in, o);
                break;
            case 1024:
                listGoods(c, in.readUnsignedByte(), o);
                break;
            case 1025:
                putUp(c, in, o);
                break;
            case 1026:
                takeBack(c, in.readUnsignedByte(), in.readUnsignedByte(), o);
                break;
            case 1027:
                market(c, in, o);
                break;
            case 1028:
                buyGoods(c, in, o);
                break;
            case 1055:
                placeShop(c, in, o);
                break;
            case 1032:
                guildInfo(c, o);
                break;
            case 1033:
                makeGuild(c, in.str(), o);
                break;
            case 1016:
                o.writeByte(0);
                o.writeByte(0);
                break;
            case 1017:
                // The contacts, with their online state.
                o.writeByte(0);
                o.writeByte(c.contacts.size());
                for (Object[] k : c.contacts) {
                    Chara other = characters.get((Integer) k[0]);
                    o.writeInt((Integer) k[0]);
                    o.str(other != null ? other.name : (String) k[1]);
                    o.writeShort(other != null ? other.level : 0);
                    o.writeByte(other != null && sessions.containsValue(other) ? 1 : 0);
                    o.writeByte(0);
                    o.str("");
                    o.writeShort(0);
                    o.writeByte((Integer) k[2]);
                    o.end();
                }
                break;
            case 1018:
                record(c, in, o);
                break;
            case 1020: {
                c.flags = in.readShort();
                o.writeByte(0);
                o.writeShort(c.flags);
                o.writeByte(c.messages.size());
                for (Object[] m : c.messages) {
                    o.writeByte(0);
                    o.writeInt((Integer) m[0]);
                    o.str((String) m[1]);
                    o.writeByte((Integer) m[2]);
                    o.writeInt(0);
                    o.end();
                }
                c.messages.clear();
                break;
            }
            case 1021: {
                // A storage box: its stacks (uid, item, name, count, the item's flags, whether it
                // does not stack), when the bag the client reports is the server's.
                int box = in.readUnsignedByte();
                boolean known = Arrays.equals(in.readNBytes(16), bagHash(c));
                o.writeByte(known && box < BOXES.length ? 0 : 1);
                if (known && box < BOXES.length) {
                    List<long[]> held = new ArrayList<>(c.storage);
                    held.removeIf(s -> s[3] != box);
                    o.writeShort(held.size());
                    for (long[] s : held) {
                        Object[] item = itemOf((int) s[1]);
                        o.writeLong(s[0]);
                        o.writeInt((int) s[1]);
                        o.str(item != null ? (String) item[4] : "");
                        o.writeByte((int) s[2]);
                        o.writeShort(item != null ? flags(item) : 0);
                        o.writeByte(item != null && (flags(item) & 8) != 0 ? 0 : 1);
                        o.writeShort(0);
                        o.writeByte(0);
                    }
                }
                break;
            }
            case 1022:
                return store(c, in, o);
            case 1052:
                if (id == 1052) {
                    c.settings = in.rest();
                }
                o.writeByte(0);
                break;
            case 1029: {
                // Model data of the items asked for (a variant and an item id each): an item the
                // server knows has one model, of whose three blocks it holds none (each empty, so
                // the client reads its own files); an item it does not know is left out.
                List<int[]> asked = new ArrayList<>();
                for (int n = in.readUnsignedByte(); n > 0; n--) {
                    int variant = in.readByte();
                    int itemId = in.readInt();
                    if (itemOf(itemId) != null) {
                        asked.add(new int[] { itemId, variant });
                    }
                }
                o.writeByte(0);
                o.writeShort(asked.size());
                for (int[] a : asked) {
                    o.writeInt(a[0]);
                    o.writeByte(a[1]);
                    o.writeByte(1);
                    for (int b = 0; b < 3; b++) {
                        o.writeInt(0);
                        o.writeInt(0);
                    }
                }
                break;
            }
            case 1030: {
                // Item definitions: those of the shop's items.
                int n = in.readUnsignedByte();
                List<Object[]> found = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int itemId = in.readInt();
                    Object[] item = shopItem(itemId);
                    for (Object[] core : CORES) {
                        item = (Integer) core[0] == itemId ? core : item;
                    }
                    if (item != null && !found.contains(item)) {
                        found.add(item);
                    }
                }
                o.writeByte(0);
                o.writeByte(found.size());
                for (Object[] item : found) {
                    if (item.length == 3) {
                        coreDef(o, item);
                    } else {
                        itemDef(o, item);
                    }
                }
                break;
            }
            case 1031: {
                // The area's skill table: the server has no skills for it.
                c.area = in.readInt();
                int size = in.readShort();
                o.writeByte(0);
                o.writeShort(size);
                o.writeShort(0);
                o.writeShort(0);
                o.writeByte(0);
                break;
            }
            case 1035: {
                int n = in.readUnsignedShort();
                o.writeByte(0);
                o.writeShort(n);
                for (int i = 0; i < n; i++) {
                    o.writeInt(in.readInt());
                    o.str("");
                    o.writeByte(0);
                    o.writeByte(0);
                }
                break;
            }
            case 1037: {
                // Files by name, from the files the server holds.
                int n = in.readUnsignedByte();
                o.writeByte(0);
                o.writeByte(n);
                for (int i = 0; i < n; i++) {
                    String name = in.str();
                    byte[] data = server.readFile(name);
                    o.str(name);
                    o.writeBoolean(data != null);
                    if (data != null) {
                        o.writeInt(0);
                        o.writeInt(data.length);
                        o.write(data);
                    }
                }
                break;
            }
            case 1043: {
                // Files in parts: each reply carries the next part after what the client has.
                int n = in.readUnsignedByte();
                o.writeByte(0);
                o.writeByte(n);
                for (int i = 0; i < n; i++) {
                    String name = in.str();
                    int have = in.readInt();
                    byte[] data = server.readFile(name);
                    o.str(name);
                    o.writeBoolean(data != null);
                    if (data != null) {
                        int upTo = Math.min(data.length, have + 32768);
                        o.writeInt(0);
                        o.writeInt(upTo);
                        o.writeInt(data.length);
                        o.write(data, have, upTo - have);
                    }
                }
                break;
            }
            case 1041: {
                // The post (the delivery box, ArenaRecordMessage): a page of it, the bag reported
                // with it kept in mind as 1012 does.
                int page = in.readShort();
                c.bagKnown = Arrays.equals(in.readNBytes(16), bagHash(c));
                o.writeByte(0);
                postPage(c, page, true, o);
                break;
            }
            case 1042:
                postTake(c, in, o);
                break;
            case 1044:
            case 1045:
            case 1046:
                bookmarks(c, id, in, o);
                break;
            case 1059:
                if (len >= 4 && len == 4 + 8 * (in.peek(2) & 255)) {
                    // Bookmarks deleted by their ids.
                    int kind = in.readUnsignedByte();
                    in.readByte();
                    List<Long> ids = new ArrayList<>();
                    for (int n = in.readUnsignedByte(); n > 0; n--) {
                        ids.add(in.readLong());
                    }
                    if (bookmarkList(c, kind).removeIf(m -> ids.contains((Long) m[1]))) {
                        c.bookmarkRevisions.merge(kind, 1, Integer::sum);
                    }
                } else {
                    // Chat lines go to everyone on the channel, the sender too, who gets the
                    // lines said since its last chat in the answer.
                    for (int n = in.readUnsignedByte(); n > 0; n--) {
                        in.readByte();
                        String text = in.str();
                        int channel = in.readByte();
                        for (Chara other : sessions.values()) {
                            if (!other.blocked.contains(c.id)) {
                                other.chat.add(new Object[] { channel, c.id, c.name, text });
                            }
                        }
                    }
                    o.writeByte(0);
                    o.writeByte(c.chat.size());
                    for (Object[] line : c.chat) {
                        o.writeByte((Integer) line[0]);
                        o.writeInt((Integer) line[1]);
                        o.str((String) line[2]);
                        o.str((String) line[3]);
                    }
                    c.chat.clear();
                    break;
                }
                o.writeByte(0);
                break;
            case 1047: {
                // The arena's ranking: the characters (the other player too) by level, each entry closed.
                List<Chara> ranked = new ArrayList<>(characters.values());
                ranked.sort((a, b) -> b.level - a.level);
                o.writeByte(0);
                o.writeInt(0);
                o.writeByte(ranked.indexOf(c) + 1);
                o.writeByte(ranked.size());
                for (Chara r : ranked) {
                    o.str(r.name);
                    o.writeInt(r.level);
                    o.end();
                }
                break;
            }
            case 1048:
                // The server's settings for the character: no extra battle exp (percent on top of
                // it, SaveData2.scrollX), bag size, its storage boxes' sizes, the slots of its goods in
                // the market and in its own shop (SHOP_SLOTS), pets.
                o.writeByte(0);
                o.writeShort(0);
                o.writeShort(100);
                o.writeByte(BOXES.length);
                for (int size : BOXES) {
                    o.writeShort(size);
                }
                o.writeByte(SHOP_SLOTS[0]);
                o.writeByte(SHOP_SLOTS[1]);
                o.writeByte(3);
                break;
            case 1049:
                in.readInt();
                boardPage(c, in.readUnsignedByte(), o);
                break;
            case 1050:
                if (len == 5) {
                    // A party battle, by its leader: the members' health and mana, refused without a party.
                    in.readInt();
                    o.writeByte(c.party != null ? 0 : 1);
                    o.writeByte(c.party != null ? c.party.size() : 0);
                    for (int i = 0; c.party != null && i < c.party.size(); i++) {
                        o.writeByte(c.party.get(i).hp * 100 / c.party.get(i).maxHp);
                        o.writeByte(c.party.get(i).mp * 100 / c.party.get(i).maxMp);
                    }
                    break;
                }
                in.readInt();
                boardPost(c, in.readUnsignedByte(), in.readLong(), in.str(), o);
                break;
            case 1051: {
                // A flag event (a new flag, its id): the flag is kept as raised. The answer is the
                // character as it comes into the world again, with the uid session of its login:
                // the client sets its stats back to their base and gives it the points of its level
                // and the bonus, so the bonus is all the points it has (spent and left) less those
                // of its level (4 a level up to 10, then 6 and 2 more every 25 levels), and the
                // server's stats follow.
                boolean raised = in.readUnsignedByte() == 1;
                int flag = in.readUnsignedShort();
                int points = c.statPoints;
                for (int i = 0; i < c.stats.length; i++) {
                    points += c.stats[i] - BASE_STAT;
                    c.stats[i] = BASE_STAT;
                }
                c.statPoints = points;
                for (int l = 2; l <= c.level; l++) {
                    points -= l <= 10 ? 4 : (l - 1) / 25 * 2 + 6;
                }
                if (raised && c.raised.add(flag)) {
                    System.out.println("server: " + c.name + " raised flag " + flag + " (raised " + c.raised + "), stats back to "
                            + BASE_STAT + ", points " + c.statPoints);
                }
                o.writeByte(0);
                o.writeShort(c.level);
                o.writeShort(c.hp);
                o.writeShort(c.maxHp);
                o.writeInt(points);
                o.writeInt(c.job);
                for (int i = 0; i < 8; i++) {
                    o.writeByte(0);
                }
                o.writeInt(c.sessionId);
                o.writeInt(c.idCounter);
                o.end();
                o.writeByte(0);
                o.end();
                o.writeByte(0);
                o.end();
                break;
            }
            case 1053: {
                int revision = in.readInt();
                int kind = in.readUnsignedByte();
                in.readLong();
                in.readLong();
                String name = in.str();
                boolean ok = name.length() > 0 && (kind != 0 || findByName(name) == null);
                if (ok && kind == 0) {
                    c.name = name;
                }
                o.writeInt(revision);
                o.writeShort(ok ? 0 : 1);
                break;
            }
            case 1054:
                // Non-player characters of the area: the server places none.
                o.writeByte(0);
                o.writeShort(0);
                break;
            case 1056: {
                // A character's id and where it last said it stands (x, y, z, heading): the one of
                // the id asked, or the asker for 0; an unknown one is refused.
                int kind = in.readShort();
                long asked = in.readLong();
                Chara at = asked == 0 ? c : characters.get((int) asked);
                float[] pos = at != null && at.pos != null ? at.pos : new float[4];
                o.writeByte(at != null ? 0 : 1);
                if (at == null) {
                    o.str("No such character.");
                }
                o.writeShort(kind);
                o.writeInt(at != null ? at.id : 0);
                o.writeFloat(pos[0]);
                o.writeFloat(pos[2]);
                o.writeFloat(pos[1]);
                o.writeFloat(pos[3]);
                o.writeBoolean(false);
                break;
            }
            case 1057:
                o.writeByte(0);
                o.str(path.replace("/", ""));
                break;
            case 1058:
                // Whether something waits for the character: its delivery box holds items.
                o.writeByte(0);
                o.writeBoolean(!c.delivery.isEmpty());
                break;
            case 1071: {
                // The character's guild: master, level, notice and members; none for no guild.
                Guild g = c.guild;
                o.writeByte(g != null ? 0 : 1);
                o.str(g != null ? g.members.get(0).name : "");
                o.writeShort(g != null ? g.level : 0);
                o.str(g != null ? g.notice : "");
                o.writeByte(g != null ? g.members.size() : 0);
                for (int i = 0; g != null && i < g.members.size(); i++) {
                    o.writeInt(g.members.get(i).id);
                    o.str(g.members.get(i).name);
                    o.end();
                }
                break;
            }
            case 1072: {
                // The raid on the character's monsters: those defeated and still away of all of
                // them, and its fighters, the characters online in its world, with their levels.
                long now = System.currentTimeMillis() % 100000000L;
                List<Chara> fighters = others(c, true);
                fighters.add(0, c);
                o.writeByte(0);
                o.writeInt((int) c.monsters.stream().filter(m -> m[5] > now).count());
                o.writeInt(c.monsters.size());
                o.writeByte(fighters.size());
                for (Chara f : fighters) {
                    o.str(f.name);
                    o.writeInt(f.level);
                    o.end();
                }
                break;
            }
            case 1073: {
                // The character's records by id: its level, the board's nodes made, its gacha
                // draws and the stacks in its bag.
                int[] records = { c.level, c.cores.size(), draws.getOrDefault(c.id, 0), c.bag.size() };
                o.writeByte(0);
                o.writeShort(records.length);
                for (int r : records) {
                    o.writeInt(r);
                }
                break;
            }
            case 1074:
            case 1076:
            case 1075:
                arenaEvent(c, id, in.readInt(), in.readInt(), o);
                break;
            default:
                return false;
        }
        o.end();
        return true;
    }

    /** Chunk 1060 outside a block: logs a character in; the reply holds the account token and a game token. */
    void login(In in, Out o) throws IOException {
        Chara c = characters.get(in.readInt());
        String world = in.str();
        if (c == null || !java.util.Arrays.asList(WORLDS).contains(world)) {
            o.writeByte(1);
        } else {
            String token = Long.toHexString(server.random.nextLong());
            sessions.values().remove(c);
            sessions.put(token, c);
            c.loggedOut = false;
            boolean first = c.sessionId == 0;
            c.sessionId = ++sessionCount;
            c.idCounter = 1;
            c.lastCommand = 0;
            c.world = world;
            o.writeByte(0);
            o.str(server.accountToken);
            o.str(token);
            // The field the character stands in: the town of map 1 until it moves.
            o.writeInt(c.area == 0 ? 1 : c.area);
            // Its pets: three places, its wolf out with it and a second one kept.
            o.writeByte(3);
            o.writeByte(PETS.length);
            for (int n = 0; n < PETS.length; n++) {
                pet(c, o, n);
            }
            // Its stats (attack, defence, magic attack, magic defence, hit), the points left to
            // raise them and the bonus points, as the client last set them.
            for (int stat : c.stats) {
                o.writeShort(stat);
            }
            o.writeShort(c.statPoints);
            o.writeShort(0);
            o.end();
            // Its quests, which the server does not keep: no mission step, flags, quests, mission or counters.
            o.writeShort(0);
            o.writeShort(0);
            o.writeByte(0);
            o.writeBoolean(false);
            o.writeShort(0);
            // Its money, then its growth type.
            o.writeInt(c.points);
            o.end();
            o.writeByte(c.growth);
            skillBoard(c, o);
            // Its items (PlayerData.readAll): the session's numbering, the bag as the server
            // knows it, the slots worn (its spell case in the ninth, the seventh sent) and no map
            // data. A new character's first login puts the spell case in its bag.
            if (first) {
                c.bag.add(new Object[] { ((long) c.sessionId << 32) + c.idCounter++, CASE, 1, CASE_CORES });
            }
            o.writeInt(c.sessionId);
            o.writeInt(c.idCounter);
            o.end();
            o.writeLong(0);
            o.writeShort(c.bag.size());
            long worn = 0;
            for (Object[] s : c.bag) {
                o.writeShort(0);
                itemRecord(o, (Long) s[0], (Object[]) s[1], (Integer) s[2], s.length > 3 ? (int[][]) s[3] : new int[0][]);
                worn = s[1] == CASE ? (Long) s[0] : worn;
            }
            o.end();
            for (int i = 0; i < 14; i++) {
                o.writeLong(i == 6 ? worn : 0);
            }
            o.end();
            o.writeByte(0);
        }
        o.end();
    }

    /** A stack as ItemUtil2.readRecord takes it: its count, its cores (no count: any number of uses) and its item's definition. */
    static void itemRecord(Out o, long uid, Object[] item, int count, int[][] cores) throws IOException {
        o.writeLong(uid);
        o.writeInt(0);
        o.writeByte(0);
        o.writeInt(0);
        o.writeShort(count);
        o.writeByte(0);
        o.writeInt(0);
        o.writeShort(0);
        // No mark, extra or bonus; the rank of a new stack of the item.
        o.write(new byte[3]);
        o.writeByte(rank(item));
        o.writeByte(cores.length);
        for (int[] core : cores) {
            o.writeShort(core[0] - 110000);
            o.writeShort(0);
            o.writeBoolean(false);
            o.writeInt(-1);
        }
        o.end();
        o.write(new byte[6]);
        o.writeBoolean(true);
        itemDef(o, item);
        o.end();
    }

    /**
     * Chunks 1034 and 1036: the skills of the cores (1034) or the skills (1036) asked for, each a
     * record of the bundled skill table in the form Waza.readFull takes (the table's four flag
     * words as one long, its hidden byte as a flag, then the extended block with no effects), for
     * a core after the core's id; a core or skill the server doesn't know is left out.
     */
    void skills(boolean cores, In in, Out o) throws IOException {
        Out skills = new Out();
        int found = 0;
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int asked = in.readInt();
            for (int[] k : cores ? CASE_CORES : new int[][] { { -1, asked } }) {
                if ((k[0] == asked || !cores) && skillRecord(k[1], k[0], skills)) {
                    found++;
                }
            }
        }
        o.writeByte(0);
        o.writeByte(found);
        skills.writeTo(o);
    }

    static boolean skillRecord(int skill, int core, Out o) throws IOException {
        In t = new In(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(SKILLS)));
        t.skipBytes(12);
        for (int n = t.readInt(); n > 0; n--) {
            Out r = new Out();
            int id = t.readInt();
            r.writeInt(id);
            int flagBits = 0;
            r.str(t.str());
            r.write(t.readNBytes(6));
            r.write(t.readNBytes(1));
            long flags = 0;
            for (int w = 0; w < 4; w++) {
                flags = flags << 16 | (t.readInt() & 0xffff);
            }
            r.writeLong(flags);
            r.writeInt(flagBits = t.readInt());
            r.writeShort(t.readUnsignedShort());
            r.writeBoolean(t.readUnsignedByte() == 2);
            r.write(t.readNBytes(1 + 12 + 1));
            r.str(t.str());
            for (int a = 0; a < 4; a++) {
                int len = t.readInt();
                r.writeInt(len);
                r.write(t.readNBytes(len));
            }
            if (id == skill) {
                // The extended block: its flag bits, no last levels, cost, sounds, effects or animation.
                if (core >= 0) {
                    o.writeInt(core);
                }
                r.writeTo(o);
                o.writeInt(flagBits);
                o.writeInt(-1);
                o.writeByte(255);
                o.writeInt(0);
                o.str("");
                o.writeInt(0);
                o.str("");
                o.writeByte(0);
                o.writeByte(255);
                o.writeInt(0);
                o.writeByte(0);
                o.str("");
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                o.writeByte(0);
                o.writeBoolean(false);
                return true;
            }
        }
        return false;
    }

    /** Chunk 1061 outside a block: makes a character in a free slot; the reply holds its id and settings. */
    void create(In in, Out o) throws IOException {
        int slot = in.readInt();
        String name = in.str();
        int result = slot < 0 || slot >= SLOTS || inSlot(slot) != null ? 1 : name.length() == 0 || findByName(name) != null ? 2 : 0;
        o.writeByte(result);
        if (result == 0) {
            Chara c = new Chara();
            c.id = ++lastCharacterId;
            c.slot = slot;
            c.name = name;
            c.gender = in.readInt();
            c.appearance = in.readInt();
            int variant = in.readInt();
            int part = in.readInt();
            c.hairStyle = in.readInt();
            characters.put(c.id, c);
            System.out.println("server: made character " + c.id + " \"" + name + "\" in slot " + slot + ", look " + c.gender
                    + " " + c.appearance + " " + variant + " " + part + " " + c.hairStyle);
            server.mail.add(name + " has come into the world.");
            c.delivery.add(new Object[] { ((long) c.id << 32) + 3, SHOP[0], GIFT });
            // The new character's inbox: the server's news and the account's mail about it.
            bookmarkList(c, 0).add(new Object[] { 0, ((long) c.id << 32) + 1, 0, news != null ? news[1] : "News", "Server",
                news != null ? news[2] : "" });
            bookmarkList(c, 0).add(new Object[] { 0, ((long) c.id << 32) + 2, 0, "Welcome", "Server", name + " has come into the world." });
            // The account's characters are each other's contacts.
            for (Chara other : characters.values()) {
                if (other != c) {
                    other.contacts.add(new Object[] { c.id, c.name, 0 });
                    c.contacts.add(new Object[] { other.id, other.name, 0 });
                }
            }
            o.writeInt(c.id);
            settings(c, o);
        }
        o.end();
    }

    Chara inSlot(int slot) {
        for (Chara c : characters.values()) {
            if (c.slot == slot) {
                return c;
            }
        }
        return null;
    }

    Chara findByName(String name) {
        for (Chara c : characters.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    static void settings(Chara c, Out o) throws IOException {
        o.writeInt(c.maxHp);
        o.writeShort(c.maxMp);
        o.writeInt(c.hp);
        o.writeShort(c.mp);
        o.end();
    }

    static Object[] shopItem(int itemId) {
        for (Object[] s : EQUIPMENT) {
            if ((Integer) s[1] == itemId) {
                return s;
            }
        }
        for (Object[] s : SHOP) {
            if ((Integer) s[1] == itemId) {
                return s;
            }
        }
        return null;
    }

    /** An item definition as ItemDef.readItem takes it: a plain item (type 3), a used item (type 1), an enhancement material (type 5) or equipment (type 6) of file version 105. */
    static void itemDef(Out o, Object[] item) throws IOException {
        boolean equipment = item.length > 6;
        int[] use = null;
        for (int[] u : USES) {
            use = u[0] == (Integer) item[1] ? u : use;
        }
        int[] effect = null;
        for (int[] u : EFFECTS) {
            effect = u[0] == (Integer) item[1] ? u : effect;
        }
        o.writeByte(equipment ? 6 : item.length > 5 ? 5 : use != null ? 1 : effect != null ? 2 : 3);
        o.writeShort(105);
        o.writeInt((Integer) item[1]);
        o.str((String) item[4]);
        // Flag bits 0, 1 and 3: can be discarded, tradeable (sold back at its value), stacks up to 99; a material does not stack;
        // equipment: bits 1 and 4, tradeable and worn.
        o.writeShort(flags(item));
        o.writeByte(0);
        o.writeByte(0);
        o.writeInt((Integer) item[3]);
        // Its price in points: equipment's own, an item's a hundredth of its money price (at least 1).
        o.writeInt(equipment ? (Integer) item[6] : Math.max(1, (Integer) item[3] / 100));
        o.writeInt((Integer) item[3] / 2);
        o.str("");
        if (item.length == 6) {
            // A material (type 5): no rarity, the effect (an index of GameConfig.actionCategory,
            // 3: worn in the weapon slot) and its size 1, not worn, level 1.
            o.writeInt(-1);
            o.writeByte((Integer) item[5]);
            o.writeInt(1);
            o.writeByte(0);
            o.writeByte(1);
        }
        if (effect != null) {
            // An item that puts an effect on the character (type 2): the effect, its amount and its minutes.
            o.writeShort(effect[1]);
            o.writeInt(effect[2]);
            o.writeInt(effect[3]);
        }
        if (equipment) {
            // Equipment (type 6): its slot + 1, subtype, model id, worn by either look (mask bits
            // 0 and 1) and every job (flags), level 1, no bonus, four stats, no data.
            o.writeByte((Integer) item[5] + 1);
            o.writeByte(1);
            o.writeLong(0);
            o.writeByte(3);
            o.writeLong(-1);
            o.writeByte(1);
            o.writeByte(0);
            for (int i = 0; i < 4; i++) {
                o.writeShort((Integer) item[3] / 50);
            }
            o.writeInt(0);
            o.writeInt(0);
        } else if (use != null) {
            // A used item (type 1): used by either look (6), on the user, in the field and in battle
            // (flag bits 0 to 2); its script pushes the amount, calls the call with it and returns.
            o.writeInt(0);
            o.writeByte(6);
            o.writeByte(7);
            o.writeInt(0);
            o.writeInt(10);
            o.writeByte(1);
            o.writeInt(use[2]);
            o.writeByte(25);
            o.writeShort(use[1]);
            o.writeByte(1);
            o.writeByte(0);
        }
    }

    /**
     * An item's flag bits: 0, 1 and 3 (can be discarded, tradeable, stacks up to 99) for an item, 0
     * and 1 for a material, which does not stack, 1 and 4 (tradeable, worn) for equipment; each may
     * be put up in the market (bit 2), and what is worn in a player's own shop too (ItemSlot's modes
     * 3 and 6).
     */
    static int flags(Object[] item) {
        return (item.length > 6 ? 18 : item.length > 5 ? 3 : 11) | 4;
    }

    /** The item of an id: the spell case, or an item of the shops. */
    static Object[] itemOf(int itemId) {
        return (Integer) CASE[1] == itemId ? CASE : shopItem(itemId);
    }

    /**
     * Chunk 1022: the storage box and the bag as the client left them after its moves (uid, item
     * id and count of each stack). Refused (1) unless together they hold as many of each item as
     * the box and the bag did before and the box holds no more stacks than its size; else the box
     * and the bag are kept, and the answer (0) carries the uid counter, each stack of the bag
     * (SaveManager.readFull: its wear and record, with the cores the server knows of it) and the
     * bag's hash. A stack of an item the server does not know refuses it.
     */
    boolean store(Chara c, In in, Out o) throws IOException {
        int box = in.readUnsignedByte();
        int session = in.readInt(), counter = in.readInt();
        in.readByte();
        List<long[]> stored = new ArrayList<>(), bag = new ArrayList<>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            stored.add(new long[] { in.readLong(), in.readInt(), in.readUnsignedByte(), box });
        }
        in.readByte();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            bag.add(new long[] { in.readLong(), in.readInt(), in.readUnsignedByte() });
        }
        Map<Long, Integer> change = new HashMap<>();
        for (Object[] s : c.bag) {
            change.merge((long) (Integer) ((Object[]) s[1])[1], (Integer) s[2], Integer::sum);
        }
        for (long[] s : c.storage) {
            change.merge(s[1], s[3] == box ? (int) s[2] : 0, Integer::sum);
        }
        for (long[] s : stored) {
            change.merge(s[1], (int) -s[2], Integer::sum);
        }
        for (long[] s : bag) {
            change.merge(s[1], (int) -s[2], Integer::sum);
        }
        boolean unknown = false;
        for (long[] s : bag) {
            unknown |= itemOf((int) s[1]) == null;
        }
        if (unknown || box >= BOXES.length || stored.size() > BOXES[box] || change.values().stream().anyMatch(n -> n != 0)) {
            System.out.println("server: " + c.name + "'s storage box " + (box + 1) + " refused: " + change);
            o.writeByte(1);
            o.end();
            return true;
        }
        c.storage.removeIf(s -> s[3] == box);
        c.storage.addAll(stored);
        if (session == c.sessionId) {
            c.idCounter = Math.max(c.idCounter, counter);
        }
        List<Object[]> kept = new ArrayList<>();
        StringBuilder held = new StringBuilder();
        for (long[] s : bag) {
            int[][] cores = new int[0][];
            for (Object[] k : c.bag) {
                cores = (Long) k[0] == s[0] && k.length > 3 ? (int[][]) k[3] : cores;
            }
            kept.add(new Object[] { s[0], itemOf((int) s[1]), (int) s[2], cores });
        }
        c.bag.clear();
        c.bag.addAll(kept);
        for (long[] s : stored) {
            held.append(held.length() > 0 ? ", " : "").append(itemOf((int) s[1]) != null ? itemOf((int) s[1])[4] : s[1]).append(" ").append(s[2]);
        }
        System.out.println("server: " + c.name + "'s storage box " + (box + 1) + " holds " + (held.length() > 0 ? held : "nothing"));
        o.writeByte(0);
        o.writeInt(c.sessionId);
        o.writeInt(c.idCounter);
        o.end();
        o.writeShort(c.bag.size());
        for (Object[] s : c.bag) {
            o.writeShort(0);
            itemRecord(o, (Long) s[0], (Object[]) s[1], (Integer) s[2], (int[][]) s[3]);
        }
        o.end();
        o.write(bagHash(c));
        return true;
    }

    /** A skill board's node as ItemDef.readItem takes it: a core (type 5) of file version 105, level 1. */
    static void coreDef(Out o, Object[] core) throws IOException {
        o.writeByte(5);
        o.writeShort(105);
        o.writeInt((Integer) core[0]);
        o.str((String) core[1]);
        o.writeShort(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.str((String) core[2]);
        o.writeInt(-1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(1);
    }

    /**
     * The character's job, then the skill boards as PlayerData.readFrom takes them: no coins, then
     * the board of its job with the nodes it has made (less 110000).
     */
    static void skillBoard(Chara c, Out o) throws IOException {
        o.writeByte(c.job);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(c.job);
        o.writeByte(c.cores.size());
        for (int id : c.cores) {
            o.writeShort(id - 110000);
        }
        o.end();
        o.end();
    }

    /**
     * A page of the post's list as ItemListing reads it (1061 in a block): the page, the pages and
     * its entries of the delivery box (the uid's low word, item id, count, the item's price, name).
     */
    void postList(Chara c, int page, Out o) throws IOException {
        int from = Math.min(c.delivery.size(), Math.max(0, page) * BOX_PAGE);
        List<Object[]> shown = c.delivery.subList(from, Math.min(c.delivery.size(), from + BOX_PAGE));
        o.writeShort(page);
        o.writeShort((c.delivery.size() + BOX_PAGE - 1) / BOX_PAGE);
        o.writeByte(shown.size());
        for (Object[] d : shown) {
            Object[] item = (Object[]) d[1];
            o.writeInt((int) (long) (Long) d[0]);
            o.writeInt((Integer) item[1]);
            o.writeInt((Integer) d[2]);
            o.writeInt((Integer) item[3]);
            o.str((String) item[4]);
        }
    }

    /**
     * Chunk 1062 in a block, a take from the post's list: one of the entry asked (its uid's low
     * word) goes to the bag as 1013 moves it. Refused (1) when the box no longer holds the entry or
     * the bag the client sends (its MD5) is not the server's; else the whole bag as the server
     * knows it and the page that held the entry.
     */
    void listTake(Chara c, In in, Out o) throws IOException {
        int entry = in.readInt();
        c.bagKnown = Arrays.equals(in.readNBytes(16), bagHash(c));
        int at = -1;
        for (int i = 0; i < c.delivery.size(); i++) {
            at = (int) (long) (Long) c.delivery.get(i)[0] == entry ? i : at;
        }
        if (at < 0 || !moveToBag(c, new int[][] { { (Integer) ((Object[]) c.delivery.get(at)[1])[1], 1 } })) {
            o.writeByte(1);
            return;
        }
        bagAnswer(c, o);
        postList(c, Math.max(0, Math.min(at, c.delivery.size() - 1)) / BOX_PAGE, o);
    }

    /**
     * A page of the delivery box as SaveState reads it: the pages, the page, its entries (uid, item,
     * code 0 and count). A level that is no page asks for the page that holds the item of that id.
     */
    void deliveryPage(Chara c, int level, Out o) throws IOException {
        int pages = (c.delivery.size() + BOX_PAGE - 1) / BOX_PAGE, page = level < pages ? level : 0;
        for (int i = 0; level >= pages && i < c.delivery.size(); i++) {
            if ((Integer) ((Object[]) c.delivery.get(i)[1])[1] == level) {
                page = i / BOX_PAGE;
                break;
            }
        }
        List<Object[]> shown = c.delivery.subList(Math.min(c.delivery.size(), page * BOX_PAGE), Math.min(c.delivery.size(), page * BOX_PAGE + BOX_PAGE));
        o.writeShort(pages);
        o.writeShort(page);
        o.writeShort(shown.size());
        for (Object[] d : shown) {
            o.writeLong((Long) d[0]);
            itemDef(o, (Object[]) d[1]);
            o.writeByte(0);
            o.writeShort((Integer) d[2]);
        }
    }

    /**
     * Chunk 1013: takes the counts asked of each item (item id, count) out of the delivery box and
     * puts them in the bag, on a stack of the same item while it holds under 99, else on a new one.
     * Refused (1) when the box holds less of an item than asked or the bag the client reported with
     * the box's page is not the server's; else 0, the uid counter, the whole bag as the server knows
     * it and the box's page (the level asked).
     */
    void take(Chara c, In in, Out o) throws IOException {
        int[][] asked = new int[in.readUnsignedByte()][];
        for (int i = 0; i < asked.length; i++) {
            asked[i] = new int[] { in.readInt(), in.readUnsignedShort() };
        }
        int level = in.readUnsignedShort();
        if (!moveToBag(c, asked)) {
            o.writeByte(1);
            return;
        }
        bagAnswer(c, o);
        deliveryPage(c, level, o);
    }

    /**
     * Chunk 1042, the post's take: the counts asked of each item (item id, count), then the page;
     * refused (1) as 1013 is, else 0, the whole bag as the server knows it and the page (of the
     * post's entries, as 1041 gives it, without its page count).
     */
    void postTake(Chara c, In in, Out o) throws IOException {
        int[][] asked = new int[in.readUnsignedShort()][];
        for (int i = 0; i < asked.length; i++) {
            asked[i] = new int[] { in.readInt(), in.readShort() };
        }
        in.readByte();
        int page = in.readShort();
        if (!moveToBag(c, asked)) {
            o.writeByte(1);
            return;
        }
        bagAnswer(c, o);
        postPage(c, page, false, o);
    }

    /**
     * A page of the post as ArenaRecordMessage reads it: the entries shown, the page, the pages (on
     * 1041 only) and the entries again, then each entry's item and count.
     */
    void postPage(Chara c, int page, boolean pages, Out o) throws IOException {
        int from = Math.min(c.delivery.size(), Math.max(0, page) * BOX_PAGE);
        List<Object[]> shown = c.delivery.subList(from, Math.min(c.delivery.size(), from + BOX_PAGE));
        o.writeShort(shown.size());
        o.writeShort(page);
        if (pages) {
            o.writeShort((c.delivery.size() + BOX_PAGE - 1) / BOX_PAGE);
        }
        o.writeShort(shown.size());
        for (Object[] d : shown) {
            itemDef(o, (Object[]) d[1]);
            o.writeShort((Integer) d[2]);
        }
    }

    /**
     * Moves the counts asked of each item (item id, count) from the delivery box to the bag, on a
     * stack of the same item while it holds under 99, else on a new one; false, moving nothing,
     * when the box holds less of an item than asked or the bag the client last reported is not the
     * server's.
     */
    boolean moveToBag(Chara c, int[][] asked) {
        for (int[] a : asked) {
            int held = 0;
            for (Object[] d : c.delivery) {
                held += (Integer) ((Object[]) d[1])[1] == a[0] ? (Integer) d[2] : 0;
            }
            if (held < a[1] || !c.bagKnown) {
                return false;
            }
        }
        for (int[] a : asked) {
            System.out.println("server: " + c.name + " took " + a[1] + " of item " + a[0] + " from the delivery box");
            for (int i = 0; i < c.delivery.size() && a[1] > 0; i++) {
                Object[] d = c.delivery.get(i);
                int n = (Integer) ((Object[]) d[1])[1] == a[0] ? Math.min(a[1], (Integer) d[2]) : 0;
                a[1] -= n;
                d[2] = (Integer) d[2] - n;
                Object[] stack = null;
                for (Object[] s : c.bag) {
                    stack = s[1] == d[1] && (Integer) s[2] + n <= 99 ? s : stack;
                }
                if (n > 0 && stack == null) {
                    c.bag.add(stack = new Object[] { ((long) c.sessionId << 32) + c.idCounter++, d[1], 0 });
                }
                if (stack != null) {
                    stack[2] = (Integer) stack[2] + n;
                }
                if ((Integer) d[2] == 0) {
                    c.delivery.remove(i--);
                }
            }
        }
        return true;
    }

    /** A take's answer: 0, the uid counter and the whole bag as the server knows it. */
    void bagAnswer(Chara c, Out o) throws IOException {
        o.writeByte(0);
        o.writeInt(c.sessionId);
        o.writeInt(c.idCounter);
        o.end();
        o.writeLong(System.currentTimeMillis());
        o.writeShort(0);
        bag(c, o);
    }

    /** The whole bag as the server knows it, as ItemBag.readFrom takes it. */
    static void bag(Chara c, Out o) throws IOException {
        o.writeShort(c.bag.size());
        for (Object[] s : c.bag) {
            // ItemUtil2.readEntry: wear, uid, a plain record (the count), its cores, and the item.
            o.writeShort(0);
            itemRecord(o, (Long) s[0], (Object[]) s[1], (Integer) s[2], s.length > 3 ? (int[][]) s[3] : new int[0][]);
        }
        o.end();
    }

    /**
     * Command 70, an item of EFFECTS used (its uid, effect, amount and minutes, then the bag's MD5
     * after the use): one is taken from the stack and the effect goes on the character for its
     * minutes, in place of one of the same effect; the answer (BattleUtils.restoreSave) carries the
     * bag and the effects. A stack the server doesn't hold, or a bag it doesn't know, is refused (1).
     */
    void useEffect(Chara c, In in, Out o) throws IOException {
        long uid = in.readLong();
        int code = in.readInt(), amount = in.readInt(), minutes = in.readInt();
        byte[] hash = in.readNBytes(16);
        Object[] stack = null;
        for (Object[] s : c.bag) {
            stack = (Long) s[0] == uid ? s : stack;
        }
        int at = c.bag.indexOf(stack);
        if (stack != null) {
            stack[2] = (Integer) stack[2] - 1;
            if ((Integer) stack[2] == 0) {
                c.bag.remove(stack);
            }
        }
        if (stack == null || !Arrays.equals(hash, bagHash(c))) {
            if (stack != null && (Integer) stack[2] == 0) {
                c.bag.add(at, stack);
            }
            if (stack != null) {
                stack[2] = (Integer) stack[2] + 1;
            }
            o.writeByte(1);
            o.end();
            return;
        }
        c.effects.removeIf(f -> f[1] == code);
        long ends = System.currentTimeMillis() / 1000 + minutes * 60L;
        c.effects.add(new long[] { (Integer) ((Object[]) stack[1])[1], code, amount, ends });
        System.out.println("server: " + c.name + " used " + ((Object[]) stack[1])[4] + ": effect " + code + " (" + amount + "%) for " + minutes + " minutes");
        o.writeByte(0);
        o.writeByte(0);
        o.writeInt(c.sessionId);
        o.writeInt(c.idCounter);
        o.end();
        bag(c, o);
        effects(c, o);
        o.end();
    }

    /** The effects on the character, as PlayerStatus.readEntries takes them: the item, the effect's name, code, amount and end. */
    void effects(Chara c, Out o) throws IOException {
        o.writeByte(c.effects.size());
        for (long[] f : c.effects) {
            o.writeLong(f[0]);
            o.writeInt(0);
            o.str((String) shopItem((int) f[0])[4]);
            o.writeInt((int) f[1]);
            o.writeInt((int) f[2]);
            o.writeLong(0);
            o.writeLong(f[3]);
        }
        o.end();
    }

    /** The MD5 of the bag as ItemBag.computeHash makes it: the stacks by uid, each with its item id, count and plain fields. */
    static byte[] bagHash(Chara c) throws IOException {
        List<Object[]> sorted = new ArrayList<>(c.bag);
        sorted.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        Out o = new Out();
        for (Object[] s : sorted) {
            o.writeLong((Long) s[0]);
            o.writeLong((Integer) ((Object[]) s[1])[1]);
            o.writeByte(0);
            o.writeInt((Integer) s[2]);
            o.write(new byte[3 + 9 * 5]);
            o.writeByte(rank((Object[]) s[1]));
            o.writeByte(0);
            for (int j = 0; j < 8; j++) {
                o.writeInt(s.length > 3 && j < ((int[][]) s[3]).length ? ((int[][]) s[3])[j][0] - 110000 : 0);
            }
        }
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(o.toByteArray());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Puts n of the item in the server's bag as the client's bag takes it (ItemBag.addAmount): into
     * the first stack of it with room when it stacks (a plain item, up to 99), else as a new stack
     * with the session's next uid.
     */
    static void bagAdd(Chara c, Object[] item, int n) {
        for (Object[] s : c.bag) {
            if (s[1] == item && item.length <= 5 && (Integer) s[2] + n <= 99) {
                s[2] = (Integer) s[2] + n;
                return;
            }
        }
        c.bag.add(new Object[] { ((long) c.sessionId << 32) + c.idCounter++, item, n });
    }

    /** The rank of a stack of the item, as a new stack of it has it: an equipment's level (1, itemDef), else 0. */
    static int rank(Object[] item) {
        return item.length > 6 ? 1 : 0;
    }

    /** The Cook's recipes (rc.csv of the town's map archive): the reward's item (column 17) and least count (18) of the recipe of the key (30), or null. */
    static int[] recipe(int key) throws IOException {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(RECIPES[0])) {
            String csv = new String(zip.getInputStream(zip.getEntry(RECIPES[1])).readAllBytes(), SJIS);
            for (String line : csv.split("\r?\n")) {
                String[] f = line.split(",");
                if (f.length > 30 && f[30].trim().equals(String.valueOf(key))) {
                    return new int[] { Integer.parseInt(f[17].trim()), Integer.parseInt(f[18].trim()) };
                }
            }
        }
        return null;
    }

    /** A shop's record of a stack (uid, item id, its count after the change): the server's bag follows it, and the uid counter passes it. */
    void bagRecord(Chara c, long uid, int itemId, int count) {
        if (uid >>> 32 == c.sessionId) {
            c.idCounter = Math.max(c.idCounter, (int) uid + 1);
        }
        c.bag.removeIf(s -> (Long) s[0] == uid);
        if (count > 0 && shopItem(itemId) != null) {
            c.bag.add(new Object[] { uid, shopItem(itemId), count });
        }
    }

    /**
     * Chunk 1018, a record of kind baseValue about another character (level holds its id):
     * kind 0 chats to it, 1 adds or drops it as a contact, 10 to 19 act in the character's guild,
     * 40 and 41 block and unblock it. The result is 0 when the other character exists.
     */
    void record(Chara c, In in, Out o) throws IOException {
        in.readInt();
        int other = in.readInt();
        int count = in.readInt();
        int kind = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        Chara to = characters.get(other);
        int result = kind == 30 || kind == 31 ? party(c, kind, to) : kind >= 10 && kind < 20 ? guild(c, kind, to, count)
            : kind == 40 || kind == 41 ? block(c, kind, to) : to == null ? 1 : 0;
        if (result == 0 && kind == 1) {
            c.contacts.removeIf(k -> (Integer) k[0] == other);
            if (flags == 0) {
                c.contacts.add(new Object[] { other, to.name, 0 });
            }
        }
        o.writeByte(0);
        o.writeByte(result);
        o.writeInt(count);
    }

    /**
     * Chunk 1032, the character's guild (ShopData.readResponse): its name, master and members (id,
     * name, level, job, text, post rights); 11 (not in a guild) for a character in none.
     */
    void guildInfo(Chara c, Out o) throws IOException {
        Guild g = c.guild;
        o.writeByte(g == null ? 11 : 0);
        if (g != null) {
            StringBuilder listed = new StringBuilder();
            for (Chara m : g.members) {
                listed.append(listed.length() > 0 ? ", " : "").append(m.name).append(m.id == g.master ? " (master)" : "");
            }
            System.out.println("server: the guild " + g.name + " of " + c.name + ": " + listed);
            o.str(g.name);
            o.writeInt(g.master);
            o.writeByte(g.members.size());
            o.writeInt(++g.revision);
            for (Chara m : g.members) {
                o.writeInt(m.id);
                o.str(m.name);
                o.writeShort(m.level);
                o.writeByte(m.job);
                o.writeByte(0);
                o.str(m.note != null ? (String) m.note[3] : "");
                o.writeShort(0);
                o.writeByte(g.rights.get(m.id));
                o.end();
            }
        }
    }

    /**
     * Chunk 1033, a guild made with the name (ShopData.loadAndApply): the character becomes its
     * master, with the right to post; its id comes back. A name another guild has is refused with
     * 200, a character already in a guild (or an empty name) with 1.
     */
    void makeGuild(Chara c, String name, Out o) throws IOException {
        boolean used = false;
        for (Guild g : guilds.values()) {
            used |= g.name.equals(name);
        }
        o.writeByte(used ? 200 : c.guild != null || name.isEmpty() ? 1 : 0);
        if (!used && c.guild == null && !name.isEmpty()) {
            Guild g = new Guild();
            g.id = ++lastGuildId;
            g.name = name;
            g.master = c.id;
            g.members.add(c);
            g.rights.put(c.id, 1);
            guilds.put(g.id, g);
            c.guild = g;
            System.out.println("server: " + c.name + " made the guild " + name + " (" + g.id + ")");
            o.writeInt(g.id);
        }
    }

    /**
     * The guild's records (ShopData.buildRequest): 11 leaves the guild (a master with members left
     * first hands the master over), and the master's 12 expels the member, 14 sets its post rights
     * (the amount) and 15 hands the master over to it. 0 when done, 15 when the other character is
     * not in the guild, 1 when the character may not.
     */
    int guild(Chara c, int kind, Chara to, int amount) {
        Guild g = c.guild;
        if (g == null || kind != 11 && g.master != c.id) {
            return 1;
        }
        if (kind == 11) {
            if (g.master == c.id && g.members.size() > 1) {
                return 1;
            }
            g.members.remove(c);
            g.rights.remove(c.id);
            c.guild = null;
            if (g.members.isEmpty()) {
                guilds.remove(g.id);
            }
            System.out.println("server: " + c.name + " left the guild " + g.name);
            return 0;
        }
        if (to == null || to.guild != g || to == c) {
            return kind == 10 ? 1 : 15;
        }
        if (kind == 12) {
            g.members.remove(to);
            g.rights.remove(to.id);
            to.guild = null;
            g.expelled.put(to.id, System.currentTimeMillis());
            System.out.println("server: " + c.name + " expelled " + to.name + " from the guild " + g.name);
        } else if (kind == 14) {
            g.rights.put(to.id, amount != 0 ? 1 : 0);
            System.out.println("server: " + to.name + "'s post rights in " + g.name + " are " + (amount != 0 ? "on" : "off"));
        } else if (kind == 15) {
            g.master = to.id;
            g.members.remove(to);
            g.members.add(0, to);
            g.rights.put(to.id, 1);
            System.out.println("server: " + to.name + " is the master of " + g.name);
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * The recruiting note of a save (PlayerStatus.writeStatus while a note is set: kind 1, members
     * wanted, top and bottom level, text, then the mode, -1 for a guild's note, and an end marker),
     * found from the save's end. The other player, in no guild, answers a note of a guild's member
     * with the right to post whose levels take hers while members are wanted (and REJOIN has passed
     * since she was expelled from it): she joins the guild.
     */
    void recruit(Chara c, byte[] e) throws IOException {
        for (int p = e.length - 11; p > 5; p--) {
            int len = (e[p + 7] & 255) << 8 | e[p + 8] & 255;
            int high = In.intAt(e, p + 1) & 0xffff, low = In.intAt(e, p + 3) & 0xffff;
            if (e[p] == 1 && e[p + 1] == 1 && p + 10 + len < e.length && e[p + 9 + len] == (byte) 255 && e[p + 10 + len] == (byte) 255
                    && 1 <= low && low <= high && e[p + 2] > 0) {
                Object[] note = { low, high, e[p + 2] & 255, new String(e, p + 9, len, SJIS) };
                if (c.note == null || !Arrays.equals(note, c.note)) {
                    c.note = note;
                    System.out.println("server: " + c.name + " posted the recruiting note \"" + note[3] + "\", levels " + low + " to " + high
                            + ", " + note[2] + " wanted");
                }
                Chara other = characters.get(OTHER);
                Guild g = c.guild;
                if (g != null) {
                    g.notice = (String) note[3];
                }
                if (g != null && other.guild == null && g.rights.get(c.id) == 1 && low <= other.level && other.level <= high
                        && g.members.size() <= (Integer) note[2]
                        && System.currentTimeMillis() - g.expelled.getOrDefault(other.id, -REJOIN) >= REJOIN) {
                    g.members.add(other);
                    g.rights.put(other.id, 0);
                    other.guild = g;
                    System.out.println("server: " + other.name + " joined the guild " + g.name + " by its recruiting note");
                }
                return;
            }
        }
    }

    /**
     * Chunk 1049, a page (from 1) of the guild's board as BbsScreen reads it (ProfileData.readSave):
     * the board's revision (its answers counted), the posts of the page (key, poster's name, no
     * tag, the poster's id, the date, the text), then the number of pages; 9 for a character in no
     * guild.
     */
    void boardPage(Chara c, int page, Out o) throws IOException {
        Guild g = c.guild;
        o.writeByte(g == null ? 9 : 0);
        o.writeInt(g == null ? 0 : ++g.revision);
        int pages = g == null ? 1 : Math.max(1, (g.posts.size() + BOARD_PAGE - 1) / BOARD_PAGE);
        int from = Math.min(Math.max(page, 1), pages) * BOARD_PAGE - BOARD_PAGE;
        int to = g == null ? 0 : Math.min(g.posts.size(), from + BOARD_PAGE);
        o.writeByte(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Object[] post = g.posts.get(i);
            o.writeLong((Long) post[0]);
            o.str((String) post[2]);
            o.str("");
            o.writeInt((Integer) post[1]);
            o.str((String) post[3]);
            o.str((String) post[4]);
            o.end();
        }
        o.writeByte(pages);
    }

    /**
     * Chunk 1050 of the board (ProfileData.writeSaveV2), by the request's kind: 0 posts the text
     * (10 when the board was full and its oldest post went), 1 puts the text in the post of the key
     * and 2 deletes it, which only its poster (or, deleting, the master) may (1); 9 for a
     * character in no guild. The board's revision comes back.
     */
    void boardPost(Chara c, int kind, long key, String text, Out o) throws IOException {
        Guild g = c.guild;
        Object[] post = null;
        for (Object[] p : g != null ? g.posts : new ArrayList<Object[]>()) {
            post = (Long) p[0] == key ? p : post;
        }
        int result = g == null ? 9 : kind == 0 ? 0 : post == null || (Integer) post[1] != c.id && (kind != 2 || g.master != c.id) ? 1 : 0;
        if (result == 0 && kind == 0) {
            String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(new java.util.Date());
            g.posts.add(0, new Object[] { ++g.lastKey, c.id, c.name, date, text });
            if (g.posts.size() > BOARD_POSTS) {
                g.posts.remove(BOARD_POSTS);
                result = 10;
            }
        } else if (result == 0 && kind == 1) {
            post[4] = text;
        } else if (result == 0) {
            g.posts.remove(post);
        }
        if (result == 0 || result == 10) {
            System.out.println("server: " + c.name + (kind == 0 ? " posted" : kind == 1 ? " edited" : " deleted") + " a message on the board of "
                    + g.name + ": " + (kind == 2 ? post[4] : text) + "; " + g.posts.size() + " posts");
        }
        o.writeByte(result);
        o.writeInt(g == null ? 0 : ++g.revision);
    }

    /**
     * Kind 40 blocks the other character, up to BLOCKS (40 when the list is full), kind 41 takes
     * it off the list: 0 when done, 1 for a character the server doesn't know or one not (or
     * already) on the list.
     */
    int block(Chara c, int kind, Chara to) {
        if (to == null || to == c || kind == 40 == c.blocked.contains(to.id)) {
            return 1;
        }
        if (kind == 40 && c.blocked.size() >= BLOCKS) {
            return 40;
        }
        if (kind == 40) {
            c.blocked.add(to.id);
        } else {
            c.blocked.remove((Integer) to.id);
        }
        System.out.println("server: " + c.name + (kind == 40 ? " blocked " : " unblocked ") + to.name + ", blocked " + c.blocked.size());
        return 0;
    }

    /**
     * Kind 30 asks the other character, which seeks a party, into the character's party (made
     * with the character as leader when it has none); kind 31 leaves the party, which breaks up
     * when one is left. 0 when done, 1 when refused.
     */
    int party(Chara c, int kind, Chara to) {
        if (kind == 30) {
            if (to == null || to == c || to.party != null || c.party != null && c.party.size() >= 4) {
                return 1;
            }
            if (c.party == null) {
                c.party = new ArrayList<>();
                c.party.add(c);
            }
            c.party.add(to);
            to.party = c.party;
            System.out.println("server: " + to.name + " joined the party of " + c.party.get(0).name);
            return 0;
        }
        if (c.party == null) {
            return 1;
        }
        List<Chara> left = c.party;
        left.remove(c);
        c.party = null;
        if (left.size() == 1) {
            left.remove(0).party = null;
        }
        System.out.println("server: " + c.name + " left the party");
        return 0;
    }

    /** The characters online in the character's world, and in its area unless anywhere. */
    List<Chara> others(Chara c, boolean anywhere) {
        List<Chara> found = new ArrayList<>();
        for (Chara p : sessions.values()) {
            if (p != c && !found.contains(p) && c.world != null && c.world.equals(p.world) && (anywhere || p.area == c.area)) {
                found.add(p);
            }
        }
        return found;
    }

    /**
     * Chunk 1001: the other players around the character, in the records readEntities takes. The
     * request starts with the character's heading and position; the other player is placed beside
     * the first character that asks.
     */
    void players(Chara c, In in, Out o) throws IOException {
        int heading = in.readShort();
        float x = in.readFloat(), z = in.readFloat(), y = in.readFloat();
        c.pos = new float[] { x, z, y, heading };
        Chara other = characters.get(OTHER);
        if (other.at == null) {
            other.at = new float[] { x + OTHER_AT[0], z + OTHER_AT[1], y };
            other.area = c.area;
        }
        List<Chara> shown = others(c, false);
        shown.removeIf(p -> p.at == null);
        // The other player greets a character that comes into her area, once (a line said, channel 1,
        // which the character gets with its next chat exchange).
        if (shown.contains(other) && other.greeted.add(c.id) && !c.blocked.contains(other.id)) {
            c.chat.add(new Object[] { 1, other.id, other.name, "Hello, " + c.name + "!" });
        }
        o.writeByte(0);
        o.writeByte(shown.size());
        for (Chara p : shown) {
            o.writeInt(p.id);
            o.writeInt(0);
            o.writeBoolean(false);
            o.str(p.name);
            o.writeShort(p.level);
            o.writeBoolean(true);
            // Its look (skin, variant, face, hair, colour, gender), no parts.
            o.writeByte(p.appearance);
            o.writeByte(1);
            o.writeByte(0);
            o.writeByte(p.hairStyle);
            o.writeShort(0);
            o.writeByte(p.gender);
            o.writeByte(0);
            o.writeShort(0);
            o.writeByte(0);
            o.end();
            o.writeShort(0);
            o.writeFloat(p.at[0]);
            o.writeFloat(p.at[1]);
            o.writeFloat(p.at[2]);
            o.writeShort(0);
            o.end();
            settings(p, o);
            // Not mounted, no target; no state; its battle stats; no actions, marks or action.
            o.writeBoolean(false);
            o.writeInt(0);
            o.writeShort(0);
            o.end();
            o.writeShort(0);
            o.end();
            for (int stat : new int[] { p.maxHp, p.level, p.stats[0], p.stats[1], 10, p.stats[2], p.stats[3], 10 }) {
                o.writeShort(stat);
            }
            o.write(new byte[2 * 24 + 3 + STATUSES + 3]);
            o.end();
            // Not retreating, and its growth type.
            o.writeBoolean(false);
            o.writeByte(p.growth);
            o.end();
            o.writeShort(0);
            o.end();
            o.write(new byte[64]);
            o.end();
            o.writeBoolean(false);
            o.writeByte(0);
            // Its wish when it seeks a party (state 2): levels, purposes, none more wanted.
            o.writeBoolean(p.party == null);
            if (p.party == null) {
                o.str("");
                o.str("");
                o.writeByte(2);
                o.writeByte(1);
                o.writeShort(OTHER_LEVELS);
                o.writeShort(1);
                o.str("Looking for a party");
                o.writeByte(15);
                o.end();
            }
            o.writeBoolean(false);
            for (int i = 0; i < 6; i++) {
                o.writeInt(0);
            }
            o.end();
            o.writeBoolean(false);
        }
    }

    /** A pet record as PetManager.readPets takes it: the n-th pet, out (total 1) with its owner or kept, level 1, 50 HP and 20 MP. */
    static void pet(Chara c, Out o, int n) throws IOException {
        o.writeByte(0);
        o.writeByte(n == 0 ? 1 : 0);
        o.str(n == 0 ? c.name : "");
        o.writeLong((long) c.id << 32 | n + 1);
        o.writeInt(1);
        o.writeInt(0);
        o.str(PETS[n]);
        o.write(new byte[17]);
        o.writeShort(1);
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(1);
        o.write(new byte[4 + 18 + 6]);
        o.writeInt(50);
        o.writeShort(20);
        o.end();
        o.write(new byte[14]);
        o.end();
        o.writeByte(0);
        o.writeBoolean(true);
        o.writeByte(0);
        o.writeByte(0);
        o.writeBoolean(false);
        o.end();
    }

    List<Object[]> bookmarkList(Chara c, int kind) {
        return c.bookmarks.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /**
     * The mail (chunks 1044 to 1046): lists by kind of type, id, the other character's id, title,
     * sender's name and text. A mail sent goes to the list of its recipient (its rank); a recipient
     * that does not exist refuses it. Each answer carries the kind's revision, one more than the last,
     * which the client takes when it is at least its own.
     */
    void bookmarks(Chara c, int id, In in, Out o) throws IOException {
        if (id == 1044) {
            int kind = in.readUnsignedByte();
            in.readInt();
            int offset = in.readInt();
            List<Object[]> list = bookmarkList(c, kind);
            o.writeByte(0);
            o.writeByte(kind);
            o.writeInt(c.bookmarkRevisions.merge(kind, 1, Integer::sum));
            o.writeInt(offset);
            o.writeBoolean(true);
            o.writeByte(list.size());
            for (Object[] m : list) {
                o.writeByte((Integer) m[0]);
                o.writeLong((Long) m[1]);
                o.writeLong((Integer) m[2]);
                o.str((String) m[4]);
                o.str((String) m[3]);
                o.end();
            }
            o.writeByte(list.isEmpty() ? 0 : 1);
            o.end();
        } else if (id == 1045) {
            in.readInt();
            int kind = in.readUnsignedByte();
            long which = in.readLong();
            Object[] m = { 0, which, 0, "", "", "" };
            for (Object[] b : bookmarkList(c, kind)) {
                if ((Long) b[1] == which) {
                    m = b;
                }
            }
            o.writeByte(0);
            o.writeInt(c.bookmarkRevisions.merge(kind, 1, Integer::sum));
            o.writeByte(kind);
            o.writeLong(which);
            o.writeByte((Integer) m[0]);
            o.str((String) m[4]);
            o.str((String) m[3]);
            o.writeInt((Integer) m[2]);
            o.str((String) m[5]);
        } else {
            in.readInt();
            int kind = in.readUnsignedByte();
            int rank = in.readInt();
            String title = in.str(), label = in.str(), note = in.str();
            long stamp = in.readLong();
            int type = stamp != 0 ? in.readUnsignedByte() & ~2 : 0;
            Chara to = characters.get(rank);
            if (to != null) {
                bookmarkList(to, kind).add(new Object[] { type, stamp != 0 ? stamp : ((long) c.sessionId << 32) + c.idCounter++, c.id, title, label, note });
                to.bookmarkRevisions.merge(kind, 1, Integer::sum);
                System.out.println("server: mail \"" + title + "\" from " + c.name + " to " + to.name + ": " + note);
            }
            o.writeByte(to != null ? 0 : 1);
            o.writeInt(c.bookmarkRevisions.merge(kind, 1, Integer::sum));
        }
    }

    /**
     * Chunk 1000, the periodic save. Its commands (an int id running on by one, a 2-byte code, the
     * code's fields and the byte 255) are answered in order, each with its id, code, result 0 and
     * what the program reads for it; answering stops before a command the server can't answer,
     * which the client then sends again. A command answered before (sent again in a save that went
     * out before its answer came, or whose reply the client dropped) is not played twice: it gets
     * the same answer again.
     */
    boolean save(Chara c, In in, Out o) throws IOException {
        byte[] e = in.data;
        in.readShort();
        int n = in.readUnsignedByte();
        int[] at = new int[n + 1];
        at[0] = 5;
        for (int k = 1; k <= n; k++) {
            at[k] = e.length;
            int next = In.intAt(e, at[k - 1]) + 1;
            for (int p = at[k - 1] + 7; k < n && p + 6 <= e.length; p++) {
                if (e[p - 1] == (byte) 255 && In.intAt(e, p) == next) {
                    at[k] = p;
                    break;
                }
            }
        }
        Out commands = new Out();
        int answered = 0;
        if (n > 0) {
            // The client sends its commands from the oldest it has no answer of.
            c.answers.keySet().removeIf(id -> id < In.intAt(e, at[0]));
        }
        for (int k = 0; k < n && at[k] + 6 <= e.length; k++) {
            int op = (e[at[k] + 4] & 255) << 8 | (e[at[k] + 5] & 255);
            int id = In.intAt(e, at[k]);
            if (id <= c.lastCommand && c.answers.containsKey(id)) {
                commands.write(c.answers.get(id));
                answered++;
                continue;
            }
            Out reply = new Out();
            if (id <= c.lastCommand || !command(c, op, new In(Arrays.copyOfRange(e, at[k] + 6, at[k + 1])), reply)) {
                break;
            }
            Out answer = new Out();
            answer.writeInt(id);
            answer.writeShort(op);
            answer.writeByte(0);
            reply.writeTo(answer);
            answer.end();
            c.answers.put(id, answer.toByteArray());
            answer.writeTo(commands);
            answered++;
            c.lastCommand = id;
        }
        recruit(c, e);
        // The save ends with its trailer (a flag, a counter, the growth type) and two end markers.
        if (e.length >= 3 && (e[e.length - 3] & 255) != c.growth) {
            c.growth = e[e.length - 3] & 255;
            System.out.println("server: " + c.name + "'s growth type is " + c.growth);
        }
        o.writeByte(0);
        o.writeInt((int) (System.currentTimeMillis() / 1000));
        o.writeByte(answered);
        commands.writeTo(o);
        // The character's guild (SaveData: PlayerStatus.phase), its post rights (flags) and the guild's master (jobId).
        o.writeInt(c.guild != null ? c.guild.id : 0);
        o.writeByte(c.guild != null ? c.guild.rights.get(c.id) : 0);
        o.writeInt(c.guild != null ? c.guild.master : 0);
        for (int i = 0; i < 5; i++) {
            o.writeShort(0);
        }
        o.writeByte(-1);
        o.writeByte(0);
        // The party's members, no arena tier, the first slot, no presets and no weapon kept.
        o.writeBoolean(false);
        o.writeByte(c.party != null ? c.party.size() : 0);
        for (int i = 0; c.party != null && i < c.party.size(); i++) {
            o.writeInt(c.party.get(i).id);
        }
        o.writeByte(0);
        o.writeByte(0);
        // Whether the character's own shop is open, and on which map.
        o.writeByte(c.shopMap != 0 ? 1 : 0);
        if (c.shopMap != 0) {
            o.writeInt(c.shopMap);
        }
        o.writeInt(0);
        o.end();
        return true;
    }

    /**
     * The arena's event (1074 its entry, 1076 its detail, 1075 a tab of it, each asked with two
     * numbers): its entrants are the characters ranked as the arena's ranking (1047) ranks them, by
     * level. An entry (the event's id, then a page) tells the id, the page as its stage, its length
     * EVENT_TIME, the number of entrants, the highest level among them and the asker's place. A
     * detail (the id, then a place) adds, and a tab (a place, then the id) is, the block of the
     * entrant in that place: the place, its id, its level and the number of entrants.
     */
    void arenaEvent(Chara c, int id, int first, int second, Out o) throws IOException {
        List<Chara> ranked = new ArrayList<>(characters.values());
        ranked.sort((a, b) -> b.level - a.level);
        o.writeByte(0);
        if (id != 1075) {
            o.writeByte(second);
            o.writeInt(first);
            o.writeInt(EVENT_TIME);
            o.writeInt(ranked.size());
            o.writeShort(ranked.get(0).level);
            o.writeShort(ranked.indexOf(c) + 1);
            o.writeByte(0);
            o.writeByte(id == 1076 ? 1 : 0);
        }
        int place = id == 1075 ? first : second;
        if (id != 1074) {
            Chara e = place >= 1 && place <= ranked.size() ? ranked.get(place - 1) : null;
            o.writeByte(place);
            o.writeShort(e != null ? e.id : 0);
            o.writeByte(e != null ? e.level : 0);
            o.writeShort(ranked.size());
        }
    }

    /**
     * Chunk 1023, the takings of the character's sales (its category, a voucher, then the money it
     * has): each sale (item, name, count, money, no fee, buyer) comes back with the money it has
     * after them, and they are paid out.
     */
    void collect(Chara c, In in, Out o) throws IOException {
        in.readUnsignedByte();
        in.readUnsignedByte();
        c.points = in.readInt();
        for (Object[] t : c.takings) {
            c.points += (Integer) t[2];
        }
        o.writeByte(0);
        o.writeInt(c.points);
        o.writeByte(c.takings.size());
        for (Object[] t : c.takings) {
            o.writeInt((Integer) ((Object[]) t[0])[1]);
            o.str((String) ((Object[]) t[0])[4]);
            o.writeByte((Integer) t[1]);
            o.writeInt((Integer) t[2]);
            o.writeInt(0);
            o.str((String) t[3]);
            o.writeByte(0);
            System.out.println("server: " + c.name + " collected " + t[2] + " for " + ((Object[]) t[0])[4] + " bought by " + t[3] + ", money " + c.points);
        }
        c.takings.clear();
    }

    /**
     * Chunk 1055, the character's own shop placed where it stands (mode 0: opened, 1: moved there):
     * 222 when it has one open already, 224 when it has none to move, 220 when another open shop
     * stands closer than SHOP_ROOM.
     */
    void placeShop(Chara c, In in, Out o) throws IOException {
        int mode = in.readUnsignedByte();
        in.readUnsignedByte();
        in.readShort();
        float x = in.readFloat(), z = in.readFloat();
        int result = mode == 0 && c.shopMap != 0 ? 222 : mode == 1 && c.shopMap == 0 ? 224 : 0;
        for (Chara p : characters.values()) {
            float[] at = p == c ? null : p.id == OTHER ? p.at : p.shopMap != 0 ? new float[] { p.shopX, p.shopZ } : null;
            if (result == 0 && at != null && (p.id != OTHER || p.area == c.area) && Math.hypot(at[0] - x, at[1] - z) < SHOP_ROOM) {
                result = 220;
            }
        }
        if (result == 0) {
            c.shopMap = c.area == 0 ? 1 : c.area;
            c.shopX = x;
            c.shopZ = z;
            System.out.println("server: " + c.name + (mode == 0 ? " opened" : " moved") + " a shop on map " + c.shopMap + " at (" + x + ", " + z + ")");
        }
        o.writeByte(result);
    }

    /**
     * Chunk 1024, the character's goods of the category (slot, the item, price, anyone may buy, the
     * minutes left); 211 (the shop is closed) for its own shop while it is not open.
     */
    void listGoods(Chara c, int category, Out o) throws IOException {
        if (category == 1 && c.shopMap == 0) {
            o.writeByte(211);
            return;
        }
        o.writeByte(0);
        List<Integer> filled = new ArrayList<>();
        for (int i = 1; i < c.goods[category].length; i++) {
            if (c.goods[category][i] != null) {
                filled.add(i);
            }
        }
        o.writeByte(filled.size());
        for (int i : filled) {
            Object[] g = c.goods[category][i];
            o.writeByte(i);
            o.str("");
            itemRecord(o, (Long) g[0], (Object[]) g[1], (Integer) g[2], new int[0][]);
            o.writeInt((Integer) g[3]);
            o.writeByte(0);
            o.str("");
            o.str("");
            o.writeShort(LISTING_MINUTES);
        }
    }

    /**
     * Chunk 1025, an item of the bag put up (category, slot, its uid, count, price, buyer kind and
     * id, text, the bag's MD5, a voucher): the count goes from the bag's stack to the slot, the
     * whole stack or a new one split off; the uid counter comes back. A slot taken or out of range,
     * a stack the server doesn't hold or holds fewer of, or its own shop not open, is refused (200).
     */
    void putUp(Chara c, In in, Out o) throws IOException {
        int category = in.readUnsignedByte(), slot = in.readUnsignedByte();
        long uid = in.readLong();
        int count = in.readUnsignedByte(), price = in.readInt();
        Object[] stack = null;
        for (Object[] s : c.bag) {
            stack = (Long) s[0] == uid ? s : stack;
        }
        Object[][] goods = c.goods[Math.min(category, 1)];
        if (stack == null || (Integer) stack[2] < count || count < 1 || slot < 1 || slot >= goods.length || goods[slot] != null
                || category == 1 && c.shopMap == 0) {
            o.writeByte(200);
            return;
        }
        if ((Integer) stack[2] == count) {
            c.bag.remove(stack);
            goods[slot] = new Object[] { uid, stack[1], count, price };
        } else {
            stack[2] = (Integer) stack[2] - count;
            goods[slot] = new Object[] { ((long) c.sessionId << 32) + c.idCounter++, stack[1], count, price };
        }
        System.out.println("server: " + c.name + " put up " + count + " " + ((Object[]) stack[1])[4] + " for " + price + " in slot " + slot
                + (category == 1 ? " of its shop" : " of the market"));
        o.writeByte(0);
        o.writeInt(c.idCounter);
    }

    /**
     * Chunk 1026, the goods of the slot taken back to the bag (category, slot, the bag's MD5), as a
     * stack of the session's numbering; 200 for an empty slot.
     */
    void takeBack(Chara c, int category, int slot, Out o) throws IOException {
        Object[][] goods = c.goods[Math.min(category, 1)];
        Object[] g = slot > 0 && slot < goods.length ? goods[slot] : null;
        if (g == null) {
            o.writeByte(200);
            return;
        }
        goods[slot] = null;
        long uid = ((long) c.sessionId << 32) + c.idCounter++;
        c.bag.add(new Object[] { uid, g[1], g[2] });
        System.out.println("server: " + c.name + " took back " + g[2] + " " + ((Object[]) g[1])[4] + " from slot " + slot);
        o.writeByte(0);
        itemRecord(o, uid, (Object[]) g[1], (Integer) g[2], new int[0][]);
        o.writeByte(0);
    }

    /**
     * Chunk 1027, a page of goods (category, page, kind, order, the owner, the list): the goods in
     * the market (category 0) of every character, or (an owner given) those of the owner's own shop,
     * each with its seller (id, slot), the item's name, the item, its price and the seller's name.
     */
    void market(Chara c, In in, Out o) throws IOException {
        int category = in.readUnsignedByte(), page = in.readUnsignedShort();
        in.readShort();
        in.readUnsignedByte();
        int owner = in.readInt();
        List<Object[]> listed = new ArrayList<>();
        for (Chara p : characters.values()) {
            Object[][] goods = p.goods[owner != 0 ? 1 : Math.min(category, 1)];
            for (int i = 1; i < goods.length && (owner == 0 || owner == p.id); i++) {
                if (goods[i] != null) {
                    listed.add(new Object[] { p, i, goods[i] });
                }
            }
        }
        int pages = (listed.size() + SHOP_PAGE - 1) / SHOP_PAGE;
        page = Math.min(page, Math.max(0, pages - 1));
        List<Object[]> shown = listed.subList(Math.min(listed.size(), page * SHOP_PAGE), Math.min(listed.size(), page * SHOP_PAGE + SHOP_PAGE));
        o.writeByte(0);
        o.writeInt(listed.size());
        o.writeShort(pages);
        o.writeShort(page);
        o.writeByte(shown.size());
        StringBuilder names = new StringBuilder();
        for (Object[] l : shown) {
            Chara p = (Chara) l[0];
            Object[] g = (Object[]) l[2];
            o.writeInt(p.id);
            o.writeByte((Integer) l[1]);
            o.str((String) ((Object[]) g[1])[4]);
            itemRecord(o, (Long) g[0], (Object[]) g[1], (Integer) g[2], new int[0][]);
            o.write(new byte[10]);
            o.writeInt((Integer) g[3]);
            o.str(p.name);
            names.append(names.length() > 0 ? ", " : "").append(g[2]).append(' ').append(((Object[]) g[1])[4]).append(" of ").append(p.name)
                .append(" for ").append(g[3]);
        }
        System.out.println("server: goods for sale (page " + (page + 1) + "/" + pages + "): " + names);
    }

    /**
     * Chunk 1028, goods bought (category, the seller, its slot, the stack's uid, the price, the
     * count, the money the buyer has, the bag's MD5): the money goes from the buyer to the seller's
     * takings and the goods into the buyer's bag; 221 when they are no longer for sale, 201 when the
     * buyer has less money than the price.
     */
    void buyGoods(Chara c, In in, Out o) throws IOException {
        int category = in.readUnsignedByte();
        Chara seller = characters.get(in.readInt());
        int slot = in.readUnsignedByte();
        long uid = in.readLong();
        int price = in.readInt();
        in.readUnsignedByte();
        int money = in.readInt();
        Object[][] goods = seller == null ? null : seller.goods[Math.min(category, 1)];
        Object[] g = goods != null && slot > 0 && slot < goods.length ? goods[slot] : null;
        if (g == null || (Long) g[0] != uid || (Integer) g[3] != price) {
            o.writeByte(221);
            return;
        }
        if (money < price) {
            System.out.println("server: " + c.name + " has " + money + ", less than the " + price + " of " + ((Object[]) g[1])[4] + "; not sold");
            o.writeByte(201);
            return;
        }
        goods[slot] = null;
        c.points = money - price;
        seller.takings.add(new Object[] { g[1], g[2], price, c.name });
        long bought = ((long) c.sessionId << 32) + c.idCounter++;
        c.bag.add(new Object[] { bought, g[1], g[2] });
        System.out.println("server: " + c.name + " bought " + g[2] + " " + ((Object[]) g[1])[4] + " of " + seller.name + " for " + price + ", money " + c.points);
        o.writeByte(0);
        o.writeInt(c.points);
        itemRecord(o, bought, (Object[]) g[1], (Integer) g[2], new int[0][]);
    }

    /** The gachas: id, price, then each prize's item id and rarity (0 to 3). */
    static final int[][] GACHAS = { { 1, 200, 10002, 1, 10001, 0 } };
    /** The draws each character has made. */
    final Map<Integer, Integer> draws = new HashMap<>();

    /**
     * A gacha draw (54: the gacha, paid in points (0) or bonus (1), and what the client counts left
     * after it). An unknown gacha has ended (pull type 1); one the character can't pay is refused
     * (2); else the price is taken and the character gets the gacha's prizes in turn, one a draw.
     */
    void draw(Chara c, In in, Out o) throws IOException {
        int id = in.readInt();
        int mode = in.readUnsignedByte();
        int[] gacha = null;
        for (int[] g : GACHAS) {
            if (g[0] == id) {
                gacha = g;
            }
        }
        int have = mode == 0 ? c.points : c.bonus;
        if (gacha == null || have < gacha[1]) {
            o.writeByte(gacha == null ? 1 : 2);
            o.writeByte(0);
            System.out.println("server: gacha " + id + " refused to " + c.name + ", " + have + " to pay " + (gacha == null ? "-" : gacha[1]));
            return;
        }
        if (mode == 0) {
            c.points -= gacha[1];
        } else {
            c.bonus -= gacha[1];
        }
        int n = draws.merge(c.id, 1, Integer::sum) - 1;
        int prize = 2 + n % ((gacha.length - 2) / 2) * 2;
        o.writeByte(0);
        o.writeByte(1);
        o.writeInt(gacha[prize]);
        o.writeByte(gacha[prize + 1]);
        o.writeByte(1);
        System.out.println("server: gacha " + id + " drawn by " + c.name + ": item " + gacha[prize] + ", " + (mode == 0 ? c.points + " points" : c.bonus + " bonus") + " left");
    }

    /** What the program reads after a command's result; false for a command the server can't answer. */
    boolean command(Chara c, int op, In in, Out o) throws IOException {
        switch (op) {
            case 3:
            case 4: {
                // A shop's buy (3: currency, then the items) or sell (4: the items): the records of
                // the items (uid, item id, count, change) and the money or bonus the client has after it.
                int mode = op == 3 ? in.readUnsignedByte() : 0;
                int count = in.readUnsignedByte();
                for (int i = 0; i < count; i++) {
                    bagRecord(c, in.readLong(), in.readInt(), in.readUnsignedByte());
                    in.readByte();
                }
                if (mode == 0) {
                    c.points = in.readInt();
                } else {
                    c.bonus = in.readInt();
                }
                System.out.println("server: " + c.name + (op == 3 ? " bought" : " sold") + " " + count + " stack(s), money "
                        + c.points + ", bonus " + c.bonus);
                return true;
            }
            case 10: {
                // A skill board node made (the job, then the record of the item made): kept for the
                // character's next login.
                int job = in.readUnsignedByte();
                // The item's uid passes the uid counter, as a shop's record does.
                c.idCounter = Math.max(c.idCounter, (int) in.readLong() + 1);
                int made = in.readInt();
                for (Object[] core : CORES) {
                    if ((Integer) core[0] == made && job == c.job && !c.cores.contains(made)) {
                        c.cores.add(made);
                        System.out.println("server: " + c.name + " made " + core[1] + " (" + made + ") on the board of job " + job);
                    }
                }
                return true;
            }
            case 6: {
                // Points (5) and bonus (8) as the client has them.
                int sub = in.readUnsignedByte();
                in.readByte();
                if (sub == 5) {
                    c.points = in.readInt();
                } else if (sub == 8) {
                    c.bonus = in.readInt();
                }
                return true;
            }
            case 16:
                // The stats the character raised and the points left, kept for its next login.
                for (int i = 0; i < c.stats.length; i++) {
                    c.stats[i] = in.readUnsignedShort();
                }
                c.statPoints = in.readUnsignedShort();
                System.out.println("server: stats of " + c.id + " set to " + Arrays.toString(c.stats) + ", points " + c.statPoints);
                return true;
            case 7: {
                // A battle's result (exp, money, bonus, then the records of the drops put in the
                // bag, of the stacks given up for them and of the drops kept in their place, the
                // HP and the money after it): the server's bag follows the records. The battle's
                // pets: the server keeps none.
                in.skipBytes(12);
                for (int part = 0; part < 3; part++) {
                    for (int k = in.readUnsignedByte(); k > 0; k--) {
                        bagRecord(c, in.readLong(), in.readInt(), in.readUnsignedByte());
                        in.readByte();
                    }
                }
                in.readInt();
                c.points = in.readInt();
                System.out.println("server: " + c.name + "'s battle paid out, money " + c.points + ", bag " + c.bag.size() + " stack(s)");
                o.writeByte(0);
                return true;
            }
            case 9: {
                // A core taken out of a piece of equipment (a flag, the slot, the equipment's
                // record, the core, the record of a ticket used and the money after the fee): when
                // the bag holds the equipment, the core comes back, one stack of the session's
                // next uid; else it is lost.
                in.readBoolean();
                in.readUnsignedByte();
                long uid = in.readLong();
                in.skipBytes(6);
                int core = in.readInt();
                long ticket = in.readLong();
                int ticketId = in.readInt();
                int ticketLeft = in.readUnsignedByte();
                in.readByte();
                int points = in.readInt();
                boolean held = false;
                for (Object[] s : c.bag) {
                    held |= (Long) s[0] == uid;
                }
                long back = 0;
                if (held) {
                    if (ticket != 0) {
                        bagRecord(c, ticket, ticketId, ticketLeft);
                    }
                    c.points = points;
                    back = ((long) c.sessionId << 32) + c.idCounter++;
                }
                System.out.println("server: " + c.name + (held ? " took core " + core + " out of item " + uid + ", money " + c.points : " lost core " + core));
                o.writeLong(back);
                o.writeInt(0);
                o.writeByte(held ? 1 : 0);
                o.writeInt(-1);
                return true;
            }
            case 37:
                // Nothing comes back from an attachment: no uid.
                o.writeLong(0);
                o.writeInt(0);
                o.writeByte(0);
                return true;
            case 11: {
                // A glow (a flag, the set's slot, the records of the stack, of the material in its
                // slot and of two items given with it, the item it becomes, the records of the
                // materials used and the money after the fee): the bag follows the records, and a
                // stack it holds becomes the new item, keeping its rank (rank) and its values
                // (none), with no order.
                in.readBoolean();
                in.readInt();
                long uid = in.readLong();
                in.skipBytes(6);
                for (int k = 0; k < 3; k++) {
                    long used = in.readLong();
                    int usedId = in.readInt();
                    int left = in.readUnsignedByte() - (k > 0 ? 1 : 0);
                    in.readByte();
                    if (used != 0) {
                        bagRecord(c, used, usedId, left);
                    }
                }
                int made = in.readInt();
                for (int k = in.readUnsignedByte(); k > 0; k--) {
                    bagRecord(c, in.readLong(), in.readInt(), in.readUnsignedByte());
                    in.readByte();
                }
                c.points = in.readInt();
                Object[] stack = null;
                for (Object[] s : c.bag) {
                    stack = (Long) s[0] == uid ? s : stack;
                }
                if (stack != null && shopItem(made) != null) {
                    stack[1] = shopItem(made);
                }
                System.out.println("server: " + c.name + "'s item " + uid + (stack != null ? " glows as item " + made + ", rank " + rank((Object[]) stack[1]) : " is not in the bag") + ", money " + c.points);
                o.writeBoolean(false);
                o.writeBoolean(false);
                o.writeByte(stack != null ? rank((Object[]) stack[1]) : 0);
                for (int i = 0; i < 5; i++) {
                    o.writeByte(0);
                }
                return true;
            }
            case 12: {
                // An enhancement (flags, the cost's option, the equipment's record, an extra
                // material's, the material's and the money after it): it takes when the bag
                // holds the material, using one at the plain price; else it fails, using none.
                in.readBoolean();
                in.readUnsignedByte();
                in.readBoolean();
                in.skipBytes(2 * 14);
                long uid = in.readLong();
                int itemId = in.readInt();
                int count = in.readUnsignedByte();
                in.readByte();
                int points = in.readInt();
                boolean held = false;
                for (Object[] s : c.bag) {
                    held |= (Long) s[0] == uid && (Integer) s[2] > count;
                }
                if (held) {
                    bagRecord(c, uid, itemId, count);
                    c.points = points;
                }
                System.out.println("server: " + c.name + "'s enhancement with item " + itemId + (held ? " took, money " + c.points : " failed"));
                o.writeByte(held ? 0 : 1);
                o.writeByte(held ? 1 : 0);
                o.writeInt(held ? 1 : 0);
                o.writeByte(0);
                return true;
            }
            case 20: {
                // A gain or loss a script or quest gave (its quest, the money and experience
                // gained, a stack's record when items came or went, then the money and the
                // experience after it): the bag follows the record, money and experience are kept.
                in.readInt();
                in.readInt();
                int gained = in.readInt();
                in.skipBytes(8);
                String items = "";
                if (in.readUnsignedByte() == 1) {
                    long uid = in.readLong();
                    int itemId = in.readInt();
                    int count = in.readUnsignedByte();
                    int change = in.readByte();
                    items = " item " + itemId + " " + (change > 0 ? "+" : "") + change + " (" + count + " in the stack),";
                    bagRecord(c, uid, itemId, count);
                }
                c.points = in.readInt();
                c.exp = in.readInt();
                System.out.println("server: " + c.name + "'s gain:" + items + (gained != 0 ? " " + gained + " experience," : "") + " money " + c.points + ", exp " + c.exp);
                return true;
            }
            case 25: {
                // The place the character keeps (the map, then x, y and z), where a script returns it.
                c.kept = new float[] { in.readUnsignedShort(), in.readFloat(), in.readFloat(), in.readFloat() };
                System.out.println("server: " + c.name + " keeps the place on map " + (int) c.kept[0] + " at (" + c.kept[1] + ", " + c.kept[2] + ", " + c.kept[3] + ")");
                return true;
            }
            case 100:
                // The board's first cores, which the character gets at its start.
                for (int core : START_CORES) {
                    if (!c.cores.contains(core)) {
                        c.cores.add(core);
                    }
                }
                System.out.println("server: " + c.name + " has the cores " + c.cores);
                return true;
            case 55:
                // A rank-up (the stack's uid and the money after its price).
                in.readLong();
                c.points = in.readInt();
                System.out.println("server: " + c.name + " ranked up an item, money " + c.points);
                return true;
            case 13: {
                // A recipe made (its key, the records of the ingredients used and the money after
                // the fee): the bag follows the records; when it held the ingredients, the item of
                // the recipe's reward joins it, its least count (recipe); else nothing is made.
                int key = in.readInt();
                List<long[]> used = new ArrayList<>();
                for (int k = in.readUnsignedByte(); k > 0; k--) {
                    used.add(new long[] { in.readLong(), in.readInt(), in.readUnsignedByte(), -in.readByte() });
                }
                c.points = in.readInt();
                int[] reward = recipe(key);
                boolean held = reward != null && shopItem(reward[0]) != null;
                for (long[] u : used) {
                    boolean has = false;
                    for (Object[] s : c.bag) {
                        has |= (Long) s[0] == u[0] && (Integer) s[2] >= u[2] + u[3];
                    }
                    held &= has;
                }
                for (long[] u : used) {
                    bagRecord(c, u[0], (int) u[1], (int) u[2]);
                }
                if (held) {
                    bagAdd(c, shopItem(reward[0]), reward[1]);
                }
                System.out.println("server: " + c.name + (held ? " made " + reward[1] + " of item " + reward[0] : " made nothing") + " by recipe " + key + ", money " + c.points);
                o.writeInt(held ? reward[0] : 0);
                o.writeByte(held ? reward[1] : 0);
                return true;
            }
            case 19: {
                // A job change, kept for the character's next login.
                int action = in.readUnsignedByte();
                c.job = action;
                System.out.println("server: " + c.name + " changed to job " + action);
                o.writeInt(c.sessionId);
                o.writeInt(c.idCounter);
                o.end();
                o.writeByte(action);
                o.writeByte(0);
                o.end();
                return true;
            }
            case 39:
                // An expedition comes back with nothing and no change to the pet.
                o.writeByte(0);
                o.writeBoolean(false);
                return true;
            case 44:
                // No pet of the server's to update.
                o.writeLong(0);
                o.writeInt(0);
                return true;
            case 45:
                return true;
            case 53: {
                // Mission progress: none counted yet for the missions asked about.
                int count = in.readUnsignedByte();
                o.writeByte(count);
                for (int i = 0; i < count; i++) {
                    o.writeInt(in.readInt());
                    o.writeInt(0);
                }
                return true;
            }
            case 54:
                draw(c, in, o);
                return true;
            case 56:
                o.writeByte(0);
                for (int i = 0; i < 5; i++) {
                    o.writeByte(0);
                }
                return true;
            case 70:
                useEffect(c, in, o);
                return true;
            case 90:
                o.writeInt(c.points);
                o.writeInt(c.bonus);
                return true;
            case 91: {
                int base = in.readInt();
                in.readByte();
                int offset = in.readInt();
                int limit = in.readShort();
                o.writeByte(0);
                o.writeInt(base);
                o.writeInt(offset);
                o.writeInt(0);
                o.writeShort(limit);
                o.writeShort(0);
                o.writeByte(0);
                o.writeByte(0);
                o.end();
                return true;
            }
            case 92:
                o.writeByte(in.readUnsignedByte());
                o.writeShort(0);
                o.writeByte(0);
                o.writeShort(0);
                return true;
            case 130:
                // The position is kept where the client has it.
                o.writeShort(0);
                return true;
            case 38:
            case 41:
            case 120:
                // A pet's or the bag's full record, which the server does not keep.
                return false;
            default:
                // The other commands carry no reply.
                return true;
        }
    }

    /**
     * Chunk 1002: the monsters around the character. The first request places them from its
     * position (heading, x, z, y); each has a level, the model name MOB, and stays away for
     * RESPAWN ms after it was defeated.
     */
    void monsters(Chara c, In in, Out o) throws IOException {
        in.readBoolean();
        double h = Math.toRadians(in.readShort());
        float x = in.readFloat(), z = in.readFloat(), y = in.readFloat();
        if (c.monsters.isEmpty()) {
            // Ahead of the character (heading 0 faces +z), to the side by the second offset.
            for (int i = 0; i < MONSTERS.length; i++) {
                int[] m = MONSTERS[i];
                c.monsters.add(new float[] { 50001 + i, m[0], x + (float) (m[1] * Math.sin(h) + m[2] * Math.cos(h)),
                        z + (float) (m[1] * Math.cos(h) - m[2] * Math.sin(h)), y, 0 });
            }
        }
        long now = System.currentTimeMillis();
        List<float[]> shown = new ArrayList<>();
        for (float[] m : c.monsters) {
            if (m[5] <= now % 100000000L) {
                shown.add(m);
            }
        }
        o.writeByte(0);
        o.writeInt(c.area);
        o.writeBoolean(false);
        o.writeByte(shown.size());
        for (float[] m : shown) {
            o.writeInt((int) m[0]);
            o.writeShort((int) m[1]);
            o.writeShort(0);
            o.writeFloat(0.1f);
            o.writeFloat(0);
            o.writeFloat(m[2]);
            o.writeFloat(m[3]);
            o.writeFloat(m[4]);
            o.writeShort(0);
            o.writeByte(0);
            o.writeByte(0);
            o.writeBoolean(false);
            o.writeByte(0);
            o.writeInt(0);
            o.writeByte(1);
            o.writeShort(0);
            o.str(MOB);
            o.end();
            o.end();
        }
    }

    /**
     * Chunk 1003: a battle with the monster asked for. The request holds the character's member
     * record, whose stats the battle keeps; the reply holds the enemies, the drops and a seed.
     */
    void battleStart(Chara c, In in, Out o) throws IOException {
        int partner = in.readInt();
        boolean lose = in.readBoolean();
        in.readByte();
        boolean asked = in.readBoolean();
        int number = in.readShort();
        in.readByte();
        in.readByte();
        in.readByte();
        Fight f = new Fight();
        f.leader = in.readInt();
        in.str();
        in.readByte();
        f.hp = in.readInt();
        f.mp = in.readInt();
        in.readBoolean();
        in.readShort();
        in.readShort();
        f.maxHp = in.readInt();
        f.maxMp = in.readInt();
        in.readShort();
        in.readShort();
        f.atk = in.readShort();
        f.def = in.readShort();
        in.readShort();
        f.matk = in.readShort();
        float[] monster = null;
        for (float[] m : c.monsters) {
            monster = (int) m[0] == partner ? m : monster;
        }
        int level = monster != null ? (int) monster[1] : 0;
        // A battle asked for by its number N is with a monster of the level of MONSTERS' Nth row.
        if (asked && number > 0 && number <= MONSTERS.length) {
            level = MONSTERS[number - 1][0];
        }
        f.lose = lose;
        // A monster of level L brings L enemies (at most 2) of level L.
        for (int i = 0; i < Math.min(2, level); i++) {
            f.enemies.add(new int[] { 60001 + i, 20 + 10 * level, 20 + 10 * level, 4 + 3 * level, 1 + level, level, 10 * level, 5 * level });
        }
        f.monster = partner;
        c.fight = f.enemies.isEmpty() ? null : f;
        System.out.println("server: battle with monster " + partner + (asked ? ", asked as battle " + number + (lose ? " to be lost" : "") : "") + " (level " + level + "): " + f.enemies.size() + " enemies, the character's HP " + f.hp + ", MP " + f.mp + ", attack " + f.atk + ", defence " + f.def + ", magic " + f.matk);
        o.writeByte(f.enemies.isEmpty() ? 1 : 0);
        o.writeInt(partner);
        o.writeBoolean(false);
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(0);
        o.writeInt(0);
        o.str("");
        o.writeByte(f.enemies.size());
        for (int[] e : f.enemies) {
            enemy(o, e);
        }
        // Each enemy drops one potion.
        o.writeByte(f.enemies.size());
        for (int[] e : f.enemies) {
            o.writeBoolean(false);
            o.writeInt(e[0]);
            itemDef(o, SHOP[0]);
            o.writeByte(1);
            o.writeByte(0);
            o.write(new byte[5]);
            o.end();
        }
        o.writeInt(server.random.nextInt());
    }

    /** An enemy as Battle2.readNpc takes a mob (kind 3): its creature record, model, experience, bonus points and money. */
    static void enemy(Out o, int[] e) throws IOException {
        o.writeByte(3);
        o.writeInt(e[0]);
        o.str("Slime");
        o.writeShort(e[5]);
        o.writeInt(e[1]);
        o.writeInt(0);
        o.writeBoolean(false);
        o.writeShort(100);
        o.writeByte(0);
        o.writeByte(0);
        enemyStats(o, e);
        // The battle limits (16, one more and 15 more at this version), all clear.
        o.write(new byte[32]);
        o.writeBoolean(true);
        o.writeBoolean(false);
        o.writeShort(0);
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeByte(0);
        o.writeByte(0);
        enemyStats(o, e);
        o.writeBoolean(false);
        o.str(MOB);
        o.writeByte(1);
        o.writeInt(e[6]);
        o.writeInt(e[5]);
        o.writeInt(e[7]);
        o.end();
    }

    /** A stat block: hp, mp, level, attack, defence, speed and magic; the other stats are 0. */
    static void enemyStats(Out o, int[] e) throws IOException {
        o.writeInt(e[2]);
        o.writeInt(0);
        o.writeShort(e[2]);
        o.writeShort(e[5]);
        o.writeShort(e[3]);
        o.writeShort(e[4]);
        o.writeShort(10);
        o.writeShort(e[3]);
        o.writeShort(e[4]);
        o.writeShort(10);
        // Base and bonus stats and traits (9, 3, 9, 3), the element, the status levels and
        // bonuses (one per row of status/bad_status.csv) and the rank.
        o.write(new byte[2 * 24 + 3 + 2 * STATUSES + 1]);
    }

    /**
     * Chunk 1004: one exchange of a battle. Each action the character sent is answered with its
     * result, then each living enemy strikes back; the battle is over when no enemy or the
     * character has HP left.
     */
    void battleTurn(Chara c, In in, Out o) throws IOException {
        Fight f = c.fight;
        in.readInt();
        in.readInt();
        int n = in.readUnsignedByte();
        Out actions = new Out();
        int count = 0;
        boolean over = f == null;
        for (int i = 0; i < n; i++) {
            in.readBoolean();
            int owner = in.readInt();
            int seq = in.readShort();
            int skill = in.readUnsignedShort();
            int item = in.readInt();
            long uid = in.readLong();
            int left = in.readUnsignedByte();
            int status = in.readByte();
            in.readByte();
            int start = in.readInt();
            in.readBoolean();
            in.readByte();
            in.str();
            List<Integer> targets = new ArrayList<>();
            for (int t = in.readUnsignedByte(); t > 0; t--) {
                in.readBoolean();
                targets.add(in.readInt());
                in.skip(4);
            }
            in.readByte();
            // An action already answered (sent again while its answer is on the way) is not played twice.
            if (over || !f.answered.add(owner + ":" + seq)) {
                continue;
            }
            List<int[]> hit = new ArrayList<>();
            for (int[] e : f.enemies) {
                if (e[1] > 0 && (targets.contains(e[0]) || targets.isEmpty() && hit.isEmpty())) {
                    hit.add(e);
                }
            }
            // The attack strikes with the attack stat, the other skills with the better of
            // attack and magic at half as much again, less the enemy's defence (at least 1).
            int power = skill == ATTACK || skill == AUTO || skill == SHOOT ? f.atk : Math.max(f.atk, f.matk) * 3 / 2;
            List<int[]> results = new ArrayList<>();
            for (int[] e : hit) {
                int damage = Math.max(1, power - e[4]);
                e[1] = Math.max(0, e[1] - damage);
                System.out.println("server: skill " + skill + " strikes enemy " + e[0] + " for " + damage + ", HP " + e[1] + "/" + e[2]);
                results.add(new int[] { e[0], damage, e[1] == 0 ? 4 : 0 });
            }
            // An item used is taken from the bag (the count left is sent); one used on the character
            // gives what its script gives, HP (effect 2) or MP (effect 4), and a skill aimed at it
            // heals it by the skill's power, each up to its maximum.
            int[] use = null;
            if (item != 0) {
                bagRecord(c, uid, item, left);
                for (int[] u : USES) {
                    use = u[0] == item ? u : use;
                }
            }
            if (targets.contains(f.leader) && (item != 0 ? use != null : skill != WAIT && skill != PREPARE)) {
                boolean mp = use != null && use[1] == 309;
                int gain = Math.min(use != null ? use[2] : power, mp ? f.maxMp - f.mp : f.maxHp - f.hp);
                if (mp) {
                    f.mp += gain;
                } else {
                    f.hp += gain;
                }
                System.out.println("server: " + (item != 0 ? "item " + item : "skill " + skill) + " gives the character " + gain + (mp ? " MP, MP " + f.mp + "/" + f.maxMp : " HP, HP " + f.hp + "/" + f.maxHp));
                results.add(new int[] { f.leader, gain, 0, mp ? 4 : 2 });
            }
            action(actions, owner, skill, seq, status, start, results);
            count++;
        }
        if (f != null && count > 0) {
            // Each living enemy strikes the character: its attack less the character's defence.
            for (int[] e : f.enemies) {
                if (e[1] > 0 && f.hp > 0) {
                    // In a battle asked to be lost the strike fells the character.
                    int damage = f.lose ? f.hp : Math.max(1, e[3] - f.def);
                    f.hp = Math.max(0, f.hp - damage);
                    System.out.println("server: enemy " + e[0] + " strikes the character for " + damage + ", HP " + f.hp);
                    List<int[]> results = new ArrayList<>();
                    results.add(new int[] { f.leader, damage, f.hp == 0 ? 4 : 0 });
                    action(actions, e[0], 0, 0, 0, server.random.nextInt(), results);
                    count++;
                }
            }
        }
        boolean won = f != null && f.enemies.stream().allMatch(e -> e[1] == 0);
        over = over || won || f.hp == 0;
        if (won) {
            for (float[] m : c.monsters) {
                if ((int) m[0] == f.monster) {
                    m[5] = (System.currentTimeMillis() + RESPAWN) % 100000000L;
                }
            }
        }
        if (over) {
            c.fight = null;
        }
        if (f != null) {
            f.actions += count;
        }
        o.writeByte(0);
        o.writeByte(0);
        o.writeInt(f != null ? f.actions : 0);
        o.writeBoolean(over);
        o.writeByte(count);
        actions.writeTo(o);
        o.writeByte(0);
    }

    /**
     * A skill action (kind 0) with one entry per target: its value and effect (1, damage, unless
     * the result names another); flag 4 marks a target felled.
     */
    static void action(Out o, int owner, int skill, int seq, int status, int start, List<int[]> results) throws IOException {
        o.writeByte(0);
        o.writeBoolean(true);
        o.writeInt(owner);
        o.writeShort(skill);
        o.writeInt(0);
        o.writeShort(seq);
        o.writeByte(1);
        o.writeByte(status & ~12);
        o.writeByte(0);
        o.writeBoolean(false);
        o.writeInt(start);
        o.writeBoolean(true);
        o.writeByte(0);
        o.str("");
        o.writeByte(results.size());
        for (int[] r : results) {
            o.writeBoolean(true);
            o.writeInt(r[0]);
            o.writeByte(1);
            o.writeShort(r[1]);
            o.writeInt(r.length > 3 ? r[3] : 1);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(r[2]);
            o.writeByte(0);
            o.end();
        }
        o.end();
    }

    /** Output in network byte order with the protocol's strings and end marker. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        void str(String s) throws IOException {
            byte[] b = s.getBytes(SJIS);
            writeShort(b.length);
            write(b);
        }

        void end() throws IOException {
            writeByte(255);
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void writeTo(Out to) throws IOException {
            to.write(toByteArray());
        }
    }

    /** Input of one chunk. */
    static class In extends DataInputStream {
        final byte[] data;

        In(byte[] data) {
            super(new ByteArrayInputStream(data));
            this.data = data;
        }

        String str() throws IOException {
            byte[] b = new byte[readUnsignedShort()];
            readFully(b);
            return new String(b, SJIS);
        }

        /** The byte at offset from the current position, not read. */
        int peek(int offset) throws IOException {
            return data[data.length - available() + offset];
        }

        /** The int at offset from the current position, not read. */
        int readInt(int offset) throws IOException {
            return intAt(data, data.length - available() + offset);
        }

        byte[] rest() throws IOException {
            return readNBytes(available());
        }

        static int intAt(byte[] b, int p) {
            return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | (b[p + 3] & 255);
        }
    }
}
