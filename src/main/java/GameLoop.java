/*
 * Runs a pseudo-3D kart race on a full-screen canvas. The constructor loads sprite, track and
 * table data from resource files and builds the actors, then run() advances the race about every
 * 40 ms and repaints. Nearly all state is static and shared by the game thread, the paint callback
 * and the key callbacks. step, paint, reset, restore and dispose all hold the one lock object, so
 * a frame never draws half-updated state or released sheets. Each frame, step moves cars and
 * items, resolves contacts, ranks the player and checks for the finish. paint then projects the
 * segments ahead of the camera, draws them far to near, and adds the actors and the HUD.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * Runs its own loop on whatever thread is given this Runnable. Key events arrive on the platform's
 * event thread and only write inputs and keyHits.
 */
public final class GameLoop extends Canvas implements Runnable {

    /** Sprite ids in sprites.bin. */
    static final int KART_SPRITE = 0;
    /**
     * Ids are indexes into the per-sprite tables of Actor that load fills from sprites.bin, so
     * they must match that file's order.
     */
    static final int EFFECT_SPRITE = 1;
    static final int PARTS_SPRITE = 2;
    static final int POOL_SPRITE = 3;
    static final int BACKDROP_SPRITE = 4;
    static final int DRIVER_SPRITE = 5;

    /** Segments drawn ahead of the camera. */
    static final int VIEW = 40;
    /** Camera height above the road, and the sideways bend a unit of curvature gives. */
    static final int CAMERA_HEIGHT = 1440;
    /**
     * slope grows by curvature times CURVE each segment, so a steady curvature bends the road more
     * and more the further away it is.
     */
    static final int CURVE = 4;
    /**
     * Wall height in the same world units as projX and projY, scaled by focal over depth like
     * every other size.
     */
    static final int WALL_HEIGHT = 500;

    // Time: 4096 is one second.
    static long pauseTime;
    /**
     * pauseStart and pauseTime hold System.currentTimeMillis values, in milliseconds rather than
     * 4096ths of a second. pauseTime totals every paused span.
     */
    static long pauseStart;
    static boolean paused;
    static boolean disposed;
    /**
     * Guards the sheets and race state between the game thread, paint and the lifecycle calls.
     */
    static final Object lock = new Object();
    static Random rng = new Random();

    /** Palette and cache ring size of the kart sheet; kept across a pause for restore. */
    static int kartPalette;
    /**
     * restore hands both values to kartSheet.prerender, so after a reset the kart is prerendered
     * with the same palette and ring as before.
     */
    static int kartRing;

    /**
     * Exceptions from the constructor are appended here, and paint prints this text in red near
     * the bottom of the screen.
     */
    static String errorText = "";
    static Graphics graphics;

    // Sheets.
    static SpriteSheet sheet;
    static SpriteSheet kartSheet;
    static SpriteSheet pictures;
    static SpriteSheet slotSheet;
    static Image backdrop;
    /**
     * Single-entry id lists; partSprites and kartSprites are not read in this file.
     */
    static int[] partSprites = { PARTS_SPRITE };
    static int[] kartSprites = { KART_SPRITE };
    static int currentKart;

    // Track.
    static int[] trackInfo;
    static short[] trackCurvature;
    static short[] trackHeading;
    static short[] trackMeta;
    static short[] trackEvents;
    static short[] rightObjectX;
    static short[] eventX;
    static short[] leftObjects;
    static short[] leftObjectX;
    static short[] rightObjects;
    static short[][] eventShapes;
    static int[] trackSin = new int[2048];
    /**
     * laneWidth, sectorCount, sectorMask, mapFlag, trackFactor and lapLimit come from the last int
     * list of track.bin, in that order. Only laneWidth and lapLimit are used in this file.
     */
    static int laneWidth;
    static int sectorCount;
    static int sectorMask;
    static int mapFlag;
    static int trackFactor;
    /**
     * A race is lapLimit + 1 laps: step finishes the race once lapCount exceeds lapLimit, and the
     * HUD shows laps out of lapLimit + 1.
     */
    static int lapLimit;

    // Tables.
    static int[][] gearTable;
    static int[][] rankTable;
    static int[][] pickupTable;
    static int[][] pickupTableAlt;
    static int[] itemDelays;
    static int[][] slotIndexes;
    static int[] bonusValues;
    static int[] hopTable;
    static int hopIndex;
    static int[] itemFlags;
    static int[] statCounts;
    static int scoreTarget;
    static int paletteBase;
    /**
     * Four scalars from the sixth list of tables.bin: hopIndex, scoreTarget, paletteBase and
     * noShadow.
     */
    static boolean noShadow;
    /** Kart part levels per character, and the kart templates per character. */
    static int[][] partLevels;
    /**
     * templates rows are laid out as read by makeCar; partLevels[character] is handed to kartSheet
     * in setUp.
     */
    static int[][] templates;

    // Race settings from the application properties.
    static int character;
    static int gameMode;
    /**
     * Each falls back to 0 when the property is missing; see setting.
     */
    static int difficulty;

    // Actors.
    static Actor player;
    /**
     * Number of opponents. The player is separate, so the field holds actorCount + 1 cars, which
     * the HUD uses for its position and finish counts.
     */
    static int actorCount = 5;
    static Actor[] actors;
    static Actor[] actorSprites;
    static Actor[] damageIcons;
    static Actor[] damageIconsB;
    /**
     * Fixed set of 32 item actors made once in setUp. Only the active ones are stepped, collided
     * and drawn.
     */
    static Actor[] pool = new Actor[32];
    static Actor weapon;
    static Actor shotFx;
    static Actor roadFx;
    static Actor hitFx;
    static Actor itemFx;
    static Actor pickupFx;
    static Actor damageFxA;
    static Actor damageFxB;
    static Actor sparkSprite;
    static Actor hudSprite;
    static int[] targetOrder;
    /**
     * Sized to actorCount in setUp.
     */
    static int[] targetScore;

