/*
 * Interprets script commands, each a short array whose first element is the opcode. readArgs
 * decodes each opcode's arguments using type lists that are loaded from style.bin when the engine
 * is built. The constructor stores itself in a static field, so the static execute and runCommands
 * route through the last engine created. A command goes to dispatchFirst, then to dispatchSecond,
 * and in runCommands also to a group of single-actor opcodes. Handlers return 0 for unhandled or
 * stop, 1 to run the next command in the same call, and 2 to end the batch for now.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ScriptEngine {
    /**
     * Set by the constructor and read by every static entry point, so a ScriptEngine must be
     * constructed before execute or runCommands is called.
     */
    private static ScriptEngine instance;
    private GameController host;
    /**
     * Maps an EntryRef keyed by opcode to that opcode's byte array of argument types.
     */
    private static Hashtable styles = new Hashtable();
    /**
     * Shared scratch space for readArgs; one command can decode at most 50 argument values.
     */
    private static short[] buffer = new short[50];
    /**
     * A single key object whose value readArgs reassigns before each lookup.
     */
    private static EntryRef key;

    public ScriptEngine(GameController gc) {
        instance = this;
        this.host = gc;
        ScriptEngine.loadStyles();
    }

    /**
     * Runs a batch of commands from the current runner of ss. Returns false when ss is null or
     * empty, or when the batch ends with 0. Returns true while nesting is positive, while a wait
     * is consumed, or when a command returned 2. A finished current runner is popped afterwards,
     * so the runner below it becomes current.
     */
    public static boolean execute(ScriptStack ss) {
        if (ss == null) {
            return false;
        }
        if (ss.nesting > 0) {
            return true;
        }
        if (ss.stack.isEmpty()) {
            return false;
        }
        ScriptRunner runner = ss.current;
        byte result = 0;
        if (runner != null && (runner == null || !runner.isFinished())) {
            // When consumeWait reports true, the batch is spent waiting: no command runs and the
            // result is 2.
            if (!runner.consumeWait()) {
                byte step;
                // commands returning 1 let the next command run in the same frame
                do {
                    short[] command;
                    // Running out of commands ends the batch with 0, which makes execute return
                    // false.
                    if (runner.isFinished() || (command = runner.nextCommand()) == null) {
                        step = 0;
                        break;
                    }
                    if (command != null) {
                        GameUtil.log("\u811a\u672c");
                        GameUtil.printArray(command);
                    }
                    // A command reaches dispatchSecond only if dispatchFirst returned 0. An opcode
                    // unknown to both gives 0 and ends the loop.
                    if ((step = instance.dispatchFirst(command, runner)) == 2) {
                        break;
                    }
                    if (step == 0) {
                        step = instance.dispatchSecond(command, runner);
                    }
                    if (step == 2) {
                        break;
                    }
                } while (step != 2 && step != 0);
                result = step;
            } else {
                result = 2;
            }
        }
        byte res = result;
        // The finished runner is popped whatever the result, so it is not run again on the next
        // call.
        if (ss.current.isFinished()) {
            ss.pop();
        }
        if (res == 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs one runner's commands on behalf of a single actor until a command returns 0 or 2 or the
     * commands run out. It never pops anything. Commands that both dispatchers leave at 0 are
     * tried against act in the switch below, and an opcode unknown there also returns 0.
     */
    public static byte runCommands(ScriptRunner runner, Actor act) {
        if (runner == null || runner != null && runner.isFinished()) {
            return 0;
        }
        if (runner.consumeWait()) {
            return 2;
        }
        while (!runner.isFinished()) {
            byte result;
            short[] command = runner.nextCommand();
            if (command == null) return 0;
            if ((result = instance.dispatchFirst(command, runner)) == 2) {
                return 2;
            }
            if (result == 0) {
                result = instance.dispatchSecond(command, runner);
            }
            if (result == 2) {
                return 2;
            }
            if (result == 0) {
                // commands that drive a single actor
                byte status;
                switch (command[0]) {
                    case 56: {
                        // Sets heading 4, which lies outside the 0..3 range that setFacing
                        // accepts. While enabled, the actor is also reset to state 0. The count is
                        // truncated to a byte.
                        short dist = command[1];
                        if (act.behavior instanceof StepRunner) {
                            StepRunner stepper = (StepRunner)act.behavior;
                            stepper.heading = 4;
                            if (stepper.enabled) {
                                stepper.actor.setState((byte)0);
                            }
                            stepper.stepsLeft = (byte)dist;
                        }
                        status = 2;
                        break;
                    }
                    case 57: {
                        short value = command[1];
                        short relative = command[2];
                        if (act.behavior instanceof StepRunner) {
                            StepRunner stepper = (StepRunner)act.behavior;
                            // The target is taken as is, or has cellX subtracted when the second
                            // argument is 1. For example, value 7 with cellX 4 and flag 1 gives
                            // delta 3, heading 1 and 3 steps; value 2 gives delta -2, heading 3
                            // and 2 steps. A delta of 0 picks heading 3 with no steps.
                            int delta = value;
                            if (relative == 1) {
                                delta -= stepper.cellX;
                            }
                            stepper.heading = delta > 0 ? (byte)1 : (byte)3;
                            stepper.actor.setState((byte)1);
                            if (stepper.enabled) {
                                stepper.actor.setFacing(stepper.heading);
                            }
                            stepper.stepsLeft = (byte)Math.abs(delta);
                        }
                        status = 2;
                        break;
                    }
                    case 58: {
                        short value = command[1];
                        short relative = command[2];
                        if (act.behavior instanceof StepRunner) {
                            StepRunner stepper = (StepRunner)act.behavior;
                            // Same as opcode 57 on the Y axis against cellY: a positive delta
                            // gives heading 2, and zero or negative gives heading 0.
                            int delta = value;
                            if (relative == 1) {
                                delta -= stepper.cellY;
                            }
                            stepper.heading = delta > 0 ? (byte)2 : (byte)0;
                            stepper.actor.setState((byte)1);
                            if (stepper.enabled) {
                                stepper.actor.setFacing(stepper.heading);
                            }
                            stepper.stepsLeft = (byte)Math.abs(delta);
                        }
                        status = 2;
                        break;
                    }
                    case 59: {
                        // Any positive argument enables the stepper. enabled gates the facing
                        // changes in opcodes 57 and 58 and the state resets in opcodes 56 and 61.
                        boolean v = command[1] > 0;
                        if (act.behavior instanceof StepRunner) {
                            StepRunner stepper = (StepRunner)act.behavior;
                            stepper.enabled = v;
                        }
                        status = 2;
                        break;
                    }
                    case 60: {
                        short v = command[1];
                        // Applies to act whatever its behavior is; the index is stored without
                        // checking.
                        act.touchScript = v;
                        status = 2;
                        break;
                    }
                    case 61: {
                        if (act.behavior instanceof StepRunner) {
                            StepRunner stepper;
                            (stepper = (StepRunner)act.behavior).halted = true;
                            // Halting keeps the current facing by copying it into heading.
                            stepper.heading = stepper.actor.facing;
                            if (stepper.enabled) {
                                stepper.actor.setState((byte)0);
                            }
                        }
                        status = 2;
                        break;
                    }
                    case 62: {
                        GameController.applyActorOp(act, command[1], 2, command);
                        status = 2;
                        break;
                    }
                    default: {
                        status = 0;
                    }
                }
                result = status;
            }
            // Only a result of 1 keeps the loop going; 0 or 2 is returned at once.
            if (result != 2 && result != 0) continue;
            return result;
        }
        return 0;
    }

    /**
     * Handles opcodes 5 to 16 except 13, which is in dispatchSecond. Returns 0 for any other
     * opcode so the caller passes the command on.
     */
    private byte dispatchFirst(short[] cmd, ScriptRunner r) {
        short slot;
        switch (cmd[0]) {
            case 5: {
                this.host.init();
                return 2;
            }
            case 6: {
                this.host.destroy();
                return 2;
            }
            case 7: {
                // These arguments go through resolveIndex, as do the arguments of opcodes 8, 9 and
                // 18; the other opcodes use the raw values.
                this.host.switchComponent(r.resolveIndex((int)cmd[1]), r.resolveIndex((int)cmd[2]));
                return 1;
            }
            case 8: {
                // Stores in stat 1 a random number drawn with the resolved argument as its bound.
                GameController.setStat((byte)1, GameUtil.randomInt(r.resolveIndex((int)cmd[1])));
                return 1;
            }
            case 9: {
                slot = (short)r.resolveIndex((int)cmd[1]);
                // Records the count in waitCount and returns 2 to end the batch.
                r.waitCount = slot;
                return 2;
            }
            // Opcodes 10, 11, 12 and 14 do nothing but end the batch.
            case 10: {
                return 2;
            }
            case 11: {
                return 2;
            }
            case 12: {
                return 2;
            }
            case 14: {
                return 2;
            }
            case 15: {
                this.host.freezeMap();
                return 2;
            }
            case 16: {
                this.host.unfreezeMap();
                return 1;
            }
        }
        return 0;
    }

    /**
     * Handles opcodes 13, 17 to 25, 27 to 55 and 63 by calling the controller, game data, save
     * archive or music player. Most return 2, but 29, 37 and 38 return 1 so the next command
     * follows at once. Opcodes 42 to 47 act and then return 0: execute then ends the batch, and
     * runCommands passes them to its actor switch, where they fall to default.
     */
    private byte dispatchSecond(short[] cmd, ScriptRunner r) {
        byte b2;
        switch (cmd[0]) {
            case 13: {
                this.host.saveGame(-1);
                return 2;
            }
            case 17: {
                this.host.loadGame(-1);
                return 2;
            }
            case 18: {
                this.host.showDialog(r.resolveIndex((int)cmd[1]), r.resolveIndex((int)cmd[2]), r.getString(cmd[3]));
                return 2;
            }
            case 19: {
                // Element 1 is passed as a separate string, and every element after it becomes one
                // option. A command of length 2 gives an empty option array.
                String[] strings = new String[cmd.length - 2];
                for (int i = 0; i < strings.length; ++i) {
                    strings[i] = r.getString(cmd[i + 2]);
                }
                this.host.showOptions(-1, r.getString(cmd[1]), strings);
                return 2;
            }
            case 20: {
                this.host.showMessage(-1, r.getString(cmd[1]));
                return 2;
            }
            case 21: {
                this.host.showDialogText(cmd, r);
                return 2;
            }
            case 22: {
                this.host.stepBack();
                return 2;
            }
            case 23: {
                this.host.runActorOp(cmd[1], cmd[2], 3, cmd);
                return 2;
            }
            case 24: {
                return 2;
            }
            case 25: {
                this.host.addActor(cmd, r.table);
                return 2;
            }
            case 27: {
                this.host.removeActor(cmd[1]);
                return 2;
            }
            case 28: {
                this.host.setTile(cmd);
                return 2;
            }
            case 29: {
                this.host.loadScene((int)cmd[1], (int)cmd[2], (int)cmd[3], (int)cmd[4]);
                return 1;
            }
            case 30: {
                this.host.followActor(cmd[1]);
                return 2;
            }
            case 31: {
                this.host.panCamera(cmd[1], cmd[2], cmd[3]);
                return 2;
            }
            case 32: {
                this.host.addOverlay(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10]);
                return 2;
            }
            case 33: {
                this.host.removeOverlay(cmd[1], cmd[2]);
                return 2;
            }
            case 34: {
                return 2;
            }
            case 35: {
                this.host.startBattle(cmd);
                return 2;
            }
            case 36: {
                this.host.setEncounter(cmd);
                return 2;
            }
            case 37: {
                this.host.runEvent(cmd[1]);
                return 1;
            }
            case 38: {
                GameController.changeItems(cmd[1], cmd[2]);
                return 1;
            }
            case 39: {
                SaveArchive.addMoney(cmd[1]);
                return 2;
            }
            case 40: {
                SaveArchive.setFlag(cmd[1], cmd[2]);
                return 2;
            }
            case 41: {
                GameController.changeParty((int)cmd[1], (int)cmd[2]);
                return 2;
            }
            case 42: {
                GameController.changeStat(cmd[1], cmd[2], cmd[3], cmd[4]);
                b2 = 0;
                break;
            }
            case 43: {
                GameController.learnSkill(cmd[1], cmd[2], cmd[3] > 0);
                b2 = 0;
                break;
            }
            case 44: {
                GameController.equip(cmd[1], cmd[2], cmd[3], cmd[4] > 0);
                b2 = 0;
                break;
            }
            case 45: {
                this.host.changeLevel(cmd[1], cmd[2], cmd[3], cmd[4] > 0);
                b2 = 0;
                break;
            }
            case 46: {
                this.host.openShop(cmd[1], cmd);
                b2 = 0;
                break;
            }
            case 47: {
                this.host.openShop((short)100, null);
                b2 = 0;
                break;
            }
            case 48: {
                ScriptTable data = r.table;
                short index = cmd[1];
                // Element 1 indexes the runner's string table for the string passed to play, and
                // element 2 goes along as the second argument.
                MusicPlayer.play(data.strings[index], cmd[2]);
                b2 = 2;
                break;
            }
            case 49: {
                MusicPlayer.stop();
                b2 = 2;
                break;
            }
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            // Opcodes 50 to 55 and 63 share one handler, which receives the opcode itself along
            // with the command.
            case 63: {
                this.host.screenEffect(cmd[0], cmd);
                b2 = 2;
                break;
            }
            default: {
                b2 = 0;
            }
        }
        return b2;
    }

    /**
     * Reads style.bin: a count byte, then for each entry an opcode byte, an unsigned length byte
     * and that many type bytes. The count is signed, so at most 127 entries are read. Any failure
     * logs and throws, which aborts construction of the engine.
     */
    private static void loadStyles() {
        ScriptEngine.key = new EntryRef(0);
        try {
            GameUtil.openResource("/", "style.bin");
            DataInputStream in = GameUtil.getInput();
            byte n = in.readByte();
            for (int i = 0; i < n; ++i) {
                EntryRef entryRef = new EntryRef(in.readByte());
                int m = in.readUnsignedByte();
                byte[] styleData = new byte[m];
                for (int j = 0; j < m; ++j) {
                    styleData[j] = in.readByte();
                }
                styles.put(entryRef, styleData);
            }
            GameUtil.closeResource();
            System.gc();
        } catch (Exception e) {
            GameUtil.log("\u8f09\u5165\u8173\u672c\u53c3\u6578\u5931\u6557!\n" + e.getMessage());
            throw new RuntimeException();
        }
    }

    /**
     * Decodes one command's arguments from in using the type list for style, and returns them
     * after the opcode at index 0. For example, types {1, 6} with a byte 5, then a length byte 2
     * and shorts 10 and 20, give {style, 5, 10, 20}.
     */
    public static short[] readArgs(int style, DataInputStream in) throws IOException {
        key.value = style;
        EntryRef entry = key;
        // Every opcode a script uses must have an entry in style.bin, or decoding stops with an
        // exception.
        if (!styles.containsKey(entry)) {
            GameUtil.log("\u6ca1\u6709\u6807\u8bc6");
            throw new RuntimeException("\u6ca1\u6709\u6807\u8bc6");
        }
        byte[] types = (byte[])styles.get(entry);
        if (types == null) {
            GameUtil.log("\u6ca1\u6709\u6807\u8bc6");
            throw new RuntimeException("\u6ca1\u6709\u6807\u8bc6");
        }
        for (int i = 0; i < buffer.length; ++i) {
            ScriptEngine.buffer[i] = 0;
        }
        int count = 0;
        // each style byte tells how the next argument is stored in the stream
        for (int j = 0; j < types.length; ++j) {
            short[] dest = buffer;
            // Type 1 reads a signed byte, types 2 and 5 read a short, type 3 reads a boolean
            // stored as 1 or 0, and type 4 reads a char cast to short. Types 6 and 7 read a list,
            // and any other type code reads nothing.
            switch (types[j]) {
                case 1: {
                    byte value = in.readByte();
                    dest[count++] = value;
                    break;
                }
                case 2: 
                case 5: {
                    short value = in.readShort();
                    dest[count++] = value;
                    break;
                }
                case 3: {
                    boolean value = in.readBoolean();
                    dest[count++] = (short)(value ? 1 : 0);
                    break;
                }
                case 4: {
                    char value = in.readChar();
                    dest[count++] = (short)value;
                    break;
                }
                case 6: 
                case 7: {
                    short[] array = dest;
                    int pos = count;
                    // The list length is not kept in the result, so its values are flattened into
                    // the arguments; a length of 0 or less adds nothing.
                    byte len = in.readByte();
                    int k = 0;
                    for (k = 0; k < len; ++k) {
                        short value = in.readShort();
                        array[pos++] = value;
                    }
                    count = pos;
                    break;
                }
            }
        }
        short[] args = new short[count + 1];
        args[0] = (short)style;
        for (int l = 0; l < count; ++l) {
            args[l + 1] = buffer[l];
        }
        return args;
    }
}
