/*
 * Simulates and draws the moving things of a kart race: the player kart (teamId 1), opponents
 * (teamId 2), pickups and obstacles (teamId 5) and plain animated sprites, which share static
 * sprite tables and GameLoop globals. A racer's place is a lap, a segment and a 0..1023 offset
 * along the track, plus a lateral worldX. update steers the player from GameLoop.inputs, and
 * updateRace steers opponents through updateAi. Both end in move, which integrates speed,
 * steering, curve pull and jumps and walks segments with advanceTrack. touches and
 * updateTrackEvents react to contacts and track events, project turns position into screenX,
 * screenY and sizeScale, and render draws by teamId.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instances also serve as drawing helpers: GameLoop keeps effect actors such as weapon, shotFx,
 * roadFx and the damage icons, which are only given animations with setAnim and then drawn.
 */
public final class Actor {
   /**
    * Per-spriteId module table with four shorts per module. readHitBox reads width and height at
    * entry + 2 and + 3, and the palette drawing paths read the source position from the first two.
    */
   static short[][] bodySprites;
   /**
    * Per-spriteId part table with four shorts per part: module index, y offset, x offset and
    * transform bits (1 mirrors x, 2 mirrors y, 4 swaps width and height).
    */
   static short[][] bodyParts;
   /**
    * Per-spriteId start indexes into bodyParts. Frame f owns the entries from [f] up to [f + 1],
    * so the table needs one more entry than there are frames, and a frame holds (end - start) / 4
    * parts.
    */
   static short[][] bodyFrameStart;
   /**
    * Body frame for each animation step, read as unsigned. The range of steps that belongs to each
    * animation comes from animFrameStart.
    */
   static byte[][] animFrames;
   /**
    * Per-spriteId start indexes into the step tables. Animation a covers steps [a] to [a + 1] - 1,
    * so frameLength(a) is the difference, and drawAnimPart measures an animation's start from
    * entry 0.
    */
   static short[][] animFrameStart;
   /**
    * Ticks each step stays on screen, read as unsigned. When a step with delay 0 is loaded,
    * advanceAnim turns looping off, so the animation stops at its end.
    */
   static byte[][] animDelays;
   /**
    * Two signed bytes per animation step, x then y, which are copied into offsetX and offsetY.
    */
   static byte[][] animPartOffsets;
   /**
    * Added to the player kart's y in drawKart.
    */
   static int jitterY; // 上下抖动偏移
   /**
    * Time left before the next jitterY reroll in tickJitter. place sets it to 1228 for the player.
    */
   static int jitterCountdown;
   /**
    * update subtracts elapsed from it while it is positive.
    */
   static int cooldownTimer;
   /**
    * Set only in the player's move: half of the velocity above 261688, rounded up, so 300000 gives
    * 19156. move subtracts it from the speed used for forward travel and curve pull.
    */
   static int excessSpeed;
   /**
    * Position in the player's speedTable. update walks it up while velocity exceeds
    * speedTable[speedIndex] and down while velocity is below speedTable[speedIndex - 1], one step
    * at a time, and the downward walk stops at 1.
    */
   static int speedIndex;
   /**
    * The single pending spark effect shown by drawPending. Kind -1 means none. The timer counts up
    * by elapsed toward the limit, repeat restarts the effect instead of clearing it, and in
    * addPending a lower priority number wins.
    */
   static int pendingKind;
   static int pendingTimer;
   static int pendingLimit;
   static boolean pendingRepeat;
   static int pendingPriority;
   /**
    * Trail animation chosen by update when the kart reaches turnAngle ±2 on the ground (11 for
    * negative, 13 for positive). -1 means none, and trailTimer counts elapsed while one is set.
    */
   static int trailAnim;
   static int trailTimer;
   /**
    * Per-slot stats. copyStatBase copies column 1 into column 0. Column 2 indexes rankTable and
    * feeds the AI speed offsets and chooseTarget, and a dying teamId 2 actor has column 2 set to
    * 0.
    */
   static int[][] statValues;
   /**
    * Curve pull from the last move that had curvePull on. crashInto and touches add it when they
    * check lateralSpeed, and a slipping player subtracts it again in move.
    */
   static int lastPull;
   /**
    * Copied from update's steer value just before move. applySteer uses only its sign.
    */
   static int steerInput;
   /**
    * Phase counters that run down through 4095..0 and wrap. wheelPhase turns above velocity
    * 227555, and spinPhase turns while the player's lane bit in sectorMask is clear.
    */
   static int spinPhase;
   static int wheelPhase;
   /**
    * Remaining boost time. setDriveMode sets 14336, and update subtracts elapsed outside a chase.
    * A hard crash, a change to gear 0 or the end of a chase sets it to 0.
    */
   static int boostLeft;
   /**
    * Player drift state. The drift inputs set it once sideSlideTarget is below -119 or above 118,
    * and slipStart records the absolute segment count lap * segments + trackPos at that moment.
    * update clears it after more than 7 segments or in driveMode 0.
    */
   static boolean slipping = false;
   static int slipStart = 0;
   static int shieldDuration = 40; // 护盾持续时间
   /**
    * One counter per slot, zeroed by resetKillCounts.
    */
   static int[] killCounts = new int[10];
   /**
    * Right shift applied to the base damage of 20 in item hits, so a value of 1 makes it 10.
    */
   static int damageShift = 0;
   /**
    * Slot drawn with the selection icon by drawSelection, -1 for none. updateTargetState sets it
    * from pickTarget while item 10 or 3 is selected.
    */
   static int targetIndex = -1;
   /**
    * Per-slot flag, where 1 draws the selection icon. updateTargetState sets it for actors within
    * 1000 of the player while character 2 has item 7 selected.
    */
   static int[] engaged = { -1, -1, -1, -1, -1 };
   /**
    * Progress of coin pickup popups. A zero entry is free, touches starts one at 1, and
    * drawDamagePopups advances each by 8 per draw and frees it above 60.
    */
   static int[] damagePopups = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * Current animation index. setAnimFrame sets it, and the drawing code compares it to choose
    * which effects to show.
    */
   public int animState;
   /**
    * Step number within animState, advanced by advanceAnim. drawAnimPart adds it to the picture
    * index.
    */
   int partIndex;
   /**
    * Draw offset of the current animation step, added to the x and y of every part.
    */
   byte offsetX;
   byte offsetY;
   public short posX;
   public short posY; // 车的屏幕位置
   /**
    * Select the drawing source: usesImage draws tiles from imageSource, usesPalette cuts regions
    * from paletteSource, and with neither set nothing is drawn. Both constructors choose
    * imageSource through setSheet.
    */
   boolean usesImage;
   boolean usesPalette;
   SpriteSheet imageSource;
   Image paletteSource; // 图片来源
   boolean active; // 活跃状态
   /**
    * Index into GameLoop.actors. place sets it to -1, or 2 for the player, and resetRace then
    * writes the real index.
    */
   int slotIndex;
   /**
    * Twelve collision shorts. [0] and [1] divide lateral acceleration and decay in move and must
    * be nonzero. [6 + turnAngle] and [6 - turnAngle] are the left and right extents, [9] is the
    * length along the track, and [10] or [11] is passed to drawUnit while turning.
    */
   short[] hitBox;
   /**
    * Acceleration as a 12-bit fraction per full step, clamped to 0..4096 in move.
    */
   int accelBase;
   /**
    * Speed lost per full step in move while targetVelocity is 0.
    */
   int maxSpeed;
   /**
    * Ascending velocity thresholds that speedIndex walks through in update.
    */
   int[] speedTable;
   /**
    * Gear index into gearSpeeds, 0 to 3. Gears 2 and 3 are reached only through setDriveMode once
    * score reaches 1024, and update drops back to 1 when boost runs out.
    */
   int driveMode;
   /**
    * Forward speed. Each move advances (speed * step >> 12) / 40 offset units.
    */
   int velocity;
   int targetVelocity;
   /**
    * Velocity change made by the acceleration part of the last move, before the fixed addition of
    * 2000 per full step. update compares velocity with velocity - velocityDelta to spot changes
    * that need a redraw.
    */
   int velocityDelta;
   public int flipFlags; // 翻转控制
   /**
    * True only for the move in which airHeight reached 0 or below.
    */
   boolean landed;
   /**
    * Set by updateSideBounds: 0 inside the road, 1 when one side of the car crosses a limit, 2
    * when the whole car is past it. edgeSide records which limit was crossed (1 left, 2 right).
    */
   int edgeHit;
   int edgeSide;
   /**
    * While set, move skips the velocity and lateral updates and touches reports no contact.
    * crashInto sets it, and place or tickCrash clears it.
    */
   boolean dead;
   /**
    * Crash countdown: 12288 after a hard crash and 1638 after a bump. tickCrash counts it down,
    * and drawCrash picks its pictures from it.
    */
   int crashBurst;
   boolean crashed;
   /**
    * Offset units moved along the track by the last move.
    */
   int forwardStep;
   /**
    * Steering drift target and its smoothed value, both kept within ±190. Without input,
    * applySteer moves sideSlide halfway to the target on each call.
    */
   int sideSlideTarget;
   int sideSlide;
   /**
    * For karts this is the steering magnitude used by update and the unit for the turn and lean
    * thresholds. For spawned objects it holds the spawning segment, later replaced by the gap to
    * whatever touched them.
    */
   int trailX;
   /**
    * Lateral velocity, kept within ±2500 while steering in move.
    */
   int lateralSpeed;
   /**
    * Lean from -2 to 2, picked from lateralSpeed. It also indexes the hitBox extents.
    */
   int turnAngle;
   /**
    * steerLevel and turnAngle as they were at the start of the step. update's threshold chains use
    * them as hysteresis.
    */
   int steerLevelPrev;
   int prevTurn;
   /**
    * Segment index, from 0 to trackInfo[18] - 1.
    */
   int trackPos;
   int prevTrackPos;
   int worldX;
   int prevX;
   /**
    * Offset within the segment. advanceTrack keeps it in 0..1023.
    */
   int trackOffset;
   int prevOffset;
   /**
    * Height above the track, where 0 means on the ground. Spawned objects start at 100.
    */
   int airHeight;
   int peakAir;
   int lapCount;
   int prevLap;
   /**
    * Screen position set by project and read by render.
    */
   int screenX;
   int screenY;
   int sizeScale;
   /**
    * Heading of the segment reached by the last move. On objects, touches stores the collider's
    * lateral offset here.
    */
   int prevDistance;
   /**
    * Object kind for teamId 5 actors, which chooses the effect in touches. Roadside objects use
    * -1, and place sets 0.
    */
   int spawnTag;
   int verticalSpeed; // 向上速度
   int edgeSpare;
   int edgeSpare2;
   /**
    * Segment where a finished opponent stops. It stays 0 until updateRace picks one at random.
    */
   int stopSegment;
   /**
    * Body frame of the current animation step, with animOffset as the ticks left on it.
    */
   int frameIndex;
   int animOffset;
   /**
    * With loopAnim false, advanceAnim stops at the last step and sets animFinished. With loopDone
    * also true, that stop turns looping back on for the next animation.
    */
   public boolean loopAnim = true;
   public boolean loopDone = true;
   public boolean animFinished = false;
   public int stateCode = 0;
   /**
    * -1 means none. Otherwise it holds the item kind started by setAction, until its effect
    * animation finishes.
    */
   int action = -1; // 一次性动作
   /**
    * Lean level from 0 to 9 chosen in update. drawUnit switches the player's animation only when
    * this differs from shownSteerLevel. place uses 9, and setAction sets 10 while a player item
    * runs.
    */
   int steerLevel = 4; // 尾部状态
   int shownSteerLevel = 3;
   int prevTurnAngle = 0;
   int steerRate = 0; // 转向速度
   /**
    * Picked each step by updateAi, and turned into steerRate or speedOffset by applyAiSteer.
    */
   int aiMode = 0;
   /**
    * Added to the rank speed before the << 11 in updateRace. The value -70 belongs to a state 3
    * stun.
    */
   int speedOffset = 0;
   /**
    * Team. pickTarget avoids actors on the same side outside gameMode 5, and resetRace puts
    * alternate slots on side 1.
    */
   int side = 0;
   int character = 0;
   /**
    * 0 is none. 1 is a timed effect after item 9 that tickBoost turns into damage, and 2 is set
    * while the player chases. boostTime counts down in tickBoost.
    */
   int boostPhase = 0;
   int boostTime = 0;
   /**
    * Slot the player is chasing. chaseEnded marks that the chase reached it.
    */
   int chaseSlot = 0;
   boolean chaseEnded = false;
   /**
    * Stun kind, which is also its length in seconds. 2 blocks steering, 3 slows the actor down, 4
    * speeds up an opponent, 5 swaps the player's left and right inputs, and 7 comes from object 8.
    */
   int stunState = 0; // 晕眩
   long stunStart = 0L;
   /**
    * Held item kind, -1 for none. For the player it is set from the selected slot when firing.
    */
   int pickupKind = -1;
   /**
    * In this file it is reduced only by absorbed damage, not by time. drawEffects shows the shield
    * while it is positive.
    */
   int shieldTimer = 0; // 护盾
   int shieldValue = 0; // 护盾样式
   /**
    * Overrides applied after updateAi in updateRace. fleeing steers away from the player until the
    * wall at ±1100, chasing steers to within 366 of the player, and heldBack slows the actor.
    * update clears chasing and heldBack when an action ends.
    */
   boolean fleeing = false;
   boolean chasing = false;
   boolean heldBack = false;
   int hitTimer = 0;
   int hitCount = 0;
   int minHealth = -1;
   /**
    * Set when damage is queued. collideDamage applies pendingDamage once the hit animations finish
    * or the actor is far from the player.
    */
   boolean hitPending = false;
   /**
    * Toggled by hop. It is true while accelBase holds the value set on the first hop call.
    */
   boolean hopping = false;
   /**
    * targetSlot is the item target from pickTarget, where -1 means the player. lastTarget is the
    * result of chooseTarget.
    */
   int targetSlot = 0;
   int lastTarget = 0;
   /**
    * Damage queued by applyHit and applied in collideDamage. damageStep is the last amount passed
    * to applyDamage and is the number drawn on screen.
    */
   int pendingDamage = 0;
   int damageStep = 0;
   /**
    * Ram shake state run by tickRamCooldown. rammingTimer counts, ramPower is the current lift,
    * ramLimit is the timer value at which the shake builds, ramLatch allows one start per hit and
    * stallCount counts the shake steps.
    */
   int rammingTimer = 0;
   int ramPower = 5;
   int ramLimit = 50;
   boolean ramLatch = false;
   int stallCount = 0;
   boolean ramming = false;
   /**
    * Progress of floating damage numbers. A zero entry is free, and drawDamageNumbers advances
    * each one until it passes 90.
    */
   int[] damageList = { 0, 0, 0, 0, 0, 0 };
   /**
    * Picture passed to drawSprite when drawing an opponent.
    */
   int pictureIndex = 0;
   /**
    * When set, every part draws with clipRect as the clip instead of the part's own box.
    */
   boolean clipEnabled = false; // 裁剪
   int[] clipRect = new int[4]; // 裁剪
   /**
    * Starts at 200. applyDamage keeps it within 0..maxHealth, and maxHealth must be nonzero before
    * drawHealth divides by it.
    */
   int health = 200;
   int lastDamageAmount = 0;
   /**
    * damageFlash is set to 4 on damage, and blinkTimer to 10 on any health change. Odd blinkTimer
    * values draw the opponent with effect -65536.
    */
   int damageFlash = 0;
   int blinkTimer = 0;
   int maxHealth = 0;
   int rivalSlot = 0;
   /**
    * Lap, segment and offset packed by packTrack.
    */
   int packedPos = 0;
   /**
    * Spawned objects use spawnType 1, which project sizes at 1200 instead of 700.
    */
   int pickupHoldCount = 0;
   int spawnType = 0;
   int teamId; // 车队ID
   /**
    * Target speed for each driveMode, four entries. It is allocated only when teamId is above 0.
    */
   int[] gearSpeeds;
   /**
    * Index into the static sprite tables. With -1 the animation lookups are skipped.
    */
   int spriteId;

   public Actor() {
   }

   /**
    * Builds a team actor. teamId goes through a byte cast, any positive team gets the four
    * gearSpeeds that place and update read, and a negative anim leaves the animation unset.
    */
   public Actor(int team, int paramInt2, int sprite, int anim, SpriteSheet sheet,
         boolean loop) {
      this.teamId = (byte) team;
      if (team > 0)
         this.gearSpeeds = new int[4];
      this.spriteId = sprite;
      if (anim >= 0)
         setAnim(anim);
      this.loopAnim = loop;
      setSheet(sheet);
   }

   /**
    * Builds a plain sprite with teamId -1, so render draws it through drawParts. It has no
    * gearSpeeds, so place would fail on it.
    */
   public Actor(int paramInt1, int sprite, int anim, SpriteSheet sheet,
         boolean loop) {
      this.teamId = -1;
      this.spriteId = sprite;
      if (anim >= 0)
         setAnim(anim);
      this.loopAnim = loop;
      setSheet(sheet);
   }

   /**
    * Turns aiMode into steerRate or speedOffset; updateRace adds speedOffset to the target speed.
    */
   private void applyAiSteer() {
      switch (this.aiMode) {
         case 1:
            // Mode 1 steers toward the player on side 1, or toward the rival slot otherwise, with
            // ±4061 as the lateral target. When level with the target it stops steering.
            if (this.worldX < (this.side == 1 ? GameLoop.player.worldX : GameLoop.actors[this.rivalSlot].worldX)) {
               this.steerRate = 4061;
               break;
            }
            if (this.worldX > (this.side == 1 ? GameLoop.player.worldX : GameLoop.actors[this.rivalSlot].worldX)) {
               this.steerRate = -4061;
               break;
            }
            this.steerRate = 0;
            break;
         // Mode 2 steers away from the player. When level, steerRate keeps its previous value.
         case 2:
            if (this.worldX < GameLoop.player.worldX) {
               this.steerRate = -4061;
               break;
            }
            if (this.worldX > GameLoop.player.worldX) {
               this.steerRate = 4061;
            }
            break;
         // Mode 3 drops speedOffset to 0 unless a stun owns it (-70, or stunState 4), and stops
         // steering.
         case 3:
            if (this.speedOffset != -70 && this.stunState != 4) {
               this.speedOffset = 0;
            }
            this.steerRate = 0;
            break;
         // Modes 4 and 5 change speed by rank. With a stat column 2 value of 1, mode 4 gives (4 -
         // 1) * 2 + 25 = 31, and mode 5 gives -10 - 6 = -16, or 0 in gameMode 5.
         case 4:
            if (GameLoop.gameMode == 5) {
               this.speedOffset = (4 - statValues[this.slotIndex][2]) * 2 + 25;
               break;
            }
            this.speedOffset = (4 - statValues[this.slotIndex][2]) * 2 + 25;
            break;
         case 5:
            this.speedOffset = -10 - (4 - statValues[this.slotIndex][2]) * 2;
            if (GameLoop.gameMode == 5) {
               this.speedOffset = 0;
            }
            break;
         // Mode 6 gives 50 outside gameMode 5. Inside it, difficulty 4 gives 4 / 2 * 5 + 25 = 35
         // and difficulty below 2 gives 30, while itemFlags[23] set uses (difficulty + 6) / 2 * 5
         // + 25 instead.
         case 6:
            if (GameLoop.gameMode == 5) {
               if (GameLoop.itemFlags[23] == 1) {
                  this.speedOffset = (GameLoop.difficulty + 6) / 2 * 5 + 25;
                  break;
               }
               this.speedOffset = GameLoop.difficulty / 2 * 5 + 25;
               if (GameLoop.difficulty < 2) {
                  this.speedOffset = 30;
               }
               break;
            }
            this.speedOffset = 50;
            break;
         default:
            break;
      }
   }

   /**
    * Resets column 0 of this slot's stats to column 1.
    */
   private void copyStatBase() {
      statValues[this.slotIndex][0] = statValues[this.slotIndex][1];
   }

