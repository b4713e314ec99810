/*
 * Runs a key-sequence minigame in three columns at x 30, 87 and 145 of a 176 by 204 area.
 * applyLevelSettings builds the column objects from the level and difficulty. Each frame,
 * updateFrame moves and paints them in the play area, which ends at y 191, and runFrame reads keys
 * and paints the symbol band from y 191 to 204. When a column's ground object at y 175 is in
 * action 2, fillSlot gives that column a random symbol sequence; typing it plays the hit animation
 * and sets pendingDamage on that object, while action 3 costs health and wipes the sequence. Both
 * frame methods share the slot counts, the cursor and the lastLanded references, and
 * releaseResources frees the images and objects afterwards.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state lives in fields. The caller runs applyLevelSettings first, then updateFrame and
 * runFrame each frame, then releaseResources, since both frame methods read the groups and counts
 * that applyLevelSettings builds.
 */
public class cSubGame {

    /**
     * applyLevelSettings maps difficulty 3, and any value outside 0 to 5, to 5. The three lowest
     * values build a single object, while 4 and 5 build objectCount objects spread over three
     * columns.
     */
    final static byte DIFFICULTY_CUCUMBER = 0;
    final static byte DIFFICULTY_LEMON = 1;
    final static byte DIFFICULTY_MUSHROOM = 2;
    final static byte DIFFICULTY_RADISH_EYE = 3;
    final static byte DIFFICULTY_TWO_FACED_RADISH = 4;
    final static byte DIFFICULTY_THREE_FACED_RADISH = 5;

    /**
     * Only enterState writes state and previousState. After the constructor, state is -1 and
     * previousState holds the default 0.
     */
    byte state;
    byte previousState;
    boolean needsRedraw = true;
    /**
     * Every enterState zeroes stateTimer, page and highlight. While highlight is above 0, the play
     * area and band clears in updateFrame and runFrame use 255 in place of bgColor.
     */
    byte stateTimer = 0;
    byte page = 0;
    short highlight = 0;
    /**
     * This is the clear colour for the play area and the symbol band. applyLevelSettings sets it
     * back to 0, and only the mushroom difficulty gives it another value.
     */
    int bgColor = 0;
    /**
     * This is the damage dealt to a ground object per completed sequence or energy clear. It is set
     * per difficulty: 5, 10 or 15, and 5 whenever iconImage is 28.
     */
    private byte hitDamage = 5;
    /**
     * This is the player's health. updateObjects subtracts a ground object's cooldown from it each
     * time that object fires.
     */
    short health = 0;
    /**
     * Each use of the clear-all key costs energy 20.
     */
    short energy = 0;
    short maxEnergy = 0;
    short maxHealth = 0;
    /**
     * These describe the sprite drawn for the hit in runFrame phase 2. iconWidth centres it on the
     * column, and iconHeight puts its bottom edge at y 204.
     */
    short iconImage = 0;
    short iconWidth = 0;
    short iconHeight = 0;
    /**
     * Mode 0 runs and paints the columns normally, and mode 1 holds the columns whose ground
     * object is gone. Change it only through setMode, so that redrawFlag and modeTicks are reset
     * with it.
     */
    private byte mode;
    /**
     * This is set when the whole play area must be repainted. updateFrame ORs in any action change
     * and clears the flag after drawing.
     */
    boolean redrawFlag = true;
    private byte modeTicks = 0;
    /**
     * These are inputs to applyLevelSettings. It passes timeLimit, sequenceLimit and speed to each
     * cObject it builds, and it may rewrite difficulty, timeLimit and objectCount.
     */
    byte difficulty;
    byte objectCount;
    short timeLimit;
    short sequenceLimit;
    byte speed;
    /**
     * These count the filled entries of groupA, groupB and groupC. Loops use these counts, not the
     * array lengths, which are objectCount / 3 + 1.
     */
    private byte countA;
    private byte countB;
    private byte countC;
    /**
     * There is one array per column: A at x 30, B at x 87 and C at x 145.
     */
    private cObject[] groupA;
    cObject[] groupB;
    private cObject[] groupC;
    /**
     * Each holds the last object in its column that updateObjects found at ground height y 175.
     * Hits and energy clears target these objects, and each stays null until something lands in
     * its column.
     */
    private cObject lastLandedA;
    private cObject lastLandedB;
    private cObject lastLandedC;
    /**
     * Phase 0 chooses a column, 1 is typing the sequence, 2 is the hit animation and 3 goes back
     * to 0 on the next frame. An energy clear in phase 0 sets -1 for the rest of that frame.
     */
    private byte phase;
    /**
     * This asks runFrame to repaint the symbol band. setPhase, fillSlot, clearSlot and the key
     * handling set it.
     */
    boolean stateChanged = true;
    /**
     * phaseTicks counts the phase 2 frames after 500 ms and stops at 10. phaseElapsed sums
     * cGame.frameMillis during phase 2. setPhase zeroes both.
     */
    byte phaseTicks = 0;
    short phaseElapsed = 0;
    /**
     * This is the selected column, 0 to 2. The ring in drawObjects and the key checks in runFrame
     * both use it.
     */
    byte cursor;
    /**
     * This is the index of the next symbol to type in the selected column. It is set to 0 when
     * phase 1 starts.
     */
    private byte slotCursor;
    /**
     * These hold the length of each column's current sequence. A count of 0 means no sequence and
     * lets fillSlot create one.
     */
    byte slotCountA = 0;
    byte slotCountB = 0;
    byte slotCountC = 0;
    /**
     * These hold the symbol ids of each column, read from index 0 up to the matching count. Each
     * id picks a frame of sprite 27 and the key that matches it in phase 1.
     */
    byte[] slotsA;
    byte[] slotsB;
    byte[] slotsC;
    /**
     * This is the ground object that the phase 2 hit lands on. It is cleared after the hit and by
     * energy clears.
     */
    private cObject selected = null;

    /**
     * enterState(-1) runs first, so state starts at -1, previousState records the default 0 and
     * the key queue is cleared. Any exception is dropped.
     */
    public cSubGame() {
        try {
            enterState((byte) -1);
        } catch (Exception e) {
        }
    }