    // Input.
    static int[] inputs = new int[9];
    /**
     * Index 2 is the up/down axis (-1 up, 1 down), 3 left, 4 right, 5 fire, and 7 and 8 come from
     * the number keys 1/7 and 3/9. inputFlags is cleared every step; bit 0x100000 also drops the
     * fire input.
     */
    static int inputFlags;
    /** One bit per key index pressed and not yet taken by keyHit. */
    static int keyHits;
    /**
     * True during the countdown and after the finish; step and finish keep it equal to demo.
     */
    static boolean inputLocked;

    // Race state.
    /** 0 countdown, 1 racing, 2 result. */
    static int phase;
    /**
     * Counts down in 4096ths of a second from 3 * 4096; phase 1 starts when it reaches zero or
     * below.
     */
    static int countdown;
    /** 0 finished the laps, 1 won by knock-out, 2 wrecked. */
    static int result;
    /**
     * Set by endRace. Once set, step ends the race after deathTimer reaches two seconds.
     */
    static boolean decided;
    static boolean demo;
    static int slotCount = 4;
    static boolean[] slotOn = new boolean[4];
    static int[] slotKind = new int[4];
    /**
     * -1 means no slot selected; refreshSlots selects slot 0 as soon as slot 0 holds something.
     */
    static int selectedSlot = -1;
    static boolean slotFull;
    static int rank;
    static int score;
    static int coins;
    static int tally;
    static int actionCount;
    static int counterEv;
    /**
     * dirtyFlags and pauseFlags are zeroed after every paint.
     */
    static int dirtyFlags;
    static int pauseFlags;
    static int turnLimit;
    static int frameTick;
    /**
     * deathTimer adds up the racing time in 4096ths of a second. wreckTimer is lowered in
     * milliseconds once the race is over, and the result text waits until it reaches zero.
     */
    static int deathTimer;
    static int wreckTimer;
    /**
     * eventType, eventTarget and eventSource are read by sendEvent; a target or source below 0
     * names the player, and target 15 means all.
     */
    static int eventMode = -1;
    static int eventType;
    static int eventTarget;
    static int eventSource;
    static String message = "";
    /**
     * Counts down with elapsed; the message shows while it is above zero, and 8192 gives two
     * seconds.
     */
    static int messageTimer;

    // View.
    static int[] projDepth = new int[VIEW];
    /**
     * Per segment d ahead of the camera: depth of its near edge (d * 1024 minus the player's
     * offset), the depth change over the segment in 4096ths, and its x and y relative to the
     * camera. The step arrays hold four times the change to the far edge.
     */
    static int[] projDepthStep = new int[VIEW];
    static int[] projXStep = new int[VIEW];
    static int[] projYStep = new int[VIEW];
    static int[] projX = new int[VIEW];
    static int[] projY = new int[VIEW];
    /** Road centre and height at the start of each segment from the camera's. */
    static int[] lineX = new int[VIEW + 1];
    /**
     * One entry more than VIEW, so segment d's far edge is read from entry d + 1.
     */
    static int[] lineH = new int[VIEW + 1];
    static int focal = 128;
    /**
     * Screen centre is x 120 on a 240 by 320 screen; a point's screen offset is its world offset
     * times focal over depth.
     */
    static int horizonY = 120;
    static int sumX;
    static int sumY;
    static int cameraX;
    static int cameraXOut;
    static int viewX;
    static int viewY;
    /**
     * sumX, sumY and cameraX feed the backdrop scroll in drawRoad; none of these view fields are
     * changed in this file.
     */
    static int viewScroll;

    static final String[] ITEM_NAMES = { "mine", "shield", "", "missile", "repair", "chase", "team shield",
            "ambush", "team repair", "storm", "rocket" };

    /**
     * Any exception from load or setUp is kept as text rather than thrown. The canvas is still
     * made, and paint skips the scene while the backdrop is unbuilt.
     */
    public GameLoop() {
        setFullScreenMode(true);
        try {
            load();
            setUp();
        } catch (Exception e) {
            errorText += e.toString();
        }
    }

    /**
     * Each resource stream is read from start to end in a fixed order and then closed, so the
     * readers below must follow the files' layouts exactly.
     */
    static DataInputStream open(String name) {
        return new DataInputStream(MIDPHelper.b(name.getClass(), name));
    }