   // 只比较圈数的正负，再加上路段和偏移的差
   private static int trackDistance(int lap, int segment, int offset, int otherLap, int otherSegment,
         int otherOffset) {
      // With 200 segments, lap 1 segment 3 offset 100 against lap 0 segment 198 offset 900 gives
      // ((200 + 3 - 198) << 10) + 100 - 900 = 4320. The result is positive when the first position
      // is ahead.
      return ((lap - otherLap > 0 ? 1 : lap - otherLap == 0 ? 0 : -1) * GameLoop.trackInfo[18]
            + (segment - otherSegment) << 10) + offset - otherOffset;
   }

   /**
    * Draws picture 18 plus this animation's first step (counted from animation 0) plus partIndex,
    * then advances one tick. If animation 2 starts at step 7 and partIndex is 1, picture 26 is
    * drawn.
    */
   private void drawAnimPart(int x, int y, int scale) {
      short firstAnimStart = animFrameStart[this.spriteId][0];
      GameLoop.drawSprite(animFrameStart[this.spriteId][this.animState] - firstAnimStart + 18 + this.partIndex, scale,
            x, y, 0, 0);
      advanceAnim();
   }

   /**
    * Starts action kind with animation anim on effect. For the player it also uses up
    * the selected slot and adds the itemDelays bonus to damage.
    */
   private void setAction(int kind, int anim, Actor effect) {
      // Player items other than 1 and 6 switch to steerLevel 10, which drawUnit then shows.
      if (kind != 1 && kind != 6 && this.teamId == 1) {
         this.steerLevel = 10;
      }
      int bonus;
      // For the player, the bonus comes from the character's first slot index. The slot queue then
      // shifts left from selectedSlot and switches off the slot whose next one is empty; slots
      // [12, 15, 9, 0] from slot 0 become [15, 9, 0, 0] with slot 2 off. The last slot is always
      // cleared.
      if (this.teamId == 1) {
         bonus = GameLoop.itemDelays[GameLoop.slotIndexes[GameLoop.character][0]];
         for (int j = GameLoop.selectedSlot; j < GameLoop.slotCount - 1; j++) {
            if (GameLoop.slotKind[j + 1] == 0) {
               GameLoop.slotOn[j] = false;
               GameLoop.slotKind[j] = 0;
               break;
            }
            GameLoop.slotKind[j] = GameLoop.slotKind[j + 1];
         }
         GameLoop.slotKind[GameLoop.slotCount - 1] = 0;
         GameLoop.slotOn[GameLoop.slotCount - 1] = false;
      } else {
         bonus = 0;
      }
      this.action = kind;
      // The cases below read targetSlot, where -1 stands for the player.
      this.targetSlot = pickTarget();
      this.lastTarget = chooseTarget();
      switch (this.action) {
         case 0:
            // Kind 0 drops event 11 at the current segment and lateral position.
            GameLoop.trackEvents[this.trackPos] = 11;
            GameLoop.eventX[this.trackPos] = (short) this.worldX;
            break;
         case 1:
            this.shieldTimer = shieldDuration;
            this.shieldValue = anim;
            break;
         // Kind 3 with target -1 hits the player for 20, a side-0 target takes a flat 20, and any
         // other target takes the bonus plus 20 >> damageShift. An opponent that picked its own
         // slot hits the player instead.
         case 3:
            if (this.targetSlot == -1) {
               applyHit(-1, 20, 3, 6);
               startItemFx(GameLoop.gearTable[GameLoop.difficulty][this.slotIndex] + 13);
               break;
            }
            startItemFx(this.action);
            if (GameLoop.actors[this.targetSlot].side == 0) {
               applyHit(this.targetSlot, 20, 3, 6);
               break;
            }
            if (this.teamId != 1 && this.targetSlot == this.slotIndex) {
               System.out.println("移花接木1！！！");
               this.targetSlot = -1;
            }
            applyHit(this.targetSlot, bonus + (20 >> damageShift), 3, 6);
            break;
         case 4:
            // Kind 4 heals 25.
            applyDamage(-25);
            break;
         case 5:
            // Kind 5 starts a chase for the player. For an opponent it sets a 4-second stun 4,
            // which speeds it up.
            if (this.teamId == 1) {
               GameLoop.shotFx.setAnim(1);
               startChase();
               break;
            }
            this.stunState = 4;
            this.stunStart = System.currentTimeMillis();
            break;
         case 6:
            // Kind 6 shields this actor and, outside gameMode 5, every side-0 actor, whose effect
            // animations restart at 0.
            this.shieldTimer = shieldDuration;
            this.shieldValue = anim;
            if (GameLoop.gameMode != 5) {
               for (int j = 0; j < GameLoop.actorCount; j++) {
                  if (GameLoop.actors[j].side == 0) {
                     GameLoop.actors[j].shieldTimer = shieldDuration;
                     GameLoop.actors[j].shieldValue = anim;
                     GameLoop.actors[j].action = kind;
                     GameLoop.actorSprites[j].setAnim(0);
                  }
               }
            }
            break;
         case 7:
            // Kind 7 from an opponent hits the player only within 1000 of the player's last
            // position. From the player it runs the character's item.
            if (this.teamId != 1) {
               int gap = trackDistance(this.lapCount, this.trackPos, this.trackOffset, GameLoop.player.prevLap,
                     GameLoop.player.prevTrackPos, GameLoop.player.prevOffset);
               if (gap > -1000 && gap < 1000) {
                  applyHit(-1, 20, 3, 6);
                  startItemFx(GameLoop.gearTable[GameLoop.difficulty][this.slotIndex] + 13);
               }
               break;
            }
            useTeamItem();
            break;
         case 8:
            // Kind 8 heals this actor and every side-0 actor by 10.
            applyDamage(-10);
            for (int j = 0; j < GameLoop.actorCount; j++) {
               if (GameLoop.actors[j].side == 0) {
                  GameLoop.actors[j].applyDamage(-10);
               }
            }
            break;
         case 9:
            // Kind 9 gives the target (the player for -1) the 40-step boostPhase 1, which
            // tickBoost turns into three hits of 20.
            if (this.teamId == 1) {
               GameLoop.shotFx.setAnim(3);
            }
            if (this.targetSlot == -1) {
               GameLoop.player.boostPhase = 1;
               GameLoop.player.boostTime = 40;
               applyHit(-1, 0, 3, 13);
               startItemFx(GameLoop.gearTable[GameLoop.difficulty][this.slotIndex] + 13);
               break;
            }
            // Hits slots 0 to 4 in gameMode 5, otherwise only 0, 2 and 4. The damage is just the
            // bonus.
            for (int j = 0; j < 5; j = (GameLoop.gameMode == 5 ? 1 : 2) + j) {
               GameLoop.actors[j].boostPhase = 1;
               GameLoop.actors[j].boostTime = 40;
               startItemFx(this.action);
               applyHit(j, (0 >> damageShift) + bonus, 3, GameLoop.character != 3 && GameLoop.character != 6 ? 39 : 45);
            }
            break;
         case 10:
            if (this.teamId == 1) {
               GameLoop.shotFx.setAnim(0);
            }
            if (this.targetSlot == -1) {
               applyHit(-1, 20, 3, 13);
               startItemFx(GameLoop.gearTable[GameLoop.difficulty][this.slotIndex] + 13);
               break;
            }
            startItemFx(this.action);
            if (GameLoop.actors[this.targetSlot].side == 0) {
               applyHit(this.targetSlot, 20, 3, 13);
               break;
            }
            if (this.teamId != 1 && this.targetSlot == this.slotIndex) {
               System.out.println("移花接木2！！！");
               this.targetSlot = -1;
            }
            applyHit(this.targetSlot, bonus + (20 >> damageShift), 3, GameLoop.character == 4 ? 48 : 13);
            break;
         default:
            break;
      }

      // Actions 1, 6 and 10 reset effect to animation 0 instead of anim.
      if (kind != 1 && kind != 6 && kind != 10) {
         effect.setAnim(anim);
      } else {
         effect.setAnim(0);
      }
      // Only kinds 10, 3 and 9 are reported. After an opponent's kill (eventMode 4) the event is
      // forwarded, the player always sends mode 1 with the target (15 for kind 9), and an opponent
      // hitting the player sends mode 2 with its own slot.
      if (this.action == 10 || this.action == 3 || this.action == 9) {
         if (GameLoop.eventMode == 4 && this.teamId != 1) {
            GameLoop.eventType = this.action;
            GameLoop.sendEvent(GameLoop.eventMode);
         } else if (this.teamId == 1) {
            GameLoop.eventType = this.action;
            if (this.action == 7) {
               GameLoop.eventTarget = this.lastTarget;
            } else {
               GameLoop.eventTarget = this.targetSlot;
               if (this.action == 9)
                  GameLoop.eventTarget = 15;
            }
            GameLoop.eventMode = 1;
            GameLoop.sendEvent(GameLoop.eventMode);
         } else if (this.action != 5 && this.action != 0) {
            GameLoop.eventType = this.action;
            if (this.targetSlot == -1) {
               GameLoop.eventMode = 2;
               GameLoop.eventTarget = this.slotIndex;
               GameLoop.sendEvent(GameLoop.eventMode);
            }
         }
      }
   }

   /**
    * Advances one step. step scales every change as a 12-bit fraction, so 4096 applies a full
    * unit. lateralTarget is the lateral target, 0 meaning no steering. curvePull turns on the curve
    * pull. prev* are taken first so touches and updateTrackEvents can sweep from the old position
    * to the new one.
    */
   private void move(int step, int lateralTarget, boolean curvePull) {
      this.prevX = this.worldX;
      this.prevOffset = this.trackOffset;
      this.prevTrackPos = this.trackPos;
      this.prevLap = this.lapCount;
      int oldVelocity = this.velocity;
      if (!this.dead) {
         // Without a target speed the car slows by maxSpeed per full step and stops at 0.
         if (this.targetVelocity == 0) {
            this.velocityDelta = -(this.maxSpeed * step >> 12);
            this.velocity += this.velocityDelta;
            if (this.velocity < 0)
               this.velocity = 0;
         } else {
            // Otherwise velocity closes the accelBase * step share of the gap to targetVelocity,
            // then gains a fixed 2000 per full step. With accelBase 1024, step 4096, velocity 0
            // and target 40960 it becomes 10240 + 2000 = 12240.
            int accel = this.accelBase;
            this.velocityDelta = this.velocity;
            int before = this.velocity;
            this.velocity = (Math.min(Math.max(accel * step >> 12, 0), 4096)
                  * (this.targetVelocity - this.velocity) >> 12) + before;
            this.velocityDelta = this.velocity - this.velocityDelta;
            this.velocity += step * 2000 >> 12;
         }
         if (lateralTarget == 0) {
            // With no lateral target, lateralSpeed decays toward 0 by (trailX + |sideSlide| * 15)
            // * step / hitBox[1]. A decay as large as the speed sets it to 0 instead of crossing
            // zero.
            int decay = (this.trailX + Math.abs(this.sideSlide) * 15) * step / this.hitBox[1];
            if (Math.abs(decay) >= Math.abs(this.lateralSpeed)) {
               this.lateralSpeed = 0;
            } else if (this.lateralSpeed < 0) {
               this.lateralSpeed = decay + this.lateralSpeed;
            } else if (this.lateralSpeed > 0) {
               this.lateralSpeed -= decay;
            }
         } else {
            int diff = lateralTarget - this.lateralSpeed;
            // Steering moves lateralSpeed toward lateralTarget, scaled by hitBox[0], which must be
            // nonzero. The side-slide term is dropped while slipping.
            int lateralStep = ((slipping ? 0 : this.sideSlide * 15) + diff) * step / this.hitBox[0];
            // A step that rounds to 0 still moves 1 toward the target's sign, so a small gap
            // cannot stall short of the target.
            if (this.lateralSpeed != lateralTarget && lateralStep == 0) {
               if (lateralTarget >= 0) {
                  lateralStep = 1;
               } else {
                  lateralStep = -1;
               }
            }
            // In the air the steering step counts double.
            this.lateralSpeed = (this.airHeight != 0 ? lateralStep << 1 : lateralStep) + this.lateralSpeed;
            if (this.lateralSpeed > 2500) {
               this.lateralSpeed = 2500;
            } else if (this.lateralSpeed < -2500) {
               this.lateralSpeed = -2500;
            }
         }
      }
      if (this.teamId == 1) {
         if (oldVelocity > 261688) {
            excessSpeed = oldVelocity - 261688 - (oldVelocity - 261688 >> 1);
         } else {
            excessSpeed = 0;
         }
      }
      int speed = oldVelocity - excessSpeed;
      if (curvePull) {
         // Pull is (curvature << 12) / 91 times a speed factor. At speed 91022 the factor is 1100,
         // so curvature 91 pulls 1100 per full step.
         int pull = (GameLoop.trackCurvature[this.trackPos] << 12) / 91 * ((speed << 12) / 91022 * 1100 >> 12) >> 12;
         this.worldX += pull * step >> 12;
         lastPull = pull;
      }
      if (this.velocity != 0) {
         // Sideways movement happens only while moving forward. drift is sideSlideTarget * 4 / 14
         // plus this step's lateral movement: target 140 with no lateral speed gives 40 and a
         // shift of 26. Only lateral targets beyond ±100000, which fleeing uses, double drift
         // instead.
         int drift = (this.sideSlideTarget << 2) / 14 + (this.lateralSpeed * step >> 12);
         int shift = lateralTarget < 100000 && lateralTarget > -100000 ? (drift << 2) / 6 : drift << 1;
         if (this.airHeight == 0) {
            // A slipping player undoes this step's curve pull, takes half its lateral speed and
            // slides 750 per full step toward the drift side.
            if (this.teamId == 1 && slipping) {
               this.worldX -= lastPull * step >> 12;
               this.worldX += this.lateralSpeed * step >> 13;
               this.worldX = ((this.sideSlideTarget < 0 ? -1500 : 1500) * step >> 13) + this.worldX;
            } else {
               this.worldX = shift + this.worldX;
            }
         } else {
            // In the air only half of lateralSpeed applies.
            this.worldX += (this.lateralSpeed >> 1) * step >> 12;
         }
      }
      // Speed 40960 at step 4096 advances 1024 units, exactly one segment.
      this.forwardStep = (speed * step >> 12) / 40;
      int oldHeading = GameLoop.trackHeading[this.trackPos];
      advanceTrack(this.forwardStep);
      this.prevDistance = GameLoop.trackHeading[this.trackPos];
      this.landed = false;
      if (this.airHeight == 0) {
         // 坡度突变时起跳
         if (oldHeading - this.prevDistance > 22) {
            // At take-off, vertical speed comes from the old heading's sine and the forward step.
            // The height then drops by the new slope over the current offset.
            this.verticalSpeed = GameLoop.trackSin[512 - oldHeading & 0x7ff] * this.forwardStep / step;
            this.airHeight = (this.verticalSpeed >> 12) * step >> 12;
            this.airHeight -= GameLoop.trackSin[512 - this.prevDistance & 0x7ff] * this.trackOffset >> 12;
            this.peakAir = this.airHeight;
         }
      } else {
         // In the air the car rises by verticalSpeed, sinks by the slope under it and loses 2200
         // of vertical speed per unit of step.
         this.airHeight += (this.verticalSpeed >> 12) * step >> 12;
         this.airHeight -= GameLoop.trackSin[512 - this.prevDistance & 0x7ff] * this.forwardStep >> 12;
         if (this.airHeight > this.peakAir)
            this.peakAir = this.airHeight;
         this.verticalSpeed -= step * 2200;
         // On touchdown the car bounces when falling faster than 4915200. A crashed, moving car
         // keeps a quarter of that speed; any car on a segment with heading 0 keeps a third.
         // Otherwise it settles. airHeight 1 keeps a bouncing car airborne.
         if (this.airHeight <= 0) {
            this.landed = true;
            if (this.crashed && this.velocity > 0 && this.verticalSpeed < -4915200) {
               this.verticalSpeed = -this.verticalSpeed / 4;
               this.airHeight = 1;
            } else if (this.verticalSpeed < -4915200 && this.prevDistance == 0) {
               this.verticalSpeed = -(this.verticalSpeed / 3);
               this.airHeight = 1;
            } else {
               this.verticalSpeed = 0;
               this.airHeight = 0;
            }
         }
      }
      // The edge flags always describe the position at the end of this step.
      updateSideBounds();
   }

   static void addPending(int kind, int limit, boolean repeat, int priority) {
      // Replaces the pending effect only when none is set or the new priority number is lower; an
      // equal priority keeps the current effect.
      if (pendingKind == -1 || pendingPriority > priority) {
         pendingKind = kind;
         pendingTimer = 0;
         pendingLimit = limit;
         pendingRepeat = repeat;
         pendingPriority = priority;
      }
   }

   /**
    * The first call sets accelBase from accel and the second restores it from hopTable. Either
    * call requests pending effect 14.
    */
   private void hop(int accel, boolean paramBoolean) {
      if (!this.hopping) {
         this.hopping = true;
         this.accelBase = GameLoop.rand(accel, 8);
      } else {
         this.hopping = false;
         this.accelBase = GameLoop.rand(GameLoop.hopTable[GameLoop.hopIndex], 8);
      }
      addPending(14, 4096, false, 10);
   }

   private void setSheet(SpriteSheet sheet) {
      // Switches drawing to the tile sheet path.
      this.usesImage = true;
      this.usesPalette = false;
      this.imageSource = sheet;
   }

   /**
    * Shield variant 1 for sizeScale strictly between 800 and 2000, 2 below 800, and 0
    * otherwise and always for the player.
    */
   private void drawEffects(Actor effect, int x, int y) {
      if (this.shieldTimer > 0) {
         int variant;
         if (this.teamId != 1) {
            if (this.sizeScale > 800 && this.sizeScale < 2000) {
               variant = 1;
            } else if (this.sizeScale < 800) {
               variant = 2;
            } else {
               variant = 0;
            }
         } else {
            variant = 0;
         }
         effect.drawFrame(GameLoop.graphics, (short) x, (short) y, this.shieldValue + variant, 6);
      }
      // Restores the full 240x320 clip after the shield's part clips, so the effects below are not
      // cut off.
      GameLoop.graphics.setClip(0, 0, 240, 320);
      if (this.action != -1) {
         // Kinds 1 and 6, and opponents' kinds 0 and 5, only clear roadFx's clip. Effect
         // animations 10 and 11 draw shotFx once the chase has ended and match the chased actor's
         // speed to the player's (1000 lower for 10), then clip roadFx to one pixel so it is
         // hidden.
         if (this.action != 1 && this.action != 6) {
            if (this.teamId != 1 && (this.action == 0 || this.action == 5)) {
               GameLoop.roadFx.clearClip();
            } else if (effect.animState == 10) {
               if (GameLoop.player.chaseEnded) {
                  GameLoop.drawActor(GameLoop.shotFx, x, y, true);
                  GameLoop.actors[this.chaseSlot].velocity = GameLoop.player.velocity - 1000;
                  GameLoop.roadFx.setClip(0, 0, 1, 1);
               }
            } else if (effect.animState == 11) {
               if (GameLoop.player.chaseEnded) {
                  GameLoop.drawActor(GameLoop.shotFx, x, y, true);
                  GameLoop.actors[this.chaseSlot].velocity = GameLoop.player.velocity;
                  GameLoop.roadFx.setClip(0, 0, 1, 1);
               }
            } else if (this.action == 9 && this.teamId == 1) {
               GameLoop.drawActor(GameLoop.shotFx, x, y, true);
               GameLoop.roadFx.setClip(0, 0, 1, 1);
            } else {
               GameLoop.roadFx.clearClip();
               GameLoop.drawActor(effect, x, y, true);
            }
         } else {
            GameLoop.roadFx.clearClip();
         }
      }
   }