    /**
     * This frees images 27 and 29 to 36 and the icon, releases every object and nulls the arrays,
     * so applyLevelSettings must run again before the next frame. System.gc runs even when a step
     * above threw.
     */
    final void releaseResources() {
        try {
            cGame.freeImage(27);
            // The slot at image id 28 is released through iconImage, the sprite used for the hit
            // icon in runFrame phase 2.
            cGame.freeImage(iconImage);
            cGame.freeImage(29);
            cGame.freeImage(30);
            cGame.freeImage(31);
            cGame.freeImage(32);
            cGame.freeImage(33);
            cGame.freeImage(34);
            cGame.freeImage(35);
            cGame.freeImage(36);
            // Each group loop has its own try. An exception in one group, such as a null array
            // when no level was set up, therefore does not stop the other groups or the nulling
            // below.
            try {
                for (int i = 0; i < groupA.length; i++) {
                    if (groupA[i] != null) {
                        groupA[i].release();
                        groupA[i] = null;
                    }
                }
            } catch (Exception e) {
            }
            try {
                for (int i = 0; i < groupB.length; i++) {
                    if (groupB[i] != null) {
                        groupB[i].release();
                        groupB[i] = null;
                    }
                }
            } catch (Exception e) {
            }
            try {

                for (int i = 0; i < groupC.length; i++) {
                    if (groupC[i] != null) {
                        groupC[i].release();
                        groupC[i] = null;
                    }
                }
            } catch (Exception e) {
            }
            groupA = null;
            groupB = null;
            groupC = null;
            slotsA = null;
            slotsB = null;
            slotsC = null;
            selected = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * The old state is kept in previousState, and the per-state counters restart at 0.
     */
    final void enterState(byte newState) {
        needsRedraw = true;
        // Keys queued before the switch are dropped, so they do not act in the new state.
        cGame.clearKeyQueue();
        previousState = state;
        this.state = newState;
        stateTimer = 0;
        page = 0;
        highlight = 0;
    }

    /**
     * Calling this with the current mode does nothing, so modeTicks keeps counting. A real change
     * forces a full repaint and restarts modeTicks at 0.
     */
    final void setMode(byte newMode) {
        if (mode != newMode) {
            redrawFlag = true;
            mode = newMode;
            modeTicks = 0;
        }
    }

    /**
     * This applies the per-level overrides and then builds the column objects for the difficulty.
     */
    final void applyLevelSettings() {
        // The level overrides run in order, and later ones win. For world 6 level 7, the 5000 set
        // here is replaced below by 6500, or by 7000 or 4000 depending on difficulty. Levels not
        // listed keep the timeLimit already set.
        if ((cGame.worldId == 6 && cGame.levelId == 7)) {
            timeLimit = 5000;
        }
        if ((cGame.worldId == 0 && cGame.levelId == 0)
            || (cGame.worldId == 0 && cGame.levelId == 14)) {
            timeLimit = 6000;
        }
        if ((cGame.worldId == 3 && cGame.levelId == 3)
            || (cGame.worldId == 3 && cGame.levelId == 5)) {
            timeLimit = 6000;
        }
        if ((cGame.worldId == 4 && cGame.levelId == 4)) {
            timeLimit = 7000;
            if (difficulty == DIFFICULTY_MUSHROOM) {
                timeLimit = 5000;
            }
        }
        if ((cGame.worldId == 6 && cGame.levelId == 7)
            || (cGame.worldId == 2 && cGame.levelId == 2)) {
            timeLimit = 6500;
            if (difficulty == DIFFICULTY_TWO_FACED_RADISH) {
                timeLimit = 7000;
            }
            if (difficulty == DIFFICULTY_MUSHROOM) {
                timeLimit = 4000;
            }
        }
        if ((cGame.worldId == 8 && cGame.levelId == 10)
            || (cGame.worldId == 5 && cGame.levelId == 6)) {
            timeLimit = 7000;
        }
        // For this level, only the mushroom difficulty changes the limit. Other difficulties keep
        // the earlier value.
        if (cGame.worldId == 9 && cGame.levelId == 20) {
            if (difficulty == DIFFICULTY_MUSHROOM) {
                timeLimit = 2500;
            }
        }
        if (cGame.worldId == 9 && cGame.levelId == 11) {
            timeLimit = 5500;
            if (difficulty == DIFFICULTY_LEMON) {
                timeLimit = 3000;
            }
        }

        bgColor = 0;

        // After these two checks, the switch below only sees 0, 1, 2, 4 or 5.
        if (difficulty == DIFFICULTY_RADISH_EYE) {
            difficulty = DIFFICULTY_THREE_FACED_RADISH;
        }
        if (difficulty < 0 || difficulty > DIFFICULTY_THREE_FACED_RADISH) {
            difficulty = DIFFICULTY_THREE_FACED_RADISH;
        }
        // Each case sets hitDamage, loads the sprite its objects use and makes three arrays of
        // objectCount / 3 + 1 entries. For objectCount 7 that is 3 entries each, which holds the
        // 3, 2 and 2 objects that i % 3 deals to A, B and C.
        switch (difficulty) {
            case DIFFICULTY_CUCUMBER:
                hitDamage = 5;
                cGame.loadImage(34);
                countA = 0;
                countB = 0;
                countC = 0;
                // One ground object is built in column B at x 87 and y 175. objectCount then
                // becomes 1, so the left and right keys in runFrame phase 0 no longer move the
                // cursor.
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    int posA = 0;
                    int posB = 0;
                    int posC = 0;
                    for (int i = 0; i < 1; i++) {
                        groupB[countB] = new cObject((short) 0, (byte) 62, 87,
                            175, -1,
                            (byte) 34, timeLimit,
                            sequenceLimit, speed, (byte) -1);
                        countB++;
                    }
                    objectCount = 1;
                }
                break;

            case DIFFICULTY_LEMON:
                hitDamage = 5;
                cGame.loadImage(35);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    int posA = 0;
                    int posB = 0;
                    int posC = 0;
                    for (int i = 0; i < 1; i++) {
                        groupB[countB] = new cObject((short) 0, (byte) 63, 87,
                            175, -1,
                            (byte) 35, timeLimit, sequenceLimit,
                            speed, (byte) -1);
                        countB++;
                    }
                    objectCount = 1;
                }
                break;

            case DIFFICULTY_MUSHROOM:
                if (iconImage == 28) {
                    hitDamage = 5;
                } else {
                    hitDamage = 10;
                }
                // Only this difficulty gives bgColor a non-zero value.
                bgColor = 6750300;
                cGame.loadImage(36);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    int posA = 0;
                    int posB = 0;
                    int posC = 0;
                    for (int i = 0; i < 1; i++) {
                        groupB[countB] = new cObject((short) 0, (byte) 64, 87,
                            175, -1,
                            (byte) 36, timeLimit, sequenceLimit,
                            speed, (byte) -1);
                        countB++;
                    }
                    objectCount = 1;
                }
                break;

            case DIFFICULTY_RADISH_EYE:
                if (iconImage == 28) {
                    hitDamage = 5;
                } else {
                    hitDamage = 15;
                }
                cGame.loadImage(31);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    // The first object in each column starts at y 175, and each further one starts
                    // 100 higher. With objectCount 7, column A gets objects 0, 3 and 6 at y 175,
                    // 75 and -25, and column B gets 1 and 4 at y 175 and 75.
                    int posA = 175;
                    int posB = 175;
                    int posC = 175;
                    // i % 3 deals the objects in turn to columns A, B and C. Each object receives
                    // its index i as its first argument.
                    for (int i = 0; i < objectCount; i++) {
                        switch (i % 3) {
                            case 0:
                                groupA[countA] = new cObject((byte) i, (byte) 59, 30,
                                    posA, -1,
                                    (byte) 31, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countA++;
                                posA -= 100;
                                break;
                            case 1:
                                groupB[countB] = new cObject((byte) i, (byte) 59, 87,
                                    posB, -1,
                                    (byte) 31, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countB++;
                                posB -= 100;
                                break;
                            case 2:
                                groupC[countC] = new cObject((byte) i, (byte) 59, 145,
                                    posC, -1,
                                    (byte) 31, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countC++;
                                posC -= 100;
                                break;
                        }
                    }
                }


                break;

            case DIFFICULTY_TWO_FACED_RADISH:
                if (iconImage == 28) {
                    hitDamage = 5;
                } else {
                    hitDamage = 15;
                }
                cGame.loadImage(32);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    // This uses the same layout as the case above, with 60 and 32 in place of 59
                    // and 31.
                    int posA = 175;
                    int posB = 175;
                    int posC = 175;
                    for (int i = 0; i < objectCount; i++) {
                        switch (i % 3) {
                            case 0:
                                groupA[countA] = new cObject((byte) i, (byte) 60, 30,
                                    posA, -1,
                                    (byte) 32, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countA++;
                                posA -= 100;
                                break;
                            case 1:
                                groupB[countB] = new cObject((byte) i, (byte) 60, 87,
                                    posB, -1,
                                    (byte) 32, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countB++;
                                posB -= 100;
                                break;
                            case 2:
                                groupC[countC] = new cObject((byte) i, (byte) 60, 145,
                                    posC, -1,
                                    (byte) 32, timeLimit, sequenceLimit,
                                    speed, (byte) -1);
                                countC++;
                                posC -= 100;
                                break;
                        }
                    }
                }


                break;

            case DIFFICULTY_THREE_FACED_RADISH:
                if (iconImage == 28) {
                    hitDamage = 5;
                } else {
                    hitDamage = 15;
                }
                cGame.loadImage(33);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    // This uses the same layout again, with 61 and 33 in place of 59 and 31.
                    int posA = 175;
                    int posB = 175;
                    int posC = 175;
                    for (int i = 0; i < objectCount; i++) {
                        switch (i % 3) {
                            case 0:
                                groupA[countA] = new cObject((byte) i, (byte) 61, 30,
                                    posA, -1, (byte) 33,
                                    timeLimit, sequenceLimit, speed, (byte) -1);
                                countA++;
                                posA -= 100;
                                break;
                            case 1:
                                groupB[countB] = new cObject((byte) i, (byte) 61, 87,
                                    posB, -1, (byte) 33,
                                    timeLimit, sequenceLimit, speed, (byte) -1);
                                countB++;
                                posB -= 100;
                                break;
                            case 2:
                                groupC[countC] = new cObject((byte) i, (byte) 61, 145,
                                    posC, -1, (byte) 33,
                                    timeLimit, sequenceLimit, speed, (byte) -1);
                                countC++;
                                posC -= 100;
                                break;
                        }
                    }
                }


                break;

            default:
                // All three sprites 31 to 33 are loaded here, because each object picks one of
                // them at random.
                cGame.loadImage(31);
                cGame.loadImage(32);
                cGame.loadImage(33);
                countA = 0;
                countB = 0;
                countC = 0;
                groupA = new cObject[objectCount / 3 + 1];
                groupB = new cObject[objectCount / 3 + 1];
                groupC = new cObject[objectCount / 3 + 1];
                {
                    int posA = 175;
                    int posB = 175;
                    int posC = 175;
                    // The same random objectType is added to both 59 and 31, so the pair stays in
                    // step (59 with 31, 60 with 32, 61 with 33), as in the cases above.
                    int objectType = 0;
                    // A single object goes to column B at x 87, the same as in the single-object
                    // difficulties.
                    if (objectCount == 1) {
                        objectType = cGame.randomBelow(3);
                        groupB[countB] = new cObject((short) 0, (byte) (59 + objectType),
                            87, 175, -1,
                            (byte) (31 + objectType),
                            timeLimit, sequenceLimit, speed, (byte) -1);
                        countB++;
                    } else {
                        // each object gets a random radish kind
                        for (int i = 0; i < objectCount; i++) {
                            objectType = cGame.randomBelow(3);
                            switch (i % 3) {
                                case 0:
                                    groupA[countA] = new cObject((byte) i,
                                        (byte) (59 + objectType), 30, posA,
                                        -1, (byte) (31
                                        + objectType), timeLimit,
                                        sequenceLimit, speed, (byte) -1);
                                    countA++;
                                    posA -= 100;
                                    break;
                                case 1:
                                    groupB[countB] = new cObject((byte) i,
                                        (byte) (59 + objectType), 87, posB,
                                        -1, (byte) (31
                                        + objectType), timeLimit,
                                        sequenceLimit, speed, (byte) -1);
                                    countB++;
                                    posB -= 100;
                                    break;
                                case 2:
                                    groupC[countC] = new cObject((byte) i,
                                        (byte) (59 + objectType), 145,
                                        posC, -1, (byte) (31
                                        + objectType), timeLimit,
                                        sequenceLimit, speed, (byte) -1);
                                    countC++;
                                    posC -= 100;
                                    break;
                            }
                        }
                    }
                }


                break;
        }

    }


    /**
     * column 0/1/2 selects column A/B/C, and any other value returns 0. An object counts as alive
     * while active is non-zero.
     */
    private int countAlive(byte column) {
        int count = 0;
        switch (column) {
            case 0:
                // Only the first countA entries are checked. The spare entries left over from
                // objectCount / 3 + 1 stay null.
                for (int i = 0; i < countA; i++) {
                    if (groupA[i].active != 0) {
                        count++;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < countB; i++) {
                    if (groupB[i].active != 0) {
                        count++;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < countC; i++) {
                    if (groupC[i].active != 0) {
                        count++;
                    }
                }
                break;
        }

        return count;
    }

    /**
     * This updates every object in all three columns and handles the ones at ground height. It
     * returns true when any object's action differs from its previousAction, and updateFrame uses
     * that to force a full repaint.
     */
    private boolean updateObjects() {
        cObject o = null;
        boolean changed;
        changed = false;
        for (int i = 0; i < countA; i++) {
            o = groupA[i];
            o.update();
            changed = (changed || (o.action != o.previousAction));
            // An object counts as landed only when it is exactly at y 175. If several objects in a
            // column are there, the last one in array order becomes lastLandedA.
            if (o.position.y == 175) {
                lastLandedA = o;
                switch (o.action) {
                    case 2:
                        // power is the upper bound handed to fillSlot for the sequence
                        // length. fillSlot does nothing while the column already holds a sequence.
                        fillSlot((byte) 0, o.power);
                        break;
                    case 3:
                        // The penalty is taken only on the frame the object's timer reads 1. A
                        // fire action lasting several frames therefore costs health and clears the
                        // column's sequence just once.
                        if (o.actionTicks == 1) {
                            // The firing object's cooldown is the amount of health lost. health is
                            // a short, and nothing here clamps it.
                            health -= o.cooldown;
                            cGame.playMusicNow(15);
                            needsRedraw = true;
                            clearSlot((byte) 0);
                        }
                        break;
                }
            }
        }
        // Column B gets the same handling as column A, using column index 1 for fillSlot and
        // clearSlot.
        for (int i = 0; i < countB; i++) {
            o = groupB[i];
            o.update();
            changed = (changed || (o.action != o.previousAction));
            if (o.position.y == 175) {
                lastLandedB = o;
                switch (o.action) {
                    case 2:
                        fillSlot((byte) 1, o.power);
                        break;
                    case 3:
                        if (o.actionTicks == 1) {
                            health -= o.cooldown;
                            cGame.playMusicNow(15);
                            needsRedraw = true;
                            clearSlot((byte) 1);
                        }
                        break;
                }

            }
        }
        // Column C gets the same handling, using column index 2.
        for (int i = 0; i < countC; i++) {
            o = groupC[i];
            o.update();
            changed = (changed || (o.action != o.previousAction));
            if (o.position.y == 175) {
                lastLandedC = o;
                switch (o.action) {
                    case 2:
                        fillSlot((byte) 2, o.power);
                        break;
                    case 3:
                        if (o.actionTicks == 1) {
                            health -= o.cooldown;
                            cGame.playMusicNow(15);
                            needsRedraw = true;
                            clearSlot((byte) 2);
                        }
                        break;
                }
            }
        }

        return changed;
    }

    /**
     * For each column, this paints a selection ring under the ground spot of the cursor column and
     * a progress pie and health bar for landed objects. It then paints the object's sprite when
     * redraw is set or something was drawn under it.
     */
    private void drawObjects(Graphics g, boolean redraw) {
        cObject o = null;
        boolean sel;
        boolean drawn;
        sel = drawn = false;
        for (int i = 0; i < countA; i++) {
            o = groupA[i];
            // Before each object, the clip is set back to the full 176 by 204 area.
            g.setClip(cGame.originX, cGame.originY,
                176,
                204);
            // sel limits the ring to the first object of the column, and that object's x places
            // it, since all objects in a column are built with the same x. The ring colour is 255
            // in phase 0 and 0xFF0000 in phase 1.
            if (!sel) {
                sel = true;
                if (cursor == 0) {
                    switch (phase) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                    }
                    // An outer ellipse 40 by 30 centred on (x, 175), with a black 32 by 22 ellipse
                    // inset by 4 on top, leaves a 4 px ring. For x 30, the outer ellipse spans 10
                    // to 50 across and 160 to 190 down.
                    g.fillArc(cGame.originX + o.position.x - 20,
                        cGame.originY + 175 - 15, 40,
                        30, 0, 360);
                    g.setColor(0);
                    g.fillArc(cGame.originX + o.position.x - 20 + 4,
                        cGame.originY + 175 - 15 + 4, 32,
                        22, 0, 360);
                    drawn = true;
                }
            }
            if (o.active != 0) {
                if (o.position.y == 175) {
                    if (o.action == 2) {
                        g.setColor(16711680);
                        // The pie shows action progress as stateTimer * 360 / waitTime degrees. For
                        // example, stateTimer 15 of waitTime 30 gives 180 degrees.
                        g.fillArc(cGame.originX + o.position.x - 20 + 5,
                            cGame.originY + 175 - 15 + 5,
                            30, 20, 0,
                            o.stateTimer * 360 / o.waitTime);
                        drawn = true;
                    }
                    // The bar is three quarters of the sprite width and sits 6 px above the
                    // sprite's top. For size.x 40, the box is 30 wide and the red fill is health *
                    // 28 / maxHealth wide, so health 50 of 100 gives 14 px.
                    int barWidth = 3 * o.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(cGame.originX + o.position.x - (barWidth >> 1),
                        cGame.originY + o.position.y - o.size.y - 4 - 2,
                        barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(cGame.originX + o.position.x - (barWidth >> 1) + 1,
                        cGame.originY + o.position.y - o.size.y - 4 - 1,
                        o.health * (barWidth - 2) / o.maxHealth,
                        2);
                }
                // drawn makes the object repaint over the ring or pie even without a full redraw.
                // It is cleared here, so it affects only one object.
                if (redraw || drawn) {
                    drawn = false;

                    // Objects at or above OFFSET_Y, the top of the play area, are not painted,
                    // including those built at y 75 or -25.
                    if (o.position.y > OFFSET_Y) {
                        o.paint(g, -1, -1);
                    }
                }
            }
        }
        // The flags are reset so that column B gets its own ring and its own repaint checks.
        sel = drawn = false;

        for (int i = 0; i < countB; i++) {
            o = groupB[i];

            g.setClip(cGame.originX, cGame.originY,
                176,
                204);
            if (!sel) {
                sel = true;
                if (cursor == 1) {
                    switch (phase) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                    }
                    g.fillArc(cGame.originX + o.position.x - 20,
                        cGame.originY + 175 - 15, 40,
                        30, 0, 360);
                    g.setColor(0);
                    g.fillArc(cGame.originX + o.position.x - 20 + 4,
                        cGame.originY + 175 - 15 + 4, 32,
                        22, 0, 360);
                    drawn = true;
                }
            }
            if (o.active != 0) {
                if (o.position.y == 175) {
                    if (o.action == 2) {
                        g.setColor(16711680);
                        g.fillArc(cGame.originX + o.position.x - 20 + 5,
                            cGame.originY + 175 - 15 + 5,
                            30, 20, 0,
                            o.stateTimer * 360 / o.waitTime);
                        drawn = true;
                    }
                    int barWidth = 3 * o.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(cGame.originX + o.position.x - (barWidth >> 1),
                        cGame.originY + o.position.y - o.size.y - 4 - 2,
                        barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(cGame.originX + o.position.x - (barWidth >> 1) + 1,
                        cGame.originY + o.position.y - o.size.y - 4 - 1,
                        o.health * (barWidth - 2) / o.maxHealth,
                        2);
                }
                if (redraw || drawn) {
                    drawn = false;

                    if (o.position.y > OFFSET_Y) {
                        o.paint(g, -1, -1);
                    }
                }
            }
        }
        sel = drawn = false;
        for (int i = 0; i < countC; i++) {
            o = groupC[i];
            g.setClip(cGame.originX, cGame.originY,
                176,
                204);
            if (!sel) {
                sel = true;
                if (cursor == 2) {
                    switch (phase) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                    }
                    g.fillArc(cGame.originX + o.position.x - 20,
                        cGame.originY + 175 - 15, 40,
                        30, 0, 360);
                    g.setColor(0);
                    g.fillArc(cGame.originX + o.position.x - 20 + 4,
                        cGame.originY + 175 - 15 + 4, 32,
                        22, 0, 360);
                    drawn = true;
                }
            }
            if (o.active != 0) {
                if (o.position.y == 175) {
                    if (o.action == 2) {
                        g.setColor(16711680);
                        g.fillArc(cGame.originX + o.position.x - 20 + 5,
                            cGame.originY + 175 - 15 + 5,
                            30, 20, 0,
                            o.stateTimer * 360 / o.waitTime);
                        drawn = true;
                    }
                    int barWidth = 3 * o.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(cGame.originX + o.position.x - (barWidth >> 1),
                        cGame.originY + o.position.y - o.size.y - 4 - 2,
                        barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(cGame.originX + o.position.x - (barWidth >> 1) + 1,
                        cGame.originY + o.position.y - o.size.y - 4 - 1,
                        o.health * (barWidth - 2) / o.maxHealth,
                        2);
                }
                if (redraw || drawn) {
                    drawn = false;

                    if (o.position.y > OFFSET_Y) {
                        o.paint(g, -1, -1);
                    }
                }
            }
        }
    }

    /**
     * This moves and paints the play area for one frame. It returns true only when a ground object
     * is gone and no object in any of the three columns is still active; otherwise it returns
     * false.
     */
    public final boolean updateFrame(Graphics g) {
        boolean columnLost = false;
        switch (mode) {
            case 0:
                // Any action change reported by updateObjects is added to redrawFlag. The OR keeps
                // a repaint that is already pending.
                redrawFlag = (redrawFlag | updateObjects());
                // modeTicks stops at 10, so the byte cannot overflow. Tick 1 is the first frame
                // after a mode change, and it always repaints.
                if (modeTicks < 10) {
                    modeTicks++;
                }
                if (modeTicks == 1) {

                    redrawFlag = true;
                }
                if (redrawFlag) {
                    if (highlight > 0) {
                        if (cGame.frameFlip == 0) {
                            g.setColor(255);
                        } else {
                            g.setColor(255);
                        }
                    } else {
                        g.setColor(bgColor);
                    }
                    // The play area clear runs from OFFSET_Y 52 to 52 + 139 = 191, where the
                    // symbol band drawn by runFrame begins, so neither one wipes the other.
                    g.fillRect(cGame.originX, cGame.originY + OFFSET_Y,
                        176, SIZE_Y);
                }
                drawObjects(g, redrawFlag);
                redrawFlag = false;
                columnLost = false;
                // A column counts as lost when its last landed object is no longer active.
                if (lastLandedA != null && (lastLandedA.active == 0)) {
                    columnLost = true;
                }
                if (lastLandedB != null && (lastLandedB.active == 0)) {
                    columnLost = true;
                }
                if (lastLandedC != null && (lastLandedC.active == 0)) {
                    columnLost = true;
                }
                // If objects are left anywhere, mode 1 holds the lost columns. If none are left in
                // all three columns, true is returned to the caller.
                if (columnLost) {
                    int alive = countAlive((byte) 0) + countAlive((byte) 1)
                        + countAlive((byte) 2);
                    if (alive > 0) {
                        setMode((byte) 1);
                        break;
                    }
                    return true;
                }
                break;
            case 1:
                // hold the other objects of a column whose ground object is gone
                if (lastLandedA != null && (lastLandedA.active == 0)) {
                    for (int i = 0; i < countA; i++) {
                        if (groupA[i].active != 0) {
                            if (groupA[i].action != 1) {
                                groupA[i].setAction((byte) 1);
                            }
                        }
                    }
                }
                if (lastLandedB != null && (lastLandedB.active == 0)) {
                    for (int i = 0; i < countB; i++) {
                        if (groupB[i].active != 0) {
                            if (groupB[i].action != 1) {
                                groupB[i].setAction((byte) 1);
                            }
                        }
                    }
                }
                if (lastLandedC != null && (lastLandedC.active == 0)) {
                    for (int i = 0; i < countC; i++) {
                        if (groupC[i].active != 0) {
                            if (groupC[i].action != 1) {
                                groupC[i].setAction((byte) 1);
                            }
                        }
                    }
                }
                // In mode 1, the whole area is cleared and repainted on every frame, whatever
                // redrawFlag says.
                redrawFlag = (redrawFlag | updateObjects());
                if (highlight > 0) {
                    if (cGame.frameFlip == 0) {
                        g.setColor(255);
                    } else {
                        g.setColor(255);
                    }
                } else {
                    g.setColor(bgColor);
                }
                g.fillRect(cGame.originX, cGame.originY + OFFSET_Y,
                    176, SIZE_Y);
                drawObjects(g, true);
                // A column is free once its ground object is active again or it has no active
                // objects left. In a free column, objects held in action 1 are set back to action
                // 0.
                boolean freeA = lastLandedA == null;
                if (lastLandedA != null) {
                    freeA = (!(lastLandedA.active == 0) || (countAlive((byte) 0)
                        == 0));

                    if (freeA) {
                        for (int i = 0; i < countA; i++) {
                            if (groupA[i].active != 0) {
                                if (groupA[i].action == 1) {

                                    groupA[i].setAction((byte) 0);
                                }
                            }
                        }
                    }
                }

                boolean freeB = lastLandedB == null;
                if (lastLandedB != null) {
                    freeB = (!(lastLandedB.active == 0) || (countAlive((byte) 1)
                        == 0));

                    if (freeB) {
                        for (int i = 0; i < countB; i++) {
                            if (groupB[i].active != 0) {
                                if (groupB[i].action == 1) {
                                    groupB[i].setAction((byte) 0);
                                }
                            }
                        }
                    }
                }

                boolean freeC = lastLandedC == null;
                if (lastLandedC != null) {
                    freeC = (!(lastLandedC.active == 0) || (countAlive((byte) 2)
                        == 0));

                    if (freeC) {
                        for (int i = 0; i < countC; i++) {
                            if (groupC[i].active != 0) {
                                if (groupC[i].action == 1) {
                                    groupC[i].setAction((byte) 0);
                                }
                            }
                        }
                    }
                }
                // Mode 0 resumes only when all three columns report free. A column that has had no
                // landing yet, or has no objects, holds nothing and counts as free.
                if (freeA && freeB && freeC) {
                    setMode((byte) 0);
                }
        }

        return false;
    }

    /**
     * This changes the phase, resets phaseTicks and phaseElapsed and asks for a band repaint. The
     * phase 0 energy clear in runFrame writes -1 directly and so skips these resets.
     */
    final void setPhase(byte newPhase) {
        stateChanged = true;
        phase = newPhase;
        phaseTicks = 0;
        phaseElapsed = 0;
    }

    /**
     * Returns true when the symbol at slotCursor in the cursor column equals value. A cursor
     * outside 0 to 2 never matches.
     */
    private boolean slotMatches(int value) {
        switch (cursor) {
            case 0:
                if (slotsA[slotCursor] != value) {
                    return false;
                }
                break;
            case 1:
                if (slotsB[slotCursor] != value) {
                    return false;
                }
                break;
            case 2:
                if (slotsC[slotCursor] != value) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * This gives the column a new random key sequence if it has none. count is first capped at 10
     * and then replaced by any per-level value.
     */
    private void fillSlot(byte column, byte count) {
        // The level checks below run in order, and later ones win, as in applyLevelSettings. For
        // world 6 level 7, count is first set to 5 and then set again to 5, or to 8 for mushroom.
        if (count > 10) {
            count = 10;
        }
        if (cGame.worldId == 6 && cGame.levelId == 7) {
            count = 5;
        }
        if ((cGame.worldId == 0 && cGame.levelId == 0)
            || (cGame.worldId == 0 && cGame.levelId == 14)) {
            count = 3;
        }
        if ((cGame.worldId == 3 && cGame.levelId == 3)
            || (cGame.worldId == 3 && cGame.levelId == 5)) {
            count = 4;
        }
        if ((cGame.worldId == 4 && cGame.levelId == 4)) {
            count = 5;
            if (difficulty == DIFFICULTY_MUSHROOM) {
                count = 7;
            }
        }
        if ((cGame.worldId == 6 && cGame.levelId == 7)
            || (cGame.worldId == 2 && cGame.levelId == 2)) {
            count = 5;
            if (difficulty == DIFFICULTY_MUSHROOM) {
                count = 8;
            }
        }
        if ((cGame.worldId == 8 && cGame.levelId == 10)
            || (cGame.worldId == 5 && cGame.levelId == 6)) {
            count = 6;
        }
        if (cGame.worldId == 9 && cGame.levelId == 20) {
            count = 8;
            if (difficulty == DIFFICULTY_MUSHROOM) {
                count = 9;
            }
        }
        if (cGame.worldId == 9 && cGame.levelId == 11) {
            count = 7;
            if (difficulty == DIFFICULTY_LEMON) {
                count = 9;
            }
        }
        // Difficulties other than the first three cap count at 7. For example, world 9 level 20
        // sets count to 8, which becomes 7 at difficulty 5, while mushroom gets 9 and keeps it.
        if (difficulty != DIFFICULTY_CUCUMBER
            && difficulty != DIFFICULTY_LEMON
            && difficulty != DIFFICULTY_MUSHROOM) {
            if (count > 7) {
                count = 7;
            }
        }
        switch (column) {
            case 0:
                // An existing sequence is never replaced. A column only gets a new one after
                // clearSlot, advanceCursor or an energy clear has set its count back to 0.
                if (slotCountA > 0) {
                    break;
                }
                // The length comes from cGame.randomBelow(count) and each symbol from
                // cGame.randomBelow(5), and runFrame phase 1 has keys for symbols 0 to 4. If the
                // length comes out 0, the column stays empty, and a later call while the object is
                // still in action 2 tries again.
                slotCountA = (byte) cGame.randomBelow(count);
                for (int i = 0; i < slotCountA; i++) {
                    slotsA[i] = (byte) cGame.randomBelow(5);
                }
                stateChanged = true;
                break;
            case 1:
                if (slotCountB > 0) {
                    break;
                }
                slotCountB = (byte) cGame.randomBelow(count);
                for (int i = 0; i < slotCountB; i++) {
                    slotsB[i] = (byte) cGame.randomBelow(5);
                }
                stateChanged = true;
                break;
            case 2:
                if (slotCountC > 0) {
                    break;
                }
                slotCountC = (byte) cGame.randomBelow(count);
                for (int i = 0; i < slotCountC; i++) {
                    slotsC[i] = (byte) cGame.randomBelow(5);
                }
                stateChanged = true;
                break;
        }

    }


    /**
     * This drops a column's sequence by zeroing its count. The symbols stay in the array but are
     * no longer drawn or matched.
     */
    private void clearSlot(byte column) {
        switch (column) {
            case 0:
                slotCountA = 0;
                break;
            case 1:
                slotCountB = 0;
                break;
            case 2:
                slotCountC = 0;
        }
        stateChanged = true;
    }

    /**
     * After a correct key has moved slotCursor on, this reports whether the cursor column's
     * sequence is done and, if so, zeroes its count. For a 3-symbol sequence, the third correct
     * key makes slotCursor 3, and 3 >= 3 is true. A cursor outside 0 to 2 gives false.
     */
    private boolean advanceCursor() {
        boolean complete = false;
        switch (cursor) {
            case 0:
                complete = slotCursor >= slotCountA;
                if (complete) {
                    slotCountA = 0;
                }
                break;
            case 1:
                complete = slotCursor >= slotCountB;
                if (complete) {
                    slotCountB = 0;
                }

                break;
            case 2:
                complete = slotCursor >= slotCountC;
                if (complete) {
                    slotCountC = 0;
                }

                break;
        }

        return complete;
    }

    /**
     * This handles keys and paints the symbol band from y 191 to 204 for one frame. It returns 1
     * on the frame an energy clear is used and 0 otherwise.
     */
    public final int runFrame(Graphics g) {
        int phase;
        boolean hasSequence;
        int result;
        result = 0;
        hasSequence = false;

        // The switch uses the phase as it was on entry. The later checks read this.phase to see
        // changes made during this frame.
        switch (phase = this.phase) {
            case 0:
                // The key values here equal MIDP Canvas constants: 2 and 52 are LEFT and KEY_NUM4,
                // 5 and 54 are RIGHT and KEY_NUM6, 8 and 53 are FIRE and KEY_NUM5, and 48 is
                // KEY_NUM0.
                switch (cGame.pollKey()) {
                    case 2:
                    case 52:
                        // The cursor moves only when more than one object was built, and it stays
                        // within 0 to 2.
                        if (objectCount > 1) {
                            cursor--;
                            if (cursor < 0) {

                                cursor = 0;
                            }
                        }
                        stateChanged = true;
                        break;
                    case 5:

                    case 54:
                        if (objectCount > 1) {
                            cursor++;
                            if (cursor > 2) {
                                cursor = 2;
                            }
                        }
                        stateChanged = true;
                        break;
                    case 8:

                    // Fire starts typing only if the selected column has a sequence. slotCursor
                    // restarts at 0, and this frame returns 0 without repainting the band.
                    case 53:
                        hasSequence = false;
                        switch (cursor) {
                            case 0:
                                if (slotCountA > 0) {
                                    hasSequence = true;
                                }

                                break;
                            case 1:

                                if (slotCountB > 0) {
                                    hasSequence = true;
                                }

                                break;
                            case 2:

                                if (slotCountC > 0) {
                                    hasSequence = true;
                                }

                                break;
                        }

                        if (hasSequence) {

                            slotCursor = 0;
                            setPhase((byte) 1);
                            return 0;
                        }
                        break;

                    case 48:
                        // spend energy to clear all sequences
                        if (energy > 0) {
                            // Any positive balance allows the clear. A full 20 is taken regardless
                            // of the balance, so energy can go below zero.
                            energy -= 20;
                            slotCountA = 0;
                            slotCountB = 0;
                            slotCountC = 0;
                            selected = null;
                            // The value -1 marks an energy clear for the redraw below. The band is
                            // wiped with no sequences drawn, then phase goes back to 0 and result
                            // 1 is returned.
                            this.phase = -1;
                            if (lastLandedA != null) {
                                // An energy clear deals the hitDamage to the current ground
                                // object of every column at once, not only to the selected one.
                                lastLandedA.pendingDamage = hitDamage;
                            }
                            if (lastLandedB != null) {
                                lastLandedB.pendingDamage = hitDamage;
                            }
                            if (lastLandedC != null) {
                                lastLandedC.pendingDamage = hitDamage;
                            }
                            stateChanged = true;
                            result = 1;
                            cGame.playMusicNow(14);
                        }
                        break;
                }

                // The band is cleared, and then each column's symbols are drawn centred on its x.
                // For 5 symbols in column A, bx = 30 - 5 * 4 = 10, so the frames sit at 10, 18,
                // 26, 34 and 42.
                if (stateChanged) {
                    stateChanged = false;
                    hasSequence = false;
                    if (highlight > 0) {
                        if (cGame.frameFlip == 0) {
                            cGame.fillBand(g, 191,
                                13,
                                0, 176,
                                false, 255);
                        } else {
                            cGame.fillBand(g, 191,
                                13,
                                0, 176,
                                false, 255);
                        }
                    } else {
                        cGame.fillBand(g, 191, 13,
                            0, 176, false, bgColor);
                    }

                    if (this.phase == -1) {
                        this.phase = 0;
                        return result;
                    }
                    if (slotCountA > 0) {
                        int bx = 30 - (slotCountA << 3 >> 1);
                        for (int i = 0; i < slotCountA; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsA[i], null, null, -1);
                        }
                    }
                    if (slotCountB > 0) {

                        int bx = 87 - (slotCountB << 3 >> 1);
                        for (int i = 0; i < slotCountB; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsB[i], null, null, -1);
                        }
                    }
                    if (slotCountC > 0) {

                        int bx = 145 - (slotCountC << 3 >> 1);
                        for (int i = 0; i < slotCountC; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsC[i], null, null, -1);
                        }
                    }
                }
                break;
            case 1:
                // A sequence can vanish during typing when the ground object fires and clearSlot
                // runs. Phase 1 then falls back to 0 straight away.
                switch (cursor) {
                    case 0:
                        if (slotCountA <= 0) {
                            setPhase((byte) 0);
                            return 0;
                        }
                        break;
                    case 1:
                        if (slotCountB <= 0) {
                            setPhase((byte) 0);
                            return 0;
                        }
                        break;
                    case 2:
                        if (slotCountC <= 0) {
                            setPhase((byte) 0);
                            return 0;
                        }
                }

                // each key must match the next symbol of the selected sequence
                switch (cGame.pollKey()) {
                    // Symbol 0 goes with UP or KEY_NUM2, 3 with LEFT or 4, 2 with RIGHT or 6, 1
                    // with DOWN or 8, and 4 with FIRE or 5. A wrong key leaves slotCursor where it
                    // is, but the band is still repainted.
                    case 1:
                    case 50:
                        if (slotMatches(0)) {

                            slotCursor++;
                            if (advanceCursor()) {
                                setPhase((byte) 2);
                            }
                        }
                        stateChanged = true;
                        break;
                    case 2:

                    case 52:
                        if (slotMatches(3)) {
                            slotCursor++;
                            if (advanceCursor()) {
                                setPhase((byte) 2);
                            }
                        }
                        stateChanged = true;
                        break;
                    case 5:

                    case 54:
                        if (slotMatches(2)) {
                            slotCursor++;
                            if (advanceCursor()) {
                                setPhase((byte) 2);
                            }
                        }
                        stateChanged = true;
                        break;
                    case 6:

                    case 56:
                        if (slotMatches(1)) {
                            slotCursor++;
                            if (advanceCursor()) {
                                setPhase((byte) 2);
                            }
                        }
                        stateChanged = true;
                        break;
                    case 8:

                    case 53:
                        if (slotMatches(4)) {
                            slotCursor++;
                            if (advanceCursor()) {
                                setPhase((byte) 2);
                            }
                        }
                        stateChanged = true;
                        break;

                    // This is the same energy clear as in phase 0, but it goes through
                    // setPhase(0). The repaint below then sees phase 0, wipes the band and returns
                    // 1.
                    case 48:
                        if (energy > 0) {
                            energy -= 20;
                            selected = null;

                            slotCountA = 0;
                            slotCountB = 0;
                            slotCountC = 0;
                            if (lastLandedA != null) {
                                lastLandedA.pendingDamage = hitDamage;
                            }
                            if (lastLandedB != null) {
                                lastLandedB.pendingDamage = hitDamage;
                            }
                            if (lastLandedC != null) {
                                lastLandedC.pendingDamage = hitDamage;
                            }
                            setPhase((byte) 0);
                            stateChanged = true;
                            result = 1;
                            cGame.playMusicNow(14);
                        }
                        break;
                }

                if (stateChanged) {
                    stateChanged = false;

                    hasSequence = false;
                    if (highlight > 0) {
                        if (cGame.frameFlip == 0) {
                            cGame.fillBand(g, 191,
                                13,
                                0, 176,
                                false, 255);
                        } else {
                            cGame.fillBand(g, 191,
                                13,
                                0, 176,
                                false, 255);
                        }
                    } else {
                        cGame.fillBand(g, 191, 13,
                            0, 176, false, bgColor);
                    }

                    // After an energy clear this frame, the band is only wiped and no symbols are
                    // drawn.
                    if (this.phase == 0) {
                        return result;
                    }
                    // In the cursor column, symbols already typed are skipped and the rest are
                    // recentred; other columns start from index 0. With 5 symbols and slotCursor 2
                    // in column A, bx = 30 - 3 * 4 = 18, so symbols 2 to 4 are drawn at 18, 26 and
                    // 34.
                    if (slotCountA > 0) {
                        int i = cursor == 0 ? slotCursor : 0;
                        int bx = 30 - (slotCountA - i << 3 >> 1);
                        for (; i < slotCountA; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx
                                    + (8 * (i - (cursor == 0 ? slotCursor : 0))),
                                195, slotsA[i], null, null, -1);
                        }
                    }

                    if (slotCountB > 0) {
                        int i = cursor == 1 ? slotCursor : 0;
                        int bx = 87 - (slotCountB - i << 3 >> 1);
                        for (; i < slotCountB; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx
                                    + (8 * (i - (cursor == 1 ? slotCursor : 0))),
                                195, slotsB[i], null, null, -1);
                        }
                    }

                    if (slotCountC > 0) {
                        int i = cursor == 2 ? slotCursor : 0;
                        int bx = 145 - (slotCountC - i << 3 >> 1);
                        for (; i < slotCountC; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx
                                    + (8 * (i - (cursor == 2 ? slotCursor : 0))),
                                195, slotsC[i], null, null, -1);
                        }
                    }
                }
                break;
            case 2:
                // phaseElapsed is a short that adds cGame.frameMillis each frame. The phase ends
                // once it passes 1000.
                phaseElapsed
                    = (short) (phaseElapsed + cGame.frameMillis);
                int cx = -1;
                // The target and the column's count are set again on every frame of the animation.
                // The finished column's count therefore stays 0 throughout, even if fillSlot
                // refills it in between.
                switch (cursor) {
                    case 0:
                        cx = 30;
                        selected = lastLandedA;
                        slotCountA = 0;
                        break;
                    case 1:
                        cx = 87;
                        selected = lastLandedB;
                        slotCountB = 0;
                        break;
                    case 2:
                        cx = 145;
                        selected = lastLandedC;
                        slotCountC = 0;
                        break;
                }

                // stateChanged is forced to true, so the band is redrawn on every frame of this
                // phase.
                stateChanged = true;
                if (phaseElapsed > 1000) {
                    selected = null;
                    setPhase((byte) 0);
                    return 0;
                }
                if (stateChanged) {
                    stateChanged = false;
                    cGame.fillBand(g, 191, 13,
                        0, 176, false, bgColor);

                    // The icon is centred on the column with its bottom at y 204. For example, cx
                    // 87 with iconWidth 24 gives x = 75.
                    int x = cx - (iconWidth >> 1);
                    int y = 204 - iconHeight;
                    // For the first 500 ms, frame 0 of the iconImage sprite is shown. After that,
                    // frame 1 is shown and the damage is applied once.
                    if (phaseElapsed < 500) {
                        cGame.drawSpriteFrame(g, iconImage, x, y, 0, null, null,
                            -1);
                        redrawFlag = true;
                        stateChanged = true;
                    } else {
                        if (phaseTicks < 10) {
                            phaseTicks++;
                        }
                        // the hit lands once, halfway through the animation
                        if (phaseTicks == 1) {
                            // selected is the lastLanded object of the cursor column, assigned at
                            // the top of this phase.
                            selected.pendingDamage = hitDamage;
                            cGame.playMusicNow(13);
                        }

                        cGame.drawSpriteFrame(g, iconImage, x, y, 1, null, null,
                            -1);
                        redrawFlag = true;
                        stateChanged = true;
                    }


                    // The other columns' sequences stay visible under the animation, since only
                    // the selected column was zeroed above.
                    if (slotCountA > 0) {

                        int bx = 30 - (slotCountA << 3 >> 1);
                        for (int i = 0; i < slotCountA; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsA[i], null, null, -1);
                        }
                    }

                    if (slotCountB > 0) {
                        int bx = 87 - (slotCountB << 3 >> 1);
                        for (int i = 0; i < slotCountB; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsB[i], null, null, -1);
                        }
                    }

                    if (slotCountC > 0) {
                        int bx = 145 - (slotCountC << 3 >> 1);
                        for (int i = 0; i < slotCountC; i++) {
                            cGame.drawSpriteFrame(g, 27,
                                bx + (i << 3),
                                195, slotsC[i], null, null, -1);
                        }
                    }
                }
                break;
            // Phase 3 only resets to phase 0, with its timers, and the frame returns 0.
            case 3:
                setPhase((byte) 0);
        }


        return result;
    }

    /**
     * These are the top of the play area and its height. 52 + 139 = 191 is the first row of the
     * symbol band.
     */
    private static final byte OFFSET_Y = 52;
    private static final short SIZE_Y = 139;

}
