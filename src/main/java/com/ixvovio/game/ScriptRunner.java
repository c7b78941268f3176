/*
 * Runs map event scripts. Timed event slots and trap re-arm timers sit in up to ten spawn slots,
 * which updateSpawns polls each tick. checkSpawn walks an event's condition blocks through
 * evalCondition, and the first block whose rules all hold copies its (opcode, argument) pairs into
 * a queue. runQueue then executes the queue through runActions and stops after any action that
 * opens a dialog or ends the game, so the next call resumes where it left off. The story bitmask
 * flags, the selected room trigger and the focus sprite persist between actions and are shared by
 * conditions and opcodes. bindWorld must run before any other call because it caches the session,
 * character and screen from the midlet.
 */
package com.ixvovio.game;

public class ScriptRunner
{
    private GameMIDletBDG midlet;

    private GameLoop session;

    private GameScreen gameScreen;

    private GameState character;

    /**
     * Each slot is {event index or -1 for a trap, due tick or negative for no timer, tileX,
     * tileY}; event slots store -1 for both coordinates.
     */
    int[][] spawns = new int[10][];

    /**
     * Story bits are set, cleared and toggled by opcodes 14 to 16 and tested by rule types 1 and
     * 2.
     */
    int flags;

    // Pending actions as (opcode, argument) pairs.
    private short[] queue = new short[70];

    /**
     * Queue positions count shorts, so each action advances them by two, and they reset to 0 once
     * runQueue drains the queue.
     */
    private int queueReadPos;

    private int queueWritePos;

    /**
     * A row of the character's roomTriggers, chosen by opcode 12; opcodes 9 to 11 read [0] and [1]
     * as the position to spawn at.
     */
    private int[] triggerArgs;

    /**
     * Set by opcodes 9, 10 and 25, and acted on by opcodes 24, 26 and 27.
     */
    private Sprite focusSprite;

    /**
     * Written by evalCondition and read back by checkSpawn, because evalCondition's return value
     * already carries the parse position.
     */
    private boolean condResult;

    /**
     * Scratch slot reused by checkTile: a timer of 0 counts as triggered whenever the tick count
     * is above 0.
     */
    private final int[] triggerParams = new int[4];

    private final int[] triggerPos = new int[] { 0, 0 };

    public ScriptRunner(GameMIDletBDG midlet) {
        this.midlet = midlet;
    }

    /**
     * Must run after the midlet has created its session, character and game screen, since the
     * cached references are not refreshed later.
     */
    public void bindWorld() {
        this.session = this.midlet.session;
        this.character = this.midlet.character;
        this.gameScreen = this.midlet.gameScreen;
        reset();
    }

    public void reset() {
        for (int i = 0; i < 10; i++) {
            this.spawns[i] = null;
        }
        this.queueReadPos = (this.queueWritePos = 0);
        this.flags = 0;
        this.focusSprite = null;
        this.triggerArgs = null;
    }

    /**
     * Takes the first free slot, and if all ten are full the event is dropped. A non-negative
     * event delay becomes an absolute due time: delay 5 with startTime 100 gives 105, which fires
     * once the tick count passes 105. A negative delay stays negative, so the event can fire only
     * through its conditions.
     */
    public void spawn(short idx, int startTime) {
        for (int i = 0; i < 10; i++) {
            if (this.spawns[i] == null) {
                int[] spawn = new int[4];
                int timer = this.character.mapEvents[idx][1];
                spawn[0] = idx;
                spawn[1] = timer;
                if (timer >= 0) {
                    spawn[1] += startTime;
                }
                spawn[3] = (spawn[2] = -1);
                this.spawns[i] = spawn;
                return;
            }
        }
    }