   /**
    * Runs on each draw for an actor with queued damage. A player in a stun other than 0, 1 or 2
    * only shows the hit effect. Otherwise the hit animation plays first, and then this actor's
    * shield absorbs pendingDamage, or the result animation plays and may start the ram shake.
    */
   private void collideDamage(Actor target, Actor hitAnim, Actor resultAnim, int x, int y) {
      if (GameLoop.player.stunState != 0 && GameLoop.player.stunState != 2 && GameLoop.player.stunState != 1
            && target == GameLoop.player) {
         GameLoop.drawActor(GameLoop.hitFx, x, y, true);
      } else if (target.hitPending) {
         if (!hitAnim.animFinished) {
            GameLoop.drawActor(hitAnim, x, y, true);
         } else if (this.shieldTimer > 0) { // 消耗护盾
            this.shieldTimer -= this.pendingDamage;
            target.hitPending = false;
            this.ramLatch = false;
         } else {
            this.shieldTimer = 0;
            GameLoop.drawActor(resultAnim, x, y, true);
            // ramLatch allows one shake per hit: ramLimit + 15 for result animations below 13,
            // ramLimit + 1 from 36 up.
            if (this.rammingTimer == 0 && !this.ramLatch && (resultAnim.animState < 13 || resultAnim.animState >= 36)) {
               this.rammingTimer = this.ramLimit + 15;
               if (resultAnim.animState >= 36) {
                  this.rammingTimer = this.ramLimit + 1;
               }
               this.ramLatch = true;
            }
         }
         // The damage lands once the result animation finishes, or whenever the target is more
         // than 500 behind or 6500 ahead of the player's last position. It brings a 3-second stun
         // 3.
         int gap = trackDistance(target.lapCount, target.trackPos, target.trackOffset, GameLoop.player.prevLap,
               GameLoop.player.prevTrackPos, GameLoop.player.prevOffset);
         if (resultAnim.animFinished || gap < -500 || gap > 6500) {
            System.out.println("actorPlayer " + target.slotIndex + "   m_lifeReduce " + this.pendingDamage);
            target.applyDamage(this.pendingDamage);
            this.pendingDamage = 0;
            target.hitPending = false;
            target.stunState = 3;
            target.stunStart = System.currentTimeMillis();
            this.ramLatch = false;
            GameLoop.pauseFlags |= 6;
         }
      }
   }

   /**
    * Part entries are four shorts (module, y, x, transform), and module entries keep width and
    * height at 2 and 3. Writes x, y, width and height of the given part in the given frame.
    */
   private void readHitBox(int[] box, int part, int frame) {
      short[] parts = bodyParts[this.spriteId];
      int entry = bodyFrameStart[this.spriteId][frame] + part * 4;
      short moduleIndex = parts[entry + 0];
      short[] modules = bodySprites[this.spriteId];
      box[0] = parts[entry + 2];
      box[1] = parts[entry + 1];
      int moduleEntry = moduleIndex * 4;
      box[2] = modules[moduleEntry + 2];
      box[3] = modules[moduleEntry + 3];
   }

   /**
    * Draws the frame of animation anim for progress elapsed / duration and returns true
    * once progress reaches the last frame. With 8 frames, 2048 of 4096 picks frame 4. A null
    * sprite draws nothing and returns false.
    */
   private static boolean drawCropped(Actor sprite, int anim, int x, int y, int elapsed,
         int duration) {
      boolean finished = false;
      if (sprite != null) {
         int length = sprite.frameLength(anim);
         int frame = elapsed * length / duration;
         if (frame > length - 1) {
            frame = length - 1;
            finished = true;
         }
         sprite.setAnim(anim);
         sprite.setAnimFrame(anim, frame, x, y);
         sprite.render(GameLoop.graphics);
      }
      return finished;
   }

   /**
    * Gap between both actors' positions before their last moves, by the rules of trackDistance.
    */
   private int trackDistanceTo(Actor other) {
      return trackDistance(this.prevLap, this.prevTrackPos, this.prevOffset, other.prevLap,
            other.prevTrackPos, other.prevOffset);
   }

   private void drawSkidMarks(Graphics g) {
      // While the player slips outside demo mode, three groups of 10, 8 and 4 lines are drawn at
      // the kart's fixed screen spot, slanted by lateralSpeed * trackFactor >> 18.
      int slant = -(this.lateralSpeed * GameLoop.trackFactor >> 18);
      g.setColor(68, 68, 34);
      if (slipping && !GameLoop.demo) {
         for (int i = 0; i < 10; i++) {
            g.drawLine(i + 116, 300, i + 116 + slant, 320);
            if (i < 8) {
               g.drawLine(i + 134, 296, i + 138 + slant, 320);
            }
            if (i < 4) {
               g.drawLine(i + 102, 293, i + 98 + slant, 320);
            }
         }
      }
   }

   private static int packTrack(int lap, int segment, int offset) {
      // Packs a position as (lap * segments + segment) * 1024 + offset. With 200 segments, lap 1
      // segment 5 offset 10 gives 205 * 1024 + 10 = 209930.
      return (GameLoop.trackInfo[18] * lap + segment << 10) + offset;
   }

   private int trackGapTo(Actor other) {
      // Gap between current positions, positive when this actor is ahead.
      return trackDistance(this.lapCount, this.trackPos, this.trackOffset, other.lapCount, other.trackPos,
            other.trackOffset);
   }

   private void drawKart(int x, int baseY) {
      // Draws the player with the shared jitter: the crash sequence while crashed, otherwise the
      // kart with its effects and the boost flash in driveMode 2 and 3. The pending spark is drawn
      // in the air or in driveMode 0 and 1.
      int y = baseY + jitterY;
      if (this.crashed) {
         drawCrash(x, y);
      } else {
         drawUnit(x, y, this.turnAngle == 0 ? -1 : this.hitBox[(this.turnAngle & 1) == 1 ? 10 : 11]);
         drawFlash(this.driveMode > 1 ? 2 : 0);
      }
      if (this.airHeight != 0 || this.driveMode <= 1) {
         drawPending(x, y);
      }
   }

   private void setAnimFrame(int anim, int frameNumber, int x, int y) {
      // Jumps to a step of anim and loads its frame, delay and offsets. frameNumber wraps by the
      // animation length, so frame 9 of 8 steps is step 1. An animation with no steps only moves
      // the actor and keeps the old animation.
      this.posX = (short) x;
      this.posY = (short) y;
      if (this.spriteId != -1) {
         short first = animFrameStart[this.spriteId][anim];
         int partCount = animFrameStart[this.spriteId][anim + 1] - first;
         if (partCount != 0) {
            int frame = frameNumber % partCount;
            this.frameIndex = animFrames[this.spriteId][first + frame] & 0xff;
            this.animOffset = animDelays[this.spriteId][first + frame] & 0xff;
            this.offsetX = animPartOffsets[this.spriteId][first + frame << 1];
            this.offsetY = animPartOffsets[this.spriteId][(first + frame << 1) + 1];
            this.partIndex = frame;
            this.animState = anim;
            this.animFinished = false;
         }
      }
   }

   private int minWorldX() {
      // Left limit for worldX. Bits 2-3 of the segment's trackMeta count lanes taken off that
      // side: with trackInfo[8] 2000, laneWidth 500 and one lane it is -2000 + 100 + 500 = -1400.
      int lanes = GameLoop.trackMeta[this.trackPos] >> 2 & 0x3;
      int leftEdge = -GameLoop.trackInfo[8] + 100;
      return lanes * GameLoop.laneWidth + leftEdge;
   }

   /**
    * Returns a step of 10 toward other when more than 200 apart. Closer, it snaps worldX onto
    * other's and returns 0.
    */
   private int separationPush(Actor other) {
      int gap = this.worldX - other.worldX;
      int step;
      if (gap < -200) {
         step = 10;
      } else if (gap > 200) {
         step = -10;
      } else {
         this.worldX = other.worldX;
         step = 0;
      }
      return step;
   }

   private static void drawPending(int x, int y) {
      // Plays the pending effect as progress pendingTimer / pendingLimit.
      if (pendingKind >= 0) {
         drawCropped(GameLoop.sparkSprite, pendingKind, x, y, pendingTimer, pendingLimit);
      }
   }

   private void drawUnit(int x, int y, int paramInt3) {
      // During an action, while the weapon plays animation 10, the lean is forced back to 4. The
      // player and roadFx animations change only when steerLevel changed, and roadFx adds
      // paletteBase.
      if (GameLoop.weapon.animState == 10 && this.action != -1)
         this.steerLevel = 4;
      if (this.shownSteerLevel != this.steerLevel) {
         this.shownSteerLevel = this.steerLevel;
         GameLoop.player.setAnim(this.shownSteerLevel);
         GameLoop.roadFx.setAnim(this.shownSteerLevel + GameLoop.paletteBase);
      }
      GameLoop.graphics.setClip(0, 0, 240, 320);
      int drawY;
      // The ram shake lifts the kart only while no shield is up.
      if (this.shieldTimer == 0) {
         drawY = tickRamCooldown(y, 12);
      } else {
         drawY = y;
      }
      GameLoop.drawActor(GameLoop.player, x, drawY, true);
      // Items 7 and 5 draw their effect under roadFx, and all others draw it on top.
      if (this.teamId == 1 && (this.action == 7 || this.action == 5)) {
         drawEffects(GameLoop.weapon, x, drawY);
         GameLoop.drawActor(GameLoop.roadFx, x, drawY, true);
      } else {
         GameLoop.drawActor(GameLoop.roadFx, x, drawY, true);
         drawEffects(GameLoop.weapon, x, drawY);
      }
      // Damage, popups and numbers use the unshaken y.
      collideDamage(GameLoop.player, GameLoop.damageFxA, GameLoop.damageFxB, x, y);
      drawDamagePopups(x, y);
      drawDamageNumbers(x, y);
      if (this.airHeight == 0) {
         drawSkidMarks(GameLoop.graphics);
      }
      // mapFlag 38 adds a marker 70 pixels above the kart.
      if (GameLoop.mapFlag == 38) {
         GameLoop.hudSprite.drawFrame(GameLoop.graphics, x, y - 70, 124, 4);
         GameLoop.hudSprite.drawFrame(GameLoop.graphics, x, y - 70, GameLoop.character + 22, 7);
      }
   }

   /**
    * Queues amount damage on the actor in slot, or on the player for -1, and sets the hit icons
    * from animA and animB.
    */
   private void applyHit(int slot, int amount, int animA, int animB) {
      // The player's outgoing damage adds to GameLoop.tally.
      if (this.teamId == 1)
         GameLoop.tally += amount;
      if (slot == -1) {
         GameLoop.player.pendingDamage += amount;
         GameLoop.player.hitPending = true;
         GameLoop.damageFxA.setAnim(animA);
         GameLoop.damageFxB.setAnim(animB);
         // Starts one floating number in the first free damageList entry, if there is one.
         for (int j = 0; j < GameLoop.player.damageList.length; j++) {
            if (GameLoop.player.damageList[j] == 0) {
               GameLoop.player.damageList[j] = 1;
               return;
            }
         }
         return;
      }
      // A hit that would take a living target below 0 health while this actor's shieldTimer is
      // under 1 is reported as a kill: eventMode 4 across sides, -1 within a side.
      if (this.shieldTimer < 1 && GameLoop.actors[slot].health - amount < 0
            && GameLoop.actors[slot].health > 0) {
         GameLoop.eventTarget = slot;
         GameLoop.eventSource = this.slotIndex;
         if (GameLoop.actors[slot].side != this.side) {
            GameLoop.eventMode = 4;
         } else {
            GameLoop.eventMode = -1;
         }
      } else {
         GameLoop.eventMode = -1;
      }
      int variant;
      if (GameLoop.actors[slot].sizeScale < 2000) {
         variant = 2;
      } else {
         variant = 0;
      }
      GameLoop.actors[slot].hitPending = true;
      // sizeScale under 2000 picks variants 2 higher. animB 14 is used unchanged.
      GameLoop.damageIcons[slot].setAnim(animA + variant);
      if (animB == 14) {
         GameLoop.damageIconsB[slot].setAnim(animB);
      } else {
         GameLoop.damageIconsB[slot].setAnim(variant + animB);
      }
      // Near the player's last position (-500 to 6500) the damage waits for collideDamage. Farther
      // away it lands at once with a 3-second stun 3.
      int gap = trackDistance(GameLoop.actors[slot].lapCount, GameLoop.actors[slot].trackPos,
            GameLoop.actors[slot].trackOffset, GameLoop.player.prevLap, GameLoop.player.prevTrackPos,
            GameLoop.player.prevOffset);
      if (gap >= -500 && gap <= 6500) {
         GameLoop.actors[slot].pendingDamage += amount;
      } else {
         GameLoop.actors[slot].applyDamage(amount);
         GameLoop.actors[slot].stunState = 3;
         GameLoop.actors[slot].stunStart = System.currentTimeMillis();
         GameLoop.actors[slot].hitPending = false;
      }
   }

   private static void drawDamagePopups(int x, int y) {
      // A live popup first rises while at 20 or less, then moves left and down, with frame 75 from
      // 26 to 39 and 76 from 40. Values go 1, 9, 17 … 57, so a popup lasts 8 draws.
      for (int j = 0; j < damagePopups.length; j++) {
         if (damagePopups[j] != 0) {
            int frame = 74;
            if (damagePopups[j] > 25 && damagePopups[j] < 40) {
               frame = 75;
            } else if (damagePopups[j] >= 40) {
               frame = 76;
            }
            GameLoop.damageFxB.drawFrame(GameLoop.graphics,
                  damagePopups[j] > 20 ? x - damagePopups[j] : x,
                  damagePopups[j] > 20 ? damagePopups[j] + y - 20 : y - damagePopups[j],
                  frame, 7);
            damagePopups[j] += 8;
            if (damagePopups[j] > 60) {
               damagePopups[j] = 0;
            }
         }
      }
   }

   private void drawMain(int x, int y, int scale) {
      // Draws an opponent. At health 0 it only becomes inactive. While crashed, health is forced
      // to 0 and the burst spark plays above crashBurst 11469.
      int i = 0;
      if (this.health == 0) {
         this.active = false;
      }
      if (this.crashed) {
         drawCrash(x, y);
         this.health = 0;
         this.active = false;
         if (this.crashBurst > 11469) {
            drawCropped(GameLoop.sparkSprite, 19, x, y, 12288 - this.crashBurst, 819);
         }
      } else {
         int picture;
         int flip;
         // At full scale or more the picture is mirrored when turnAngle is 0 or above.
         if (scale < 4096) {
            picture = this.pictureIndex;
            flip = 0;
         } else {
            picture = this.pictureIndex;
            flip = this.turnAngle < 0 ? 0 : 1;
         }
         // The ram shake step is 6 while ramming and 10 otherwise, and it applies only without a
         // shield.
         int shakeHeight = this.ramming ? 6 : 10;
         int drawY;
         if (this.shieldTimer == 0) {
            drawY = tickRamCooldown(y, shakeHeight);
         } else {
            drawY = y;
         }
         GameLoop.drawSprite(picture, scale, x, drawY, flip, this.blinkTimer % 2 == 1 ? -65536 : 0);
         GameLoop.graphics.setClip(0, 0, 240, 320);
         if (this.action != -1) {
            drawEffects(GameLoop.actorSprites[this.slotIndex], x, drawY);
         }
         collideDamage(GameLoop.actors[this.slotIndex], GameLoop.damageIcons[this.slotIndex],
               GameLoop.damageIconsB[this.slotIndex], x, y);
         drawSelection(x, y);
         drawDamageNumbers(x, drawY);
         // Stun 4 turns the flash on, which also sets driveMode by distance inside drawFlash.
         drawFlash(this.stunState == 4 ? 2 : i);
         if (!GameLoop.demo && this.slotIndex >= 0) {
            drawHealth(x, y, scale);
         }
      }
   }

   private void drawDamageNumbers(int x, int y) {
      // Each entry draws damageStep: positive amounts use one glyph set and negative ones another,
      // shown as positive. The number sits left of x when worldX > 0 and right otherwise.
      for (int i = 0; i < this.damageList.length; i++) {
         if (this.damageList[i] != 0) {
            if (this.damageStep > 0) {
               GameLoop.drawNumber(GameLoop.hudSprite, this.worldX > 0
                     ? (this.damageList[i] > 30 ? x - 30 : x - this.damageList[i])
                     : (this.damageList[i] > 30 ? x + 30 : this.damageList[i] + x),
                     y - this.damageList[i], this.damageList[i] > 50 ? 15 : 10, this.damageStep,
                     this.damageList[i] > 50 ? 113 : 91);
               GameLoop.hudSprite.drawAt(GameLoop.graphics, this.worldX > 0
                     ? (this.damageList[i] > 30 ? x - 42 : x - this.damageList[i] - 10)
                     : (this.damageList[i] > 30 ? x + 16 : this.damageList[i] + x - 12),
                     y - this.damageList[i], this.damageList[i] > 50 ? 123 : 101);
            } else if (this.damageStep < 0) {
               GameLoop.drawNumber(GameLoop.hudSprite, this.worldX > 0
                     ? (this.damageList[i] > 30 ? x - 30 : x - this.damageList[i])
                     : (this.damageList[i] > 30 ? x + 30 : this.damageList[i] + x),
                     y - this.damageList[i], this.damageList[i] > 50 ? 15 : 10, -this.damageStep,
                     this.damageList[i] > 50 ? 102 : 80);
               GameLoop.hudSprite.drawAt(GameLoop.graphics, this.worldX > 0
                     ? (this.damageList[i] > 30 ? x - 42 : x - this.damageList[i] - 10)
                     : (this.damageList[i] > 30 ? x + 16 : this.damageList[i] + x - 12),
                     y - this.damageList[i], this.damageList[i] > 50 ? 112 : 90);
            }
            // Progress doubles up to 30, then adds 1 below 40 and 10 from 40 on, ending after 90:
            // 1, 2, 4, 8, 16, 32, 33 … 40, 50 … 90, 100, then 0.
            if (this.damageList[i] <= 30) {
               this.damageList[i] = this.damageList[i] * 2;
            } else if (this.damageList[i] > 90) {
               this.damageList[i] = 0;
            } else if (this.damageList[i] < 40) {
               this.damageList[i]++;
            } else {
               this.damageList[i] += 10;
            }
         }
      }
   }

   private void drawDirSprite(int x, int y, int scale) {
      // Picture 0 when targetVelocity is negative, picture 1 otherwise.
      if (this.targetVelocity < 0) {
         GameLoop.drawSprite(0, scale, x, y, 0, 0);
      } else {
         GameLoop.drawSprite(1, scale, x, y, 0, 0);
      }
   }

   private static void rollPickup(Actor actor) {
      int j = 0;
      // Roll values map to kinds: 1-10 give 0, 11-25 give 3, 26-45 give 10, 46-55 give 1, 56-60
      // give 6, 61-70 give 4, 71-75 give 8, 76-85 give 5 and 86-100 give 7.
      int roll = GameLoop.random(0, 100);
      if (roll > 0 && roll <= 10) {
         actor.pickupKind = 0;
      } else if (roll > 10 && roll <= 25) {
         actor.pickupKind = 3;
      } else if (roll > 25 && roll <= 40) {
         actor.pickupKind = 10;
      } else if (roll > 40 && roll <= 45) {
         actor.pickupKind = 10;
      } else if (roll > 45 && roll <= 55) {
         actor.pickupKind = 1;
      } else if (roll > 55 && roll <= 60) {
         actor.pickupKind = 6;
      } else if (roll > 60 && roll <= 70) {
         actor.pickupKind = 4;
      } else if (roll > 70 && roll <= 75) {
         actor.pickupKind = 8;
      } else if (roll > 75 && roll <= 85) {
         actor.pickupKind = 5;
      } else if (roll > 85 && roll <= 100) {
         actor.pickupKind = 7;
      }
      // The kind then runs through a table of (from, to) pairs in order, so a later pair can
      // change a result again. Opponents use table 7, and the player uses the character's table,
      // or the alternate one at rank 5.
      int[] aiTable = GameLoop.pickupTable[7];
      if (actor.teamId == 1) {
         int[] ownTable = GameLoop.pickupTable[GameLoop.character];
         if (GameLoop.rank == 5)
            ownTable = GameLoop.pickupTableAlt[GameLoop.character];
         for (int k = 0; k < ownTable.length; k += 2) {
            if (actor.pickupKind == ownTable[k])
               actor.pickupKind = ownTable[k + 1];
         }
         // In gameMode 5 the player's kinds 8 and 4 become 0.
         if (GameLoop.gameMode == 5) {
            if (actor.pickupKind != 8 && actor.pickupKind != 4) {
               System.out.println("" + actor.pickupKind + "没换");
            } else {
               actor.pickupKind = 0;
               System.out.println("换了");
            }
         }
         GameLoop.pickupFx.setAnim(10);
         // The player's item is stored as kind + 8 in the first empty slot; with no empty slot
         // nothing is stored. slotFull then follows the last slot's on flag.
         for (int k = 0; k < GameLoop.slotCount; k++) {
            if (GameLoop.slotKind[k] == 0) {
               GameLoop.slotKind[k] = GameLoop.player.pickupKind + 8;
               break;
            }
         }
         if (GameLoop.slotOn[GameLoop.slotCount - 1]) {
            GameLoop.slotFull = true;
            return;
         }
         GameLoop.slotFull = false;
         return;
      }
      for (; j < aiTable.length; j += 2) {
         if (actor.pickupKind == aiTable[j])
            actor.pickupKind = aiTable[j + 1];
      }
   }

