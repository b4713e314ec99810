/*
 * Models one world object whose state, chosen from its type in the constructor, decides how update
 * animates it, applies queued damage, reacts to keys and runs its two command scripts, and how
 * paint draws it. Animation data comes from per-type tables shared in cGame, so setAction must run
 * after cGame.loadAnimation and before paint, because it fills modules, frameParts and size.
 * Scripts are rows of shorts run by runCommand, which reads and writes shared world state: tiles,
 * other objects' switches and counters, the hero, pendingId and selectedIndex. update takes a
 * position snapshot first, and moveToward, revertMove and the path search in command 6 rely on it.
 */
import javax.microedition.lcdui.Graphics;

class cObject {

    /**
     * Index of this object in cGame.world.objects: slots store it, and commands compare it with
     * pendingId, selectedIndex and lastTargetId and pass it to the cWorld area and selection
     * calls.
     */
    short id;
    /**
     * Behaviour family the constructor picks from the type range: 0, 1, 2, 3, 4 or 6. Types
     * outside the listed ranges keep 0. update, setAction and paint each branch on it.
     */
    private byte state;
    byte type;
    /**
     * Current animation row. Most values come in groups of four, with action % 4 as the facing and
     * action >> 2 as the group; for example, action 9 is group 2, facing 1. -1 marks a finished or
     * removed object. It starts at -1, so the first setAction records -1 as previousAction.
     */
    byte action = -1;
    byte previousAction;
    byte direction;
    /**
     * While 0, paint draws nothing, and command 31 waits for this value. It is set to 0 when a
     * death fade or a pickup ends.
     */
    byte active;
    /**
     * Return value of the latest draw call in paint. Command 33 blocks while it is 0 and resets it
     * to 0 on each run.
     */
    private byte drawResult;
    Point2D position;
    /**
     * Copy of position taken at the top of every update, before any move. revertMove, a
     * non-committing moveToward and the replanning test in command 6 all read it.
     */
    private Point2D previousPosition;
    /**
     * Pixel displacement from the tile held in position. moveToward grows it, and when it crosses
     * a tile edge it moves position one tile and subtracts the tile step from it.
     */
    Point2D offset;
    /**
     * Offset saved at the start of each moveToward. It is restored when the move is blocked or not
     * committed, and by revertMove.
     */
    private Point2D previousOffset;
    /**
     * Goal tile of command 6, or the current waypoint of command 21. It is null when neither is
     * active. A non-null target turns idle state-1 and state-4 objects into their walking actions.
     */
    private Point2D target;
    /**
     * Extra pixel shift added to the draw position. Only command 34 sets it.
     */
    private Point2D drawShift;
    /**
     * Width and height covered by the current frame's parts, measured from 0. setAction recomputes
     * it, and paint passes it to the draw calls and uses it as the marker height.
     */
    Point2D size;
    /**
     * Module rows for this type from cGame.animationModules, each {sourceX, sourceY, width,
     * height}, indexed by the module column of a frame part.
     */
    private short[][] modules;
    /**
     * Parts of the current frame, each {flags, module, x, y}. flags 1 draws the module mirrored.
     */
    private short[][] frameParts;
    private byte imageId;
    /**
     * Updates since the last setAction, capped at 10 in most branches. It equals 1 only on the
     * first update of an action, which is when scriptA runs. Death fades reuse it as -1 or 1 to
     * make paint flicker the sprite.
     */
    byte actionTicks;
    private byte speed;
    /**
     * Binary switch, 0 or 1, that script commands set, toggle and compare. "Switched" means it
     * differs from initialSwitchState. Toggling uses (initial + 1) % 2, so an initial value of 1
     * gives 0.
     */
    byte switchState;
    private byte initialSwitchState;
    /**
     * Hits counted on this object by command 37. When the count reaches triggerThreshold, which
     * command 36 sets, the marker changes and both values reset to 0.
     */
    private byte triggerCount = 0;
    private byte triggerThreshold = 0;

    /**
     * Read only by command 13. At 0 or below, a short command-13 row keeps the switch off. At 1,
     * the switch turns on whenever another object shares the tile.
     */
    byte activationMode;
    /**
     * Loaded from the constructor's counter argument and restored from initialCounter by command 2.
     * Commands 2 and 3 count it down. In command 24, -1 means it never runs out.
     */
    private byte counter;
    /**
     * Counter value that command 2 restores on the target object while the issuing object's switch
     * is not 1.
     */
    private byte initialCounter;
    byte behavior;
    /**
     * Command rows of the two scripts. Element 0 of each row is the opcode, and -1 marks a spent
     * row that runCommand passes over. update runs scriptB on most animated updates and scriptA
     * mainly on the first tick of an action.
     */
    short[][] scriptA;
    short[][] scriptB;
    /**
     * Text that command 16 accepts from the entry box, compared with equals.
     */
    String password;
    private byte frameIndex;
    private byte frameCount;
    /**
     * Duration of the current frame and the time already spent in it, both in the units of
     * cGame.frameMillis. advanceFrame compares the two.
     */
    private short frameDuration;
    private short frameTime;
    /**
     * 1 only on the update where advanceFrame ran past the last frame. It is cleared at the start
     * of every advanceFrame call and by setAction.
     */
    private byte animationDone;
    /**
     * Next waypoint of command 21. It wraps modulo the waypoint count stored in the row.
     */
    private byte waypointIndex;
    byte health;
    byte maxHealth;
    byte energy;
    /**
     * Command 21 phase: 0 waits at a waypoint, 1 moves toward target.
     */
    private byte patrolPhase;
    /**
     * Shared timer. In state 0, positive values cause queued damage to be discarded. Death fades
     * count it below 0 until its magnitude passes 200. Command 21 adds frame time to it as the
     * waypoint wait. paint flickers the sprite while it is non-zero.
     */
    private short effectTimer;
    /**
     * Damage waiting to be applied on the next update. Commands 7 and 12 set it, and update
     * subtracts it from health and clears it.
     */
    byte pendingDamage;
    byte pushed;
    /**
     * In state 6, time accumulated toward waitTime. Commands 16 and 22 use it as a flag instead: 0
     * while waiting for a trigger, 1 once the entry box or sub-game has started.
     */
    short stateTimer;
    /**
     * In state 6, the delay between idle and the next action. In state 3, paint anchors the sprite
     * a full tile down when this is 0 and by module height otherwise; command 23 chooses the
     * second by setting it to 1.
     */
    short waitTime;
    byte power;
    /**
     * Command 14 lets go of a held block only when this is 0. update lowers it only from 1 to 0,
     * so the larger starting values of types 59–68 stay as set.
     */
    byte cooldown;

    /**
     * The selection marker is drawn only when this and cGame.gridVisible are both set. Commands 36
     * to 42 change it.
     */
    boolean markerVisible = false;
    /**
     * Bob state for the image marker. bobOffset steps by 1 each update and reverses once it passes
     * bobMax or bobMin, so it sweeps from -4 to 4: ..., 3, 4, reverse, 3, ..., -3, -4, reverse.
     */
    private boolean bobbingUp = true;
    private int bobOffset = -2;
    private int bobMax = 3;
    private int bobMin = -3;

    /**
     * blinkOn stays true until System.currentTimeMillis passes blinkDeadline. The update that
     * finds the deadline passed sets blinkOn false for that one update and moves the deadline
     * blinkInterval milliseconds ahead, so the blinking marker drops out for one update each
     * interval.
     */
    private long blinkDeadline = 0;
    private short blinkInterval = 1000;
    boolean blinkOn = false;
    /**
     * 0 draws image 46 above the object. 1 draws a diamond outline that is hidden while blinkOn is
     * false.
     */
    private byte markerStyle = 0;

    /**
     * For all types, initialSwitch, counter and behavior become the initial switch state, the
     * counter and behavior. Types 59–68 reuse them as wait time, power and speed, and only these
     * types use imageId. facing % 4 gives the starting facing; a negative facing gives a negative
     * action, since Java's remainder keeps the sign.
     */
    cObject(short id, byte type, int worldX, int worldY, int facing, byte imageId, short initialSwitch, short counter, short behavior, byte imageSet) {
        this.id = id;
        this.type = type;
        this.position = new Point2D(worldX, worldY);
        this.offset = new Point2D(0, 0);
        this.previousOffset = new Point2D(0, 0);
        this.previousPosition = new Point2D(this.position);
        this.size = new Point2D();
        this.target = null;
        this.active = 0;
        this.drawResult = 0;
        this.triggerCount = 0;
        this.triggerThreshold = 0;
        this.switchState = (byte) initialSwitch;
        this.initialSwitchState = this.switchState;
        this.counter = (byte) counter;
        this.initialCounter = this.counter;
        this.behavior = (byte) behavior;
        this.activationMode = 0;
        this.drawShift = null;
        // Any exception from the loaders or from setAction silently abandons the rest of the
        // setup. The maxHealth assignment after the try still runs.
        try {
            switch (this.type) {
                default:
                    break;
                // Type 0 uses state 0, the key-driven branch of update. drawResult starts at 1 so
                // that a command-33 row passes on its first run.
                case 0:
                    this.direction = (byte) facing;
                    this.imageId = 47;
                    // Animation tables must be loaded before setAction, which indexes
                    // cGame.animationFrameCounts, animationModules, animationFrames and
                    // animationDurations by type.
                    cGame.loadAnimation(0, 24);
                    this.health = 100;
                    this.maxHealth = this.health;
                    this.speed = 4;
                    this.energy = 100;
                    this.active = 1;
                    this.drawResult = 1;
                    this.state = 0;
                    // Idle action that faces facing % 4; for example, facing 6 gives action 2.
                    this.setAction((byte) (0 + facing % 4));
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Type 2 is stored as type 4 before imageId and the animation are chosen, so
                    // it loads animation 4 and image 51.
                    if (this.type == 2) {
                        this.type = 4;
                    }
                    // imageId is 47 plus the type, so type 5 gives image 52. The image is then
                    // loaded by that id.
                    this.imageId = (byte) (47 + this.type);
                    this.state = 1;
                    this.stateTimer = 0;
                    this.health = 50;
                    this.maxHealth = this.health;
                    this.speed = 4;
                    this.active = 1;
                    cGame.loadAnimation(this.type, 20);
                    cGame.loadImage(this.imageId);
                    this.setAction((byte) (0 + facing % 4));
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    // Types 11–20 use state 2 and start on action 0, the only action in which
                    // update lets the hero collect them.
                    this.imageId = (byte) (47 + this.type);
                    this.active = 1;
                    this.state = 2;
                    this.health = 100;
                    cGame.loadAnimation(this.type, 3);
                    cGame.loadImage(this.imageId);
                    this.setAction((byte) 0);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    // Types 21–45 use state 3. The starting switch picks the action group: facing
                    // 2 with switchState 1 gives action 6. update then keeps the group in step
                    // with the switch.
                    this.direction = (byte) facing;
                    this.imageId = (byte) (47 + this.type);
                    this.state = 3;
                    this.active = 1;
                    this.health = 50;
                    this.stateTimer = 0;
                    this.waitTime = 0;
                    this.power = 0;
                    this.cooldown = 0;
                    this.patrolPhase = 0;
                    this.effectTimer = 0;
                    this.waypointIndex = 0;
                    this.pushed = 0;
                    cGame.loadAnimation(this.type, 12);
                    cGame.loadImage(this.imageId);
                    if (this.switchState == 0) {
                        this.setAction((byte) (0 + facing % 4));
                    } else {
                        this.setAction((byte) (4 + facing % 4));
                    }
                    break;
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                    this.imageId = (byte) (47 + this.type);
                    this.state = 4;
                    this.active = 1;
                    this.health = 50;
                    this.speed = 4;
                    cGame.loadAnimation(this.type, 20);
                    cGame.loadImage(this.imageId);
                    this.setAction((byte) (0 + facing % 4));
                    break;
                // Types 59–68 use state 6, whose update and paint treat position as drawing
                // coordinates. imageId comes from the argument instead of 47 + type.
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                    this.direction = 0;
                    this.imageId = imageId;
                    this.state = 6;
                    this.active = 1;
                    this.stateTimer = 0;
                    // The wait time is initialSwitch plus cGame.randomBelow(initialSwitch).
                    this.waitTime = (short) (initialSwitch + cGame.randomBelow(initialSwitch));
                    this.power = (byte) counter;
                    this.speed = (byte) behavior;
                    // Starting health and cooldown for each type. maxHealth copies health just
                    // below.
                    switch (this.type) {
                        case 59:
                            this.health = 10;
                            this.cooldown = 5;
                            break;
                        case 60:
                            this.health = 30;
                            this.cooldown = 30;
                            break;
                        case 61:
                            this.health = 15;
                            this.cooldown = 15;
                            break;
                        case 62:
                            this.health = 20;
                            this.cooldown = 5;
                            break;
                        case 63:
                            this.health = 40;
                            this.cooldown = 25;
                            break;
                        case 64:
                            this.health = 50;
                            this.cooldown = 40;
                            break;
                        case 65:
                            this.health = 10;
                            this.cooldown = 5;
                            break;
                        case 66:
                            this.health = 10;
                            this.cooldown = 5;
                            break;
                        case 67:
                            this.health = 10;
                            this.cooldown = 5;
                            break;
                        case 68:
                            this.health = 10;
                            this.cooldown = 5;
                            break;
                        default:
                            break;
                    }
                    this.maxHealth = this.health;
                    cGame.loadAnimation(this.type, 6);
                    this.setAction((byte) 0);
                    break;
            }
            // First blink deadline, one blinkInterval after construction.
            this.blinkDeadline = System.currentTimeMillis() + this.blinkInterval;
        } catch (Exception e) {
        }
        // Repeated after the try so that maxHealth matches health for the type ranges that don't
        // set it and after a failed load. Types with no case keep both at 0.
        this.maxHealth = this.health;
    }