    /**
     * The parameters arrive as (tileY, tileX) but are stored as [2] = tileX and [3] = tileY, which
     * is the order rearmTrap receives. Index -1 marks the slot as a trap re-arm rather than an
     * event.
     */
    public void spawnTrigger(int tileY, int tileX, int now, int delay) {
        for (int i = 0; i < 10; i++) {
            if (this.spawns[i] == null) {
                int[] spawn = new int[4];
                spawn[0] = -1;
                spawn[1] = now + delay;
                spawn[2] = tileX;
                spawn[3] = tileY;
                this.spawns[i] = spawn;
                return;
            }
        }
    }

    /**
     * Clears only the first slot holding this event index.
     */
    public void removeSpawn(short idx) {
        for (int i = 0; i < 10; i++) {
            int[] spawn = this.spawns[i];
            if (spawn != null && spawn[0] == idx) {
                this.spawns[i] = null;
                return;
            }
        }
    }

    /**
     * A slot is freed only when checkSpawn reports that it finished, so repeating events stay in
     * place.
     */
    public void updateSpawns(int time) {
        for (int i = 0; i < 10; i++) {
            int[] spawn = this.spawns[i];
            if (spawn != null && checkSpawn(spawn, time)) {
                this.spawns[i] = null;
            }
        }
    }

    /**
     * Runs a tile's event once, right away, without taking a slot; a negative event means the tile
     * has none.
     */
    public void checkTile(int event, int time) {
        if (event >= 0) {
            this.triggerParams[0] = event;
            this.triggerParams[1] = 0;
            checkSpawn(this.triggerParams, time);
        }
    }