    /**
     * Every list starts with a signed 16-bit count, so one list holds at most 32767 entries.
     */
    static short[] readShorts(DataInputStream in) throws IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] a = new byte[in.readShort()];
        in.readFully(a);
        return a;
    }

    static int[] readInts(DataInputStream in) throws IOException {
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /**
     * A table is a count of rows followed by one readInts list per row, so rows may differ in
     * length.
     */
    static int[][] readTable(DataInputStream in) throws IOException {
        int[][] t = new int[in.readShort()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readInts(in);
        }
        return t;
    }

    /**
     * Reads an application property from KART2.instance. A missing instance or property gives
     * value, and a value that is not an integer throws NumberFormatException, which ends up in
     * errorText through the constructor.
     */
    static int setting(String name, int value) {
        String s = KART2.instance == null ? null : KART2.instance.getAppProperty(name);
        return s == null ? value : Integer.parseInt(s.trim());
    }

    /** Reads the sprite tables, the sheets, the track and the tables. */
    static void load() throws IOException {
        // sprites.bin holds n sprites, each with seven lists in this fixed order. The indexes of
        // these arrays are the sprite ids declared above.
        DataInputStream in = open("/sprites.bin");
        int n = in.readShort();
        Actor.bodySprites = new short[n][];
        Actor.bodyParts = new short[n][];
        Actor.bodyFrameStart = new short[n][];
        Actor.animFrames = new byte[n][];
        Actor.animFrameStart = new short[n][];
        Actor.animDelays = new byte[n][];
        Actor.animPartOffsets = new byte[n][];
        for (int i = 0; i < n; i++) {
            Actor.bodySprites[i] = readShorts(in);
            Actor.bodyParts[i] = readShorts(in);
            Actor.bodyFrameStart[i] = readShorts(in);
            Actor.animFrames[i] = readBytes(in);
            Actor.animFrameStart[i] = readShorts(in);
            Actor.animDelays[i] = readBytes(in);
            Actor.animPartOffsets[i] = readBytes(in);
        }
        in.close();

        in = open("/track.bin");
        trackInfo = readInts(in);
        trackCurvature = readShorts(in);
        trackHeading = readShorts(in);
        trackMeta = readShorts(in);
        trackEvents = readShorts(in);
        rightObjectX = readShorts(in);
        eventX = readShorts(in);
        leftObjects = readShorts(in);
        leftObjectX = readShorts(in);
        rightObjects = readShorts(in);
        // A count, then one short list per event shape.
        eventShapes = new short[in.readShort()][];
        for (int i = 0; i < eventShapes.length; i++) {
            eventShapes[i] = readShorts(in);
        }
        // Six scalars packed as one int list; an index past the list's end throws.
        int[] t = readInts(in);
        laneWidth = t[0];
        sectorCount = t[1];
        sectorMask = t[2];
        mapFlag = t[3];
        trackFactor = t[4];
        lapLimit = t[5];
        in.close();
        // 2048 steps cover a full turn, so index 512 is a quarter turn: trackSin[512] = 4096 and
        // trackSin[0] = 0. Indexes must be masked to 0..2047 by the caller.
        for (int i = 0; i < 2048; i++) {
            trackSin[i] = (int) Math.round(Math.sin(i * Math.PI / 1024) * 4096);
        }

        in = open("/tables.bin");
        gearTable = readTable(in);
        rankTable = readTable(in);
        pickupTable = readTable(in);
        pickupTableAlt = readTable(in);
        Actor.statValues = readTable(in);
        slotIndexes = readTable(in);
        // One table whose first six rows are separate lists; row 5 packs four scalars.
        int[][] lists = readTable(in);
        itemDelays = lists[0];
        bonusValues = lists[1];
        hopTable = lists[2];
        itemFlags = lists[3];
        statCounts = lists[4];
        hopIndex = lists[5][0];
        scoreTarget = lists[5][1];
        paletteBase = lists[5][2];
        noShadow = lists[5][3] != 0;
        partLevels = readTable(in);
        templates = readTable(in);
        in.close();

        // Each sheet's flags are set before load, since load is the call that takes them into
        // account.
        sheet = new SpriteSheet();
        sheet.keepRgb = true;
        sheet.load("/main.bin");
        kartSheet = new SpriteSheet();
        kartSheet.paintParts = true;
        kartSheet.load("/kart.bin");
        pictures = new SpriteSheet();
        pictures.keepRgb = true;
        pictures.load("/pictures.bin");
        slotSheet = new SpriteSheet();
        slotSheet.load("/slots.bin");
        // The slot tiles' white pixels take a grey gradient, lightest at the top and bottom edges.
        slotSheet.buildShadow(0xFFF0F0F0, 0x00080808, 1);
    }

    /** A car from its character's template: hit box, gears, speed table, speeds and health. */
    static Actor makeCar(int teamId, int character, int spriteId, SpriteSheet source) {
        // Row layout: 0-11 hit box, 12-15 gear speeds, 16 max speed, 17 acceleration base, 18
        // trailX, 19 health, 20 max health, 21 onward the speed table. A row shorter than 21
        // entries makes the array length negative and throws.
        int[] row = templates[character];
        // The template only carries the stats. The returned car is a separate actor that takes
        // them through copyFrom, and then gets its own health.
        Actor template = new Actor(teamId, 0, -1, -1, null, true);
        template.hitBox = new short[12];
        for (int i = 0; i < 12; i++) {
            template.hitBox[i] = (short) row[i];
        }
        System.arraycopy(row, 12, template.gearSpeeds, 0, 4);
        template.maxSpeed = row[16];
        template.accelBase = row[17];
        template.trailX = row[18];
        template.speedTable = new int[row.length - 21];
        System.arraycopy(row, 21, template.speedTable, 0, template.speedTable.length);
        // A negative spriteId gives a car with no sprite; setUp makes the opponents this way and
        // draws the player's car from kartSheet.
        Actor car = new Actor(teamId, 0, spriteId, spriteId < 0 ? -1 : 4, source, false);
        car.copyFrom(template);
        car.health = row[19];
        car.maxHealth = row[20];
        return car;
    }

    /** Reads the race settings, makes the actors and lines them up. */
    static void setUp() {
        // Settings come first because character picks the player's template, part levels and kart
        // palette.
        character = setting("Kart-Character", 0);
        gameMode = setting("Kart-Mode", 0);
        difficulty = setting("Kart-Difficulty", 0);
        kartPalette = character;
        kartRing = 0;
        kartSheet.partLevels = partLevels[character];

        player = makeCar(1, character, KART_SPRITE, kartSheet);
        actors = new Actor[actorCount];
        actorSprites = new Actor[actorCount];
        damageIcons = new Actor[actorCount];
        damageIconsB = new Actor[actorCount];
        // c runs through the characters and skips the player's one. With character 2 and five
        // opponents they get 0, 1, 3, 4 and 5, so templates needs at least actorCount + 1 rows.
        for (int i = 0, c = 0; i < actorCount; i++, c++) {
            if (c == character) {
                c++;
            }
            actors[i] = makeCar(2, c, -1, sheet);
            actors[i].character = c;
            actors[i].pictureIndex = 2 + c;
            actorSprites[i] = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
            damageIcons[i] = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
            damageIconsB[i] = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        }
        for (int i = 0; i < 32; i++) {
            pool[i] = new Actor(5, 0, POOL_SPRITE, 0, sheet, true);
        }
        weapon = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        shotFx = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        roadFx = new Actor(0, DRIVER_SPRITE, 4, sheet, false);
        hitFx = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        itemFx = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        pickupFx = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        damageFxA = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        damageFxB = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        sparkSprite = new Actor(0, EFFECT_SPRITE, 0, sheet, false);
        hudSprite = new Actor(0, EFFECT_SPRITE, -1, sheet, false);
        targetOrder = new int[actorCount];
        targetScore = new int[actorCount];

        // Puts the player on the start line before the per-race counters in Actor are cleared.
        player.place(0, 0, 0, 0);
        Actor.resetRace();
        Actor.clearPending();
        Actor.resetKillCounts();
        phase = 0;
        countdown = 3 * 4096;
        // demo and inputLocked stay true through the countdown; step clears both when phase
        // becomes 1.
        demo = true;
        inputLocked = true;

        // Prerenders the tiles before the backdrop is built, since blitting below reads the main
        // sheet.
        restore(kartPalette, kartRing);
        // The horizon backdrop: tiles 11 to 16 side by side, made an image once.
        int w = 0;
        for (int i = 11; i <= 16; i++) {
            w += sheet.getTileWidth(i);
        }
        int h = sheet.getTileHeight(11);
        int[] rgb = new int[w * h];
        new Actor(0, BACKDROP_SPRITE, -1, sheet, false).blit(rgb, 0, 0, w, h, 0);
        // Once backdrop is set, paint starts drawing the scene.
        backdrop = Image.createRGBImage(rgb, w, h, true);
    }

    public void run() {
        // Elapsed time is turned into 4096ths of a second and capped at 1024, a quarter second, so
        // a stall moves the race at most that far. Example: a 40 ms frame gives 40 * 4096 / 1000 =
        // 163.
        long last = System.currentTimeMillis();
        while (!disposed) {
            long now = System.currentTimeMillis();
            int elapsed = (int) Math.min((now - last) * 4096 / 1000, 1024);
            // last moves forward even while paused, so the first frame after resume does not see
            // the whole paused span.
            last = now;
            if (!paused) {
                synchronized (lock) {
                    // disposed is checked again under the lock because dispose may have released
                    // everything since the loop condition was tested.
                    if (!disposed) {
                        step(elapsed);
                    }
                }
                repaint();
                // Waits for paint to finish, so step and paint alternate on a steady rhythm.
                serviceRepaints();
            }
            try {
                // Aims for one frame per 40 ms counted from the frame's start, but always sleeps
                // at least 5 ms. A frame that took 32 ms sleeps 8 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops step and repaint in run without stopping the thread; resume adds the paused span to
     * pauseTime.
     */
    static void pause() {
        paused = true;
        pauseStart = System.currentTimeMillis();
    }

    /** Lets go of every key and drops the prerendered tile images. */
    static void reset() {
        // Clears every held key so nothing stays pressed across the pause; the key callbacks write
        // inputs without the lock.
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = 0;
        }
        keyHits = 0;
        synchronized (lock) {
            sheet.clearCache();
            kartSheet.clearCache();
            pictures.clearCache();
            slotSheet.clearCache();
        }
    }

    /** Prerenders the sheets again, the kart sheet with palette kartPalette and ring kartRing. */
    static void restore(int kartPalette, int kartRing) {
        synchronized (lock) {
            sheet.prerender(0, 0);
            kartSheet.prerender(kartPalette, kartRing);
            pictures.prerender(0, 0);
            slotSheet.prerender(0, 0);
        }
    }

    static void resume() {
        pauseTime += System.currentTimeMillis() - pauseStart;
        paused = false;
    }

    /** Ends the loop and releases the sheets and actors. */
    static void dispose() {
        // Sets disposed under the lock so run cannot start another step on released sheets.
        synchronized (lock) {
            disposed = true;
            // player is null when setUp failed before making it; then there are no actors to
            // clear.
            if (player == null) {
                return;
            }
            sheet.release();
            kartSheet.release();
            pictures.release();
            slotSheet.release();
            player.clearData();
            for (int i = 0; i < actorCount; i++) {
                actors[i].clearData();
            }
            for (int i = 0; i < 32; i++) {
                pool[i].clearData();
            }
        }
    }

    /**
     * The order matters. Timers and the countdown come first, then the player's own move and track
     * events, then the opponents. Crash timers follow, then contacts between cars and then items,
     * and last the slots, the rank and the finish check, so all of these see this frame's
     * positions.
     */
    static void step(int elapsed) {
        frameTick++;
        if (turnLimit > 0) {
            turnLimit -= elapsed;
        }
        if (messageTimer > 0) {
            messageTimer -= elapsed;
        }
        if (phase == 0) {
            countdown -= elapsed;
            if (countdown <= 0) {
                phase = 1;
                demo = false;
                inputLocked = false;
                playSound(2048, 1, 0, 4);
            }
        }
        player.update(elapsed);
        // Fire is dropped only when the player's update set flag 0x100000 this frame. All flags
        // are cleared afterwards, so it must be set again every frame it is wanted.
        if ((inputFlags & 0x100000) != 0) {
            inputs[5] = 0;
        }
        inputFlags = 0;
        player.updateTrackEvents();
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateRace(elapsed);
        }
        player.tickCrash(elapsed);
        for (int i = 0; i < actorCount; i++) {
            actors[i].tickCrash(elapsed);
        }
        // Each pair is tested once, with j above i, and every active opponent is also tested
        // against the player.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].active) {
                actors[i].touches(player);
                for (int j = i + 1; j < actorCount; j++) {
                    if (actors[j].active) {
                        actors[i].touches(actors[j]);
                    }
                }
            }
        }
        for (int i = 0; i < 32; i++) {
            Actor item = pool[i];
            if (item.active) {
                // Items are tested against the player and every active opponent, then reset their
                // track state and advance their animation.
                item.collidesWithPlayer();
                for (int j = 0; j < actorCount; j++) {
                    if (actors[j].active) {
                        item.touches(actors[j]);
                    }
                }
                item.resetTrack();
                item.tickAnim();
            }
        }
        refreshSlots();
        // rank counts opponents strictly ahead by position, so 0 is first place, and a tie does
        // not count as ahead.
        rank = 0;
        for (int i = 0; i < actorCount; i++) {
            if (position(actors[i]) > position(player)) {
                rank++;
            }
        }
        if (phase == 1) {
            deathTimer += elapsed;
            // Checks run in priority order: a lap finish with health left wins over a wreck, and a
            // wreck wins over a decided knock-out.
            if (player.lapCount > lapLimit && player.health > 0) {
                finish(0);
            } else if (wreckTimer > 0) {
                finish(2);
            } else if (decided && deathTimer >= 8192) {
                finish(player.health > 0 ? 1 : 2);
            }
        } else if (phase == 2 && wreckTimer > 0) {
            // Converts elapsed from 4096ths of a second to milliseconds: 163 becomes 39.
            wreckTimer -= elapsed * 1000 >> 12;
        }
    }

    /** Absolute position along the track in offset units. */
    static int position(Actor a) {
        // Turns lap, segment and offset into one number, so larger means further along the race.
        // With 200 segments (trackInfo[18]), lap 1, segment 5 and offset 512 it is (205 << 10) +
        // 512 = 210432.
        return ((a.lapCount * trackInfo[18] + a.trackPos) << 10) + a.trackOffset;
    }

    /**
     * how is one of the result codes. Locking input and setting demo makes the cars run on without
     * the player's keys.
     */
    static void finish(int how) {
        result = how;
        phase = 2;
        demo = true;
        inputLocked = true;
        // A wreck plays notes 40 and 36, anything else 60 and 67; playMusic raises both by 30.
        playMusic(how == 2 ? 40 : 60, how == 2 ? 36 : 67);
    }

    /** slotOn follows slotKind; something held and nothing selected selects slot 0. */
    static void refreshSlots() {
        // slotOn is rebuilt from slotKind every step, where kind 0 means empty.
        for (int i = 0; i < slotCount; i++) {
            slotOn[i] = slotKind[i] != 0;
        }
        if (selectedSlot < 0 && slotOn[0]) {
            selectedSlot = 0;
        }
        // Full when the last slot holds something.
        slotFull = slotOn[slotCount - 1];
    }

    /** lo <= r < hi. */
    static int random(int lo, int hi) {
        // hi must be above lo; nextInt throws when hi - lo is zero or less.
        return lo + rng.nextInt(hi - lo);
    }

    /** A value within spread of value. */
    static int rand(int value, int spread) {
        // Both ends are included: rand(10, 2) calls random(8, 13) and gives 8 to 12.
        return random(value - spread, value + spread + 1);
    }

    static void sortTargets(int[] values) {
        java.util.Arrays.sort(values);
    }

    /** An actor was knocked out: decided when the player, or every opponent of the other side, is. */
    static void endRace() {
        // Counts opponents on a different side from the player that still have health.
        int left = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].side != player.side && actors[i].health > 0) {
                left++;
            }
        }
        if (player.health <= 0 || left == 0) {
            decided = true;
        }
    }

    static String name(int slot) {
        // A negative slot names the player; slot 0 is shown as kart 1.
        return slot < 0 ? "you" : "kart " + (slot + 1);
    }

    /** Shows a message for two seconds: 0 finished, 1 item used, 2 hit by, 4 knocked out. */
    static void sendEvent(int mode) {
        // eventType indexes ITEM_NAMES, and eventTarget 15 reads as all. Any other mode, such as
        // 3, returns before the timer is set, so the current message stays.
        switch (mode) {
            case 0:
                message = name(eventTarget) + " finished";
                break;
            case 1:
                message = ITEM_NAMES[eventType] + " on " + (eventTarget == 15 ? "all" : name(eventTarget));
                break;
            case 2:
                message = name(eventTarget) + " hit you with " + ITEM_NAMES[eventType];
                break;
            case 4:
                message = name(eventSource) + " knocked out " + name(eventTarget);
                break;
            default:
                return;
        }
        messageTimer = 8192;
    }

    /**
     * Shows the raw id for two seconds.
     */
    static void triggerEvent(int id) {
        message = "event " + id;
        messageTimer = 8192;
    }

    /**
     * time is in 4096ths of a second: 2048 plays 500 ms. Pitch is 60 plus 12 per octave plus 4 per
     * step, and volume is 20 per level, so level 4 gives 80.
     */
    static void playSound(int time, int octave, int step, int level) {
        tone(60 + octave * 12 + step * 4, time * 1000 >> 12, level * 20);
    }

    static void playSfx(int kind) {
        tone(72 + kind, 150, 60);
    }

    static void playMusic(int firstNote, int secondNote) {
        tone(firstNote + 30, 300, 60);
        tone(secondNote + 30, 300, 60);
    }

    /**
     * Note and volume are capped at the MIDP limits of 127 and 100. Any failure to play is
     * swallowed, so sound can never stop the game loop.
     */
    static void tone(int note, int ms, int volume) {
        try {
            Manager.playTone(Math.min(note, 127), ms, Math.min(volume, 100));
        } catch (Throwable e) {
        }
    }

    protected void keyPressed(int keyCode) {
        keyChanged(keyCode, getGameAction(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        keyChanged(keyCode, getGameAction(keyCode), false);
    }

    /** A key was pressed (down true) or released; action is its game action or 0. */
    void keyChanged(int keyCode, int action, boolean down) {
        // The number-key tests come first, so a number key that also maps to a game action only
        // takes its number-key role.
        int value = down ? 1 : 0;
        if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM7) {
            inputs[7] = value;
        } else if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9) {
            inputs[8] = value;
        } else if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_POUND) {
            // Only a press sets the bit; keyHit clears it when read, so holding the key counts
            // once.
            if (down) {
                keyHits |= 1 << 1;
            }
        } else if (action == Canvas.UP) {
            // Up and down share inputs[2], and releasing either one sets it back to 0.
            inputs[2] = down ? -1 : 0;
        } else if (action == Canvas.DOWN) {
            inputs[2] = value;
        } else if (action == Canvas.LEFT) {
            inputs[3] = value;
        } else if (action == Canvas.RIGHT) {
            inputs[4] = value;
        } else if (action == Canvas.FIRE) {
            inputs[5] = value;
        }
    }

    /** True once for each press of key index key; 1 moves the item selection. */
    static boolean keyHit(int key) {
        // Reads and clears the bit in one call, so two callers in one frame cannot both see the
        // same press.
        boolean hit = (keyHits >> key & 1) != 0;
        keyHits &= ~(1 << key);
        return hit;
    }

    protected void paint(Graphics g) {
        // Holds the lock so step cannot change positions halfway through a frame.
        synchronized (lock) {
            graphics = g;
            g.setClip(0, 0, 240, 320);
            // While the backdrop or the main sheet's tile images are missing, the scene is skipped
            // but any error text is still shown.
            if (backdrop != null && sheet.tileImages != null) {
                buildProjection();
                drawRoad(g);
                drawActors(g);
                drawHud(g);
            }
            if (errorText.length() > 0) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xFF0000);
                g.drawString(errorText, 2, 300, Graphics.TOP | Graphics.LEFT);
            }
            dirtyFlags = 0;
            pauseFlags = 0;
        }
    }

    /** Fills the projection tables for the segments ahead of the camera, one segment behind the player. */
    static void buildProjection() {
        // The camera sits one segment behind the player, wrapping: on segment 0 of 200 it is at
        // segment 199. The player is therefore always at d = 1.
        int segments = trackInfo[18];
        int camera = (player.trackPos + segments - 1) % segments;
        int x = 0;
        int slope = 0;
        int h = 0;
        // The road's centre line and height are summed segment by segment from the camera. With a
        // steady curvature of 2, slope goes -8, -16, -24 and x goes -8, -24, -48.
        for (int d = 0; d <= VIEW; d++) {
            lineX[d] = x;
            lineH[d] = h;
            int s = (camera + d) % segments;
            // Positive curvature bends the road to the left; heading 512 is level.
            slope -= trackCurvature[s] * CURVE;
            // The heading is turned into a sine index masked to 0..2047; heading 0 adds
            // trackSin[512] >> 2 = 1024 of height per segment.
            x += slope;
            h += trackSin[512 - trackHeading[s] & 0x7ff] >> 2;
        }
        // The player is inside segment 1. Its road centre and height are interpolated by its
        // offset out of 1024, so with offset 512 it sits halfway from lineX[1] to lineX[2].
        int po = player.trackOffset;
        int px = lineX[1] + ((lineX[2] - lineX[1]) * po >> 10);
        int ph = lineH[1] + ((lineH[2] - lineH[1]) * po >> 10);
        // Everything is stored relative to the player: x is shifted by the road centre and the
        // player's worldX, and y is shifted to sit CAMERA_HEIGHT below the eye, so the road
        // projects below the horizon.
        for (int d = 0; d < VIEW; d++) {
            projDepth[d] = (d << 10) - po;
            projDepthStep[d] = 4096;
            projXStep[d] = (lineX[d + 1] - lineX[d]) << 2;
            projX[d] = lineX[d] - px - player.worldX;
            projYStep[d] = (lineH[d + 1] - lineH[d]) << 2;
            projY[d] = lineH[d] - ph - CAMERA_HEIGHT;
        }
    }

    /**
     * Fills the trapezoid whose edge at y1 runs from x1 to x2 and whose edge at y2 runs from x3 to
     * x4, as two triangles that share the x1 to x4 diagonal.
     */
    static void quad(Graphics g, int x1, int x2, int y1, int x3, int x4, int y2) {
        g.fillTriangle(x1, y1, x2, y1, x4, y2);
        g.fillTriangle(x1, y1, x4, y2, x3, y2);
    }

    static void drawRoad(Graphics g) {
        // Sky, then the backdrop, then grass below the backdrop. The road segments are painted
        // over these, far to near, so nearer segments cover farther ones.
        g.setColor(0x6FA8DC);
        g.fillRect(0, 0, 240, horizonY);
        int bw = backdrop.getWidth();
        int bh = backdrop.getHeight();
        // The double modulo keeps the result in -bw..-1 even for a negative scroll, and the image
        // is drawn a second time bw further right. With bw 300 and a scroll of -50 it gives -50.
        int bx = ((sumX * 2 - cameraX) % bw + bw) % bw - bw;
        // The backdrop moves with sumY against the player's progress, but never more than 20
        // pixels above or below its resting place on the horizon.
        int by = horizonY - bh + Math.max(-20, Math.min(20, (sumY - 512 * position(player) / 1024) >> 6));
        g.drawRegion(backdrop, 0, 0, bw, bh, Sprite.TRANS_NONE, bx, by, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backdrop, 0, 0, bw, bh, Sprite.TRANS_NONE, bx + bw, by, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x3C8D2F);
        g.fillRect(0, by + bh, 240, 320 - by - bh);
        int segments = trackInfo[18];
        int camera = (player.trackPos + segments - 1) % segments;
        int half = trackInfo[8];
        for (int d = VIEW - 1; d >= 0; d--) {
            // Near edge of segment d, then its far edge at d + 1 from the tables of the next one.
            int zn = Math.max(projDepth[d], 64);
            // The near depth is held at least 64 because segment 0 starts behind the eye, at depth
            // minus the offset, which would otherwise divide by zero or flip sign. The last
            // segment has no next entry, so its far edge is one segment further.
            int zf = d + 1 < VIEW ? projDepth[d + 1] : projDepth[d] + 1024;
            int xn = projX[d] * focal / zn + 120;
            int yn = horizonY - projY[d] * focal / zn;
            // Adding a quarter of the stored step gives back the far edge's x and y. A point is
            // scaled by focal over depth about screen centre 120 and the horizon.
            int xf = (projX[d] + (projXStep[d] >> 2)) * focal / zf + 120;
            int yf = horizonY - (projY[d] + (projYStep[d] >> 2)) * focal / zf;
            // A segment whose far edge is not above its near edge on screen is hidden behind a
            // crest, so it is skipped.
            if (yf >= yn) {
                continue;
            }
            int s = (camera + d) % segments;
            // Stripes change every three segments: segments 0 to 2 are light and 3 to 5 dark. They
            // are counted from the camera's segment, so they move with the track.
            boolean light = ((camera + d) / 3 & 1) == 0;
            // half is the road's half width from trackInfo[8]; the kerb band reaches 9/8 of it,
            // and the grey road is drawn over its inner part.
            int wn = half * focal / zn;
            int wf = half * focal / zf;
            g.setColor(light ? 0x4CA03C : 0x3C8D2F);
            g.fillRect(0, yf, 240, yn - yf);
            g.setColor(light ? 0xE0E0E0 : 0xC03030);
            quad(g, xn - wn * 9 / 8, xn + wn * 9 / 8, yn, xf - wf * 9 / 8, xf + wf * 9 / 8, yf);
            g.setColor(light ? 0x707070 : 0x686868);
            quad(g, xn - wn, xn + wn, yn, xf - wf, xf + wf, yf);
            int meta = trackMeta[s];
            // Meta bits 2-3 and 4-5 give how many lanes wide the orange strip on each edge is. For
            // meta 22, bit 1 is set and each side gets a one-lane strip.
            int left = (meta >> 2 & 3) * laneWidth;
            int right = (meta >> 4 & 3) * laneWidth;
            g.setColor(0xE08020);
            if (left > 0) {
                quad(g, xn - wn, xn - wn + left * focal / zn, yn, xf - wf, xf - wf + left * focal / zf, yf);
            }
            if (right > 0) {
                quad(g, xn + wn - right * focal / zn, xn + wn, yn, xf + wf - right * focal / zf, xf + wf, yf);
            }
            int hn = WALL_HEIGHT * focal / zn;
            int hf = WALL_HEIGHT * focal / zf;
            g.setColor(light ? 0x909090 : 0x808080);
            // Walls: bit 0 on the left edge, bit 1 on the right.
            for (int side = -1; side <= 1; side += 2) {
                // side -1 checks bit 0 and draws at the left kerb's outer edge, side 1 checks bit
                // 1 and draws at the right one.
                if ((meta & (side < 0 ? 1 : 2)) != 0) {
                    int xa = xn + side * wn * 9 / 8;
                    int xb = xf + side * wf * 9 / 8;
                    g.fillTriangle(xa, yn, xa, yn - hn, xb, yf - hf);
                    g.fillTriangle(xa, yn, xb, yf - hf, xb, yf);
                }
            }
        }
    }

    /** Projects a in view; false when it is out of view. The height above the road lifts it. */
    static boolean inView(Actor a) {
        // d counts segments from the camera, one behind the player, so the player is always at d =
        // 1 and anything behind the camera is dropped. Example: an item two segments ahead of the
        // player is at d = 3.
        int segments = trackInfo[18];
        int d = (a.lapCount * segments + a.trackPos) - (player.lapCount * segments + player.trackPos) + 1;
        if (d < 0 || d >= VIEW || !a.project(d)) {
            return false;
        }
        // The lift is airHeight scaled by focal over the actor's own depth, its segment's near
        // depth plus its offset, so the same height lifts a far actor fewer pixels.
        a.screenY -= a.airHeight * focal / (projDepth[d] + (projDepthStep[d] * a.trackOffset >> 12));
        return true;
    }

    static void drawActors(Graphics g) {
        // Far to near: opponents and items by their distance ahead, then the player.
        Actor[] list = new Actor[actorCount + 32];
        // Crashed opponents are drawn even when not active. Only pool items that are active are
        // drawn.
        int n = 0;
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].active || actors[i].crashed) && inView(actors[i])) {
                list[n++] = actors[i];
            }
        }
        for (int i = 0; i < 32; i++) {
            if (pool[i].active && inView(pool[i])) {
                list[n++] = pool[i];
            }
        }
        // A selection sort by position: each pass swaps the farthest remaining actor into place
        // and draws it at once, so nearer actors paint over farther ones.
        for (int i = 0; i < n; i++) {
            int far = i;
            for (int j = i + 1; j < n; j++) {
                if (position(list[j]) > position(list[far])) {
                    far = j;
                }
            }
            Actor a = list[far];
            list[far] = list[i];
            list[i] = a;
            g.setClip(0, 0, 240, 320);
            a.render(g);
        }
        // The player is always drawn last, over the others, no matter who is ahead.
        if (inView(player)) {
            g.setClip(0, 0, 240, 320);
            player.render(g);
        }
        g.setClip(0, 0, 240, 320);
        if (Actor.trailAnim >= 0) {
            // The dust trail: animation trailAnim at trailTimer, eight steps a second.
            int start = Actor.animFrameStart[EFFECT_SPRITE][Actor.trailAnim];
            // The animation's frames run up to where the next animation starts. trailTimer >> 9
            // advances once every 512 units, eight times a second, and wraps over the frame count.
            int steps = Actor.animFrameStart[EFFECT_SPRITE][Actor.trailAnim + 1] - start;
            int frame = Actor.animFrames[EFFECT_SPRITE][start + (Actor.trailTimer >> 9) % steps] & 0xff;
            sparkSprite.drawAt(g, player.screenX, player.screenY, frame);
        }
        // The item effect is drawn 30 pixels above the player's screen point and advances one step
        // each frame until its animation ends.
        if (!itemFx.animFinished) {
            drawActor(itemFx, player.screenX, player.screenY - 30, true);
        }
    }

    /**
     * Draws with the Graphics kept from the current paint, so it only works inside paint.
     */
    static void drawActor(Actor a, int x, int y, boolean advance) {
        a.setPos(x, y);
        a.drawParts(graphics, true);
        if (advance) {
            a.tickAnim();
        }
    }

    /**
     * Draws picture index at the size of scale (4096 full size), bottom centre at x, y; flip 1
     * mirrors it, and a tint makes it see-through for a flash.
     */
    static void drawSprite(int index, int scale, int x, int y, int flip, int tint) {
        // A tile with no RGB data, or a scale small enough to shrink it below one pixel, draws
        // nothing.
        int[] rgb = pictures.tileRgb[index];
        int w = pictures.getTileWidth(index);
        int h = pictures.getTileHeight(index);
        int sw = w * scale >> 12;
        int sh = h * scale >> 12;
        if (rgb == null || sw < 1 || sh < 1) {
            return;
        }
        int[] out = new int[sw * sh];
        for (int r = 0; r < sh; r++) {
            for (int c = 0; c < sw; c++) {
                // Each output pixel takes the nearest source pixel: a 40-pixel-wide picture at
                // scale 2048 becomes 20 wide, and column c reads source column 2c. With flip 1 the
                // columns are read right to left.
                int v = rgb[r * h / sh * w + (flip == 1 ? sw - 1 - c : c) * w / sw];
                // Adding 0x7F000000 to a pixel with alpha 0xFF carries out of the int and leaves
                // alpha 0x7E, about half see-through. Pixels equal to 0 stay as they are.
                out[r * sw + c] = tint != 0 && v != 0 ? v + 0x7F000000 : v;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRegion(Image.createRGBImage(out, sw, sh, true), 0, 0, sw, sh, Sprite.TRANS_NONE, x - sw / 2, y - sh,
                Graphics.TOP | Graphics.LEFT);
    }

    /** The digits of value from x rightwards, frame firstFrame + digit each. */
    static void drawNumber(Actor source, int x, int y, int spacing, int value, int firstFrame) {
        // Only the magnitude is drawn; a negative value loses its sign.
        String digits = String.valueOf(Math.abs(value));
        for (int i = 0; i < digits.length(); i++) {
            source.drawAt(graphics, x + i * spacing, y, firstFrame + digits.charAt(i) - '0');
        }
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Health.
        g.setColor(0x202020);
        // The bar is 60 pixels at full health: 30 out of 120 fills 15. Negative health shows as
        // empty.
        g.fillRect(4, 4, 62, 8);
        g.setColor(0xE03030);
        g.fillRect(5, 5, Math.max(0, player.health) * 60 / player.maxHealth, 6);
        // Boost meter: score, and the boost time left.
        g.setColor(0x202020);
        // The score bar is full from 2048 up. The yellow line under it is full at a boostLeft of
        // 14336, which is 3.5 seconds in the 4096 units.
        g.fillRect(4, 14, 62, 6);
        g.setColor(0x30A0E0);
        g.fillRect(5, 15, Math.min(score, 2048) * 60 / 2048, 4);
        g.setColor(0xF0D020);
        g.fillRect(5, 21, Actor.boostLeft * 60 / 14336, 2);
        // Item slots.
        for (int i = 0; i < slotCount; i++) {
            // Slots are 16 pixels apart from x 176, and the selected one uses frame 1. Item kinds
            // start at 8, so kind 8 shows frame 2.
            int x = 176 + i * 16;
            slotSheet.draw(g, i == selectedSlot ? 1 : 0, x, 4, 0);
            if (slotOn[i]) {
                slotSheet.draw(g, 2 + slotKind[i] - 8, x + 2, 6, 0);
            }
        }
        if (!pickupFx.animFinished) {
            drawActor(pickupFx, 183, 11, true);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        // Lap numbers count from 1 and stop at the last lap, so the extra lapCount that ends the
        // race is not shown.
        g.drawString("LAP " + Math.min(player.lapCount + 1, lapLimit + 1) + "/" + (lapLimit + 1), 72, 2,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("POS " + (rank + 1) + "/" + (actorCount + 1), 72, 16, Graphics.TOP | Graphics.LEFT);
        g.drawString("COINS " + coins, 4, 26, Graphics.TOP | Graphics.LEFT);
        // The gear is shown only while turnLimit is counting down.
        g.drawString(turnLimit > 0 ? "GEAR " + player.driveMode : "", 176, 22, Graphics.TOP | Graphics.LEFT);
        // Speed.
        for (int i = 1; i <= Actor.speedIndex; i++) {
            // One bar per speed step, each 2 pixels taller than the last; steps above 4 are
            // yellow.
            g.setColor(i > 4 ? 0xF0D020 : 0x40E040);
            g.fillRect(4 + i * 8, 306 - i * 2, 6, 4 + i * 2);
        }
        g.setColor(0xFFFFFF);
        if (messageTimer > 0) {
            g.drawString(message, 120, 44, Graphics.TOP | Graphics.HCENTER);
        }
        if (phase == 0) {
            // Rounds the countdown up to whole seconds: 12288 shows 3, 8193 shows 3 and 4096 shows
            // 1.
            g.drawString(String.valueOf((countdown + 4095) >> 12), 120, 140, Graphics.TOP | Graphics.HCENTER);
        } else if (phase == 2 && wreckTimer <= 0) {
            // The result screen appears only once wreckTimer has run out; the position comes from
            // rank, which counts opponents ahead.
            g.drawString(result == 2 ? "WRECKED" : result == 1 ? "KNOCK-OUT WIN" : "FINISHED " + (rank + 1) + " OF "
                    + (actorCount + 1), 120, 120, Graphics.TOP | Graphics.HCENTER);
            g.drawString("COINS " + coins + "  HITS " + tally, 120, 140, Graphics.TOP | Graphics.HCENTER);
            g.drawString("ITEMS " + actionCount + "/" + counterEv + "  BONUS " + statCounts[13], 120, 156,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