   /**
    * Returns y raised by the ram shake, with shakeHeight as the step size. Above ramLimit
    * the timer only counts down. At ramLimit ramPower grows until it reaches 4 (2 while ramming)
    * times shakeHeight, then the timer drops by one and the power falls. Once (3 or 5) * ramPower +
    * rammingTimer is no longer positive everything resets.
    */
   private int tickRamCooldown(int y, int shakeHeight) {
      int step = 5;
      if (this.rammingTimer > 0) {
         if ((this.ramming ? 3 : 5) * this.ramPower + this.rammingTimer > 0) {
            if (this.rammingTimer > this.ramLimit) {
               this.rammingTimer--;
               this.stallCount = 0;
               return y;
            }
            y -= (this.ramming ? 3 : 5) * this.ramPower + this.rammingTimer;
            if (this.ramPower < shakeHeight * 4 && this.rammingTimer == this.ramLimit) {
               this.ramPower += shakeHeight - (this.ramming ? 3 : step) * this.stallCount;
               if (this.ramPower == (this.ramming ? 2 : 4) * shakeHeight)
                  this.rammingTimer = this.ramLimit - 1;
            } else if (this.rammingTimer == this.ramLimit - 1) {
               this.ramPower -= shakeHeight - (this.ramming ? 3 : step) * this.stallCount;
            }
            this.stallCount++;
            // The sound plays once per shake: at step 7 for the player and 6 for others.
            if (this.stallCount == 7 && this.teamId == 1 || this.stallCount == 6 && this.teamId != 1)
               GameLoop.playSound(1638, 0, 3, 4);
            return y;
         }
      }
      this.rammingTimer = 0;
      this.ramPower = 0;
      this.ramming = false;
      return y;
   }

   /**
    * Moves delta offset units along the track: 1024 units make a segment and trackInfo[18]
    * segments a lap. Offset 900 plus 300 becomes offset 176 in the next segment. Passing the last
    * segment wraps to 0 and adds a lap, and negative moves walk back the same way.
    */
   private void advanceTrack(int delta) {
      int drift = GameLoop.trackCurvature[this.trackPos] * delta / 1024 * 0 << 12;
      if (this.trackOffset + delta < 1024) {
         this.sideSlideTarget += drift;
         this.sideSlide += drift;
         GameLoop.cameraX = drift + GameLoop.cameraX;
      } else {
         int first = 1024 - this.trackOffset;
         int firstDrift = GameLoop.trackCurvature[this.trackPos] * first / 1024 * 0;
         this.sideSlideTarget += firstDrift;
         this.sideSlide += firstDrift;
         GameLoop.cameraX = firstDrift + GameLoop.cameraX;
         int rest = delta - first;
         int pos = this.trackPos;
         for (; rest > 1024; rest -= 1024) {
            if (++pos == 200) {
               pos = 0;
            }
            int segmentDrift = GameLoop.trackCurvature[pos] * 0;
            this.sideSlideTarget += segmentDrift;
            this.sideSlide += segmentDrift;
            GameLoop.cameraX = segmentDrift + GameLoop.cameraX;
         }
         if (rest > 0) {
            int next = ++pos == 200 ? 0 : pos;
            int restDrift = GameLoop.trackCurvature[next] * rest / 1024 * 0;
            this.sideSlideTarget += restDrift;
            this.sideSlide += restDrift;
            GameLoop.cameraX = restDrift + GameLoop.cameraX;
         }
      }
      // sideSlideTarget, sideSlide and cameraX are kept within ±190 on every call.
      if (this.sideSlideTarget > 190) {
         this.sideSlideTarget = 190;
      } else if (this.sideSlideTarget < -190) {
         this.sideSlideTarget = -190;
      }
      if (this.sideSlide > 190) {
         this.sideSlide = 190;
      } else if (this.sideSlide < -190) {
         this.sideSlide = -190;
      }
      if (GameLoop.cameraX > 190) {
         GameLoop.cameraX = 190;
      } else if (GameLoop.cameraX < -190) {
         GameLoop.cameraX = -190;
      }
      this.trackOffset += delta;
      // Each segment the player crosses forward adds its curvature and heading to GameLoop.sumX
      // and sumY, and walking back subtracts them.
      while (this.trackOffset >= 1024) {
         if (this.teamId == 1) {
            GameLoop.sumX += GameLoop.trackCurvature[this.trackPos];
            GameLoop.sumY += GameLoop.trackHeading[this.trackPos];
         }
         this.trackOffset -= 1024;
         this.trackPos++;
         if (this.trackPos == GameLoop.trackInfo[18]) {
            this.lapCount++;
            this.trackPos = 0;
         }
      }
      while (this.trackOffset < 0) {
         if (this.teamId == 1) {
            GameLoop.sumX -= GameLoop.trackCurvature[this.trackPos];
            GameLoop.sumY -= GameLoop.trackHeading[this.trackPos];
         }
         this.trackOffset += 1024;
         this.trackPos--;
         if (this.trackPos < 0) {
            this.trackPos = GameLoop.trackInfo[18] - 1;
            this.lapCount--;
         }
      }
   }

   /**
    * The health frame is drawn only while this actor is less than 300 behind the player; further
    * back it gets a marker at the bottom edge. The frame sits scale * 92 >> 12 pixels up, so
    * 2048 lifts it 46.
    */
   private void drawHealth(int x, int y, int scale) {
      int gap = trackGapTo(GameLoop.player);
      GameLoop.graphics.setColor(this.teamId == 2 ? 16711680 : 255);
      if (!GameLoop.noShadow) {
         if (gap > -300) {
            if (this.teamId == 2) {
               GameLoop.hudSprite.drawFrame(GameLoop.graphics, x, y + (scale * -92 >> 12), 124, 5);
               GameLoop.hudSprite.drawFrame(GameLoop.graphics, x, y + (scale * -92 >> 12),
                     this.character + 22, 7);
               if (GameLoop.gameMode != 5) {
                  GameLoop.graphics.setClip(0, 0, 240, 320);
                  GameLoop.graphics.setColor(16711680);
                  // The bar is 52 pixels wide at full health, so health 100 of 200 draws 26.
                  GameLoop.graphics.fillRect(x - 26, (scale * -92 >> 12) + y + 5,
                        this.health * 52 / this.maxHealth, 3);
               }
            }
         } else {
            if (scale > 8192)
               x = (x << 13) / scale;
            GameLoop.drawTriangle(x, 320, x + 6, 314, x - 6, 314);
         }
      }
   }

   private void drawCrash(int x, int y) {
      // Picks the picture from crashBurst. Above 10752, and at 6144 or below, the player is drawn
      // in its crash pose and others draw nothing. In between, spark 0 or 1 by side plays over the
      // 4608 units from 10752 down to 6144.
      int sparkAnim = 0;
      short s;
      int unit;
      if (this.crashBurst > 10752) {
         s = this.hitBox[11];
         if (this.worldX < 0) {
            sparkAnim = 4;
            unit = 1;
         } else {
            unit = 1;
         }
      } else if (this.crashBurst > 6144) {
         sparkAnim = this.worldX < 0 ? 0 : 1;
         unit = 0;
         s = -1;
      } else {
         s = this.hitBox[11];
         if (this.worldX < 0) {
            sparkAnim = 6;
            unit = 1;
         } else {
            sparkAnim = 7;
            unit = 1;
         }
      }
      if (unit != 0) {
         if (this.teamId == 1)
            drawUnit(x, y, s);
      } else {
         drawCropped(GameLoop.sparkSprite, sparkAnim, x, y, 10752 - this.crashBurst, 4608);
      }
   }

   private void crashInto(int kind) {
      // Reacts to a contact kind. Kinds 1 and 2 push lateralSpeed plus lastPull to at least +50 or
      // -50 and start a 1638 burst. Kind 0 is a hard crash, kind 4 only marks the actor dead, and
      // other kinds push like 2 for the player and start a burst.
      this.dead = true;
      this.crashed = false;
      if (kind == 1) {
         if (this.teamId == 1) {
            if (this.lateralSpeed + lastPull < 50)
               this.lateralSpeed = 50 - lastPull;
            addPending(7, 819, false, 10);
            GameLoop.playSound(1638, 1, 0, 2);
         } else {
            if (this.lateralSpeed + lastPull < 50)
               this.lateralSpeed = 50 - lastPull;
            this.turnAngle = -1;
         }
         this.crashBurst = 1638;
      } else if (kind == 2) {
         if (this.teamId == 1) {
            if (this.lateralSpeed + lastPull > -50)
               this.lateralSpeed = -50 - lastPull;
            addPending(8, 819, false, 10);
            GameLoop.playSound(1638, 1, 0, 2);
         } else {
            if (this.lateralSpeed + lastPull > -50)
               this.lateralSpeed = -50 - lastPull;
            this.turnAngle = 1;
         }
         this.crashBurst = 1638;
      } else if (kind == 0) {
         this.crashBurst = 12288;
         // Kind 0 sends the car toward worldX 0: worldX 600 gives -(1200 << 12) / 12288 = -400,
         // and a grounded car is thrown up. The player drops to gear 1 and loses its boost; others
         // call GameLoop.endRace.
         this.lateralSpeed = (-(this.worldX * 2) << 12) / this.crashBurst;
         if (this.airHeight == 0) {
            this.verticalSpeed = GameLoop.random(600, 1000) << 12;
            this.airHeight = 1;
         }
         if (this.teamId == 1) {
            this.driveMode = 1;
            GameLoop.turnLimit = 6144;
            boostLeft = 0;
            GameLoop.playSound(1638, 0, 1, 4);
         } else {
            GameLoop.endRace();
         }
      } else if (kind != 4) { // 碰到障碍物之类的情况
         if (this.teamId == 1) {
            if (this.lateralSpeed + lastPull > -50)
               this.lateralSpeed = -50 - lastPull;
            addPending(15, 819, false, 10);
            GameLoop.playSound(1638, 1, 0, 2);
         }
         this.crashBurst = 1638;
      }
   }

   private void drawSelection(int x, int y) {
      // Draws the selection icon on this opponent when it is the player's current target or
      // flagged in engaged.
      if (targetIndex == this.slotIndex || engaged[this.slotIndex] == 1) {
         int anim = 0;
         if (GameLoop.actors[this.slotIndex].sizeScale < 2000)
            anim = 2;
         // Animation 3, or 5 under sizeScale 2000, is set only when it differs so it keeps
         // playing.
         if (GameLoop.damageIcons[this.slotIndex].animState != anim + 3) {
            Actor icon = GameLoop.damageIcons[this.slotIndex];
            anim += 3;
            icon.setAnim(anim);
         }
         GameLoop.drawActor(GameLoop.damageIcons[this.slotIndex], x, y, true);
      }
   }

   static void tickPending(int elapsed) {
      // A repeating effect wraps by subtracting the limit, so timer 900 with limit 819 becomes 81;
      // a one-shot effect is cleared.
      if (pendingKind >= 0) {
         pendingTimer += elapsed;
         if (pendingTimer > pendingLimit) {
            if (pendingRepeat) {
               pendingTimer -= pendingLimit;
            } else {
               clearPending();
            }
         }
      }
   }