    /**
     * Runs scriptA rows from the first one on every call and stops at the first row whose command
     * returns -1. Spent rows reach runCommand's default case and return 0, so they are passed
     * over. The row index is passed as a byte.
     */
    private void runScriptA() {
        int i = 0;
        while (i < this.scriptA.length) {
            if (this.runCommand((byte) i, this.scriptA) != -1) {
                i++;
                continue;
            }
            break;
        }
    }

    /**
     * Same walk as runScriptA, over scriptB.
     */
    private void runScriptB() {
        int i = 0;
        while (i < this.scriptB.length) {
            if (this.runCommand((byte) i, this.scriptB) != -1) {
                i++;
                continue;
            }
            break;
        }
    }

    /**
     * Marks the first opcode-1 row as spent, which opens that barrier so the rows after it run on
     * the next pass. With no such row the script is unchanged. Commands 5 and 39 call it with
     * fixed arguments.
     */
    private void cancelScriptA(int worldX, int worldY) {
        int i = 0;
        while (i < this.scriptA.length) {
            if (this.scriptA[i][0] != 1) {
                i++;
                continue;
            }
            this.scriptA[i][0] = -1;
            break;
        }
    }

    /**
     * Same as cancelScriptA, for scriptB.
     */
    private void cancelScriptB(int worldX, int worldY) {
        int i = 0;
        while (i < this.scriptB.length) {
            if (this.scriptB[i][0] != 1) {
                i++;
                continue;
            }
            this.scriptB[i][0] = -1;
            break;
        }
    }