    /**
     * Returns true when the slot should be freed. An event's layout is [1] repeat delay, [2] flags
     * with bit 0 meaning repeat, [3] block count, then the blocks from index 4. Blocks are tried
     * in order until one queues its actions and evalCondition returns -1. After a match or a due
     * timer, a one-shot event is finished even if no block matched. A repeating event re-arms
     * instead: delay 30 at tick 200 makes it due at 230.
     */
    private final boolean checkSpawn(int[] spawn, int tickCount) {
        if (spawn != null) {
            int idx = spawn[0];
            int timer = spawn[1];
            boolean triggered = timer >= 0 && timer < tickCount;
            if (idx < 0) {
                if (triggered) {
                    this.session.rearmTrap(spawn[2], spawn[3]);
                }
                return triggered;
            }
            short[] event = this.character.mapEvents[idx];
            short flags = event[2];
            short count = event[3];
            int pos = 4;
            this.condResult = false;
            for (int i = 0; i < count; i++) {
                pos = evalCondition(event, pos, triggered);
                if (this.condResult || pos < 0) break;
            }
            if (this.condResult || triggered) {
                if ((flags & 1) == 0) return true;
                timer = event[1];
                spawn[1] = timer;
                if (timer >= 0) {
                    spawn[1] += tickCount;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Each block is ruleCount, (type, arg) pairs, actionCount, then (opcode, arg) pairs. Rules are
     * ANDed together. Once one fails, the rest are skipped but still read, so pos always reaches
     * actionCount. A block with zero rules always matches. Unknown rule types leave the result
     * unchanged.
     */
    private int evalCondition(short[] data, int pos, boolean triggered) {
        short ruleCount = data[pos++];
        this.condResult = true;
        for (int j = 0; j < ruleCount; j++) {
            short type = data[pos++];
            short arg = data[pos++];
            if (this.condResult) {
                switch (type) {
                    case 0:
                        this.condResult &= triggered;
                        break;
                    case 1:
                        this.condResult &= (this.flags & 1 << arg) != 0;
                        break;
                    case 2:
                        this.condResult &= (this.flags & 1 << arg) == 0;
                        break;
                    case 3:
                        // Matches if the item has a non-zero total across its four counters.
                        this.condResult &= this.character.inventorySlots[arg][0] + this.character.inventorySlots[arg][1] + this.character.inventorySlots[arg][2] + this.character.inventorySlots[arg][3] != 0;
                        break;
                    default:
                }
            }
        }
        short actionCount = data[pos++];
        if (this.condResult) {
            queueActions(data, pos, actionCount);
            // -1 tells checkSpawn that a block fired, so it stops looking.
            pos = -1;
        } else {
            // Skips the unmatched block's actions, two shorts each, to reach the next block.
            pos += actionCount << 1;
        }
        return pos;
    }

    /**
     * The queue holds 70 shorts, which is 35 actions between drains.
     */
    public void queueActions(short[] queuedActions, int offset, int actionCount) {
        for (int i = 0; i < actionCount; i++) {
            this.queue[this.queueWritePos++] = queuedActions[offset++];
            this.queue[this.queueWritePos++] = queuedActions[offset++];
        }
    }

    /**
     * Returns true when an action paused the script. queueReadPos still moves past that action, so
     * the next call continues with the one after it.
     */
    public boolean runQueue() throws Exception {
        boolean loop = false;
        while (this.queueReadPos < this.queueWritePos) {
            loop = runActions(this.queue, this.queueReadPos, 1);
            this.queueReadPos += 2;
            if (loop) break;
        }
        if (this.queueReadPos >= this.queueWritePos) {
            this.queueWritePos = (this.queueReadPos = 0);
        }
        return loop;
    }

    /**
     * Executes count (opcode, argument) pairs starting at pos. Opcodes 2, 5, 6, 7 and 19 request a
     * pause, and unknown opcodes are ignored.
     */
    public boolean runActions(short[] action, int pos, int count) throws Exception {
        boolean pauseScript = false;
        for (int i = 0; i < count; i++) {
            short code = action[pos++];
            short value = action[pos++];
            switch (code) {
                case 1: {
                    String s = this.character.names[value];
                    this.gameScreen.showMessage(s);
                    break;
                }
                case 2: {
                    String s = this.character.names[value];
                    this.midlet.showMessage(s);
                    pauseScript = true;
                    break;
                }
                case 3:
                    spawn(value, this.session.seconds);
                    break;
                case 4:
                    removeSpawn(value);
                    break;
                case 5: {
                    // A negative value rolls a random item through rollItem and names it from
                    // rollRow and rollCount. Otherwise the item's template column 4 chooses which
                    // of its counters to increment.
                    String s = null;
                    if (value < 0) {
                        this.character.rollItem(-1, this.character.inventorySlots);
                        s = this.character.itemName(this.character.rollRow, this.character.rollCount, false);
                    } else {
                        short type = this.character.itemTemplates[value][4];
                        this.character.inventorySlots[value][type]++;
                        s = this.character.itemName(value, type, false);
                    }
                    this.midlet.showMessage(new StringBuffer().append("You received ").append(s).toString());
                    pauseScript = true;
                    break;
                }
                case 6:
                    this.character.experience += value;
                    // Experience is clamped at 0, and a level-up check runs only when the result
                    // stays non-negative. The message shows the magnitude: value -50 prints "You
                    // lost 50 experience."
                    if(this.character.experience < 0) this.character.experience = 0;
                    else
                        this.session.checkLevelUp();
                    this.midlet.showMessage(new StringBuffer().append(value < 0 ? "You lost " : "You received ").append(Math.abs(value)).append(" experience.").toString());
                    pauseScript = true;
                    break;
                case 7:
                    this.character.gold += value;
                    if(this.character.gold < 0) this.character.gold = 0;
                    this.midlet.showMessage(new StringBuffer().append(value < 0 ? "You lost " : "You received ").append(Math.abs(value)).append(" gold.").toString());
                    pauseScript = true;
                    break;
                case 8:
                    // Zeroes all four counters of the item.
                    this.character.inventorySlots[value][3] = (this.character.inventorySlots[value][2] = (this.character.inventorySlots[value][1] = (this.character.inventorySlots[value][0] = 0)));
                    break;
                case 9:
                    if (this.triggerArgs[0] >= 0 && this.triggerArgs[1] >= 0) {
                        this.focusSprite = this.character.spawnItem(value, this.triggerArgs[0], this.triggerArgs[1], 0x20000);
                    }
                    break;
                case 10:
                    if (this.triggerArgs[0] >= 0 && this.triggerArgs[1] >= 0) {
                        this.focusSprite = this.character.spawnMonster(value, this.triggerArgs[0], this.triggerArgs[1]);
                    }
                    break;
                case 11:
                    // Spawns a random monster, then removes it again if any active actor (state 1
                    // or 2) of another team lies within a squared distance of 400. For example, dx
                    // 12 and dy 15 give 144 + 225 = 369, so it is removed. The focus sprite is not
                    // changed.
                    if (this.triggerArgs[0] >= 0 && this.triggerArgs[1] >= 0) {
                        Sprite monster = this.character.spawnMonster(-1, this.triggerArgs[0], this.triggerArgs[1]);
                        if (monster != null) {
                            // Remove the new monster again if it landed too close to a hostile actor.
                            for (int j = 0; j < this.session.actors.length; j++) {
                                Sprite spr = this.session.actors[j];
                                if ((spr.state == 1 || spr.state == 2) && spr.team != monster.team) {
                                    int dx = monster.tileX - spr.tileX;
                                    dx *= dx;
                                    int dy = monster.tileY - spr.tileY;
                                    if (dx + (dy *= dy) < 400) {
                                        this.session.removeActor(monster);
                                        monster = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    this.triggerArgs = this.character.roomTriggers[value];
                    break;
                case 13:
                    // Passes the dice roll negated as the amount.
                    this.session.applyDamage(this.session.hero, 0, -GameState.rollDice(value));
                    break;
                case 14:
                    // Java masks shift distances to five bits, so value 32 addresses bit 0 again.
                    this.flags |= 1 << value;
                    break;
                case 15:
                    this.flags &= ~(1 << value);
                    break;
                case 16:
                    this.flags ^= 1 << value;
                    break;
                case 17:
                    this.session.enterZone(value, true);
                    break;
                case 18:
                    this.session.enterZone(0xFF00, true);
                    break;
                case 19:
                    this.session.endGame(value != 0);
                    pauseScript = true;
                    break;
                case 20:
                    try {
                        this.gameScreen.showMessage("Saving game");
                        // A failed save only shows a message, so the script keeps running.
                        this.character.save();
                    } catch (Exception e) {
                        this.gameScreen.showMessage("Saving failed");
                    }
                    break;
                case 21:
                    this.midlet.tileMap.activate(0, value + 1);
                    break;
                case 22:
                    this.midlet.tileMap.deactivate(0, value + 1);
                    break;
                case 23:
                    // Removes every actor in state 2 whose template id equals value.
                    for (int j = 0; j < this.session.actors.length; j++) {
                        Sprite spr = this.session.actors[j];
                        if (spr.state == 2 && spr.template[0] == value) {
                            this.session.removeActor(spr);
                        }
                    }
                    break;
                case 24:
                    if (this.focusSprite != null) {
                        // Rotates by two of four directions: value 0 gives 2, and value 3 gives 1.
                        this.focusSprite.direction = (value + 2) % 4;
                    }
                    break;
                case 25:
                    // If several actors match, the last one in array order becomes the focus.
                    for (int j = 0; j < this.session.actors.length; j++) {
                        Sprite spr = this.session.actors[j];
                        if (spr.state == 2 && spr.template[0] == value) {
                            this.focusSprite = spr;
                        }
                    }
                    break;
                case 26:
                    if (this.focusSprite != null) this.focusSprite.flags |= value;
                    break;
                case 27:
                    if (this.focusSprite != null) this.focusSprite.flags &= ~value;
                    break;
                default:
            }
        }
        return pauseScript;
    }
}