   /**
    * Chooses aiMode from gap, the gap to the player or the rival (rivalSlot), and may use a held
    * pickup. rollScale widens the random roll.
    */
   private void updateAi(int gap, int rollScale) {
      int variant = 2;
      // Close gaps (within 200, or 300 to 700) reset to mode 0. More than 10000 behind picks 6,
      // more than 10000 ahead picks 5, and other gaps keep the last mode.
      if (gap > -200 && gap < 200 || gap > 300 && gap < 700) {
         this.aiMode = 0;
      } else if (gap < -10000) {
         this.aiMode = 6;
      } else if (gap > 10000) {
         this.aiMode = 5;
      }
      // Beyond ±950 the actor is held within ±1100 and steered back at rate ∓20.
      if (this.worldX > 950) {
         if (this.worldX > 1100)
            this.worldX = 1100;
         this.steerRate = -20;
      } else if (this.worldX < -950) {
         if (this.worldX < -1100)
            this.worldX = -1100;
         this.steerRate = 20;
      }
      // From mode 0, random rolls pick a mode. rollScale 2 (side 1) or 3 (side 0) widens the first
      // roll: with 2, random(0, 120) must exceed 80 for mode 1.
      if (gap < 300 && gap > 0 && this.aiMode == 0) {
         if (GameLoop.random(0, rollScale * 60) > 80) {
            this.aiMode = 1;
         } else if (GameLoop.random(0, 60) <= 30) {
            if (GameLoop.random(0, 60) > 5) {
               this.aiMode = 2;
            }
         } else {
            this.aiMode = 3;
         }
      } else if (gap < 2000 && gap > 300 && this.aiMode == 0) {
         if (GameLoop.random(0, rollScale * 60) > (GameLoop.gameMode == 5 ? 90 : 65)) {
            this.aiMode = 5;
         } else if (GameLoop.random(0, 60) <= 30) {
            if (GameLoop.random(0, 60) > 5) {
               this.aiMode = 4;
            }
         } else {
            this.aiMode = 3;
         }
      } else if (gap < -6000 && this.aiMode == 0) {
         if (GameLoop.random(0, rollScale * 60) > 40) {
            this.aiMode = 4;
         } else {
            this.aiMode = 3;
         }
      }
      // During the player's chase, side-0 actors switch to mode 2 and the others to 3.
      if (GameLoop.player.boostPhase == 2) {
         if (this.side == 0) {
            this.aiMode = 2;
         } else {
            this.aiMode = 3;
         }
      }
      // gameMode 5 allows only modes 3 and above.
      if (GameLoop.gameMode == 5 && this.aiMode < 3) {
         this.aiMode = 3;
      }
      if (this.pickupKind != -1 && this.health != 0) {
         // The pickup variant is 1 for sizeScale strictly between 800 and 2000, 0 at exactly
         // 800 or at 2000 and above, and 2 below 800.
         if (GameLoop.random(0, 100) < 40) {
            if (this.sizeScale > 800 && this.sizeScale < 2000) {
               variant = 1;
            } else if (this.sizeScale >= 800) {
               variant = 0;
            }
            // Each kind maps to an action with a fixed effect animation. Kinds 3 and 7 add the
            // size variant to 6, kind 8 to 3, and kind 4 to 1.
            switch (this.pickupKind) {
               case 0:
                  setAction(0, 18, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 1:
                  setAction(1, 13, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 3:
                  variant += 6;
                  setAction(3, variant, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 4:
                  variant++;
                  setAction(4, variant, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 5:
                  setAction(5, 19, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 6:
                  setAction(6, 10, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 7:
                  variant += 6;
                  setAction(7, variant, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 8:
                  variant += 3;
                  setAction(8, variant, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 9:
                  setAction(9, 0, GameLoop.actorSprites[this.slotIndex]);
                  break;
               case 10:
                  setAction(10, 12, GameLoop.actorSprites[this.slotIndex]);
                  break;
               default:
                  break;
            }
            this.pickupKind = -1;
            this.pickupHoldCount = 0;
         }
         // pickupHoldCount counts calls while a pickup is held and restarts at 1 after one is used.
         this.pickupHoldCount++;
      }
      applyAiSteer();
   }

   private void setDriveMode(int mode) {
      // Raises the gear, spending 1024 score for 14336 units of boost. Modes 2 and 3 play
      // different sounds, and the 0x80000 flag goes with every score change in this file.
      this.driveMode = mode;
      GameLoop.turnLimit = 6144;
      if (this.driveMode == 2) {
         GameLoop.playSound(6144, 0, 1, 2);
      } else {
         GameLoop.playSound(6144, 0, 1, 3);
      }
      boostLeft = 14336;
      GameLoop.score -= 1024;
      GameLoop.dirtyFlags |= 0x80000;
   }

   private int rightBound() {
      int lanes = GameLoop.trackMeta[this.trackPos] >> 4 & 0x3;
      return GameLoop.trackInfo[8] - 100 - lanes * GameLoop.laneWidth;
   }

   private static void startItemFx(int kind) {
      // Kinds 3, 7 and 9 play item animation 6 and kind 10 plays 13. Other kinds leave itemFx as
      // it is.
      switch (kind) {
         case 3:
            GameLoop.itemFx.setAnim(6);
            break;
         case 7:
            GameLoop.itemFx.setAnim(6);
            break;
         case 9:
            GameLoop.itemFx.setAnim(6);
            break;
         case 10:
            GameLoop.itemFx.setAnim(13);
            break;
         default:
            break;
      }
   }

   private static int scaleSpeed(int elapsed) {
      // Half of elapsed * 998 / 4096, so elapsed 4096 gives 499.
      return elapsed * 998 >> 12 >> 1;
   }

   private void updateSideBounds() {
      // Recomputes edgeHit from the car's extents at the current turnAngle. The right limit is
      // checked second, so when both sides cross, edgeSide ends as 2.
      this.edgeHit = 0;
      int left = this.worldX - this.hitBox[this.turnAngle + 6];
      int right = this.worldX + this.hitBox[6 - this.turnAngle];
      int leftLimit = minWorldX();
      if (left < leftLimit) {
         this.edgeSide = 1;
         if (right < leftLimit) {
            this.edgeHit = 2;
         } else {
            this.edgeHit = 1;
         }
      }
      int rightLimit = rightBound();
      if (right > rightLimit) {
         this.edgeSide = 2;
         if (left > rightLimit) {
            this.edgeHit = 2;
         } else {
            this.edgeHit = 1;
         }
      }
   }

   static void clearPending() {
      // pendingKind -1 lets the next addPending through, and priority 100 is the idle value.
      pendingKind = -1;
      pendingTimer = 0;
      pendingPriority = 100;
   }

   private void applySteer(int elapsed) {
      // With steering input above velocity 5688, sideSlideTarget and sideSlide move by
      // scaleSpeed(elapsed) in the input's direction. Otherwise sideSlide closes half the gap:
      // target 100 and slide 20 give 60.
      int stepSize = scaleSpeed(elapsed);
      int step = (steerInput != 0 ? steerInput > 0 ? 1 : -1 : 0) * stepSize;
      if (step != 0 && this.velocity > 5688) {
         this.sideSlideTarget += step;
         this.sideSlide = step + this.sideSlide;
         if (this.sideSlideTarget < -190)
            this.sideSlideTarget = -190;
         if (this.sideSlide < -190)
            this.sideSlide = -190;
         if (this.sideSlideTarget > 190)
            this.sideSlideTarget = 190;
         if (this.sideSlide > 190)
            this.sideSlide = 190;
      } else {
         this.sideSlide = (this.sideSlideTarget - this.sideSlide >> 1) + this.sideSlide;
      }
   }

   private void drawFlash(int flags) {
      // Flag bit 2 draws two boost sparks at screenX, screenY that alternate with frameTick's low
      // bit. An opponent first gets driveMode 2 above sizeScale 800 and 3 otherwise, which picks
      // the frames.
      if ((flags & 0x2) != 0) {
         if (this.teamId != 1) {
            if (this.sizeScale > 800) {
               this.driveMode = 2;
            } else {
               this.driveMode = 3;
            }
         }
         int baseFrame = this.driveMode == 2 ? 78 : 76;
         int firstFrame = (GameLoop.frameTick & 0x1) + baseFrame;
         int secondFrame = (this.driveMode == 2 ? 74 : 72) + (GameLoop.frameTick & 0x1);
         GameLoop.sparkSprite.drawAt(GameLoop.graphics, this.screenX, this.screenY, firstFrame);
         GameLoop.sparkSprite.drawAt(GameLoop.graphics, this.screenX, this.screenY, secondFrame);
      }
   }

   private int partCount(int frame) {
      // Parts in a body frame, four shorts each, so 12 entries give 3.
      short start = bodyFrameStart[this.spriteId][frame];
      return bodyFrameStart[this.spriteId][frame + 1] - start >> 2;
   }

   static void resetKillCounts() {
      for (int i = 0; i < 10; i++) {
         killCounts[i] = 0;
      }
   }

   private int frameLength(int anim) {
      // Number of steps in anim, up to the next animation's start.
      short start = animFrameStart[this.spriteId][anim];
      return animFrameStart[this.spriteId][anim + 1] - start;
   }

   private void tickBoost() {
      // boostTime counts down once per call. From 30 down, every multiple of 10 applies 20 damage,
      // and at 1 the phase ends, so a start at 40 hits at 30, 20 and 10.
      if (this.boostPhase > 0) {
         if (this.boostTime <= 30) {
            if (this.boostTime % 10 == 0) {
               applyDamage(20);
            } else if (this.boostTime == 1) {
               this.boostPhase = 0;
            }
         }
         this.boostTime--;
      }
   }

   private void startChase() {
      // Only the player acts here. When no more than 6500 behind the target (the player's own last
      // position for -1) and not at rank 5, it starts the chase and holds the target back for
      // items 7 and 5. In both branches score is raised to scoreTarget if lower.
      int gap = this.targetSlot == -1
            ? trackDistance(this.lapCount, this.trackPos, this.trackOffset, GameLoop.player.prevLap,
                  GameLoop.player.prevTrackPos, GameLoop.player.prevOffset)
            : trackDistance(this.lapCount, this.trackPos, this.trackOffset, GameLoop.actors[this.targetSlot].prevLap,
                  GameLoop.actors[this.targetSlot].prevTrackPos, GameLoop.actors[this.targetSlot].prevOffset);
      if (this.teamId == 1) {
         if (gap >= -6500 && GameLoop.rank != 5) {
            GameLoop.player.boostPhase = 2;
            this.chaseSlot = this.targetSlot;
            if (this.action == 7 || this.action == 5) {
               GameLoop.actors[this.chaseSlot].heldBack = true;
            }
            if (GameLoop.score < GameLoop.scoreTarget) {
               GameLoop.score = GameLoop.scoreTarget;
               GameLoop.dirtyFlags |= 0x80000;
            }
         } else if (GameLoop.score < GameLoop.scoreTarget) {
            GameLoop.score = GameLoop.scoreTarget;
            GameLoop.dirtyFlags |= 0x80000;
         }
      }
   }

   private void useTeamItem() {
      // Characters 0 and 5 use shot animation 3 and all others use 0, and every character starts a
      // chase.
      switch (GameLoop.character) {
         case 0:
            GameLoop.shotFx.setAnim(3);
            startChase();
            break;
         case 1:
            GameLoop.shotFx.setAnim(0);
            startChase();
            break;
         case 5:
            GameLoop.shotFx.setAnim(3);
            startChase();
            break;
         default:
            GameLoop.shotFx.setAnim(0);
            startChase();
            break;
      }
   }

   /**
    * Positive amount hurts and negative heals. Nothing happens in gameMode 5, during a chase
    * (boostPhase 2) or at 0 health. A shield absorbs damage and cancels boostPhase, while healing
    * ignores the shield.
    */
   private void applyDamage(int amount) {
      if (GameLoop.gameMode != 5 && this.boostPhase != 2 && this.health > 0) {
         if (this.shieldTimer < 1 || amount < 0) {
            this.health -= amount;
            this.blinkTimer = 10;
            if (amount > 0) {
               this.lastDamageAmount = amount;
               this.damageFlash = 4;
            }
            // Each health change starts a floating number and records amount as damageStep.
            for (int i = 0; i < this.damageList.length; i++) {
               if (this.damageList[i] == 0) {
                  this.damageList[i] = 1;
                  this.damageStep = amount;
                  break;
               }
            }
         } else {
            this.boostPhase = 0;
            this.shieldTimer -= amount;
         }
         // Death sets health to 0, crashed, resets deathTimer and calls endRace. Healing stops at
         // maxHealth.
         if (this.health <= 0) {
            this.health = 0;
            if (this.teamId == 2)
               statValues[this.slotIndex][2] = 0;
            this.crashed = true;
            GameLoop.deathTimer = 0;
            GameLoop.endRace();
         } else if (this.health >= this.maxHealth) {
            this.health = this.maxHealth;
         }
         if (this.shieldTimer < 0)
            this.shieldTimer = 0;
      }
   }

   private int chooseTarget() {
      // Picks by the rank column of statValues. In gameMode 1 above difficulty 5, side 1 picks 0
      // or 2 and side 0 picks 1; otherwise side 1 compares slots 1 and 3 and side 0 slots 2 and 4.
      // -1 means no target.
      int slot = 0;
      if (GameLoop.gameMode == 1 && GameLoop.difficulty > 5) {
         if (this.side == 1) {
            if (GameLoop.rank != 5 && (GameLoop.rank <= statValues[0][2] || GameLoop.rank <= statValues[2][2])) {
               if (statValues[0][2] <= statValues[2][2]) {
                  slot = 2;
               }
            } else {
               slot = -1;
            }
         } else {
            slot = 1;
         }
      } else if (this.side == 1) {
         slot = GameLoop.rank != 5 && (GameLoop.rank <= statValues[1][2] || GameLoop.rank <= statValues[3][2])
               ? statValues[1][2] > statValues[3][2] ? 1 : 3
               : GameLoop.difficulty == 0 && GameLoop.random(0, 100) > 60 && GameLoop.actors[1].health > 0 ? 1 : -1;
      } else if (statValues[0][2] <= statValues[2][2] || statValues[0][2] <= statValues[4][2]) {
         slot = statValues[2][2] > statValues[4][2] ? 2 : 4;
      }
      return slot;
   }

   private int pickTarget() {
      // With five actors, candidates are ranked by how far ahead they are and the entry at this
      // actor's own position is taken. Failing that, it returns a random slot in gameMode 5 or the
      // first living opponent. Other counts give side 0 slot 1 and side 1 a random slot, where 1
      // or a dead actor means -1.
      for (int k = 0; k < GameLoop.actorCount; k++) {
         GameLoop.targetOrder[k] = 0;
         GameLoop.targetScore[k] = 0;
      }
      int i;
      if (GameLoop.actorCount == 5) {
         int orderIndex = 0;
         for (int k = 0; k < GameLoop.actorCount; k++) {
            if (GameLoop.actors[k].health > 0 && (GameLoop.gameMode == 5 || GameLoop.actors[k].side != this.side)) {
               // The score is how far the other actor is ahead of this one. orderIndex counts eligible
               // actors not ahead plus every ineligible one, capped at actorCount - 1, and picks
               // the sorted entry at that position.
               GameLoop.targetScore[k] = -trackGapTo(GameLoop.actors[k]);
               orderIndex += GameLoop.targetScore[k] <= 0 ? 1 : 0;
            } else {
               GameLoop.targetScore[k] = -1;
               orderIndex++;
            }
            GameLoop.targetOrder[k] = GameLoop.targetScore[k];
         }
         if (orderIndex > GameLoop.actorCount - 1) {
            orderIndex = GameLoop.actorCount - 1;
         }
         GameLoop.sortTargets(GameLoop.targetOrder);
         i = 0;
         while (i < GameLoop.actorCount) {
            if (GameLoop.targetScore[i] != GameLoop.targetOrder[orderIndex]) {
               i++;
               continue;
            }
            if ((this.teamId != 1 || GameLoop.targetScore[i] != -1) && this.side != GameLoop.actors[i].side) {
               return i;
            }
            break;
         }
         for (i = 0; i < GameLoop.actorCount; i++) {
            if (GameLoop.gameMode == 5) {
               // Rerolls until the slot differs from this actor's, and the player gets 1 instead
               // of -1.
               for (i = GameLoop.random(-1, 5); i == this.slotIndex; i = GameLoop.random(-1, 5)) {
               }
               if (i == -1 && this.teamId == 1) {
                  i = 1;
               }
               return i;
            }
            if (this.side != 0 && this.teamId != 1) {
               return -1;
            }
            if (GameLoop.actors[i].side != this.side && GameLoop.actors[i].health > 0) {
               return i;
            }
         }
         return 0;
      }
      if (this.side == 0) {
         i = 1;
      } else {
         i = GameLoop.random(0, 3);
         if (i == 1) {
            i = -1;
         } else if (GameLoop.actors[i].health == 0) {
            i = -1;
         }
      }
      return i;
   }

   private void updateCamera() {
      // cameraX eases a quarter of the way to sideSlide per call without overshooting: from 0
      // toward 100 it goes 25, 43, 57.
      int gap = this.sideSlide - GameLoop.cameraX;
      GameLoop.cameraX += gap >> 2;
      if (gap > 0 && GameLoop.cameraX > this.sideSlide) {
         GameLoop.cameraX = this.sideSlide;
      } else if (gap < 0 && GameLoop.cameraX < this.sideSlide) {
         GameLoop.cameraX = this.sideSlide;
      }
   }

   private void updateTargetState() {
      // With no slot on, all markers clear. Items 10 and 3 target the pickTarget slot, and item 7
      // for character 2 flags every actor within 1000. Any other item clears targetIndex.
      if (!GameLoop.slotOn[0] && !GameLoop.slotOn[1] && !GameLoop.slotOn[2] && !GameLoop.slotOn[3]) {
         for (int i = 0; i < GameLoop.actorCount; i++) {
            engaged[i] = -1;
         }
         targetIndex = -1;
      } else if (GameLoop.slotKind[GameLoop.selectedSlot] - 8 != 10
            && GameLoop.slotKind[GameLoop.selectedSlot] - 8 != 3) {
         if (GameLoop.slotKind[GameLoop.selectedSlot] - 8 == 7 && GameLoop.character == 2) {
            for (int i = 0; i < GameLoop.actorCount; i++) {
               int gap = trackDistance(this.lapCount, this.trackPos, this.trackOffset, GameLoop.actors[i].prevLap,
                     GameLoop.actors[i].prevTrackPos, GameLoop.actors[i].prevOffset);
               if (gap > -1000 && gap < 1000) {
                  engaged[i] = 1;
               } else {
                  engaged[i] = -1;
               }
            }
         } else {
            targetIndex = -1;
         }
      } else {
         this.targetSlot = pickTarget();
         targetIndex = this.targetSlot;
      }
   }

   static void resetRace() {
      // Lines actors up ahead of the player at 2560, 2060, 1560, 1060 and 560 units for slots 0 to
      // 4, at worldX -280 or 280. slotIndex must be set before copyStatBase, which reads it.
      for (int i = 0; i < GameLoop.actorCount; i++) {
         GameLoop.actors[i].place(GameLoop.player.lapCount, GameLoop.player.trackPos, GameLoop.player.trackOffset,
               5120 - i * 1000 >> 1);
         GameLoop.actors[i].slotIndex = i;
         GameLoop.actors[i].active = true;
         GameLoop.actors[i].worldX = (i % 2 == 0 ? -1 : 1) * 280;
         GameLoop.actors[i].velocity = 0;
         GameLoop.actors[i].copyStatBase();
         // With five actors the even slots join side 1, otherwise the odd ones; in gameMode 5
         // every actor joins side 1.
         if (i % 2 == (GameLoop.actorCount == 5 ? 0 : 1)) {
            GameLoop.actors[i].side = 1;
         }
         if (GameLoop.gameMode == 5) {
            GameLoop.actors[i].side = 1;
         }
      }
   }

   private void advanceAnim() {
      // Counts down the current step's delay and moves on at zero. A loaded step with delay 0
      // turns looping off and advances on the next call, so the animation plays to its end and
      // stops.
      if (this.spriteId != -1 && !this.animFinished) {
         this.animOffset--;
         if (this.animOffset <= 0) {
            this.partIndex++;
            short start = animFrameStart[this.spriteId][this.animState];
            int length = animFrameStart[this.spriteId][this.animState + 1] - start;
            if (this.partIndex >= length) { // 重新播放动画的规则
               if (!this.loopAnim) {
                  this.animFinished = true;
                  // loopDone turns looping back on after a stop, ready for the next animation.
                  if (this.loopDone) {
                     this.loopAnim = true;
                  }
                  return;
               }
               this.partIndex = 0;
            }
            this.frameIndex = animFrames[this.spriteId][this.partIndex + start] & 0xff;
            this.animOffset = animDelays[this.spriteId][this.partIndex + start] & 0xff;
            if (this.animOffset == 0) {
               this.loopAnim = false;
               this.loopDone = true;
            }
            this.offsetX = animPartOffsets[this.spriteId][this.partIndex + start << 1];
            this.offsetY = animPartOffsets[this.spriteId][(start + this.partIndex << 1) + 1];
         }
      }
   }

   final boolean collidesWithPlayer() {
      return touches(GameLoop.player);
   }

   final void updateTrackEvents() {
      // Handles each segment passed in the last move, from prevTrackPos + 1 to trackPos with
      // wrap-around. For the player, wall shapes (kind 0x3000) push it out, roadside and item
      // events spawn pooled actors, 0x8000 hits a grounded car and 0xB000 triggers a scripted
      // event.
      if (!this.crashed) {
         short leftExtent = this.hitBox[this.turnAngle + 6];
         short rightExtent = this.hitBox[6 - this.turnAngle];
         int carLeft = this.worldX - leftExtent;
         int carRight = this.worldX + rightExtent;
         int segment = this.prevTrackPos;
         while (segment != this.trackPos) {
            segment++;
            segment %= GameLoop.trackInfo[18];
            short event = GameLoop.trackEvents[segment];
            int kind = event & 0xf000;
            if (this.teamId == 1) {
               if (kind == 12288) {
                  System.out.println("F3D!!!!");
                  short[] shape = GameLoop.eventShapes[event & 0x7ff];
                  if (shape == null) {
                     return;
                  }
                  int mirrored = event & 0x800;
                  int length = shape.length;
                  // Each pair in a shape is a blocked span. An overlap under 100 on one side
                  // places the car just outside the span with a bump; a deeper overlap sends the
                  // car back to offset 0 of this segment.
                  for (int k = 0; k < length; k += 2) {
                     short start = shape[k];
                     int hi = shape[k + 1];
                     int lo;
                     // Mirrored shapes are reflected about the centre line: span start..hi becomes
                     // -hi..-start.
                     if (mirrored != 0) {
                        lo = -hi;
                        hi = -start;
                     } else {
                        lo = start;
                     }
                     int overlapLeft = hi - carLeft;
                     int overlapRight = carRight - lo;
                     if (overlapLeft > 0 && overlapRight > 0) {
                        if (overlapLeft < 100) {
                           this.worldX = hi + leftExtent;
                           this.prevX = this.worldX;
                           crashInto(1);
                        } else if (overlapRight < 100) {
                           this.worldX = lo - rightExtent;
                           this.prevX = this.worldX;
                           crashInto(2);
                        } else {
                           advanceTrack(-this.trackOffset + (segment - this.trackPos << 10));
                        }
                     }
                  }
               }
               short spawnKind = GameLoop.trackEvents[segment];
               int leftObject = GameLoop.leftObjects[segment];
               short rightObject = GameLoop.rightObjects[segment];
               // No objects spawn in the last 50 segments of the final lap. A spawn takes the
               // first inactive of the 32 pooled actors, 20 segments ahead (wrapping into the next
               // lap), at height 100, with prev* equal to the new position.
               if (leftObject >= 0 && (this.lapCount < GameLoop.lapLimit || segment + 50 < GameLoop.trackInfo[18])) {
                  int x = GameLoop.leftObjectX[segment] - GameLoop.trackInfo[8];
                  for (int k = 0; k < 32; k++) {
                     if (!GameLoop.pool[k].active) {
                        Actor item = GameLoop.pool[k];
                        item.active = true;
                        item.dead = false;
                        item.trackPos = segment + 20;
                        item.lapCount = this.lapCount;
                        if (item.trackPos >= GameLoop.trackInfo[18]) {
                           item.trackPos -= GameLoop.trackInfo[18];
                           item.lapCount++;
                        }
                        item.trackOffset = 0;
                        x += 0;
                        item.worldX = x;
                        item.airHeight = 100;
                        item.prevTrackPos = item.trackPos;
                        item.prevOffset = item.trackOffset;
                        item.prevX = item.worldX;
                        item.prevLap = item.lapCount;
                        // Left objects use animation kind - 8, as right objects do.
                        leftObject += 12;
                        item.setAnim(leftObject - 20);
                        item.spawnTag = -1;
                        item.trailX = segment;
                        item.spawnType = 1;
                        break;
                     }
                  }
               }
               if (rightObject >= 0 && (this.lapCount < GameLoop.lapLimit || segment + 50 < GameLoop.trackInfo[18])) {
                  short s = GameLoop.rightObjectX[segment];
                  int x = GameLoop.trackInfo[8] + s;
                  for (int k = 0; k < 32; k++) {
                     if (!GameLoop.pool[k].active) {
                        Actor item = GameLoop.pool[k];
                        item.active = true;
                        item.dead = false;
                        item.trackPos = segment + 20;
                        item.lapCount = this.lapCount;
                        if (item.trackPos >= GameLoop.trackInfo[18]) {
                           item.trackPos -= GameLoop.trackInfo[18];
                           item.lapCount++;
                        }
                        item.trackOffset = 0;
                        x += 0;
                        item.worldX = x;
                        item.airHeight = 100;
                        item.prevTrackPos = item.trackPos;
                        item.prevOffset = item.trackOffset;
                        item.prevX = item.worldX;
                        item.prevLap = item.lapCount;
                        item.setAnim(rightObject + 12 - 20);
                        item.spawnTag = -1;
                        item.trailX = segment;
                        item.spawnType = 1;
                        break;
                     }
                  }
               }
               if (spawnKind == -1) {
                  int edgeGap = carRight - (GameLoop.eventX[segment] - 12);
                  continue;
               }
               // Event kind 0 spawns item objects whose kind is the whole event value.
               if (kind == 0) {
                  if (this.lapCount >= GameLoop.lapLimit && segment + 50 >= GameLoop.trackInfo[18]) {
                     continue;
                  }
                  short spawnX = GameLoop.eventX[segment];
                  int count = 0;
                  for (int k = 0; k < 32; k++) {
                     if (!GameLoop.pool[k].active) {
                        Actor item = GameLoop.pool[k];
                        item.active = true;
                        item.dead = false;
                        item.trackPos = segment + 20;
                        item.lapCount = this.lapCount;
                        if (item.trackPos >= GameLoop.trackInfo[18]) {
                           item.trackPos -= GameLoop.trackInfo[18];
                           item.lapCount++;
                        }
                        item.trackOffset = 0;
                        // Kinds 4, 10 and 32..37 spawn three copies at spawnX, spawnX - 700 and
                        // spawnX + 700; the others spawn one at spawnX.
                        item.worldX = (count > 0 ? (count % 2 == 0 ? 1 : -1) * 700 : 0) + spawnX;
                        item.airHeight = 100;
                        item.prevTrackPos = item.trackPos;
                        item.prevOffset = item.trackOffset;
                        item.prevX = item.worldX;
                        item.prevLap = item.lapCount;
                        item.setAnim(spawnKind);
                        item.spawnTag = spawnKind;
                        item.trailX = segment;
                        item.spawnType = 1;
                        count++;
                        if (count == (spawnKind != 4 && spawnKind != 10 && spawnKind != 32 && spawnKind != 33 && spawnKind != 34 && spawnKind != 35
                              && spawnKind != 36 && spawnKind != 37 ? 1 : 3)) {
                           break;
                        }
                     }
                  }
                  continue;
               }
               if (kind == 32768) {
                  // Kind 0x8000 applies crashInto(4) to a grounded car, and 0x5000 does nothing
                  // here.
                  if (this.airHeight == 0) {
                     crashInto(4);
                  }
                  continue;
               }
               if (kind == 20480) {
                  continue;
               }
               if (kind == 45056 && this.lapCount <= GameLoop.lapLimit) {
                  GameLoop.triggerEvent(event & 0xfff);
               }
            }
         }
         if (!this.crashed && this.edgeHit != 0) {
            // Bits 0-1 of trackMeta put walls on the edges: 1 or 3 walls the left edge, 2 or 3 the
            // right. Only the player is placed back inside and bumped.
            int wallBits = GameLoop.trackMeta[this.trackPos] & 0x3;
            int leftWall = wallBits != 3 && wallBits != 1 ? 0 : 1;
            int rightWall = wallBits != 3 && wallBits != 2 ? 0 : 1;
            if (this.teamId == 1) {
               if (this.edgeSide == 1 && leftWall != 0) {
                  this.worldX = minWorldX() + leftExtent;
                  crashInto(1);
               }
               if (this.edgeSide == 2 && rightWall != 0) {
                  this.worldX = rightBound() - rightExtent;
                  crashInto(2);
               }
            }
         }
      }
   }

   final void clearData() {
      // Drops the per-actor tables and requests garbage collection. place, move and sheet drawing
      // need them set again afterwards.
      this.gearSpeeds = null;
      this.hitBox = null;
      this.imageSource = null;
      System.gc();
   }

   public final void setPos(int x, int y) {
      this.posX = (short) x;
      this.posY = (short) y;
   }

   /**
    * Resets to a standing start at the given lap, segment and offset, then moves distance
    * further. It needs gearSpeeds (teamId above 0) for the start gear. slotIndex becomes -1, or 2
    * for the player; resetRace overwrites it afterwards.
    */
   final void place(int lap, int segment, int offset, int distance) {
      this.worldX = 200;
      this.prevX = this.worldX;
      this.sideSlideTarget = 0;
      this.lapCount = lap;
      this.trackPos = segment;
      this.trackOffset = offset;
      // advanceTrack runs before prev* are copied, so the start distance does not count as
      // movement.
      advanceTrack(distance);
      this.prevLap = this.lapCount;
      this.prevOffset = this.trackOffset;
      this.prevTrackPos = this.trackPos;
      this.airHeight = 0;
      this.verticalSpeed = 0;
      this.prevDistance = 0;
      this.spawnTag = 0;
      this.velocity = 0;
      this.velocityDelta = 0;
      this.forwardStep = 0;
      // Starts in gear 1 with that gear's target speed but no velocity.
      this.driveMode = 1;
      this.targetVelocity = this.gearSpeeds[this.driveMode];
      this.dead = false;
      this.crashBurst = 0;
      this.crashed = false;
      this.lateralSpeed = 0;
      this.turnAngle = 0;
      this.steerLevel = 9;
      this.prevTurn = this.turnAngle;
      this.steerLevelPrev = this.steerLevel;
      this.slotIndex = -1;
      if (this.teamId == 1) {
         // For the player, the shared jitter restarts as well.
         jitterY = 0;
         jitterCountdown = 1228;
         this.slotIndex = 2;
      }
      this.edgeHit = 0;
   }

   final void copyFrom(Actor source) {
      // Resets to the track start, then copies the driving data. speedTable and hitBox get new
      // arrays, and gearSpeeds is copied into this actor's own four-entry array, which must exist.
      int i = 0;
      place(0, 0, 0, 0);
      this.maxSpeed = source.maxSpeed;
      this.accelBase = source.accelBase;
      for (int k = 0; k < 4; k++) {
         this.gearSpeeds[k] = source.gearSpeeds[k];
      }
      this.speedTable = new int[source.speedTable.length];
      for (int k = 0; k < source.speedTable.length; k++) {
         this.speedTable[k] = source.speedTable[k];
      }
      this.hitBox = new short[12];
      for (; i < 12; i++) {
         this.hitBox[i] = source.hitBox[i];
      }
      this.trailX = source.trailX;
   }

   public final void render(Graphics g) {
      // Dispatches on teamId: 1 player kart, 2 opponent, 3 direction sign, 5 animated picture, and
      // anything else drawParts in world coordinates. An exception while drawing is caught here,
      // so it does not reach the caller.
      try {
         switch (this.teamId) {
            case 1:
               drawKart(this.screenX, this.screenY);
               break;
            case 2:
               drawMain(this.screenX, this.screenY, this.sizeScale);
               break;
            case 3:
               drawDirSprite(this.screenX, this.screenY, this.sizeScale);
               break;
            case 5:
               drawAnimPart(this.screenX, this.screenY, this.sizeScale);
               break;
            default:
               drawParts(g, false);
               break;
         }
      } catch (Exception exception) {
      }
   }

   public final void drawAt(Graphics g, int x, int y, int frame) {
      drawFrame(g, x, y, frame, 0);
   }

   /**
    * Draws the given body frame at the given point. Flip bit 1 mirrors x and bit 2 mirrors y, each
    * toggling the same transform bit. Transform bit 4 swaps width and height for the clip.
    */
   public final void drawFrame(Graphics g, int x, int y, int frame, int effect) {
      Image image = null;
      SpriteSheet sheet = null;
      int imageHeight;
      int imageWidth;
      // The sheet path takes part sizes from tileSizes, two bytes per tile, and the palette path
      // reads the source rectangle from the module entry.
      if (this.usesImage) {
         sheet = this.imageSource;
         imageHeight = 0;
         imageWidth = 0;
      } else if (this.usesPalette) {
         image = this.paletteSource;
         imageWidth = image.getWidth();
         imageHeight = image.getHeight();
      } else {
         imageHeight = 0;
         imageWidth = 0;
      }
      int srcX = 0;
      int srcY = 0;
      int srcW = 0;
      int srcH = 0;
      short[] parts = bodyParts[this.spriteId];
      short[] modules = bodySprites[this.spriteId];
      short start = bodyFrameStart[this.spriteId][frame];
      short end = bodyFrameStart[this.spriteId][frame + 1];
      for (int k = start; k < end; k += 4) {
         int module = parts[k] & 0xff;
         int transform = parts[k + 3] & 0xff;
         if (this.usesImage) {
            int idx = module * 2;
            srcW = sheet.tileSizes[idx] & 0xff;
            srcH = sheet.tileSizes[idx + 1] & 0xff;
         } else if (this.usesPalette) {
            module <<= 2;
            srcX = modules[module + 1] & 0xff;
            srcY = modules[module + 0] & 0xff;
            srcW = modules[module + 2] & 0xff;
            srcH = modules[module + 3] & 0xff;
         }
         int baseX = this.offsetX + x;
         int baseY = y + this.offsetY;
         int drawX;
         if ((this.flipFlags & 1) != 0) {
            drawX = baseX - parts[k + 2];
            transform ^= 1;
         } else {
            drawX = parts[k + 2] + baseX;
         }
         int drawY;
         if ((this.flipFlags & 2) != 0) {
            drawY = baseY - parts[k + 1];
            transform ^= 2;
         } else {
            drawY = parts[k + 1] + baseY;
         }
         int clipH;
         int clipW;
         if ((transform & 4) != 0) {
            clipH = srcW;
            clipW = srcH;
         } else {
            clipH = srcH;
            clipW = srcW;
         }
         int rotation;
         switch (transform) {
            case 1:
               rotation = Sprite.TRANS_MIRROR;
               break;
            case 2:
               rotation = Sprite.TRANS_MIRROR_ROT180;
               break;
            case 3:
               rotation = Sprite.TRANS_ROT180;
               break;
            default:
               rotation = Sprite.TRANS_NONE;
               break;
         }
         if (this.usesImage) {
            if (this.clipEnabled) {
               g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
               g.setClip(drawX, drawY, clipW, clipH);
            }
            sheet.drawTile(g, module, drawX, drawY, rotation, effect);
         } else if (this.usesPalette) {
            // Source rectangles are trimmed to the image so drawRegion stays inside it, and a part
            // left with no size is skipped.
            if (srcX + srcW > imageWidth) {
               srcW = imageWidth - srcX;
            }
            if (srcY + srcH > imageHeight) {
               srcH = imageHeight - srcY;
            }
            if (srcW > 0 && srcH > 0) {
               if (this.clipEnabled) {
                  g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               } else {
                  g.setClip(drawX, drawY, clipW, clipH);
               }
               g.drawRegion(image, srcX, srcY, srcW, srcH, rotation, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Bit 0 of stateCode hides the actor. screenCoords true takes posX and posY as screen
    * coordinates, false subtracts the view offset. In screen mode without a clip rectangle the
    * caller's clip stays.
    */
   public final void drawParts(Graphics g, boolean screenCoords) {
      if ((this.stateCode & 1) == 0) {
         short px = this.posX;
         short py = this.posY;
         int baseDrawY;
         int baseDrawX;
         if (!screenCoords) {
            baseDrawX = px - (GameLoop.viewX + 0);
            baseDrawY = py - (GameLoop.viewY - GameLoop.viewScroll);
         } else {
            baseDrawY = py;
            baseDrawX = px;
         }
         Image image = null;
         SpriteSheet sheet = null;
         int imageHeight;
         int imageWidth;
         if (this.usesImage) {
            sheet = this.imageSource;
            imageHeight = 0;
            imageWidth = 0;
         } else if (this.usesPalette) {
            image = this.paletteSource;
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
         } else {
            imageHeight = 0;
            imageWidth = 0;
         }
         int srcX = 0;
         int srcY = 0;
         int srcW = 0;
         int srcH = 0;
         short[] parts = bodyParts[this.spriteId];
         short[] modules = bodySprites[this.spriteId];
         short start = bodyFrameStart[this.spriteId][this.frameIndex];
         short end = bodyFrameStart[this.spriteId][this.frameIndex + 1];
         for (int k = start; k < end; k += 4) {
            int module = parts[k] & 0xff;
            int transform = parts[k + 3] & 0xff;
            if (this.usesImage) {
               int idx = module * 2;
               srcW = sheet.tileSizes[idx] & 0xff;
               srcH = sheet.tileSizes[idx + 1] & 0xff;
            } else if (this.usesPalette) {
               module <<= 2;
               srcX = modules[module] & 0xff;
               srcY = modules[module + 1] & 0xff;
               srcW = modules[module + 2] & 0xff;
               srcH = modules[module + 3] & 0xff;
            }
            int baseX = this.offsetX + baseDrawX;
            int baseY = baseDrawY + this.offsetY;
            int drawX;
            if ((this.flipFlags & 1) != 0) {
               drawX = baseX - parts[k + 2];
               transform ^= 1;
            } else {
               drawX = baseX + parts[k + 2];
            }
            int drawY;
            if ((this.flipFlags & 2) != 0) {
               drawY = baseY - parts[k + 1];
               transform ^= 2;
            } else {
               drawY = parts[k + 1] + baseY;
            }
            int clipW;
            int clipH;
            // With swapped axes the draw point moves left by srcH unless bit 1 is set, and up by
            // srcW when bit 2 is set.
            if ((transform & 4) != 0) {
               if ((transform & 1) == 0) {
                  drawX -= srcH;
               }
               if ((transform & 2) != 0) {
                  drawY -= srcW;
               }
               clipW = srcH;
               clipH = srcW;
            } else {
               clipW = srcW;
               clipH = srcH;
            }
            int rotation;
            switch (transform) {
               case 1:
                  rotation = Sprite.TRANS_MIRROR;
                  break;
               case 2:
                  rotation = Sprite.TRANS_MIRROR_ROT180;
                  break;
               case 3:
                  rotation = Sprite.TRANS_ROT180;
                  break;
               default:
                  rotation = Sprite.TRANS_NONE;
                  break;
            }
            if (this.usesImage) {
               if (screenCoords) {
                  if (this.clipEnabled) {
                     g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                  }
               } else if (this.clipEnabled) {
                  g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               } else {
                  g.setClip(drawX, drawY, clipW, clipH);
               }
               sheet.draw(g, module, drawX, drawY, rotation);
            } else if (this.usesPalette) {
               if (srcX + srcW > imageWidth) {
                  srcW = imageWidth - srcX;
               }
               if (srcY + srcH > imageHeight) {
                  srcH = imageHeight - srcY;
               }
               if (srcW > 0 && srcH > 0) {
                  if (this.clipEnabled) {
                     g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                  } else {
                     g.setClip(drawX, drawY, clipW, clipH);
                  }
                  g.drawRegion(image, srcX, srcY, srcW, srcH, rotation, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
   }

   /**
    * The union starts at the origin, so the box always contains the anchor: one part at (3, 4)
    * sized 2x2 gives x 0, width 5. Flags 1 and 2 mirror the box about anchorX and anchorY. A
    * frame with no parts gives all zeros.
    */
   public final void getBounds(int[] bounds, int frame, int anchorX, int anchorY, int flags) {
      int partCount = partCount(frame);
      bounds[3] = 0;
      bounds[2] = 0;
      bounds[1] = 0;
      bounds[0] = 0;
      if (partCount > 0) {
         int k = 0;
         int minX = 0;
         int minY = 0;
         int width = 0;
         int height = 0;
         while (k < partCount) {
            readHitBox(bounds, k, frame);
            int mx = Math.min(minX, bounds[0]);
            int my = Math.min(minY, bounds[1]);
            // Width and height are remeasured on each part as the union's extent from the new
            // minimum corner.
            width = Math.max(minX + width, bounds[0] + bounds[2]) - mx;
            height = Math.max(minY + height, bounds[1] + bounds[3]) - my;
            k++;
            minY = my;
            minX = mx;
         }
         // Mirroring reflects the box about the anchor: anchorX 10, minX 0 and width 5 with flag 1
         // give x 5.
         int top = (flags & 2) != 0 ? anchorY - (minY + height) : anchorY + minY;
         bounds[0] = (flags & 1) != 0 ? anchorX - (minX + width) : anchorX + minX;
         bounds[1] = top;
         bounds[2] = width;
         bounds[3] = height;
      }
   }

   final void blit(int[] pixels, int x, int y, int rowWidth, int height, int frame) {
      // Same as blitInto with row offset 0.
      blitInto(pixels, x, y, rowWidth, 0, frame);
   }

   final void clearClip() {
      // Turns the clip off and resets the stored rectangle to the full 240x320 screen.
      this.clipEnabled = false;
      this.clipRect[0] = 0;
      this.clipRect[1] = 0;
      this.clipRect[2] = 240;
      this.clipRect[3] = 320;
   }

   final void setClip(int x, int y, int width, int height) {
      // Every later part draw uses this rectangle until clearClip.
      this.clipEnabled = true;
      this.clipRect[0] = x;
      this.clipRect[1] = y;
      this.clipRect[2] = width;
      this.clipRect[3] = height;
   }

   /**
    * Copies tile pixels into the buffer with row width rowWidth, skipping zero pixels on the
    * plain path. Only sheet-backed actors copy anything.
    */
   final void blitInto(int[] pixels, int x, int y, int rowWidth, int rowOffset, int frame) {
      int sheetMode = 0;
      SpriteSheet sheet;
      Image image;
      if (this.usesImage) {
         sheet = this.imageSource;
         image = null;
      } else if (this.usesPalette) {
         image = this.paletteSource;
         sheet = null;
      } else {
         sheet = null;
         image = null;
      }
      if (sheet != null) {
         sheetMode = 1;
      } else if (image == null) {
         return;
      }
      short[] parts = bodyParts[this.spriteId];
      short start = bodyFrameStart[this.spriteId][frame];
      short end = bodyFrameStart[this.spriteId][frame + 1];
      for (int k = start; k < end; k += 4) {
         int module = parts[k] & 0xFF;
         int transform = parts[k + 3] & 0xFF;
         if (sheetMode == 0)
            module <<= 2;
         int baseX = this.offsetX + x;
         int baseY = this.offsetY + y;
         int drawX;
         if ((this.flipFlags & 0x1) != 0) {
            drawX = baseX - parts[k + 2];
            transform ^= 0x1;
         } else {
            drawX = baseX + parts[k + 2];
         }
         int drawY;
         if ((this.flipFlags & 0x2) != 0) {
            drawY = baseY - parts[k + 1];
            transform ^= 0x2;
         } else {
            drawY = baseY + parts[k + 1];
         }
         int rotation;
         switch (transform) {
            case 1:
               rotation = Sprite.TRANS_MIRROR;
               break;
            case 2:
               rotation = Sprite.TRANS_MIRROR_ROT180;
               break;
            case 3:
               rotation = Sprite.TRANS_ROT180;
               break;
            default:
               rotation = Sprite.TRANS_NONE;
               break;
         }
         if (sheetMode != 0) {
            if (rotation == Sprite.TRANS_MIRROR) {
               // Mirrored tiles are written right to left and copy zero pixels too.
               for (int row = drawY; row < sheet.getTileHeight(module); row++) {
                  int dstIndex = row * rowWidth + drawX + sheet.getTileWidth(module) - 1;
                  int srcIndex = sheet.getTileWidth(module) * (row - drawY);
                  for (int col = 0; col < sheet.getTileWidth(module); col++) {
                     pixels[dstIndex] = sheet.tileRgb[sheet.currentPalette * sheet.tileCount + module][srcIndex];
                     dstIndex--;
                     srcIndex++;
                  }
               }
            } else {
               for (int row = drawY; row < sheet.getTileHeight(module); row++) {
                  int dstIndex = (row + rowOffset) * rowWidth + drawX;
                  int srcIndex = sheet.getTileWidth(module) * (row - drawY);
                  for (int col = 0; col < sheet.getTileWidth(module); col++) {
                     if (sheet.tileRgb[sheet.currentPalette * sheet.tileCount + module][srcIndex] == 0) {
                        dstIndex++;
                        srcIndex++;
                     } else {
                        pixels[dstIndex] = sheet.tileRgb[sheet.currentPalette * sheet.tileCount + module][srcIndex];
                        dstIndex++;
                        srcIndex++;
                     }
                  }
               }
               // For modules outside 11..16 the tile's pixel array is dropped after copying.
               if (module < 11 || module > 16) {
                  sheet.tileRgb[module + sheet.currentPalette * sheet.tileCount] = null;
               }
            }
         }
      }
   }

   /**
    * jitterY jitters on a period of 1228 units when straight, 819 at turnAngle ±1 and 409 at ±2.
    * Any overshoot below zero carries into the next period.
    */
   final void tickJitter(int elapsed) {
      jitterCountdown -= elapsed;
      if (jitterCountdown <= 0) {
         jitterY = GameLoop.random(-1, 2);
         int current;
         int step;
         if (this.turnAngle == 0) {
            current = jitterCountdown;
            step = 1228;
         } else {
            current = jitterCountdown;
            step = Math.abs(this.turnAngle) == 1 ? 819 : 409;
         }
         jitterCountdown = step + current;
      }
   }

   final boolean touches(Actor other) {
      // Tests whether this actor met other in the last move and applies the result. Dead actors,
      // demo mode and heights more than 100 apart never touch. Sideways, other's box stretches
      // from prevX to worldX. teamId 7 only reports contact, teamId 5 objects apply pickup
      // effects, and karts exchange impulses and bump.
      boolean hit;
      if (this.dead) {
         hit = false;
      } else if (GameLoop.demo) {
         hit = false;
      } else if (Math.abs(this.airHeight - other.airHeight) > 100) {
         hit = false;
      } else {
         short leftExtent;
         short rightExtent;
         short length;
         // Objects use a fixed box 300 wide and 200 long.
         if (this.teamId == 5) {
            leftExtent = 150;
            rightExtent = 150;
            length = 200;
         } else {
            leftExtent = this.hitBox[this.turnAngle + 6];
            rightExtent = this.hitBox[6 - this.turnAngle];
            length = this.hitBox[9];
         }
         short otherLeftExtent = other.hitBox[other.turnAngle + 6];
         short otherRightExtent = other.hitBox[6 - other.turnAngle];
         short otherLength = other.hitBox[9];
         int gap = trackGapTo(other);
         int prevGap = trackDistanceTo(other);
         int far;
         int near;
         // near is the smaller gap and far the larger gap plus this actor's length, so a
         // pass-through between steps still counts. Gaps -50 and 120 with length 200 give near -50
         // and far 320, a contact against a length of 200.
         if (prevGap > gap) {
            far = length + prevGap;
            near = gap;
         } else {
            far = length + gap;
            near = prevGap;
         }
         if (otherLength >= near && far >= 0) {
            int leftX = this.worldX - leftExtent;
            int rightX = this.worldX + rightExtent;
            int otherLeftX;
            int otherRightX;
            if (other.worldX < other.prevX) {
               otherLeftX = other.worldX - otherLeftExtent;
               otherRightX = other.prevX + otherRightExtent;
            } else {
               otherLeftX = other.prevX - otherLeftExtent;
               otherRightX = other.worldX + otherRightExtent;
            }
            if (otherRightX >= leftX && rightX >= otherLeftX) {
               if (this.teamId == 7) {
                  hit = true;
               } else if (this.teamId == 5) {
                  // 玩家撞到能量球，或者撞到普通道具，道具消失
                  if (other.teamId == 1 && this.spawnTag == 9) {
                     this.dead = true;
                  } else if (this.spawnTag != 9 && this.spawnTag < 20) {
                     this.dead = true;
                  }
                  if (other.teamId == 1) {
                     GameLoop.hitFx.setAnim(0);
                  }
                  // Kinds: 0 adds coins and a popup, 1 and 3 stun an unshielded actor, 4 and 32-36
                  // give a bonus and a pickup, 6 and 27-31 a pickup, 8 halves coins, 9 fills score
                  // or speeds up others, 11 damages or wears a shield, 24-26 launch or shake, and
                  // 37 stuns and damages.
                  switch (this.spawnTag) {
                     case 0:
                        if (other.teamId == 1) {
                           GameLoop.coins += GameLoop.bonusValues[1];
                           GameLoop.statCounts[13] += GameLoop.bonusValues[6];
                           GameLoop.dirtyFlags |= 0x40;
                           for (int k = 0; k < damagePopups.length; k++) {
                              if (damagePopups[k] == 0) {
                                 damagePopups[k] = 1;
                                 break;
                              }
                           }
                        }
                        break;
                     case 1:// 关掉加速
                        if (other.shieldTimer <= 0) {
                           other.stunState = 2;
                           other.stunStart = System.currentTimeMillis();
                           if (other.teamId == 1)
                              GameLoop.hitFx.setAnim(11);
                           if (other.teamId == 1)
                              GameLoop.playSfx(1);
                        }
                        break;
                     case 3:// 晕眩
                        if (other.shieldTimer <= 0) {
                           other.stunState = 5;
                           other.stunStart = System.currentTimeMillis();
                           if (other.teamId == 1)
                              GameLoop.hitFx.setAnim(11);
                           if (other.teamId == 1)
                              GameLoop.playSfx(3);
                        }
                        break;
                     case 4:
                     case 32:
                     case 33:
                     case 34:
                     case 35:
                     case 36:
                        GameLoop.statCounts[13] += GameLoop.bonusValues[4];
                        GameLoop.dirtyFlags |= 0x40;
                        rollPickup(other);
                        this.active = false;
                        break;
                     case 6:
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                        rollPickup(other);
                        this.active = false;
                        break;
                     case 8:
                        if (other.shieldTimer <= 0) {
                           if (other.teamId == 1) {
                              other.stunState = 7;
                              other.stunStart = System.currentTimeMillis();
                              GameLoop.coins /= 2;
                           }
                           if (other.teamId == 1)
                              GameLoop.playSfx(8);
                        }
                        break;
                     case 9:// 能量球
                        if (other.teamId == 1) {
                           if (GameLoop.score < GameLoop.scoreTarget) {
                              GameLoop.score = GameLoop.scoreTarget;
                              GameLoop.dirtyFlags |= 0x80000;
                           }
                           break;
                        }
                        other.stunState = 4;
                        other.stunStart = System.currentTimeMillis();
                        break;
                     case 11:// 自动导弹
                        if (other.shieldTimer > 0) {
                           other.shieldTimer -= 10;
                           break;
                        }
                        if (other.teamId == 1) {
                           applyHit(-1, 20, 33, 36);
                           break;
                        }
                        other.applyDamage(20);
                        break;
                     case 24:
                     case 25:
                     case 26:
                        if (other.teamId == 1) {
                           // The player is launched to height 1300 with speed of at least 1000.
                           other.airHeight = 1300;
                           if (other.velocity < 1000) {
                              other.velocity = 1000;
                           }
                           break;
                        }
                        if (other.teamId != 1 && other.rammingTimer == 0 && !other.ramLatch) {
                           other.ramming = true;
                           other.rammingTimer = other.ramLimit;
                           other.ramLatch = true;
                        }
                        break;
                     case 37:
                        if (other.shieldTimer <= 0) {
                           other.stunState = 5;
                           other.stunStart = System.currentTimeMillis();
                           if (other.teamId == 1) {
                              other.applyDamage(20);
                              GameLoop.hitFx.setAnim(11);
                           } else {
                              other.applyDamage(10);
                              this.active = false;
                              System.out.println("敌人掉了10血");
                           }
                        }
                        if (other.teamId == 1)
                           GameLoop.playSfx(37);
                        break;
                     default:
                        break;
                  }
                  // The object records the collider's lateral offset and track gap.
                  this.prevDistance = other.worldX - this.worldX;
                  this.trailX = -trackGapTo(other);
                  hit = true;
               } else {
                  // Relative motion in this step splits the impact into sideways and forward
                  // shares of about 4096: deltaX 3 and deltaY 4 give 1474 and 2621.
                  int deltaX1 = this.worldX - this.prevX;
                  int deltaY1 = this.forwardStep;
                  int deltaX2 = other.worldX - other.prevX;
                  int deltaY2 = other.forwardStep;
                  int deltaX = deltaX1 - deltaX2;
                  int deltaY = deltaY1 - deltaY2;
                  int distance = deltaX * deltaX + deltaY * deltaY;
                  if (distance == 0) {
                     deltaY = 1;
                     distance = 1;
                  }
                  int factorX = (deltaX * deltaX << 12) / distance;
                  int factorY = (deltaY * deltaY << 12) / distance;
                  // The side impulse is half the sideways share of the lateral speed difference,
                  // at least 500, signed by deltaX. The forward impulse is the forward share of
                  // the speed difference, at least 11377 with any forward motion, signed by deltaY
                  // and not below -79644.
                  int sideImpulse = (Math.abs(this.lateralSpeed - (other.lateralSpeed + lastPull)) * factorX >> 12)
                        * 2048 >> 12;
                  if (sideImpulse < 500) {
                     sideImpulse = 500;
                  }
                  if (deltaX < 0) {
                     sideImpulse = -sideImpulse;
                  }
                  int forwardImpulse = (Math.abs(this.velocity - other.velocity) * factorY >> 12) * 4096 >> 12;
                  if (deltaY != 0 && forwardImpulse < 11377) {
                     forwardImpulse = 11377;
                  }
                  if (deltaY < 0) {
                     forwardImpulse = -forwardImpulse;
                  }
                  if (forwardImpulse < -79644) {
                     forwardImpulse = -79644;
                  }
                  this.lateralSpeed -= sideImpulse;
                  other.lateralSpeed = sideImpulse + other.lateralSpeed;
                  this.velocity -= forwardImpulse;
                  other.velocity += forwardImpulse;
                  // After a backward push, if the other ends up faster, this actor is set to 30720
                  // above it.
                  if (forwardImpulse < 0 && other.velocity > this.velocity) {
                     this.velocity = other.velocity + 30720;
                  }
                  int sideHit = 0;
                  // For a mostly forward contact that overlaps, this actor is moved along the
                  // track clear of the other's length. For a mostly sideways contact within that
                  // length, it is placed beside the other and sideHit marks a side hit.
                  if (factorY > 1024) {
                     if (rightExtent + this.worldX > other.worldX - otherLeftExtent && this.worldX - leftExtent < other.worldX + otherRightExtent) {
                        if (prevGap > 0 && gap < otherLength) {
                           advanceTrack(otherLength - gap);
                        } else if (prevGap < 0 && gap > 0) {
                           advanceTrack(-gap);
                        }
                     }
                  } else if (gap >= 0 && gap <= otherLength) {
                     if (this.prevX < other.prevX) {
                        this.worldX = other.worldX - otherLeftExtent - rightExtent;
                     } else {
                        this.worldX = other.worldX + otherRightExtent + leftExtent;
                     }
                     sideHit = 1;
                  }
                  // Actors on different sides lose 10 health here, which is added to tally when
                  // the other is the player, and their targets reset.
                  if (this.side != other.side) {
                     if (other.teamId == 1) {
                        other.targetSlot = -1;
                     } else if (this.teamId == 1) {
                        this.targetSlot = -1;
                     } else {
                        this.targetSlot = 1;
                     }
                     applyDamage(10);
                     if (other.teamId == 1)
                        GameLoop.tally += 10;
                  }
                  // This actor gets kind 2 when on the left and side-on, 1 when on the right, 3
                  // when hit head-on, or 0 without health; the other gets the opposite push, so
                  // the two separate.
                  if (this.worldX < other.worldX) {
                     if (this.health <= 0) {
                        crashInto(0);
                     } else if (sideHit != 0) {
                        crashInto(2);
                     } else {
                        crashInto(3);
                     }
                     other.crashInto(1);
                  } else {
                     if (this.health <= 0) {
                        crashInto(0);
                     } else if (sideHit != 0) {
                        crashInto(1);
                     } else {
                        crashInto(3);
                     }
                     other.crashInto(2);
                  }
                  hit = true;
               }
            } else {
               hit = false;
            }
         } else {
            hit = false;
         }
      }
      return hit;
   }

   /**
    * Per-step update of an actor steered by updateAi. playerGap is its gap to the player and targetGap its gap
    * to rivalSlot.
    */
   final void updateRace(int elapsed) {
      if (this.active) {
         if (GameLoop.demo) {
            // In demo mode opponents match the player's speed and drive straight.
            this.velocity = this.targetVelocity = GameLoop.player.velocity;
            this.lateralSpeed = 0;
            move(elapsed, 0, false);
            this.turnAngle = 0;
            this.steerLevel = 4;
         } else {
            int playerGap = trackDistance(this.lapCount, this.trackPos, this.trackOffset, GameLoop.player.prevLap,
                  GameLoop.player.prevTrackPos, GameLoop.player.prevOffset);
            // A new rival is chosen only in mode 0: slot 1 with three actors, otherwise random(0,
            // 3) * 2. While any even slot is alive, side-0 actors reroll until the rival is alive.
            if (this.aiMode == 0 && GameLoop.actorCount == 3) {
               this.rivalSlot = 1;
            } else if (this.aiMode == 0) {
               this.rivalSlot = GameLoop.random(0, 3) * 2;
            }
            if (GameLoop.actors[0].health > 0 || GameLoop.actors[2].health > 0 || GameLoop.actors[4].health > 0) {
               while (this.side == 0 && GameLoop.actors[this.rivalSlot].health <= 0 && !GameLoop.demo) {
                  this.rivalSlot = GameLoop.random(0, 3) * 2;
               }
            }
            int targetGap = trackDistance(this.lapCount, this.trackPos, this.trackOffset,
                  GameLoop.actors[this.rivalSlot].prevLap, GameLoop.actors[this.rivalSlot].prevTrackPos,
                  GameLoop.actors[this.rivalSlot].prevOffset);
            this.packedPos = packTrack(this.lapCount, this.trackPos, this.trackOffset);
            int bonusSteps;
            if (GameLoop.itemFlags[23] != 0) {
               bonusSteps = 6;
            } else {
               bonusSteps = 0;
            }
            int targetSpeed;
            if (GameLoop.gameMode == 5) {
               switch (GameLoop.difficulty) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5: {
                     int base = GameLoop.rankTable[this.slotIndex][statValues[this.slotIndex][2]];
                     targetSpeed = (bonusSteps + GameLoop.difficulty) * 5 + base - 7 + this.speedOffset << 11;
                     break;
                  }
                  default:
                     targetSpeed = 0;
                     break;
               }
            } else {
               // Target speed is (rankTable entry - 7 + speedOffset) << 11. An entry of 20 with speedOffset
               // 31 gives 44 * 2048 = 90112. gameMode 5 adds 5 per difficulty step, plus 30 while
               // itemFlags[23] is set.
               targetSpeed = GameLoop.rankTable[this.slotIndex][statValues[this.slotIndex][2]] - 7 + this.speedOffset << 11;
            }
            // A dead opponent stops and drops any stun.
            if (this.health == 0) {
               this.stunState = 0;
               targetSpeed = 0;
            }
            if (this.stunState > 0) { // 晕眩效果
               int spin;
               if (this.stunState == 3) {
                  this.speedOffset = -70;
                  spin = 1;
               } else if (this.stunState == 4) {
                  this.speedOffset = 30;
                  spin = 1;
               } else {
                  spin = 0;
               }
               // State 3 sets speedOffset -70 and state 4 sets 30 for the stun's length in seconds.
               this.stunState = System.currentTimeMillis() - this.stunStart > this.stunState * 1000 ? 0 : this.stunState;
               if (spin != 0 && this.stunState == 0) {
                  this.speedOffset = 0;
               }
               // Reaching segment 100 ends any stun.
               if (this.trackPos == 100) {
                  this.stunState = 0;
                  this.speedOffset = 0;
               }
            }
            // After the last lap, an opponent that was still driving reports once, then picks a
            // stop segment from random(2, 5) and stops updating on reaching it.
            if (this.lapCount > GameLoop.lapLimit) {
               if (this.stopSegment == 0) {
                  if (targetSpeed != 0) {
                     GameLoop.eventMode = 0;
                     GameLoop.eventTarget = this.slotIndex;
                     GameLoop.sendEvent(GameLoop.eventMode);
                  }
                  this.stopSegment = GameLoop.random(2, 5);
               }
               if (this.stopSegment == this.trackPos) {
                  this.crashBurst = 0;
                  return;
               }
            }
            tickBoost();
            if (GameLoop.itemFlags[23] == 0) {
               // Opponents more than 6500 ahead of the player, or behind it at rank 5, roll
               // pickups at segments 15, 65, 115 and 165 in a 200-unit offset band per slot, so
               // slot 2 rolls between 400 and 600. With itemFlags[23] 1, side-1 actors roll at 40,
               // 90, 140 and 190 in 150-unit bands.
               if ((playerGap < -100 && GameLoop.rank == 5 || playerGap > 6500)
                     && (this.trackPos == 15 || this.trackPos == 65 || this.trackPos == 115 || this.trackPos == 165)
                     && this.trackOffset > this.slotIndex * 200 && this.trackOffset < this.slotIndex * 200 + 200) {
                  rollPickup(this);
               }
            } else if (GameLoop.itemFlags[23] == 1 && this.side == 1
                  && (this.trackPos == 40 || this.trackPos == 90 || this.trackPos == 140 || this.trackPos == 190)
                  && this.trackOffset > this.slotIndex * 200 && this.trackOffset < this.slotIndex * 200 + 150) {
               rollPickup(this);
            }
            if (!this.dead) {
               this.targetVelocity = targetSpeed;
            }
            // Side 1 measures against the player and side 0 against its rival.
            if (this.side == 1) {
               updateAi(playerGap, 2);
            } else {
               updateAi(targetGap, 3);
            }
            if (this.fleeing) {
               if (this.worldX < GameLoop.player.worldX) {
                  this.steerRate = -102400000;
               } else if (this.worldX > GameLoop.player.worldX) {
                  this.steerRate = 102400000;
               }
               if (this.worldX == 1100 || this.worldX == -1100) {
                  this.fleeing = false;
               }
            }
            if (this.chasing) {
               if (this.worldX < GameLoop.player.worldX - 366) {
                  this.steerRate = 8122;
               } else if (this.worldX > GameLoop.player.worldX + 366) {
                  this.steerRate = -8122;
               } else {
                  this.steerRate = 0;
               }
            }
            // heldBack holds the actor back while it is more than 150 ahead, then pins it 1000
            // below the player's speed.
            if (this.heldBack) {
               if (playerGap > 150) {
                  this.speedOffset = -15;
               } else {
                  this.velocity = GameLoop.player.velocity - 1000;
                  this.speedOffset = 0;
               }
            }
            // The action ends when this actor's effect sprite finishes.
            if (this.action != -1 && GameLoop.actorSprites[this.slotIndex].animFinished) {
               this.action = -1;
            }
            move(elapsed, this.steerRate, false);
            if (this.blinkTimer > 0) {
               this.blinkTimer--;
            }
         }
      }
   }

   public final void setAnim(int anim) {
      setAnimFrame(anim, 0, this.posX, this.posY);
   }

   public final void tickAnim() {
      advanceAnim();
   }

   /**
    * Per-step update of the player kart. It resolves stuns, steering, drift, items and gear
    * changes, moves, then derives turnAngle, steerLevel, landing effects, speedIndex, camera and
    * phase counters. Demo mode instead cruises in gear 0 with crash state cleared.
    */
   final void update(int elapsed) { // 移动的是坐标和速度
      this.prevTurn = this.turnAngle;
      this.steerLevelPrev = this.steerLevel;
      this.packedPos = packTrack(this.lapCount, this.trackPos, this.trackOffset);
      tickPending(elapsed);
      if (cooldownTimer > 0) {
         cooldownTimer -= elapsed;
      }
      if (GameLoop.demo) {
         this.driveMode = 0;
         this.targetVelocity = this.gearSpeeds[this.driveMode];
         if (this.worldX >= GameLoop.trackInfo[8]) {
            this.worldX = GameLoop.trackInfo[8];
         } else if (this.worldX <= -GameLoop.trackInfo[8]) {
            this.worldX = -GameLoop.trackInfo[8];
         }
         this.crashBurst = 0;
         this.crashed = false;
         this.dead = false;
         this.lateralSpeed = 0;
         trailAnim = -1;
         move(elapsed, 0, false);
         this.turnAngle = 0;
         this.steerLevel = 9;
         clearPending();
         GameLoop.dirtyFlags |= 0x10000;
      } else {
         int wasOnGround;
         // Ground state is taken before the move. In the air, steer starts as lateralSpeed plus a
         // sixteenth of it per full step.
         if (this.airHeight == 0) {
            wasOnGround = 1;
         } else {
            wasOnGround = 0;
         }
         int steer;
         if (wasOnGround != 0) {
            steer = 0;
         } else {
            steer = this.lateralSpeed + ((this.lateralSpeed >> 4) * elapsed >> 12);
         }
         int firePressed = 0;
         if (GameLoop.inputs[5] == 1) {
            firePressed = 1;
         }
         if (this.stunState > 0) {
            int wasSpun = this.stunState == 3 ? 1 : 0;
            // Stun time does not count GameLoop.pauseTime. Leaving stun 3 puts the kart in gear 1
            // and toggles hop with 280.
            this.stunState = System.currentTimeMillis() - GameLoop.pauseTime - this.stunStart > this.stunState * 1000
                  ? 0
                  : this.stunState;
            if (wasSpun != 0 && this.stunState == 0) {
               this.driveMode = 1;
               hop(280, this.hopping);
            }
         }
         if (this.stunState <= 0) {
            GameLoop.pauseTime = 0L;
         }
         if (!this.crashed) {
            // Inputs 3 and 4 steer by -trailX or trailX, swapped under stun 5. Inputs 7 and 8 do
            // the same and start a drift once sideSlideTarget is past the threshold.
            if (GameLoop.inputs[3] > 0) {
               if (this.stunState == 5) {
                  steer = this.trailX;
               } else {
                  steer = -this.trailX;
               }
               slipping = false;
            } else if (GameLoop.inputs[4] > 0) {
               if (this.stunState == 5) {
                  steer = -this.trailX;
               } else {
                  steer = this.trailX;
               }
               slipping = false;
            } else if (GameLoop.inputs[7] > 0) {
               if (this.stunState == 5) {
                  steer = this.trailX;
               } else {
                  steer = -this.trailX;
               }
               if (this.sideSlideTarget < -119) {
                  slipping = true;
                  slipStart = this.lapCount * GameLoop.trackInfo[18] + this.trackPos;
               }
            } else if (GameLoop.inputs[8] > 0) {
               if (this.stunState == 5) {
                  steer = -this.trailX;
               } else {
                  steer = this.trailX;
               }
               if (this.sideSlideTarget > 118) {
                  slipping = true;
                  slipStart = this.lapCount * GameLoop.trackInfo[18] + this.trackPos;
               }
            }
            // inputs[2] below 0 selects gear 1, and above 0 selects gear 0 and drops any boost.
            if (GameLoop.inputs[2] < 0) {
               this.driveMode = 1;
            } else if (GameLoop.inputs[2] > 0) {
               if (this.driveMode != 0) {
                  if (this.driveMode > 1) {
                     boostLeft = 0;
                  }
                  this.driveMode = 0;
                  GameLoop.turnLimit = 6144;
               }
            } else if (GameLoop.keyHit(1)) {
               if (GameLoop.selectedSlot >= 0) {
                  GameLoop.inputFlags |= 0x200000;
                  GameLoop.selectedSlot++;
                  if (GameLoop.selectedSlot == GameLoop.slotOn.length) {
                     GameLoop.selectedSlot = 0;
                  } else if (!GameLoop.slotOn[GameLoop.selectedSlot]) {
                     GameLoop.selectedSlot = 0;
                  }
               }
            } else if (!GameLoop.inputLocked && firePressed != 0
                  && (GameLoop.slotOn[0] || GameLoop.slotOn[1] || GameLoop.slotOn[2] || GameLoop.slotOn[3])) {
               GameLoop.inputFlags |= 0x100000;
               this.pickupKind = GameLoop.slotKind[GameLoop.selectedSlot] - 8;
               switch (this.pickupKind) {
                  case 0:
                     setAction(0, 18, GameLoop.weapon);
                     break;
                  case 1:
                     setAction(1, 13, GameLoop.weapon);
                     break;
                  case 3:
                     setAction(3, 6, GameLoop.weapon);
                     break;
                  case 4:
                     setAction(4, 1, GameLoop.weapon);
                     break;
                  case 5:
                     setAction(5, 11, GameLoop.weapon);
                     break;
                  case 6:
                     setAction(6, 10, GameLoop.weapon);
                     break;
                  case 7:
                     setAction(7, 10, GameLoop.weapon);
                     break;
                  case 8:
                     setAction(8, 3, GameLoop.weapon);
                     break;
                  case 9:
                     setAction(9, 9, GameLoop.weapon);
                     break;
                  case 10:
                     setAction(10, 12, GameLoop.weapon);
                     break;
                  default:
                     break;
               }
               GameLoop.selectedSlot = !GameLoop.slotOn[0] ? -1 : 0;
               if (GameLoop.selectedSlot == -1) {
                  for (int m = 0; m < GameLoop.slotKind.length; m++) {
                     GameLoop.slotKind[m] = 0;
                  }
               }
               if (GameLoop.gameMode == 4 && (this.pickupKind == 3 || this.pickupKind == 7 || this.pickupKind == 9
                     || this.pickupKind == 10)) {
                  GameLoop.counterEv++;
               }
               GameLoop.actionCount++;
               GameLoop.refreshSlots();
            }
            updateTargetState();
            // With at least 1024 score, gears 0 and 1 go to 2 and gear 2 goes to 3.
            if (GameLoop.score >= 1024) {
               if (this.driveMode < 2) {
                  setDriveMode(2);
               } else if (this.driveMode == 2) {
                  setDriveMode(3);
               }
            }
            if (this.stunState == 2) {
               steer = 0;
            } else if (this.stunState == 3 && this.velocity != 0) {
               this.driveMode = 0;
            }
            // A stopped car in gear 0 is put into gear 1.
            if (this.velocity == 0 && this.driveMode == 0 && !GameLoop.demo) {
               this.driveMode = 1;
            }
            // The action ends when the weapon animation finishes, or shotFx does for weapon
            // animations 10 and 11 and items 9 and 10. Ending it releases every chased or
            // held-back actor.
            if (this.action != -1 && (GameLoop.weapon.animFinished
                  || GameLoop.weapon.animState == 10 && GameLoop.shotFx.animFinished
                  || GameLoop.weapon.animState == 11 && GameLoop.shotFx.animFinished
                  || (this.action == 9 || this.action == 10) && GameLoop.shotFx.animFinished)) {
               GameLoop.roadFx.clearClip();
               GameLoop.shotFx.setAnim(0);
               this.action = -1;
               this.steerLevel = 4;
               if (this.chaseEnded) {
                  this.boostPhase = 0;
               }
               this.chaseEnded = false;
               for (int m = 0; m < GameLoop.actorCount; m++) {
                  GameLoop.actors[m].chasing = false;
                  GameLoop.actors[m].heldBack = false;
               }
            }
            tickBoost(); // 被追击之后速度改变
            // During a chase, steering closes in on the chased actor 10 at a time in gear 3, and
            // gear 1 takes over once the chase has ended.
            if (GameLoop.player.boostPhase == 2) {
               steer = separationPush(GameLoop.actors[this.chaseSlot]);
               this.driveMode = 3;
               if (this.chaseEnded) {
                  this.driveMode = 1;
               }
            }
            // A drift lasts at most 7 segments.
            if (this.lapCount * GameLoop.trackInfo[18] + this.trackPos - slipStart > 7 || this.driveMode == 0) {
               slipping = false;
            }
            // While character 0's shot plays, opponents up to 1000 ahead and within 500 sideways
            // start fleeing, and side-1 ones take 60 damage.
            if (GameLoop.shotFx.partIndex > 0 && !GameLoop.shotFx.animFinished && GameLoop.character == 0) {
               for (int n = 0; n < GameLoop.actorCount; n++) {
                  int gap = trackDistance(this.lapCount, this.trackPos, this.trackOffset,
                        GameLoop.actors[n].prevLap, GameLoop.actors[n].prevTrackPos,
                        GameLoop.actors[n].prevOffset);
                  if (gap < 1000 && gap > 0 && Math.abs(this.worldX - GameLoop.actors[n].worldX) < 500) {
                     GameLoop.actors[n].fleeing = true;
                     if (GameLoop.actors[n].side == 1) {
                        GameLoop.actors[n].applyDamage(60);
                     }
                  }
               }
            }
         }
         // Steering input does nothing while a drift holds the slide at its ±190 limit.
         if (!slipping || Math.abs(this.sideSlideTarget) != 190) {
            applySteer(elapsed);
         }
         // boostLeft runs down by elapsed, except during a chase, where it lasts until the chased
         // actor is caught.
         if (boostLeft > 0) {
            int itemDelay = GameLoop.itemDelays[GameLoop.slotIndexes[GameLoop.character][0]];
            if (GameLoop.player.boostPhase == 2) {
               // The chase ends once the chased actor is less than 500 ahead, which then takes itemDelay
               // + 20 damage.
               if (trackDistance(this.lapCount, this.trackPos, this.trackOffset,
                     GameLoop.actors[this.chaseSlot].prevLap, GameLoop.actors[this.chaseSlot].prevTrackPos,
                     GameLoop.actors[this.chaseSlot].prevOffset) > -500) {
                  System.out.println("追杀取消");
                  boostLeft = 0;
                  this.driveMode = 1;
                  this.chaseEnded = true;
                  applyHit(this.chaseSlot, itemDelay + 20, 3, 42);
                  GameLoop.tally += itemDelay + 20;
               }
            } else {
               boostLeft -= elapsed;
            }
         } else if (GameLoop.score >= 1024) {
            GameLoop.score -= 1024;
            GameLoop.score -= 1024;
            GameLoop.dirtyFlags |= 0x80000;
         } else {
            if (this.driveMode != 0) {
               this.driveMode = 1;
            }
            GameLoop.turnLimit = 6144;
         }
         // On the ground the target is the gear's speed; in the air it is the current velocity, so
         // speed holds.
         if (this.driveMode < this.gearSpeeds.length) {
            this.targetVelocity = wasOnGround != 0 ? this.gearSpeeds[this.driveMode] : this.velocity;
         } else {
            this.targetVelocity = 0;
         }
         // Touching the edge cuts the target to 3/4 in gears 2 and 3, and to 7/8 of the gear speed
         // in gear 1.
         if (this.edgeHit != 0 && this.driveMode != 0 && wasOnGround != 0) {
            if (this.driveMode >= 2) {
               this.targetVelocity = this.targetVelocity * 3 >> 2;
            } else {
               this.targetVelocity = this.gearSpeeds[this.driveMode] * 7 >> 3;
            }
         }
         // The hop ends once the car reaches its target speed.
         if (this.hopping && this.velocity >= this.targetVelocity) {
            hop(0, this.hopping);
         }
         if (this.driveMode > 0 && this.velocity == 0) {
            addPending(14, 4096, false, 10);
         }
         steerInput = steer;
         // The lateral target is ±4061 by steer's sign, or steer itself during a chase. Curve pull
         // applies only when on the ground and not crashed.
         move(elapsed, GameLoop.player.boostPhase != 2 && steer != 0 ? steer > 0 ? 4061 : -4061 : steer,
               wasOnGround != 0 && !this.crashed);
         int onGround;
         if (this.airHeight == 0) {
            onGround = 1;
         } else {
            onGround = 0;
         }
         // Scraping an edge sets speed to 22755 below gear 2 and starts spark 13 when fully off
         // the road, or 12 or 11 by side.
         if (this.velocity > 0 && onGround != 0) {
            if (this.edgeHit == 2) {
               if (this.driveMode < 2) {
                  this.velocity = 22755;
               }
               addPending(13, 2048, false, 10);
            } else if (this.edgeHit == 1) {
               if (this.driveMode < 2) {
                  this.velocity = 22755;
               }
               addPending(this.edgeSide == 1 ? 12 : 11, 2048, false, 10);
               slipping = false;
            }
         }
         // Below speed 28444 in gear 0 the kart stands straight. Otherwise turnAngle compares
         // lateralSpeed with trailX fractions with hysteresis: reaching ±2 needs 350/1024 of
         // trailX but staying needs 300/1024, and ±1 uses 50 and 40. Within both bands it steps
         // toward 0.
         if (this.driveMode == 0 && this.velocity < 28444) {
            this.turnAngle = 0;
            this.steerLevel = 9;
         } else {
            int lateral = this.lateralSpeed;
            int turnSmall = this.trailX * 50 >> 10;
            int turnLarge = this.trailX * 350 >> 10;
            int holdSmall = this.trailX * 40 >> 10;
            int holdLarge = this.trailX * 300 >> 10;
            if (lateral > -turnLarge && (lateral > -holdLarge || this.prevTurn != -2)) {
               if (lateral < turnLarge && (lateral < holdLarge || this.prevTurn != 2)) {
                  if (lateral > -turnSmall && (lateral > -holdSmall || this.prevTurn != -1)) {
                     if (lateral < turnSmall && (lateral < holdSmall || this.prevTurn != 1)) {
                        if (this.turnAngle > 0) {
                           this.turnAngle--;
                        } else if (this.turnAngle < 0) {
                           this.turnAngle++;
                        }
                     } else {
                        this.turnAngle = 1;
                     }
                  } else {
                     this.turnAngle = -1;
                  }
               } else {
                  this.turnAngle = 2;
               }
            } else {
               this.turnAngle = -2;
            }
            // steerLevel uses four bands, entered at 50, 170, 350 and 700 and kept at 40, 140, 300
            // and 600, giving levels 3 to 0 on the negative side and 5 to 8 on the positive.
            // Within the smallest band it steps back toward 4, and 9 jumps to 4.
            int lean1 = this.trailX * 50 >> 10;
            int lean2 = this.trailX * 170 >> 10;
            int lean3 = this.trailX * 350 >> 10;
            int lean4 = this.trailX * 700 >> 10;
            int hold1 = this.trailX * 40 >> 10;
            int hold2 = this.trailX * 140 >> 10;
            int hold3 = this.trailX * 300 >> 10;
            int hold4 = this.trailX * 600 >> 10;
            if (lateral > -lean4 && (lateral > -hold4 || this.steerLevelPrev != 0)) {
               if (lateral < lean4 && (lateral < hold4 || this.steerLevelPrev != 8)) {
                  if (lateral > -lean3 && (lateral > -hold3 || this.steerLevelPrev != 1)) {
                     if (lateral < lean3 && (lateral < hold3 || this.steerLevelPrev != 7)) {
                        if (lateral > -lean2 && (lateral > -hold2 || this.steerLevelPrev != 2)) {
                           if (lateral < lean2 && (lateral < hold2 || this.steerLevelPrev != 6)) {
                              if (lateral > -lean1 && (lateral > -hold1 || this.steerLevelPrev != 3)) {
                                 if (lateral < lean1 && (lateral < hold1 || this.steerLevelPrev != 5)) {
                                    if (this.steerLevel > 4 && this.steerLevel < 9) {
                                       this.steerLevel--;
                                    } else if (this.steerLevel < 4) {
                                       this.steerLevel++;
                                    } else if (this.steerLevel == 9) {
                                       this.steerLevel = 4;
                                    }
                                 } else {
                                    this.steerLevel = 5;
                                 }
                              } else {
                                 this.steerLevel = 3;
                              }
                           } else {
                              this.steerLevel = 6;
                           }
                        } else {
                           this.steerLevel = 2;
                        }
                     } else {
                        this.steerLevel = 7;
                     }
                  } else {
                     this.steerLevel = 1;
                  }
               } else {
                  this.steerLevel = 8;
               }
            } else {
               this.steerLevel = 0;
            }
         }
         if (slipping) {
            this.steerLevel = this.sideSlideTarget < 0 ? 1 : 7;
         }
         // A crash landing starts a long spark on the ground or a shorter one while still
         // bouncing. A normal landing plays a sound scaled by peakAir, full at 300: peak 150 gives
         // strength 2048, so playSound gets 1638 and 3.
         if (this.landed) {
            if (this.crashed) {
               if (this.airHeight == 0) {
                  addPending(16, 6144, false, 0);
               } else {
                  addPending(15, 2457, false, 1);
               }
            } else {
               int strength = (this.peakAir << 12) / 300;
               if (strength > 4096) {
                  strength = 4096;
               }
               GameLoop.playSound((strength * 1638 >> 12) + 819, 0, 1, strength * 6 >> 12);
               addPending(6, 2048, false, 10);
            }
         }
         // Marks a redraw when velocity crossed a multiple of 2048.
         if (this.velocity << 1 >> 12 != this.velocity - this.velocityDelta << 1 >> 12) {
            GameLoop.dirtyFlags |= 0x10000;
         }
         if (this.worldX >= GameLoop.trackInfo[8]) {
            this.worldX = GameLoop.trackInfo[8];
         } else if (this.worldX <= -GameLoop.trackInfo[8]) {
            this.worldX = -GameLoop.trackInfo[8];
         }
         while (speedIndex < this.speedTable.length - 1 && this.velocity > this.speedTable[speedIndex]) {
            speedIndex++;
         }
         while (speedIndex > 1 && this.velocity < this.speedTable[speedIndex - 1]) {
            speedIndex--;
         }
         // cameraXOut keeps the camera value from before easing.
         GameLoop.cameraXOut = GameLoop.cameraX;
         updateCamera();
         if (this.velocity > 0) {
            if (this.velocity > 227555) {
               wheelPhase -= elapsed;
               if (wheelPhase < 0) {
                  wheelPhase += 4096;
               }
            }
            // Lane is counted from the left road edge, and negative distances give lanes below 0,
            // which the sectorMask check skips.
            int fromLeft = this.worldX + GameLoop.trackInfo[8];
            int lane;
            if (fromLeft < 0) {
               lane = fromLeft / GameLoop.laneWidth - 1;
            } else {
               lane = fromLeft / GameLoop.laneWidth;
            }
            if (lane < GameLoop.sectorCount && lane >= 0
                  && (GameLoop.sectorMask >> GameLoop.sectorCount - lane - 1 & 1) == 0) {
               spinPhase -= elapsed;
               if (spinPhase < 0) {
                  spinPhase += 4096;
               }
            }
            tickJitter(elapsed);
         }
         // On the ground, reaching turnAngle ±2 (or landing) starts trail 11 or 13, and leaving ±2
         // stops it. In the air any trail stops.
         if (onGround != 0) {
            if (this.prevTurn != this.turnAngle || this.landed) {
               if (Math.abs(this.turnAngle) == 2) {
                  trailAnim = this.turnAngle < 0 ? 11 : 13;
                  trailTimer = 0;
               } else if (Math.abs(this.prevTurn) == 2) {
                  trailAnim = -1;
               }
            }
         } else if (trailAnim >= 0) {
            trailAnim = -1;
         }
         if (trailAnim >= 0) {
            trailTimer += elapsed;
         }
      }
   }

   final void resetTrack() {
      // Dead objects become inactive, except spawn tags 9 and 24-26. The others reset prev* to the
      // current position and stop sideways, and any that is more than 1024 behind the player
      // becomes inactive.
      if (this.active) {
         if (this.spawnTag != 9 && this.spawnTag != 24 && this.spawnTag != 25 && this.spawnTag != 26) {
            if (this.dead) {
               this.active = false;
            } else {
               this.prevOffset = this.trackOffset;
               this.prevTrackPos = this.trackPos;
               this.prevX = this.worldX;
               this.prevLap = this.lapCount;
               this.lateralSpeed = 0;
               if (trackGapTo(GameLoop.player) < -1024)
                  this.active = false;
            }
         } else {
            this.prevOffset = this.trackOffset;
            this.prevTrackPos = this.trackPos;
            this.prevX = this.worldX;
            this.prevLap = this.lapCount;
            this.lateralSpeed = 0;
            if (trackGapTo(GameLoop.player) < -1024)
               this.active = false;
         }
      }
   }

   final void tickCrash(int elapsed) {
      // A crashed player keeps 1 - 1.5 * elapsed / 4096 of its speed and lateral speed per call,
      // so elapsed 1024 takes 40960 to 25600. Once nearly stopped on the ground with the burst
      // over, the wreck timer and music start.
      if (this.crashed) {
         if (this.crashBurst > elapsed) {
            this.crashBurst -= elapsed;
         } else {
            this.crashBurst = 0;
         }
         if (this.teamId == 1) {
            this.velocity += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096) * (0 - this.velocity) >> 12;
            this.lateralSpeed += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096) * (0 - this.lateralSpeed) >> 12;
            if (this.velocity < 11377 && Math.abs(this.lateralSpeed) < 50 && this.airHeight == 0
                  && this.crashBurst == 0) {
               GameLoop.wreckTimer = 400;
               GameLoop.playMusic(39, 35);
            }
         } else {
            // Other crashed actors roll at 28/32 of the player's speed until 1024 behind it, then
            // leave the crash state; opponents also become inactive.
            this.velocity = GameLoop.player.velocity * 28 >> 5;
            if (this.velocity < 0) {
               this.velocity = 0;
            }
            if (trackGapTo(GameLoop.player) < -1024) {
               this.dead = false;
               this.crashed = false;
               if (this.teamId == 2)
                  this.active = false;
            }
         }
      } else if (this.crashBurst > 0) {
         // After a bump, the burst running out clears dead and straightens non-player actors.
         this.crashBurst -= elapsed;
         if (this.crashBurst <= 0) {
            this.dead = false;
            if (this.teamId != 1) {
               this.turnAngle = 0;
               this.steerLevel = 4;
            }
         }
      }
   }

   // 透视投影到屏幕坐标
   final boolean project(int viewSegment) {
      // Perspective projection of this actor. Depth is projDepth plus the offset's share of projDepthStep. A
      // depth of zero or less is behind the eye, so the method returns false and leaves screenX,
      // screenY and sizeScale as they were.
      int offsetDepth = GameLoop.projDepthStep[viewSegment] * this.trackOffset >> 12;
      int depth = GameLoop.projDepth[viewSegment] + offsetDepth;
      boolean inFront;
      if (depth <= 0) {
         inFront = false;
      } else {
         int x = (GameLoop.projXStep[viewSegment] * this.trackOffset >> 12) + this.worldX + GameLoop.projX[viewSegment];
         int y = (GameLoop.projYStep[viewSegment] * this.trackOffset >> 12) + GameLoop.projY[viewSegment];
         int pixelX = x * GameLoop.focal / depth + 120;
         int pixelY = GameLoop.horizonY - y * GameLoop.focal / depth;
         int size;
         if (this.spawnType == 1) {
            size = 600;
         } else {
            size = 100;
         }
         size += 600;
         // sizeScale grows as depth shrinks. At depth
         // 4096 a normal actor (700) gets 700 and a spawnType 1 actor (1200) gets 1200. At depth
         // 1024 they get 2800 and 3500 after the cap. Elsewhere, values under 800 mean far and
         // 2000 or more mean near.
         int scale = (size << 12) / depth;
         this.screenX = pixelX;
         this.screenY = pixelY;
         // On mapFlag 35, 48 and 49 the player's screen y is kept at 298 or above it on screen.
         if (this.teamId == 1 && (GameLoop.mapFlag == 35 || GameLoop.mapFlag == 48 || GameLoop.mapFlag == 49)) {
            this.screenY = this.screenY > 298 ? 298 : this.screenY;
         }
         this.sizeScale = scale > 3500 ? 3500 : scale;
         inFront = true;
      }
      return inFront;
   }
}