    // Executes one script command; -1 stops the script run for this frame, a command set to -1 is spent.
    private int runCommand(byte index, short[][] script) {
        // 0 lets the script continue. Cases that break instead of returning reach the shared tail
        // at the end, which spends the row.
        int result = 0;
        switch (script[index][0]) {
            // Barrier: stops the script on every run until a cancelScript call spends it.
            case 1:
                return -1;
            // Counting switch on object row[1]. While this switch is 1, a three-element row
            // decrements only when row[2] equals the other object's counter, so the rows must fire
            // in descending order: counter 3 needs row[2] values 3, then 2, then 1. At 0 the other
            // switch becomes the opposite of its initial value.
            case 2: {
                cObject other = cGame.world.objects[script[index][1]];
                if (this.switchState == 1) {
                    if (script[index].length == 3 && other.counter > 0) {
                        if (script[index][2] == other.counter) {
                            other.counter = (byte) (other.counter - 1);
                            if (other.counter <= 0) {
                                other.switchState = (byte) ((other.initialSwitchState + 1) % 2);
                            }
                        }
                    } else {
                        if (other.counter > 0) {
                            other.counter = (byte) (other.counter - 1);
                        }
                        if (other.counter == 0) {
                            if (script[index].length >= 4) {
                                other.switchState = (byte) ((other.switchState + 1) % 2);
                            } else {
                                other.switchState = (byte) ((other.initialSwitchState + 1) % 2);
                            }
                        }
                    }
                } else {
                    if (script[index].length >= 4) {
                        other.switchState = (byte) ((other.switchState + 1) % 2);
                    } else {
                        other.switchState = other.initialSwitchState;
                    }
                    other.counter = other.initialCounter;
                }
                // A row of exactly five elements is a one-shot that plays sound 5.
                if (script[index].length == 5) {
                    script[index][0] = -1;
                    cGame.playMusicIfNew(5);
                }
                return result;
            }
            // Counts like command 2 while this switch is 1, but nothing resets when the switch is
            // 0. The row is spent, with sound 5, once it has counted. A three-element row whose
            // row[2] doesn't match the counter stays and retries.
            case 3: {
                if (this.switchState == 1) {
                    boolean done = false;
                    cObject other = cGame.world.objects[script[index][1]];
                    if (script[index].length == 3 && other.counter > 0) {
                        if (script[index][2] == other.counter) {
                            done = true;
                            other.counter = (byte) (other.counter - 1);
                            if (other.counter <= 0) {
                                other.switchState = (byte) ((other.initialSwitchState + 1) % 2);
                            }
                        }
                    } else {
                        done = true;
                        if (other.counter > 0) {
                            other.counter = (byte) (other.counter - 1);
                        }
                        if (other.counter == 0) {
                            other.switchState = (byte) ((other.initialSwitchState + 1) % 2);
                        }
                    }
                    if (done) {
                        script[index][0] = -1;
                        cGame.playMusicIfNew(5);
                        return result;
                    }
                }
                return result;
            }
            // Dialog row {4, dialog, mode, trigger, ...}. It acts only while this switch is at its
            // initial value, except for triggers 3 and 4, which ignore the switch.
            case 4: {
                if (this.switchState == this.initialSwitchState || script[index][3] == 3 || script[index][3] == 4) {
                    switch (script[index][3]) {
                        case 1:
                        case 3: {
                            // Triggers 1 and 3 need three things: the hero in actions 8–11 (action
                            // >> 2 == 2, as in 10 >> 2 = 2), nothing held (pendingId -1), and the
                            // tile one step ahead of the hero to be this object's tile.
                            if (cGame.world.hero.action >> 2 == 2 && cGame.world.pendingId == -1
                                    && cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                                byte facing = Point2D.directionBetween(this.position, cGame.world.hero.position);
                                // Only states 1 and 4 turn to face the hero, because their
                                // setAction derives direction from the action.
                                if (this.state == 1 || this.state == 4) {
                                    this.setAction((byte) (facing + 0));
                                }
                                // setAction reset actionTicks to 0. Setting 2 makes the next
                                // increment give 3 rather than 1, so scriptA is not rerun straight
                                // after the dialog opens.
                                this.actionTicks = 2;
                                cGame.openDialog(script[index][1]);
                                // A five-element row also recentres the view on this object.
                                if (script[index].length == 5) {
                                    cGame.world.viewCenter.copyFrom(this.position);
                                    cGame.world.needsRedraw = true;
                                }
                                // Mode 0 returns the hero to idle. Mode 1 spends the row. Mode 2
                                // spends it once this switch has changed and otherwise idles the
                                // hero. Mode 3 sets world.phase to 2.
                                switch (script[index][2]) {
                                    case 0:
                                        cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                                        break;
                                    case 1:
                                        script[index][0] = -1;
                                        break;
                                    case 2:
                                        if (this.switchState != this.initialSwitchState) {
                                            script[index][0] = -1;
                                            break;
                                        }
                                        cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                                        break;
                                    case 3:
                                        cGame.world.phase = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Triggers 2 and 4 open the dialog on every run, with no proximity test.
                        // Mode 1 spends the row after the first run.
                        case 2:
                        case 4: {
                            cGame.openDialog(script[index][1]);
                            if (script[index][2] == 1) {
                                script[index][0] = -1;
                            }
                            if (script[index][2] == 3) {
                                cGame.world.phase = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Mode 1 blocks later rows until this dialog has fired and been spent, whether or
                // not it triggered on this run.
                if (script[index][2] == 1) {
                    result = -1;
                }
                return result;
            }
            // Releases script barriers. Rows of three or fewer elements wait until this switch
            // leaves its initial value; longer rows act on their first run. The row is spent
            // before it acts.
            case 5: {
                if (this.switchState == this.initialSwitchState && script[index].length <= 3) {
                    return result;
                }
                script[index][0] = -1;
                // row[1] picks the targets: 0 is object row[2], 1 is every object whose type is
                // row[2], 2 is every object. Each target loses only the first opcode-1 row in each
                // of its scripts.
                switch (script[index][1]) {
                    case 0: {
                        cObject other = cGame.world.objects[script[index][2]];
                        other.cancelScriptA(1, 1);
                        other.cancelScriptB(1, 1);
                        return result;
                    }
                    case 1: {
                        for (int i = 0; i < cGame.world.objects.length; ++i) {
                            cObject other = cGame.world.objects[i];
                            if (other.type == script[index][2]) {
                                other.cancelScriptA(1, 1);
                                other.cancelScriptB(1, 1);
                            }
                        }
                        return result;
                    }
                    case 2: {
                        for (int i = 0; i < cGame.world.objects.length; ++i) {
                            cObject other = cGame.world.objects[i];
                            other.cancelScriptA(1, 1);
                            other.cancelScriptB(1, 1);
                        }
                        return result;
                    }
                    default:
                        return result;
                }
            }
            // Walk to tile (row[1], row[2]). The first run only stores the target and blocks.
            // Later runs step toward it and block until it is reached, when the row is spent.
            case 6: {
                if (this.id == 0) {
                    System.out.println("PLAYER");
                }
                if (this.target == null) {
                    this.target = new Point2D(script[index][1], script[index][2]);
                    result = -1;
                    // A state-0 object starts the walk from the tile centre.
                    if (this.state == 0) {
                        this.offset.setXY(0, 0);
                    }
                    return result;
                }
                if (!this.position.isSameAs(this.target)) {
                    if (this.state == 0) {
                        // Sets a key code that matches none of update's cases. scriptB runs before
                        // the key switch, so the no-key case does not return the walking hero to
                        // idle.
                        cGame.lastKeyCode = 20000;
                    }
                    // Replans only while the object hasn't changed tile this update and is within
                    // one speed step of the tile centre. Otherwise the previous direction is kept.
                    if (this.position.isSameAs(this.previousPosition) && Math.abs(this.offset.x) + Math.abs(this.offset.y) <= this.speed) {
                        // best-first search over the world's node table; yields the first step toward the target
                        cWorld world = cGame.world;
                        short startX = this.position.x;
                        short startY = this.position.y;
                        short goalX = this.target.x;
                        short goalY = this.target.y;
                        // slotTable columns: 0 is x, 1 is y, 2 is the open flag, 3 is the first
                        // step from the start, 4 is the Manhattan distance to the goal, 5 is the
                        // parent row. Every row is reset with distance 10000.
                        for (short n = 0; n < world.slotCount; n++) {
                            world.slotTable[n][0] = -1;
                            world.slotTable[n][1] = -1;
                            world.slotTable[n][2] = -1;
                            world.slotTable[n][3] = -1;
                            world.slotTable[n][4] = 10000;
                            world.slotTable[n][5] = -1;
                        }
                        short last = 0;
                        world.slotTable[0][0] = startX;
                        world.slotTable[0][1] = startY;
                        world.slotTable[0][2] = 1;
                        world.slotTable[0][3] = -1;
                        // A goal of (-1, -1) gives every node distance 0, so the search picks open
                        // nodes in table order.
                        if (goalX == -1 && goalY == -1) {
                            world.slotTable[0][4] = 0;
                        } else {
                            world.slotTable[0][4] = cWorld.manhattanDistance(startX, startY, goalX, goalY);
                        }
                        world.slotTable[0][5] = -1;
                        while (true) {
                            short firstStep;
                            // Gives up with firstStep -1 once fewer than four free rows remain,
                            // since one expansion can add four.
                            if (last > world.slotCount - 4) {
                                firstStep = -1;
                            } else {
                                // Picks the open row with the smallest distance to the goal, with
                                // ties going to the lowest index. The distance walked so far is
                                // not counted.
                                short bestCost = 10000;
                                short current = -1;
                                for (short n = 0; n <= last; n++) {
                                    if (world.slotTable[n][2] == 1 && world.slotTable[n][4] < bestCost) {
                                        current = n;
                                        bestCost = world.slotTable[n][4];
                                    }
                                }
                                // No open row remains, so there is no step.
                                if (current == -1) {
                                    firstStep = -1;
                                } else {
                                    // Not the goal: close the row and add each neighbour that
                                    // checkSlot accepts. Neighbours of the start record their own
                                    // first step (y+1 as 0, y-1 as 1, x-1 as 3, x+1 as 2); later
                                    // rows copy their parent's.
                                    if (world.slotTable[current][0] != goalX || world.slotTable[current][1] != goalY) {
                                        world.slotTable[current][2] = 0;
                                        short nextX = world.slotTable[current][0];
                                        short nextY = (short) (world.slotTable[current][1] + 1);
                                        if (world.checkSlot(nextX, nextY, last) == 1) {
                                            short step;
                                            if (world.slotTable[current][3] == -1) {
                                                step = 0;
                                            } else {
                                                step = world.slotTable[current][3];
                                            }
                                            last++;
                                            world.slotTable[last][0] = nextX;
                                            world.slotTable[last][1] = nextY;
                                            world.slotTable[last][2] = 1;
                                            world.slotTable[last][3] = step;
                                            if (goalX == -1 && goalY == -1) {
                                                world.slotTable[last][4] = 0;
                                            } else {
                                                world.slotTable[last][4] = cWorld.manhattanDistance(nextX, nextY, goalX, goalY);
                                            }
                                            world.slotTable[last][5] = current;
                                        }
                                        nextX = world.slotTable[current][0];
                                        nextY = (short) (world.slotTable[current][1] - 1);
                                        if (world.checkSlot(nextX, nextY, last) == 1) {
                                            short step;
                                            if (world.slotTable[current][3] == -1) {
                                                step = 1;
                                            } else {
                                                step = world.slotTable[current][3];
                                            }
                                            last++;
                                            world.slotTable[last][0] = nextX;
                                            world.slotTable[last][1] = nextY;
                                            world.slotTable[last][2] = 1;
                                            world.slotTable[last][3] = step;
                                            if (goalX == -1 && goalY == -1) {
                                                world.slotTable[last][4] = 0;
                                            } else {
                                                world.slotTable[last][4] = cWorld.manhattanDistance(nextX, nextY, goalX, goalY);
                                            }
                                            world.slotTable[last][5] = current;
                                        }
                                        nextX = (short) (world.slotTable[current][0] - 1);
                                        nextY = world.slotTable[current][1];
                                        if (world.checkSlot(nextX, nextY, last) == 1) {
                                            short step;
                                            if (world.slotTable[current][3] == -1) {
                                                step = 3;
                                            } else {
                                                step = world.slotTable[current][3];
                                            }
                                            last++;
                                            world.slotTable[last][0] = nextX;
                                            world.slotTable[last][1] = nextY;
                                            world.slotTable[last][2] = 1;
                                            world.slotTable[last][3] = step;
                                            if (goalX == -1 && goalY == -1) {
                                                world.slotTable[last][4] = 0;
                                            } else {
                                                world.slotTable[last][4] = cWorld.manhattanDistance(nextX, nextY, goalX, goalY);
                                            }
                                            world.slotTable[last][5] = current;
                                        }
                                        nextX = (short) (world.slotTable[current][0] + 1);
                                        nextY = world.slotTable[current][1];
                                        if (world.checkSlot(nextX, nextY, last) == 1) {
                                            short step;
                                            if (world.slotTable[current][3] == -1) {
                                                step = 2;
                                            } else {
                                                step = world.slotTable[current][3];
                                            }
                                            last++;
                                            world.slotTable[last][0] = nextX;
                                            world.slotTable[last][1] = nextY;
                                            world.slotTable[last][2] = 1;
                                            world.slotTable[last][3] = step;
                                            if (goalX == -1 && goalY == -1) {
                                                world.slotTable[last][4] = 0;
                                            } else {
                                                world.slotTable[last][4] = cWorld.manhattanDistance(nextX, nextY, goalX, goalY);
                                            }
                                            world.slotTable[last][5] = current;
                                        }
                                        continue;
                                    }
                                    // The goal row was picked, and its inherited first step
                                    // becomes the move. For example, from (5,5) to (5,7): (5,6)
                                    // gets step 0 and distance 1 while the other three neighbours
                                    // get distance 3, so (5,6) is picked next and adds (5,7) with
                                    // step 0, which is then picked, giving firstStep 0.
                                    firstStep = world.slotTable[current][3];
                                }
                            }
                            this.direction = (byte) firstStep;
                            break;
                        }
                    }
                    // When the current action faces elsewhere, switch to the walking group facing
                    // the new direction.
                    if (this.direction % 4 != this.action % 4) {
                        switch (this.state) {
                            case 0:
                                this.setAction((byte) (4 + this.direction % 4));
                                break;
                            default:
                                this.setAction((byte) (4 + this.direction % 4));
                                break;
                        }
                    }
                    // Moves in Point2D.turnedDirection of the path direction, commits the move,
                    // and scrolls the camera when this is the selected object. The row blocks the
                    // script for this update.
                    this.moveToward(Point2D.turnedDirection(this.direction), this.speed, true, cGame.world.selectedIndex == this.id, true);
                    return -1;
                }
                // At the target: idle in the current facing, clear target and spend the row. Rows
                // after it still wait until the next run.
                switch (this.state) {
                    case 0:
                        this.setAction((byte) (0 + this.action % 4));
                        break;
                    default:
                        this.setAction((byte) (0 + this.action % 4));
                        break;
                }
                this.target = null;
                script[index][0] = -1;
                return -1;
            }
            // Removes this object. A one-element row, or row[1] 0, sets action -1 and spends the
            // row. row[1] 1 queues damage of health + 1: health 50 queues 51, leaving -1 once
            // update applies it. Other row[1] values leave the row in place.
            case 7: {
                if (script[index].length > 1) {
                    switch (script[index][1]) {
                        case 0:
                            this.action = -1;
                            script[index][0] = -1;
                            return result;
                        case 1:
                            this.pendingDamage = (byte) (this.health + 1);
                            script[index][0] = -1;
                            return result;
                        default:
                            return result;
                    }
                }
                this.action = -1;
                break;
            }
            // Places object row[1] at (row[2], row[3]), or on the hero's tile for a two-element
            // row. Only position changes, not offset, and the row is spent.
            case 8: {
                cObject other = cGame.world.objects[script[index][1]];
                if (script[index].length > 2) {
                    other.position.setXY(script[index][2], script[index][3]);
                } else {
                    other.position.setXY(cGame.world.hero.position.x, cGame.world.hero.position.y);
                }
                script[index][0] = -1;
                return result;
            }
            // Opens an optional dialog when the hero interacts with this object from the next
            // tile, as in command 4. It then always resets hero health to 100 and starts hero
            // action 20 + facing, which update plays once before idling. The row is spent.
            case 9: {
                if (script[index].length > 1 && cGame.world.hero.action >> 2 == 2 && cGame.world.pendingId == -1
                        && cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                    byte facing = Point2D.directionBetween(this.position, cGame.world.hero.position);
                    if (this.state == 1 || this.state == 4) {
                        this.setAction((byte) (facing + 0));
                    }
                    this.actionTicks = 2;
                    cGame.openDialog(script[index][1]);
                }
                cGame.world.hero.setAction((byte) (20 + cGame.world.hero.action % 4));
                cGame.world.hero.health = 100;
                break;
            }
            // Changes to world row[2] and level row[3] through screen 13. Sub-command 0 waits for
            // this switch to leave its initial value. The row is never spent.
            case 10: {
                if (script[index][1] == 0) {
                    if (this.switchState != this.initialSwitchState) {
                        cGame.worldId = (byte) script[index][2];
                        cGame.levelId = (byte) script[index][3];
                        cGame.changeScreen((byte) 13);
                    }
                    return result;
                }
                cGame.worldId = (byte) script[index][2];
                cGame.levelId = (byte) script[index][3];
                cGame.changeScreen((byte) 13);
                return result;
            }
            // Tile writer. With this switch at 1 it sets this object's tile and each (x, y) pair
            // from row[1] on to 1; otherwise it sets them to 0, playing sound 5 if this object's
            // own tile was non-zero. It is never spent, so it reapplies on every run.
            case 11: {
                if (this.switchState == 1) {
                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                    int i = 1;
                    while (i < script[index].length) {
                        short tileX = script[index][i];
                        i++;
                        short tileY = script[index][i];
                        i++;
                        cGame.world.tiles[tileX][tileY] = 1;
                    }
                    return result;
                }
                if (cGame.world.tiles[this.position.x][this.position.y] != 0) {
                    cGame.playMusicIfNew(5);
                }
                cGame.world.tiles[this.position.x][this.position.y] = 0;
                int i = 1;
                while (i < script[index].length) {
                    short tileX = script[index][i];
                    i++;
                    short tileY = script[index][i];
                    i++;
                    cGame.world.tiles[tileX][tileY] = 0;
                }
                return result;
            }
            // While this switch is 1, hurts a hero standing on this tile by queuing row[1] damage,
            // or 20 with no argument. It runs on every pass.
            case 12: {
                if (this.switchState == 1 && cGame.world.hero.position.isSameAs(this.position)) {
                    if (script[index].length > 1) {
                        cGame.world.hero.pendingDamage = (byte) script[index][1];
                    } else {
                        cGame.world.hero.pendingDamage = 20;
                    }
                }
                return result;
            }
            // Plate. A row of three or fewer elements with activationMode 0 or below only forces
            // the switch off.
            case 13: {
                if (this.activationMode <= 0 && script[index].length <= 3) {
                    this.switchState = 0;
                    return result;
                }
                // With more than one object on the tile, the switch turns on for activationMode 1,
                // for type 25 with the hero on it, or for a long row. With no other object the
                // switch is left as it was.
                if (cGame.world.countObjectsAt(this.position.x, this.position.y, -1) > 1) {
                    if (this.activationMode == 1 || this.type == 25 && this.position.isSameAs(cGame.world.hero.position) || script[index].length > 3) {
                        this.switchState = 1;
                    }
                    // Filters on the other objects here (getObjectIndicesAt is given this id).
                    // row[1] 0 or 2 needs one of type row[2]; 1 or 3 needs one with id row[2].
                    // row[3] then replaces that result: 0 requires nothing held, 1 requires
                    // something held. A switch that is on and unmatched turns off.
                    if (script[index].length > 1) {
                        boolean matched = false;
                        int[] indices = cGame.world.getObjectIndicesAt(this.position.x, this.position.y, this.id);
                        switch (script[index][1]) {
                            case 0:
                            case 2:
                                for (int i = 0; i < indices.length; ++i) {
                                    if (cGame.world.objects[indices[i]].type == script[index][2]) {
                                        matched = true;
                                    }
                                }
                                break;
                            case 1:
                            case 3:
                                for (int i = 0; i < indices.length; ++i) {
                                    if (cGame.world.objects[indices[i]].id == script[index][2]) {
                                        matched = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (script[index].length > 3) {
                            switch (script[index][3]) {
                                case 0:
                                    if (cGame.world.pendingId == -1) {
                                        matched = true;
                                        break;
                                    }
                                    matched = false;
                                    break;
                                case 1:
                                    if (cGame.world.pendingId != -1) {
                                        matched = true;
                                        break;
                                    }
                                    matched = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (this.switchState == 1 && !matched) {
                            this.switchState = 0;
                        }
                        return result;
                    }
                }
                return result;
            }
            // Grab-and-push block. While the switch is 0, this tile is set to 1 on each run. When
            // the hero interacts from the next tile with nothing held, the block becomes the held
            // object (pendingId), the hero idles and the tile is cleared.
            case 14: {
                if (this.switchState == 0) {
                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                    if (cGame.world.hero.action >> 2 == 2 && cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position) && cGame.world.pendingId == -1) {
                        this.switchState = 1;
                        cGame.world.pendingId = this.id;
                        cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                        cGame.world.tiles[this.position.x][this.position.y] = 0;
                    }
                    return result;
                }
                // While held and world.moved is set, the block first tries the same step with
                // commit false, which restores position and offset, and moves for real only if
                // that succeeds. On failure, world.paused makes the hero skip its next behaviour
                // update and revertMove puts the hero back.
                if (cGame.world.moved) {
                    byte pushDirection = Point2D.turnedDirection(cGame.world.hero.direction);
                    if (this.moveToward(pushDirection, cGame.world.hero.speed, false, false, true)) {
                        this.moveToward(pushDirection, cGame.world.hero.speed, true, this.id == cGame.world.selectedIndex, true);
                    } else {
                        cGame.world.paused = true;
                        cGame.world.hero.revertMove();
                    }
                }
                // Lets go when the hero interacts again and cooldown is 0. Rows with row[1] 0 or 1
                // let go only when another object on this tile has type or id row[2]. With no
                // other object there, the block stays held.
                if (cGame.world.hero.action >> 2 == 2 && this.cooldown == 0) {
                    boolean release = true;
                    if (script[index].length > 1) {
                        if (cGame.world.countObjectsAt(this.position.x, this.position.y, this.id) > 0) {
                            int[] indices = cGame.world.getObjectIndicesAt(this.position.x, this.position.y, this.id);
                            switch (script[index][1]) {
                                case 0:
                                    release = false;
                                    for (int i = 0; i < indices.length; ++i) {
                                        if (cGame.world.objects[indices[i]].type == script[index][2]) {
                                            release = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    release = false;
                                    for (int i = 0; i < indices.length; ++i) {
                                        if (cGame.world.objects[indices[i]].id == script[index][2]) {
                                            release = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            release = false;
                        }
                    }
                    if (release) {
                        cGame.world.pendingId = -1;
                        this.switchState = 0;
                        this.offset.x = 0;
                        this.offset.y = 0;
                        cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                        return result;
                    }
                }
                return result;
            }
            // Like command 14, but the block records the hero's facing when grabbed and is let go
            // as soon as the hero's direction differs, so it moves only while the hero keeps that
            // direction.
            case 15: {
                if (this.switchState == 0) {
                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                    if (cGame.world.hero.action >> 2 == 2 && cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position) && cGame.world.pendingId == -1) {
                        this.switchState = 1;
                        cGame.world.pendingId = this.id;
                        this.direction = (byte) (cGame.world.hero.action % 4);
                        cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                        cGame.world.tiles[this.position.x][this.position.y] = 0;
                    }
                    return result;
                }
                if (cGame.world.moved) {
                    byte pushDirection = Point2D.turnedDirection(cGame.world.hero.direction);
                    if (this.moveToward(pushDirection, cGame.world.hero.speed, false, false, true)) {
                        this.moveToward(pushDirection, cGame.world.hero.speed, true, this.id == cGame.world.selectedIndex, true);
                    } else {
                        cGame.world.paused = true;
                        cGame.world.hero.revertMove();
                    }
                }
                if (cGame.world.hero.direction != this.direction) {
                    cGame.world.pendingId = -1;
                    this.switchState = 0;
                    this.offset.x = 0;
                    this.offset.y = 0;
                    cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                }
                return result;
            }
            // Code entry. While waiting (stateTimer 0), it needs the hero in actions 8–11 or
            // world.phase 1. It then clears phase, marks this tile and the (x, y) pairs from
            // row[2] on as 1, and opens the entry box when the hero faces one of them with nothing
            // held.
            case 16: {
                if (this.stateTimer == 0) {
                    boolean reached = false;
                    if (cGame.world.hero.action >> 2 != 2 && cGame.world.phase != 1) {
                        return result;
                    }
                    cGame.world.phase = 0;
                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                    if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                        reached = true;
                        cGame.iconY = -1;
                        cGame.iconX = -1;
                    }
                    if (script[index].length > 2) {
                        int i = 2;
                        while (i < script[index].length && !reached) {
                            short tileX = script[index][i];
                            i++;
                            short tileY = script[index][i];
                            i++;
                            cGame.world.tiles[tileX][tileY] = 1;
                            Point2D tile = new Point2D(tileX, tileY);
                            if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(tile)) {
                                reached = true;
                            }
                        }
                    }
                    if (reached && cGame.world.pendingId == -1) {
                        this.stateTimer = 1;
                        cGame.world.menuOpen = true;
                        cGame.world.inputText = new String("");
                        cGame.clearKeyQueue();
                    }
                    return result;
                }
                // With the entry box open, each run commits any pending character, handles the
                // last key and clears the key queue. A key code of -10000 is ignored.
                cGame.world.inputText = cGame.commitPendingChar(cGame.world.inputText);
                if (cGame.lastKeyCode != -10000) {
                    switch (cGame.lastKeyCode) {
                        // Key -6 submits. The password, or the second literal compared here,
                        // switches this object off its initial value and spends the row; anything
                        // else re-arms the wait. Either way the box closes and the view returns to
                        // the hero.
                        case -6:
                            this.switchState = this.initialSwitchState;
                            if (!cGame.world.inputText.equals(this.password) && !cGame.world.inputText.equals("BEB")) {
                                this.stateTimer = 0;
                            } else {
                                this.switchState = (byte) ((this.initialSwitchState + 1) % 2);
                                script[index][0] = -1;
                            }
                            cGame.world.menuOpen = false;
                            cGame.world.viewCenter.copyFrom(cGame.world.hero.position);
                            cGame.world.needsRedraw = true;
                            cGame.iconY = -1;
                            cGame.iconX = -1;
                            break;
                        // Key 49 appends a space and flags redraws. Other keys go to
                        // cGame.handleCharKey.
                        case 49:
                            cGame.world.inputText = new StringBuffer().append(cGame.world.inputText).append(" ").toString();
                            cGame.redrawPending = true;
                            cGame.uiDirty = true;
                            break;
                        default:
                            cGame.world.inputText = cGame.handleCharKey(cGame.lastKeyCode, cGame.world.inputText);
                            break;
                    }
                }
                cGame.clearKeyQueue();
                return result;
            }
            // Selection hook through trySelect. Sub 0 follows this switch: when on, this object
            // becomes lastTargetId and selects with row[2]; when off, it clears lastTargetId if it
            // held it and selects with 0. Sub 1 selects with row[2] only while lastTargetId is -1.
            // The row is never spent.
            case 17: {
                switch (script[index][1]) {
                    case 0:
                        if (this.switchState == 1) {
                            cGame.world.lastTargetId = this.id;
                            cGame.world.trySelect(this.id, (byte) script[index][2]);
                            return result;
                        }
                        if (cGame.world.lastTargetId == this.id) {
                            cGame.world.lastTargetId = -1;
                        }
                        cGame.world.trySelect(this.id, (byte) 0);
                        return result;
                    case 1:
                        if (cGame.world.lastTargetId == -1) {
                            cGame.world.trySelect(this.id, (byte) script[index][2]);
                        }
                        return result;
                    default:
                        return result;
                }
            }
            // Gate. While this switch is at its initial value, it blocks later rows until every
            // listed object (row[1] on) is at its initial value. Once this switch has changed, it
            // always passes.
            case 18: {
                if (this.switchState == this.initialSwitchState) {
                    boolean allInitial = true;
                    for (int i = 1; i < script[index].length; ++i) {
                        cObject other = cGame.world.objects[script[index][i]];
                        allInitial &= other.switchState == other.initialSwitchState;
                    }
                    if (!allInitial) {
                        return -1;
                    }
                }
                return result;
            }
            // Gate like command 18, but it waits for every listed object to be switched.
            case 19: {
                if (this.switchState == this.initialSwitchState) {
                    boolean allSwitched = true;
                    for (int i = 1; i < script[index].length; ++i) {
                        cObject other = cGame.world.objects[script[index][i]];
                        allSwitched &= other.switchState != other.initialSwitchState;
                    }
                    if (!allSwitched) {
                        return -1;
                    }
                }
                return result;
            }
            // Selects object row[1] and centres on it. Rows of three or more elements also set
            // world.finished, which the hero's update uses on its next first tick to take the
            // selection back, and set timer 500. Rows of three elements or fewer are spent.
            case 20: {
                cGame.world.selectedIndex = (byte) script[index][1];
                cObject selected = cGame.world.objects[cGame.world.selectedIndex];
                cGame.world.centerOn(selected);
                if (script[index].length > 2) {
                    cGame.world.finished = true;
                    cGame.world.timer = 500;
                }
                if (script[index].length <= 3) {
                    break;
                }
                return result;
            }
            // Patrols waypoints while this switch is 1. With n = row[1], base = 2n + 3. row[base -
            // 1] is the waypoint count, and waypoint w holds x, y, speed and wait at row[base +
            // 4w] through row[base + 4w + 3]. For n = 2, base is 7, the count is row[6] and
            // waypoint 1 is row[11..14].
            case 21: {
                if (this.switchState == 1) {
                    cGame.world.setTilesInArea(this.position, script[index], (byte) 1);
                    cGame.world.applyAreaCommand(this.id, this.position, script[index], (byte) 2);
                    int base = (script[index][1] << 1) + 3;
                    switch (this.patrolPhase) {
                        // Phase 0: effectTimer gathers frame time until it exceeds the waypoint's
                        // wait. Then target, speed and direction are taken from the waypoint, the
                        // index advances modulo the count, and the move phase starts.
                        case 0:
                            cGame.world.setTilesInArea(this.position, script[index], (byte) 0);
                            this.effectTimer += cGame.frameMillis;
                            if (this.effectTimer > script[index][base + (this.waypointIndex << 2) + 3]) {
                                this.effectTimer = 0;
                                if (this.target == null) {
                                    this.target = new Point2D(script[index][base + (this.waypointIndex << 2)], script[index][base + (this.waypointIndex << 2) + 1]);
                                } else {
                                    this.target.setXY(script[index][base + (this.waypointIndex << 2)], script[index][base + (this.waypointIndex << 2) + 1]);
                                }
                                this.speed = (byte) script[index][base + (this.waypointIndex << 2) + 2];
                                this.direction = Point2D.directionBetween(this.position, this.target);
                                this.patrolPhase = 1;
                                this.waypointIndex = (byte) ((this.waypointIndex + 1) % script[index][base - 1]);
                                cGame.world.applyAreaCommand(this.id, this.position, script[index], (byte) 0);
                            }
                            return result;
                        // Phase 1 heads for target on each run; when directionBetween gives -1,
                        // the old direction is kept. It moves without a blocked check and returns
                        // to phase 0 once on the target tile within one speed step of its centre.
                        // activateArea returning 100 clears the key queue.
                        case 1: {
                            byte toTarget;
                            if ((toTarget = Point2D.directionBetween(this.position, this.target)) != -1) {
                                this.direction = toTarget;
                            }
                            switch (cGame.world.activateArea(this.id, this.position, script[index], Point2D.turnedDirection(this.direction), this.speed)) {
                                case 100:
                                    cGame.clearKeyQueue();
                                    break;
                                default:
                                    break;
                            }
                            cGame.world.applyAreaCommand(this.id, this.position, script[index], (byte) 1);
                            this.moveToward(Point2D.turnedDirection(this.direction), this.speed, true, false, false);
                            if (this.position.isSameAs(this.target) && Math.abs(this.offset.x) + Math.abs(this.offset.y) <= this.speed) {
                                this.patrolPhase = 0;
                            }
                            return result;
                        }
                        default:
                            return result;
                    }
                }
                // With the switch off, the area tiles are reset to 0 and the patrol stays where it
                // is.
                cGame.world.setTilesInArea(this.position, script[index], (byte) 0);
                return result;
            }
            case 22: {
                // stateTimer 0 waits for a trigger, and 1 marks that the sub-game has started. The
                // row always blocks the rest of the script.
                if (this.stateTimer == 0) {
                    // Rows longer than nine elements trigger by distance: in range when the hero's
                    // Manhattan distance is at most row[9], or always when row[9] is 0. Shorter
                    // rows need the hero interacting from the next tile.
                    if (cGame.world.hero.action >> 2 == 2 || script[index].length > 9) {
                        boolean inRange = false;
                        if (script[index].length > 9) {
                            if (script[index][9] == 0) {
                                inRange = true;
                            }
                            Point2D heroPosition = cGame.world.hero.position;
                            short ownX = this.position.x;
                            short ownY = this.position.y;
                            if (Math.abs(heroPosition.x - ownX) + Math.abs(heroPosition.y - ownY) <= script[index][9]) {
                                inRange = true;
                            }
                        } else if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                            inRange = true;
                        }
                        // While world.enabled is false, rows that ask for a random sequence never
                        // start.
                        if (!cGame.world.enabled && script[index][4] == -1) {
                            inRange = false;
                        }
                        if (inRange) {
                            byte difficulty = (byte) script[index][4];
                            byte sequenceLimit = (byte) script[index][5];
                            // row[4] = -1 picks a sequence limit of 3 plus randomBelow(6) and a
                            // difficulty from type. Otherwise row[4] is the difficulty and row[5] the limit.
                            if (script[index][4] == -1) {
                                sequenceLimit = (byte) (3 + cGame.randomBelow(6));
                                switch (this.type) {
                                    case 2:
                                        difficulty = cSubGame.DIFFICULTY_RADISH_EYE;
                                        break;
                                    case 3:
                                        difficulty = cSubGame.DIFFICULTY_TWO_FACED_RADISH;
                                        break;
                                    case 4:
                                        difficulty = cSubGame.DIFFICULTY_THREE_FACED_RADISH;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            cGame.startSubGame(script[index][3], difficulty, sequenceLimit, script[index][6], script[index][7], (byte) script[index][8]);
                            this.stateTimer = 1;
                        }
                    }
                } else {
                    // The pass after launch spends the command unless subGame.state is 4, in
                    // which case it can trigger again. The hero goes idle either way.
                    if (cGame.subGame.state != 4) {
                        script[index][0] = -1;
                    }
                    this.stateTimer = 0;
                    cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                    cGame.clearKeyQueue();
                }
                return -1;
            }
            // Sets waitTime to 1, which makes paint anchor a state-3 sprite by module height. The
            // row stays and reapplies on every run.
            case 23:
                this.waitTime = 1;
                return result;
            // Item check. With k = row[1], requirement pairs (kind, value) sit at row[2] to row[2k
            // + 1], and row[2k + 2] > 0 adds (x, y) tiles after it. For example, {24, 1, 0, 7, 1,
            // 3, 4} needs held object id 7 and also reacts when the hero faces tile (3, 4).
            case 24: {
                boolean reached = false;
                if (cGame.world.hero.action >> 2 == 2) {
                    if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                        reached = true;
                    }
                    int i = (script[index][1] << 1) + 2;
                    if (script[index][i] > 0) {
                        i++;
                        while (i < script[index].length && !reached) {
                            short tileX = script[index][i];
                            i++;
                            short tileY = script[index][i];
                            i++;
                            Point2D tile = new Point2D(tileX, tileY);
                            if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(tile)) {
                                reached = true;
                            }
                        }
                    }
                }
                if (reached && cGame.world.pendingId == -1) {
                    boolean satisfied = true;
                    // Requirements are checked in order, and checking stops at the first unmet
                    // one, even though earlier ones have already used a charge. Kind 0 matches a
                    // held object's id and kind 1 its type. Every matching held object with a
                    // positive counter loses 1.
                    for (int p = 2; p < (script[index][1] << 1) + 2; p += 2) {
                        if (satisfied) {
                            satisfied = false;
                            switch (script[index][p]) {
                                case 0:
                                    for (int i = 0; i < cGame.world.slots.length; ++i) {
                                        cObject held;
                                        if (cGame.world.slots[i] != -1
                                                && (held = cGame.world.objects[cGame.world.slots[i]]).id == script[index][p + 1]) {
                                            if (held.counter == -1) {
                                                satisfied = true;
                                            } else if (held.counter > 0) {
                                                held.counter = (byte) (held.counter - 1);
                                                satisfied = true;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    for (int i = 0; i < cGame.world.slots.length; ++i) {
                                        cObject held;
                                        if (cGame.world.slots[i] != -1
                                                && (held = cGame.world.objects[cGame.world.slots[i]]).type == script[index][p + 1]) {
                                            if (held.counter == -1) {
                                                satisfied = true;
                                            } else if (held.counter > 0) {
                                                held.counter = (byte) (held.counter - 1);
                                                satisfied = true;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // All requirements met: switch this object off its initial value, spend the
                    // row and block the rest of this pass.
                    if (satisfied) {
                        this.switchState = (byte) ((this.initialSwitchState + 1) % 2);
                        script[index][0] = -1;
                        return -1;
                    }
                }
                return result;
            }
            // Toggle. Marks this tile and the (x, y) pairs from row[1] on as 1. When the hero
            // interacts facing one of them with nothing held, it flips the current switch and
            // idles the hero, so each interaction flips it once.
            case 25: {
                boolean reached = false;
                cGame.world.tiles[this.position.x][this.position.y] = 1;
                if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                    reached = true;
                }
                int i = 1;
                while (i < script[index].length && !reached) {
                    short tileX = script[index][i];
                    i++;
                    short tileY = script[index][i];
                    i++;
                    cGame.world.tiles[tileX][tileY] = 1;
                    Point2D tile = new Point2D(tileX, tileY);
                    if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(tile)) {
                        reached = true;
                    }
                }
                if (reached && cGame.world.pendingId == -1 && cGame.world.hero.action >> 2 == 2) {
                    this.switchState = (byte) ((this.switchState + 1) % 2);
                    cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                }
                return result;
            }
            // Sets object row[1]'s switch: a two-element row sets the opposite of its initial
            // value, and three or more elements set row[2]. Four-element rows stay and reapply;
            // others are spent.
            case 26: {
                cObject other = cGame.world.objects[script[index][1]];
                switch (script[index].length) {
                    case 1:
                        break;
                    case 2:
                        other.switchState = (byte) ((other.initialSwitchState + 1) % 2);
                        break;
                    default:
                        other.switchState = (byte) script[index][2];
                        break;
                }
                if (script[index].length != 4) {
                    break;
                }
                return result;
            }
            // Latch. Moves this switch off its initial value once every listed object is switched,
            // and back to initial as soon as one is not.
            case 27: {
                boolean allSwitched = true;
                for (int i = 1; i < script[index].length; ++i) {
                    cObject other = cGame.world.objects[script[index][i]];
                    allSwitched &= other.switchState != other.initialSwitchState;
                }
                if (this.switchState == this.initialSwitchState) {
                    if (allSwitched) {
                        this.switchState = (byte) ((this.initialSwitchState + 1) % 2);
                    }
                    return result;
                }
                if (!allSwitched) {
                    this.switchState = this.initialSwitchState;
                }
                return result;
            }
            // Like command 27, but keyed on every listed object being at its initial value.
            case 28: {
                boolean allInitial = true;
                for (int i = 1; i < script[index].length; ++i) {
                    cObject other = cGame.world.objects[script[index][i]];
                    allInitial &= other.switchState == other.initialSwitchState;
                }
                if (this.switchState == this.initialSwitchState) {
                    if (allInitial) {
                        this.switchState = (byte) ((this.initialSwitchState + 1) % 2);
                    }
                    return result;
                }
                if (!allInitial) {
                    this.switchState = this.initialSwitchState;
                }
                return result;
            }
            // Dialog spoken by object row[4], with tile pairs from row[6]. Trigger 2 needs neither
            // interaction nor proximity. Otherwise the hero must be in actions 8–11 and facing
            // this tile or one of the listed tiles.
            case 29: {
                if (cGame.world.hero.action >> 2 != 2 && script[index][3] != 2) {
                    return result;
                }
                boolean reached = false;
                if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(this.position)) {
                    reached = true;
                }
                int i = 6;
                while (i < script[index].length && !reached) {
                    short tileX = script[index][i];
                    i++;
                    short tileY = script[index][i];
                    i++;
                    Point2D tile = new Point2D(tileX, tileY);
                    if (cGame.world.hero.position.step(cGame.world.hero.direction, (short) 1).isSameAs(tile)) {
                        reached = true;
                    }
                }
                if (script[index][3] == 2) {
                    reached = true;
                }
                if (reached) {
                    if (cGame.world.pendingId == -1) {
                        switch (script[index][3]) {
                            case 1:
                                if (cGame.world.hero.action >> 2 == 2 && cGame.world.pendingId == -1) {
                                    byte facing = Point2D.directionBetween(this.position, cGame.world.hero.position);
                                    cObject speaker;
                                    // The speaker turns toward the hero only in states 1 and 4.
                                    // The direction is measured from this object's tile, not the
                                    // speaker's.
                                    if ((speaker = cGame.world.objects[script[index][4]]).state == 1 || speaker.state == 4) {
                                        speaker.setAction((byte) (facing + 0));
                                    }
                                    this.actionTicks = 2;
                                    cGame.openDialog(script[index][1]);
                                    // A speaker other than this object takes the selection and the
                                    // camera, and world.finished lets the hero's next first tick
                                    // take them back.
                                    if (speaker.id != this.id) {
                                        cGame.world.selectedIndex = (byte) speaker.id;
                                        cGame.world.centerOn(speaker);
                                        cGame.world.finished = true;
                                    }
                                    // Modes behave as in command 4.
                                    switch (script[index][2]) {
                                        case 0:
                                            cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                                            break;
                                        case 1:
                                            script[index][0] = -1;
                                            break;
                                        case 2:
                                            if (this.switchState != this.initialSwitchState) {
                                                script[index][0] = -1;
                                                break;
                                            }
                                            cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                                            break;
                                        case 3:
                                            cGame.world.phase = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2: {
                                cGame.openDialog(script[index][1]);
                                cObject speaker;
                                if ((speaker = cGame.world.objects[script[index][4]]).id != this.id) {
                                    cGame.world.selectedIndex = (byte) speaker.id;
                                    cGame.world.centerOn(speaker);
                                    cGame.world.finished = true;
                                }
                                if (script[index][2] == 1) {
                                    script[index][0] = -1;
                                }
                                if (script[index][2] == 3) {
                                    cGame.world.phase = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (script[index][2] == 1) {
                            result = -1;
                        }
                    }
                    // Every run that reaches a tile idles the hero afterwards, including runs
                    // where something is held.
                    cGame.world.hero.setAction((byte) (0 + cGame.world.hero.action % 4));
                }
                return result;
            }
            // Writes row[1] to this tile and to the (x, y) pairs from row[4] on. row[2] 1 waits
            // for this switch to leave its initial value. row[3] 0 spends the row once written;
            // otherwise it reapplies on every run.
            case 30: {
                boolean apply = false;
                if (script[index][2] != 1 || this.switchState != this.initialSwitchState) {
                    apply = true;
                }
                if (apply) {
                    cGame.world.tiles[this.position.x][this.position.y] = (byte) script[index][1];
                    if (script[index].length > 4) {
                        int i = 4;
                        while (i < script[index].length) {
                            short tileX = script[index][i];
                            i++;
                            short tileY = script[index][i];
                            i++;
                            cGame.world.tiles[tileX][tileY] = (byte) script[index][1];
                        }
                    }
                    if (script[index][3] == 0) {
                        break;
                    }
                }
                return result;
            }
            // Gate: blocks later rows until every listed object has active 0.
            case 31: {
                boolean allInactive = true;
                for (int i = 1; i < script[index].length; ++i) {
                    allInactive &= cGame.world.objects[script[index][i]].active == 0;
                }
                if (!allInactive) {
                    result = -1;
                }
                return result;
            }
            // Sets this object's active flag to row[1]. row[2] 0 spends the row.
            case 32:
                this.active = (byte) script[index][1];
                if (script[index][2] == 0) {
                    break;
                }
                return result;
            // Blocks unless the last paint stored a non-zero drawResult or this object is held.
            // Because of the reset, each pass needs a fresh draw in between.
            case 33:
                if (this.drawResult == 0 && cGame.world.pendingId != this.id) {
                    result = -1;
                }
                this.drawResult = 0;
                return result;
            // Sets drawShift from row[1] and row[2], then the row is spent.
            case 34:
                this.drawShift = new Point2D(script[index][1], script[index][2]);
                break;
            // Sets speed (row[2] 0) or active (row[2] 1) of object row[1] to row[3]. row[4] 0
            // applies only while this switch differs from its initial value. row[5] 0 spends the
            // row after applying.
            case 35: {
                if (script[index][4] == 0) {
                    if (this.switchState != this.initialSwitchState) {
                        cObject other = cGame.world.objects[script[index][1]];
                        switch (script[index][2]) {
                            case 0:
                                other.speed = (byte) script[index][3];
                                break;
                            case 1:
                                other.active = (byte) script[index][3];
                                break;
                            default:
                                break;
                        }
                        if (script[index][5] == 0) {
                            break;
                        }
                    }
                    return result;
                }
                cObject other = cGame.world.objects[script[index][1]];
                switch (script[index][2]) {
                    case 0:
                        other.speed = (byte) script[index][3];
                        break;
                    case 1:
                        other.active = (byte) script[index][3];
                        break;
                    default:
                        break;
                }
                if (script[index][5] == 0) {
                    break;
                }
                return result;
            }
            // Marker setup. A four-element row sets markerStyle from row[3], and a three-element
            // row sets triggerThreshold from row[2]. row[1] 0 hides the marker and 1 shows it. The
            // row is always spent.
            case 36: {
                byte length;
                if ((length = (byte) script[index].length) == 4) {
                    if (script[index][3] == 0) {
                        this.markerStyle = 0;
                    } else {
                        this.markerStyle = 1;
                    }
                }
                if (length == 3) {
                    this.triggerThreshold = (byte) script[index][2];
                }
                if (script[index][1] == 0) {
                    this.markerVisible = false;
                } else if (script[index][1] == 1) {
                    this.markerVisible = true;
                }
                script[index][0] = -1;
                return result;
            }
            // Counts a hit on object row[1] and, from length 3 on, sets its marker style. Once
            // triggerCount reaches triggerThreshold, the marker is shown or hidden and both reset.
            // With threshold 3 this happens on the third hit; with threshold 0, on the first.
            case 37: {
                byte length = (byte) script[index].length;
                cObject other = cGame.world.objects[script[index][1]];
                if (length >= 3) {
                    if (script[index][2] == 0) {
                        other.markerStyle = 0;
                    } else {
                        other.markerStyle = 1;
                    }
                }
                other.triggerCount++;
                if (other.triggerCount >= other.triggerThreshold) {
                    // From length 5 on, the change happens only when row[4] equals this switch.
                    // Otherwise the row returns early, keeping the raised count, and is not spent.
                    if (length >= 5) {
                        if (script[index][4] != this.switchState) {
                            return result;
                        }
                        if (script[index][3] == 0) {
                            other.markerVisible = false;
                        } else {
                            other.markerVisible = true;
                        }
                    } else if (length >= 4) {
                        if (script[index][3] == 0) {
                            other.markerVisible = false;
                        } else {
                            other.markerVisible = true;
                        }
                    } else if (length <= 3) {
                        other.markerVisible = true;
                    }
                    other.triggerCount = 0;
                    other.triggerThreshold = 0;
                }
                // Six-element rows are spent only when row[5] is 1. All other rows that reach this
                // point are spent.
                if (length == 6) {
                    if (script[index][5] == 1) {
                        break;
                    }
                    return result;
                }
                script[index][0] = -1;
                return result;
            }
            // When objects row[1] and row[2] share a tile, sets the marker of both, or of object
            // row[4] if given: hidden for row[3] 0, shown otherwise. The row is never spent.
            case 38: {
                byte length = (byte) script[index].length;
                cObject first = cGame.world.objects[script[index][1]];
                cObject second = cGame.world.objects[script[index][2]];
                byte visibility = (byte) script[index][3];
                cObject marked = null;
                if (length >= 5) {
                    marked = cGame.world.objects[script[index][4]];
                }
                if (marked == null) {
                    if (first.position.isSameAs(second.position)) {
                        if (visibility == 0) {
                            first.markerVisible = false;
                            second.markerVisible = false;
                            return result;
                        }
                        first.markerVisible = true;
                        second.markerVisible = true;
                    }
                    return result;
                }
                if (first.position.isSameAs(second.position)) {
                    if (visibility == 0) {
                        marked.markerVisible = false;
                        return result;
                    }
                    marked.markerVisible = true;
                }
                return result;
            }
            // Once neither object row[1] nor row[2] shows a marker, spends the row and releases
            // the script barriers of object row[3].
            case 39: {
                cObject first = cGame.world.objects[script[index][1]];
                cObject second = cGame.world.objects[script[index][2]];
                cObject released = cGame.world.objects[script[index][3]];
                if (!first.markerVisible && !second.markerVisible) {
                    script[index][0] = -1;
                    released.cancelScriptA(1, 1);
                    released.cancelScriptB(1, 1);
                }
                return result;
            }
            // Sets markerStyle from row[1] on object row[2], or on this object for a two-element
            // row. Other row[1] values leave it unchanged. The row is always spent.
            case 40: {
                if ((byte) script[index].length >= 3) {
                    cObject other = cGame.world.objects[script[index][2]];
                    if (script[index][1] == 0) {
                        other.markerStyle = 0;
                        break;
                    }
                    if (script[index][1] == 1) {
                        other.markerStyle = 1;
                    }
                    break;
                }
                if (script[index][1] == 0) {
                    this.markerStyle = 0;
                    break;
                }
                if (script[index][1] == 1) {
                    this.markerStyle = 1;
                }
                break;
            }
            // Applies visibility row[1] and style row[2] to each object listed from row[4] on.
            // Values other than 0 or 1 leave that property unchanged. row[3] 1 spends the row.
            case 41: {
                byte length = (byte) script[index].length;
                short visibility = script[index][1];
                short style = script[index][2];
                short consume = script[index][3];
                for (int i = 4; i < length; ++i) {
                    cObject other = cGame.world.objects[script[index][i]];
                    if (visibility == 0) {
                        other.markerVisible = false;
                    } else if (visibility == 1) {
                        other.markerVisible = true;
                    }
                    if (style == 0) {
                        other.markerStyle = 0;
                    } else if (style == 1) {
                        other.markerStyle = 1;
                    }
                }
                if (consume == 1) {
                    break;
                }
                return result;
            }
            // Like command 41 with the object list starting at row[5], applied only while this
            // switch equals row[4].
            case 42: {
                byte length = (byte) script[index].length;
                short visibility = script[index][1];
                short style = script[index][2];
                short consume = script[index][3];
                byte requiredState = (byte) script[index][4];
                for (int i = 5; i < length; ++i) {
                    if (requiredState == this.switchState) {
                        cObject other = cGame.world.objects[script[index][i]];
                        if (visibility == 0) {
                            other.markerVisible = false;
                        } else if (visibility == 1) {
                            other.markerVisible = true;
                        }
                        if (style == 0) {
                            other.markerStyle = 0;
                        } else if (style == 1) {
                            other.markerStyle = 1;
                        }
                    }
                }
                if (consume == 1) {
                    break;
                }
                return result;
            }
            // Spent rows (-1) and unknown opcodes do nothing and let the script continue.
            default:
                return result;
        }
        // Shared tail for cases that break: spend the row.
        script[index][0] = -1;
        return result;
    }

    /**
     * Drops this object's references and clears the shared animation tables for its type in cGame.
     * Any other object of the same type then needs cGame.loadAnimation again before its next
     * setAction or advanceFrame. Exceptions are ignored.
     */
    final void release() {
        try {
            if (this.position != null) {
                this.position = null;
            }
            if (this.target != null) {
                this.target = null;
            }
            if (this.previousPosition != null) {
                this.previousPosition = null;
            }
            if (this.offset != null) {
                this.offset = null;
            }
            if (this.previousOffset != null) {
                this.previousOffset = null;
            }
            if (this.drawShift != null) {
                this.drawShift = null;
            }
            if (this.size != null) {
                this.size = null;
            }
            if (this.scriptA != null) {
                this.scriptA = null;
            }
            if (this.scriptB != null) {
                this.scriptB = null;
            }
            if (cGame.animationFrameCounts[this.type] != null) {
                cGame.animationFrameCounts[this.type] = null;
            }
            if (cGame.animationModules[this.type] != null) {
                cGame.animationModules[this.type] = null;
            }
            if (cGame.animationFrames[this.type] != null) {
                cGame.animationFrames[this.type] = null;
            }
            if (cGame.animationDurations[this.type] != null) {
                cGame.animationDurations[this.type] = null;
            }
            if (this.modules != null) {
                this.modules = null;
            }
            if (this.frameParts != null) {
                this.frameParts = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Adds one frame's worth of time. Once the current frame's duration is reached, it moves to
     * the next frame, wrapping to 0 or, with holdLast, staying on the last; returns true when the
     * frame changed. Leftover time is dropped: with duration 100 and frameMillis 60, the frame
     * changes at 120 and restarts from 0. With holdLast, animationDone is raised again each time
     * the last frame's duration passes.
     */
    private boolean advanceFrame(boolean holdLast) {
        this.frameTime = (short) (this.frameTime + cGame.frameMillis);
        this.animationDone = 0;
        if (this.frameTime >= this.frameDuration) {
            this.frameIndex = (byte) (this.frameIndex + 1);
            if (this.frameIndex >= this.frameCount) {
                if (!holdLast) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex = (byte) (this.frameCount - 1);
                }
                this.animationDone = 1;
            }
            this.frameTime = 0;
            this.frameParts = cGame.animationFrames[this.type][this.action][this.frameIndex];
            this.frameDuration = cGame.animationDurations[this.type][this.action][this.frameIndex];
            return true;
        }
        return false;
    }

    /**
     * Undoes this update's move. offset returns to its value before the last moveToward, and
     * position to the tile at the start of update. The tile is flagged 127, as at the end of
     * update.
     */
    private void revertMove() {
        this.offset.copyFrom(this.previousOffset);
        this.position.copyFrom(this.previousPosition);
        cGame.world.tileFlags[this.position.x][this.position.y] = 127;
    }

    /**
     * Moves offset one step in moveDirection and carries position into the neighbouring tile when
     * the offset crosses a diagonal tile edge. commit false makes it a dry run, checkBlocked tests
     * the destination with isBlocked, and followCamera scrolls the view only for the selected
     * object. Returns false only when a crossing was blocked.
     */
    final boolean moveToward(byte moveDirection, byte step, boolean commit, boolean followCamera, boolean checkBlocked) {
        this.previousOffset.copyFrom(this.offset);
        // Probe move with amounts step << 1 and step. The corner and edge tests below use this
        // farther point, and the back-off in the opposite direction by step and step >> 1 sets the
        // final offset.
        this.offset.move(moveDirection, (byte) (step << 1), step);
        byte backDirection = Point2D.opposite(moveDirection);
        boolean scroll = this.id == cGame.world.selectedIndex ? followCamera : false;
        int shiftX = 0;
        int shiftY = 0;
        boolean moved = true;
        int corner = -1;
        int localX = 0;
        int localY = 0;
        // The quadrant of the probe picks the corner code and the probe's position inside that
        // corner's box. An offset with a zero component keeps corner -1 and never crosses.
        if (this.offset.x < 0 && this.offset.y < 0) {
            corner = 45;
            localX = this.offset.x + cGame.world.stepX;
            localY = this.offset.y + cGame.world.stepY;
        }
        if (this.offset.x < 0 && this.offset.y > 0) {
            corner = 315;
            localX = this.offset.x + cGame.world.stepX;
            localY = this.offset.y;
        }
        if (this.offset.x > 0 && this.offset.y < 0) {
            corner = 135;
            localX = this.offset.x;
            localY = this.offset.y + cGame.world.stepY;
        }
        if (this.offset.x > 0 && this.offset.y > 0) {
            corner = 225;
            localX = this.offset.x;
            localY = this.offset.y;
        }
        this.offset.move(backDirection, step, (byte) (step >> 1));
        byte stepX = cGame.world.stepX;
        byte stepY = cGame.world.stepY;
        // which side of the tile's diagonal edge the offset lies on
        int side = 0;
        switch (corner) {
            case 45:
                // For corners 45 and 135, a side value of exactly 64 is treated as lying on the
                // edge.
                if ((side = -stepY * localX + -stepX * localY + stepX * stepY) == 64) {
                    side = 0;
                }
                break;
            case 135:
                if ((side = stepY * localX + -stepX * localY) == 64) {
                    side = 0;
                }
                break;
            case 225:
                side = stepY * localX + stepX * localY - stepX * stepY;
                break;
            case 315:
                side = -stepY * localX + stepX * localY;
                break;
            default:
                break;
        }
        if (side > 0) {
            // Each corner crosses into one neighbour: 45 to x+1, 135 to y+1, 225 to x-1, 315 to
            // y-1. With checkBlocked set, a non-zero isBlocked on that tile cancels the move.
            switch (corner) {
                case 45:
                    moved = false;
                    if (cGame.world.isBlocked(this.position.x + 1, this.position.y) != 0 && checkBlocked) {
                        break;
                    }
                    moved = true;
                    this.position.x++;
                    shiftX = -cGame.world.stepX;
                    shiftY = -cGame.world.stepY;
                    break;
                case 135:
                    moved = false;
                    if (cGame.world.isBlocked(this.position.x, this.position.y + 1) != 0 && checkBlocked) {
                        break;
                    }
                    moved = true;
                    this.position.y++;
                    shiftX = cGame.world.stepX;
                    shiftY = -cGame.world.stepY;
                    break;
                case 225:
                    moved = false;
                    if (cGame.world.isBlocked(this.position.x - 1, this.position.y) != 0 && checkBlocked) {
                        break;
                    }
                    moved = true;
                    this.position.x--;
                    shiftX = cGame.world.stepX;
                    shiftY = cGame.world.stepY;
                    break;
                case 315:
                    moved = false;
                    if (cGame.world.isBlocked(this.position.x, this.position.y - 1) != 0 && checkBlocked) {
                        break;
                    }
                    moved = true;
                    this.position.y--;
                    shiftX = -cGame.world.stepX;
                    shiftY = cGame.world.stepY;
                    break;
                default:
                    break;
            }
            // Only a move that actually happened scrolls the view, by the same shift.
            if (moved && scroll) {
                cGame.world.setPendingOffset(shiftX, shiftY);
                cGame.world.needsRedraw = true;
            }
            // Re-expresses offset relative to the new tile. For corner 45 the shift is (-stepX,
            // -stepY), so offset grows by (stepX, stepY): (-10, -5) with steps 16 and 8 becomes
            // (6, 3).
            this.offset.x -= (short) shiftX;
            this.offset.y -= (short) shiftY;
        }
        boolean result = moved;
        // Blocked: offset goes back to its value before this call. position was not changed.
        if (!moved) {
            this.offset.setXY(this.previousOffset.x, this.previousOffset.y);
        }
        // Dry run: position returns to the snapshot from the start of update, not to its value on
        // entry, and offset to its value on entry.
        if (!commit) {
            this.position.setXY(this.previousPosition.x, this.previousPosition.y);
            this.offset.setXY(this.previousOffset.x, this.previousOffset.y);
        }
        return result;
    }

    /**
     * Switches to newAction and loads its first frame from cGame's per-type tables, which must
     * already be loaded for this type. Per-state rules decide whether the action changes and how
     * direction follows it. The common tail always restarts the frame timer and recomputes size.
     */
    final void setAction(byte newAction) {
        this.previousAction = this.action;
        switch (this.state) {
            case 0: {
                this.actionTicks = 0;
                this.frameIndex = 0;
                this.action = newAction;
                this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                // In state 0 the direction follows the action's facing, and entering an idle
                // action also clears the key queue.
                this.direction = (byte) (0 + this.action % 4);
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        cGame.clearKeyQueue();
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Hit actions 12–15 start a 300-unit effectTimer, during which update
                        // drops new damage, and face Point2D.opposite of direction 4 + (action -
                        // 12).
                        this.effectTimer = 300;
                        switch (this.action) {
                            case 12:
                                this.direction = Point2D.opposite((byte) 4);
                                break;
                            case 13:
                                this.direction = Point2D.opposite((byte) 5);
                                break;
                            case 14:
                                this.direction = Point2D.opposite((byte) 6);
                                break;
                            case 15:
                                this.direction = Point2D.opposite((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                this.actionTicks = 0;
                this.frameIndex = 0;
                this.action = newAction;
                this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                this.direction = (byte) (0 + this.action % 4);
                break;
            }
            case 2: {
                this.actionTicks = 0;
                this.frameIndex = 0;
                this.action = newAction;
                this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                switch (this.action) {
                    case 2:
                        // In state 2, action 2 restarts effectTimer.
                        this.effectTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                this.actionTicks = 0;
                this.frameIndex = 0;
                this.action = newAction;
                // State 3 keeps the direction set by the constructor.
                this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                break;
            }
            case 4: {
                this.actionTicks = 0;
                this.frameIndex = 0;
                this.action = newAction;
                this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                this.direction = (byte) (0 + this.action % 4);
                break;
            }
            case 6: {
                // In state 6 the end action 5 cannot be replaced. The tail below still restarts
                // its frames.
                if (this.action != 5) {
                    this.actionTicks = 0;
                    this.frameIndex = 0;
                    this.action = newAction;
                    this.frameCount = cGame.animationFrameCounts[this.type][this.action];
                }
                break;
            }
            default:
                break;
        }
        // Common tail for every state, including states with no case, for which the action stays
        // unchanged.
        this.frameTime = 0;
        this.frameIndex = 0;
        this.animationDone = 0;
        this.modules = cGame.animationModules[this.type];
        this.frameParts = cGame.animationFrames[this.type][this.action][this.frameIndex];
        this.frameDuration = cGame.animationDurations[this.type][this.action][this.frameIndex];
        // Size is the largest module width + part x and the largest height + part y, measured from
        // 0. Parts at x 0 with width 16 and at x 10 with width 12 give width 22. Negative part
        // offsets don't enlarge it.
        this.size.setXY(0, 0);
        for (int i = 0; i < this.frameParts.length; ++i) {
            short module = this.frameParts[i][1];
            short partX = this.frameParts[i][2];
            short partY = this.frameParts[i][3];
            short moduleWidth = this.modules[module][2];
            short moduleHeight = this.modules[module][3];
            if (moduleWidth + partX > this.size.x) {
                this.size.x = (short) (moduleWidth + partX);
            }
            if (moduleHeight + partY > this.size.y) {
                this.size.y = (short) (moduleHeight + partY);
            }
        }
    }

    /**
     * Per-frame step: blink and bob timers, then a position snapshot, then the state's behaviour,
     * then a tile flag and the cooldown tick.
     */
    final void update() {
        if (System.currentTimeMillis() <= this.blinkDeadline) {
            this.blinkOn = true;
        } else {
            this.blinkDeadline = System.currentTimeMillis() + this.blinkInterval;
            this.blinkOn = false;
        }
        boolean flip = false;
        if (this.bobbingUp) {
            ++this.bobOffset;
            if (this.bobOffset > this.bobMax) {
                flip = true;
            }
        } else {
            --this.bobOffset;
            if (this.bobOffset < this.bobMin) {
                flip = true;
            }
        }
        if (flip) {
            this.bobbingUp = !this.bobbingUp;
        }
        // Snapshot taken before any movement this update. revertMove and dry-run moveToward roll
        // back to it.
        this.previousPosition.setXY(this.position.x, this.position.y);
        // While cGame.screenState is 19 no state behaviour runs; the blink and bob timers and
        // the tile flag still update.
        if (cGame.screenState != 19) {
            switch (this.state) {
                case 0: {
                    // world.paused, set when a held block could not move, skips the state-0
                    // behaviour for one update. It is cleared below.
                    if (!cGame.world.paused) {
                        // While effectTimer is positive it counts down, and queued damage is
                        // dropped.
                        if (this.effectTimer > 0) {
                            this.effectTimer -= cGame.frameMillis;
                            this.pendingDamage = 0;
                        }
                        // Damage starts hit action 12 + facing. If health is already 0 or below,
                        // the damage is simply dropped.
                        if (this.pendingDamage > 0) {
                            if (this.health > 0) {
                                this.health -= this.pendingDamage;
                                this.setAction((byte) (12 + this.action % 4));
                            }
                            this.pendingDamage = 0;
                        }
                        switch (this.action) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                this.advanceFrame(false);
                                this.runScriptB();
                                // In idle, with the menu closed and speed above 0: key 50 starts
                                // action 5, 52 starts action 7, 54 starts action 6, 56 starts
                                // action 4, and 53 starts the interaction actions.
                                if (!cGame.world.menuOpen && this.speed > 0) {
                                    switch (cGame.lastKeyCode) {
                                        case 50:
                                            this.setAction((byte) 5);
                                            break;
                                        case 52:
                                            this.setAction((byte) 7);
                                            break;
                                        case 53:
                                            this.playInteractAction();
                                            break;
                                        case 54:
                                            this.setAction((byte) 6);
                                            break;
                                        case 56:
                                            this.setAction((byte) 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                this.advanceFrame(false);
                                this.runScriptB();
                                if (this.actionTicks < 10) {
                                    this.actionTicks = (byte) (this.actionTicks + 1);
                                }
                                // With actionTicks 1 and world.finished set, selection and camera
                                // are handed back to this object.
                                if (this.actionTicks == 1 && cGame.world.finished) {
                                    cGame.world.finished = false;
                                    cGame.world.selectedIndex = (byte) this.id;
                                    cGame.world.centerOn(this);
                                }
                                // Key -10000 returns to idle. A key that matches the current
                                // walking action moves one step and stores the result in
                                // world.moved: 50 with action 5 moves in direction 6, 52 with 7 in
                                // 4, 54 with 6 in 7, 56 with 4 in 5. A different key switches to
                                // idle with that key's facing; for example, 52 during action 5
                                // gives action 3, and the idle branch starts action 7 on the next
                                // update.
                                switch (cGame.lastKeyCode) {
                                    case -10000:
                                        this.setAction((byte) (0 + this.action % 4));
                                        break;
                                    case 50:
                                        if (this.action == 5) {
                                            cGame.world.moved = this.moveToward((byte) 6, this.speed, true, cGame.world.selectedIndex == this.id, true);
                                            break;
                                        }
                                        this.setAction((byte) 1);
                                        break;
                                    case 52:
                                        if (this.action == 7) {
                                            cGame.world.moved = this.moveToward((byte) 4, this.speed, true, cGame.world.selectedIndex == this.id, true);
                                            break;
                                        }
                                        this.setAction((byte) 3);
                                        break;
                                    case 53:
                                        this.playInteractAction();
                                        break;
                                    case 54:
                                        if (this.action == 6) {
                                            cGame.world.moved = this.moveToward((byte) 7, this.speed, true, cGame.world.selectedIndex == this.id, true);
                                            break;
                                        }
                                        this.setAction((byte) 2);
                                        break;
                                    case 56:
                                        if (this.action == 4) {
                                            cGame.world.moved = this.moveToward((byte) 5, this.speed, true, cGame.world.selectedIndex == this.id, true);
                                            break;
                                        }
                                        this.setAction((byte) 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Interaction actions 8–11, which commands detect through action >> 2
                            // == 2, play one cycle and then return to idle.
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                this.advanceFrame(false);
                                if (this.actionTicks < 10) {
                                    this.actionTicks = (byte) (this.actionTicks + 1);
                                }
                                if (this.actionTicks == 1 && cGame.world.finished) {
                                    cGame.world.finished = false;
                                    cGame.world.selectedIndex = (byte) this.id;
                                    cGame.world.centerOn(this);
                                }
                                if (this.animationDone == 1) {
                                    this.setAction((byte) (0 + this.action % 4));
                                }
                                break;
                            }
                            // Hit: effectTimer is held at 300 while the animation plays. At its
                            // end the object starts dying (16 + facing) if health is 0 or below,
                            // and idles otherwise.
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                this.advanceFrame(false);
                                this.actionTicks = (byte) (this.actionTicks + 1);
                                this.effectTimer = 300;
                                if (this.animationDone == 1) {
                                    if (this.health <= 0) {
                                        this.setAction((byte) (16 + this.action % 4));
                                        break;
                                    }
                                    this.setAction((byte) (0 + this.action % 4));
                                }
                                break;
                            }
                            // Death fade: holds the last frame while effectTimer falls below 0.
                            // Past magnitude 100, actionTicks -1 makes paint flicker; past 200,
                            // the object is removed. Here the timer also drops at the top of
                            // update while it is still positive.
                            case 16:
                            case 17:
                            case 18:
                            case 19: {
                                this.advanceFrame(true);
                                this.pendingDamage = 0;
                                this.effectTimer -= cGame.frameMillis;
                                if (Math.abs(this.effectTimer) > 100) {
                                    this.actionTicks = -1;
                                } else {
                                    this.actionTicks = 1;
                                }
                                if (Math.abs(this.effectTimer) > 200) {
                                    this.action = -1;
                                    this.active = 0;
                                }
                                break;
                            }
                            // Actions 20–23, started by command 9, play once and return to idle.
                            case 20:
                            case 21:
                            case 22:
                            case 23: {
                                this.advanceFrame(true);
                                if (this.animationDone == 1) {
                                    this.setAction((byte) (0 + this.action % 4));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (this.id == cGame.world.selectedIndex) {
                        cGame.world.centerOn(this);
                        cGame.world.setPendingOffset(0, 0);
                    }
                    cGame.world.paused = false;
                    break;
                }
                case 1: {
                    if (this.pendingDamage > 0) {
                        if (this.health > 0) {
                            this.health -= this.pendingDamage;
                            this.setAction((byte) (12 + this.action % 4));
                        }
                        this.pendingDamage = 0;
                    }
                    switch (this.action) {
                        // Removed: free the tile and stop drawing.
                        case -1:
                            cGame.world.tiles[this.position.x][this.position.y] = 0;
                            this.active = 0;
                            break;
                        case 0:
                        case 1:
                        case 2:
                        // Idle runs scriptB on every update. On the first update of the action,
                        // the tile is marked 1 and scriptA runs once. A target set by command 6
                        // frees the tile and starts walking with the same facing.
                        case 3: {
                            this.advanceFrame(false);
                            if (this.actionTicks < 10) {
                                this.actionTicks = (byte) (this.actionTicks + 1);
                            }
                            this.runScriptB();
                            if (this.actionTicks == 1) {
                                if (this.active == 1) {
                                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                                }
                                this.runScriptA();
                            }
                            if (this.target != null && this.action != -1 && this.active == 1) {
                                cGame.world.tiles[this.position.x][this.position.y] = 0;
                                this.setAction((byte) (4 + this.action % 4));
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        // Walking: the command-6 row in scriptB moves the object and returns it to
                        // idle on arrival.
                        case 7: {
                            this.advanceFrame(false);
                            this.runScriptB();
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.advanceFrame(false);
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            this.advanceFrame(false);
                            if (this.animationDone == 1) {
                                if (this.health <= 0) {
                                    // The death fade starts from 0. With frameMillis 50 the timer
                                    // reads -50 and -100 (actionTicks 1), then -150 and -200
                                    // (actionTicks -1); at -250 the object is removed and its tile
                                    // freed.
                                    this.effectTimer = 0;
                                    this.setAction((byte) (16 + this.action % 4));
                                } else {
                                    this.setAction((byte) (0 + this.action % 4));
                                }
                            }
                            break;
                        }
                        case 16:
                        case 17:
                        case 18:
                        case 19: {
                            this.advanceFrame(false);
                            this.pendingDamage = 0;
                            this.effectTimer -= cGame.frameMillis;
                            if (Math.abs(this.effectTimer) > 100) {
                                this.actionTicks = -1;
                            } else {
                                this.actionTicks = 1;
                            }
                            if (Math.abs(this.effectTimer) > 200) {
                                this.action = -1;
                                this.active = 0;
                                cGame.world.tiles[this.position.x][this.position.y] = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 2: {
                    // Pickup happens when the hero stands on it while it is in action 0. Types 15
                    // and 16 refill the hero's health or energy. Other types take the first free
                    // slot, and are still consumed when no slot is free.
                    if (cGame.world.hero.position.isSameAs(this.position) && this.action == 0) {
                        boolean collect = true;
                        switch (this.type) {
                            case 15:
                                cGame.world.hero.health = 100;
                                collect = false;
                                break;
                            case 16:
                                cGame.world.hero.energy = 100;
                                collect = false;
                                break;
                            default:
                                break;
                        }
                        if (collect) {
                            for (int i = 0; i < cGame.world.slots.length; ++i) {
                                if (cGame.world.slots[i] == -1) {
                                    cGame.world.slots[i] = this.id;
                                    break;
                                }
                            }
                        }
                        // Action 2 is handled in the switch just below on the same update: the
                        // scripts run once and the object is removed.
                        this.setAction((byte) 2);
                        cGame.playMusicIfNew(4);
                    }
                    switch (this.action) {
                        case 0:
                            this.advanceFrame(false);
                            break;
                        case 1:
                            this.advanceFrame(false);
                            break;
                        case 2:
                            this.advanceFrame(false);
                            this.runScriptB();
                            this.runScriptA();
                            this.action = -1;
                            this.active = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 3: {
                    // Damage applies even at 0 health. At 0 or below the death actions 8–11 start,
                    // using an effectTimer that is not reset first.
                    if (this.pendingDamage > 0) {
                        this.health -= this.pendingDamage;
                        this.pendingDamage = 0;
                        if (this.health <= 0) {
                            this.setAction((byte) (8 + this.action % 4));
                        }
                    }
                    switch (this.action) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            if (this.actionTicks < 10) {
                                this.actionTicks = (byte) (this.actionTicks + 1);
                            }
                            this.advanceFrame(false);
                            this.runScriptB();
                            if (this.actionTicks == 1) {
                                this.runScriptA();
                            }
                            // The action group follows the switch: switch 1 moves from 0–3 to 4 +
                            // facing, and switch 0 moves back. Each change resets actionTicks, so
                            // scriptA runs once after every flip.
                            if (this.switchState == 1) {
                                this.setAction((byte) (4 + this.action % 4));
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            if (this.actionTicks < 10) {
                                this.actionTicks = (byte) (this.actionTicks + 1);
                            }
                            this.advanceFrame(false);
                            this.runScriptB();
                            if (this.actionTicks == 1) {
                                this.runScriptA();
                            }
                            if (this.switchState == 0) {
                                this.setAction((byte) (0 + this.action % 4));
                            }
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            // Death fade as in state 1, but from a timer that is not reset; it
                            // also frees the tile.
                            this.advanceFrame(true);
                            this.pendingDamage = 0;
                            this.effectTimer -= cGame.frameMillis;
                            if (Math.abs(this.effectTimer) > 100) {
                                this.actionTicks = -1;
                            } else {
                                this.actionTicks = 1;
                            }
                            if (Math.abs(this.effectTimer) > 200) {
                                cGame.world.tiles[this.position.x][this.position.y] = 0;
                                this.action = -1;
                                this.active = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 4: {
                    if (this.pendingDamage > 0) {
                        if (this.health > 0) {
                            this.health -= this.pendingDamage;
                            this.setAction((byte) (12 + this.action % 4));
                        }
                        this.pendingDamage = 0;
                    }
                    switch (this.action) {
                        case -1:
                            cGame.world.tiles[this.position.x][this.position.y] = 0;
                            this.active = 0;
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            this.advanceFrame(false);
                            if (this.actionTicks < 10) {
                                this.actionTicks = (byte) (this.actionTicks + 1);
                            }
                            this.runScriptB();
                            // Unlike state 1, scriptA also runs on every update while this switch
                            // differs from its initial value.
                            if (this.actionTicks == 1 || this.switchState != this.initialSwitchState) {
                                if (this.active == 1) {
                                    cGame.world.tiles[this.position.x][this.position.y] = 1;
                                }
                                this.runScriptA();
                            }
                            if (this.target != null && this.action != -1 && this.active == 1) {
                                cGame.world.tiles[this.position.x][this.position.y] = 0;
                                this.setAction((byte) (4 + this.action % 4));
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            this.advanceFrame(false);
                            this.runScriptB();
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.advanceFrame(false);
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            this.advanceFrame(false);
                            if (this.animationDone == 1) {
                                if (this.health <= 0) {
                                    this.effectTimer = 0;
                                    this.setAction((byte) (16 + this.action % 4));
                                } else {
                                    this.setAction((byte) (0 + this.action % 4));
                                }
                            }
                            break;
                        }
                        case 16:
                        case 17:
                        case 18:
                        case 19: {
                            this.advanceFrame(false);
                            this.pendingDamage = 0;
                            this.effectTimer -= cGame.frameMillis;
                            if (Math.abs(this.effectTimer) > 100) {
                                this.actionTicks = -1;
                            } else {
                                this.actionTicks = 1;
                            }
                            if (Math.abs(this.effectTimer) > 200) {
                                this.action = -1;
                                this.active = 0;
                                cGame.world.tiles[this.position.x][this.position.y] = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 6: {
                    // Damage starts hurt action 4, or end action 5 at 0 health or below.
                    if (this.pendingDamage > 0) {
                        this.health -= this.pendingDamage;
                        this.pendingDamage = 0;
                        if (this.health > 0) {
                            this.setAction((byte) 4);
                        } else {
                            this.setAction((byte) 5);
                        }
                    }
                    if (this.actionTicks < 10) {
                        this.actionTicks = (byte) (this.actionTicks + 1);
                    }
                    switch (this.action) {
                        case 0: {
                            this.advanceFrame(false);
                            this.stateTimer += cGame.frameMillis;
                            // Idle: after a quarter of waitTime (200 for a waitTime of 800),
                            // action 2 starts if y is 175.
                            if (this.stateTimer > this.waitTime >> 2) {
                                this.stateTimer = 0;
                                if (this.position.y == 175) {
                                    this.setAction((byte) 2);
                                }
                            }
                            break;
                        }
                        case 1: {
                            this.advanceFrame(false);
                            // Moves position by speed and stops y at 175.
                            this.position.move((byte) 0, (short) 0, this.speed);
                            if (this.position.y >= 175) {
                                this.position.y = 175;
                            }
                            break;
                        }
                        case 2: {
                            this.advanceFrame(true);
                            this.stateTimer += cGame.frameMillis;
                            // Action 2 holds its last frame for a full waitTime before action 3
                            // starts at y 175.
                            if (this.stateTimer > this.waitTime) {
                                this.stateTimer = 0;
                                if (this.position.y == 175) {
                                    this.setAction((byte) 3);
                                }
                            }
                            break;
                        }
                        case 3:
                            // Action 3 plays once and returns to idle. Action 4 returns to idle on
                            // its first frame change.
                            if (this.advanceFrame(false) && this.animationDone == 1) {
                                this.stateTimer = 0;
                                this.setAction((byte) 0);
                            }
                            break;
                        case 4:
                            if (this.advanceFrame(false)) {
                                this.stateTimer = 0;
                                this.setAction((byte) 0);
                            }
                            break;
                        case 5:
                            // The end action plays a type-specific sound on its first tick and
                            // removes the object when its animation finishes.
                            if (this.actionTicks == 1) {
                                switch (this.type) {
                                    case 59:
                                    case 60:
                                    case 61:
                                    case 62:
                                        cGame.playMusicNow(16);
                                        break;
                                    case 63:
                                        cGame.playMusicNow(17);
                                        break;
                                    case 64:
                                        cGame.playMusicNow(18);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (this.advanceFrame(false) && this.animationDone == 1) {
                                this.active = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // States 5 and 6 skip the tile flag. State 6 uses position as drawing coordinates in
        // paint.
        if (this.state != 5 && this.state != 6) {
            cGame.world.tileFlags[this.position.x][this.position.y] = 127;
        }
        // cooldown only steps from 1 to 0 here.
        if (this.cooldown == 1) {
            --this.cooldown;
        }
    }

    /**
     * Draws each part of the current frame at the screen point plus the tile centre, minus offset.
     * The state decides which draw call is used and whether the marker goes in front of or behind
     * the part. Nothing is drawn while active is 0.
     */
    final void paint(Graphics graphics, int screenX, int screenY) {
        if (this.active == 0) {
            return;
        }
        // Flicker. A positive effectTimer hides the sprite on frames where cGame.frameFlip is 0. A
        // negative one does so only while actionTicks is -1. Type 36 never flickers.
        if (this.type != 36 && Math.abs(this.effectTimer) > 0) {
            if (this.effectTimer > 0) {
                if (cGame.frameFlip == 0) {
                    return;
                }
            } else if (this.actionTicks == -1 && cGame.frameFlip == 0) {
                return;
            }
        }
        // draw each part of the current animation frame
        for (int i = 0; i < this.frameParts.length; ++i) {
            short flags = this.frameParts[i][0];
            short module = this.frameParts[i][1];
            short partX = this.frameParts[i][2];
            short partY = this.frameParts[i][3];
            short sourceX = this.modules[module][0];
            short sourceY = this.modules[module][1];
            short width = this.modules[module][2];
            short height = this.modules[module][3];
            short drawX = -1;
            short drawY = -1;
            // Screen coordinates of -1 skip the anchor, leaving the draw position at -1 plus the
            // part offset.
            if (screenX != -1 && screenY != -1) {
                drawX = (short) (screenX - this.offset.x + (cGame.world.tileWidth >> 1));
                // Vertical anchor: half a tile for most states. State 3 uses a full tile when
                // waitTime is 0 and the module height otherwise.
                drawY = (short) (screenY - this.offset.y + (this.state != 3 ? cGame.world.tileHeight >> 1 : (this.waitTime == 0 ? (short) cGame.world.tileHeight : height)));
                if (this.drawShift != null) {
                    drawX += this.drawShift.x;
                    drawY += this.drawShift.y;
                }
            }
            switch (this.state) {
                case 0:
                case 1:
                case 3:
                case 4:
                    // flags 1 draws mirrored. The marker is drawn after each part, at that part's
                    // position plus cGame's origin.
                    if (flags == 1) {
                        this.drawResult = cGame.drawRegionMirrored(graphics, this.imageId, (short) (drawX + partX), (short) (drawY + partY), width, height, sourceX, sourceY, this.size.x, this.size.y, null, null);
                    } else {
                        this.drawResult = cGame.drawRegionClipped(graphics, this.imageId, (short) (drawX + partX), (short) (drawY + partY), width, height, sourceX, sourceY, this.size.x, this.size.y, null, null);
                    }
                    this.drawSelection(graphics, (short) (drawX + partX + cGame.originX), (short) (drawY + partY + cGame.originY), this.size.y);
                    break;
                // State 2 draws the marker first, so the part covers it.
                case 2:
                    this.drawSelection(graphics, (short) (drawX + partX + cGame.originX), (short) (drawY + partY + cGame.originY), this.size.y);
                    this.drawResult = cGame.drawRegionClipped(graphics, this.imageId, (short) (drawX + partX), (short) (drawY + partY), width, height, sourceX, sourceY, this.size.x, this.size.y, null, null);
                    break;
                case 6:
                    // State 6 ignores the tile anchor and draws at position, passing the fixed
                    // points (0, 52) and (176, 175) to the draw call.
                    this.drawResult = cGame.drawRegionClipped(graphics, this.imageId, (short) (this.position.x + partX), (short) (this.position.y + partY), width, height, sourceX, sourceY, this.size.x, this.size.y, new Point2D(0, 52), new Point2D(176, 175));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the marker above a point when both the grid and this marker are visible, saving the
     * Graphics clip beforehand and restoring it afterwards.
     */
    private void drawSelection(Graphics graphics, short x, short y, short height) {
        if (cGame.gridVisible && this.markerVisible) {
            graphics.setColor(0xFFFFFF);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (this.markerStyle == 0) {
                int imageWidth = cGame.images[46].getWidth();
                int imageHeight = cGame.images[46].getHeight();
                // Image 46 is centred on x with its bottom 3 pixels above y - height, shifted by
                // bobOffset. For y 100, height 24, bob 2 and image height 10, its top is at 65.
                graphics.setClip(x - (imageWidth >> 1), y - height + this.bobOffset - (imageHeight + 3), imageWidth, imageHeight);
                graphics.drawImage(cGame.images[46], x - (imageWidth >> 1), y - height + this.bobOffset - (imageHeight + 3), 0);
            } else if (this.markerStyle == 1 && this.blinkOn) {
                // Style 1 draws a 32 by 16 diamond, plus a second copy one pixel down and right to
                // thicken it, only while blinkOn is true. It is centred on y for states other than
                // 3 when height is over 2; otherwise it sits just above y.
                if (this.state != 3 && height > 2) {
                    graphics.setColor(15658734);
                    int topX = x;
                    int topY = y - 8;
                    int leftX = x - 16;
                    int middleY = y;
                    int bottomX = x;
                    int bottomY = y + 8;
                    int rightX = x + 16;
                    graphics.setClip(leftX, topY, 32, 16);
                    graphics.drawLine(topX, topY, leftX, middleY);
                    graphics.drawLine(leftX, middleY, bottomX, bottomY);
                    graphics.drawLine(bottomX, bottomY, rightX, middleY);
                    graphics.drawLine(rightX, middleY, topX, topY);
                    graphics.drawLine(topX + 1, topY + 1, leftX + 1, middleY + 1);
                    graphics.drawLine(leftX + 1, middleY + 1, bottomX + 1, bottomY + 1);
                    graphics.drawLine(bottomX + 1, bottomY + 1, rightX + 1, middleY + 1);
                    graphics.drawLine(rightX + 1, middleY + 1, topX + 1, topY + 1);
                } else {
                    graphics.setColor(15658734);
                    int topX = x;
                    int topY = y - 16;
                    int leftX = x - 16;
                    int middleY = y - 8;
                    int bottomX = x;
                    int bottomY = y;
                    int rightX = x + 16;
                    graphics.setClip(leftX, topY, 32, 16);
                    graphics.drawLine(topX, topY, leftX, middleY);
                    graphics.drawLine(leftX, middleY, bottomX, bottomY);
                    graphics.drawLine(bottomX, bottomY, rightX, middleY);
                    graphics.drawLine(rightX, middleY, topX, topY);
                    graphics.drawLine(topX + 1, topY + 1, leftX + 1, middleY + 1);
                    graphics.drawLine(leftX + 1, middleY + 1, bottomX + 1, bottomY + 1);
                    graphics.drawLine(bottomX + 1, bottomY + 1, rightX + 1, middleY + 1);
                    graphics.drawLine(rightX + 1, middleY + 1, topX + 1, topY + 1);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Starts interaction action 8 + facing; for example, action 6 gives 10.
     */
    private void playInteractAction() {
        this.setAction((byte) (8 + this.action % 4));
    }
}
