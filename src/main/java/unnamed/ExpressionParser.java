/*
 * Evaluates condition strings such as "event[4]&money>100" against game state using
 * operator-precedence parsing with an operator stack and a value stack. Operands are decimal
 * numbers or named lookups into the save archive, controller stats, field sprites or party
 * members, and each one is pushed as an int. The operators > < = & | ! and parentheses are
 * compared through the precedence table, with '#' as a sentinel at both ends. All parser state is
 * static and reset at the start of each call, so calls must not overlap; the result is true when
 * the final value is positive.
 */
package unnamed;

public final class ExpressionParser {
    /**
     * Each stack holds 20 entries and stores char codes on the operator side.
     */
    private static IntStack opStack = new IntStack(20);
    private static IntStack valueStack = new IntStack(20);
    /**
     * The position of a character here is both its row and its column in precedence, and '#' marks
     * the start and end of input.
     */
    private static final String operators = new String("><=&|!()#");
    /**
     * Entries are char codes: 60 '<' pushes the incoming operator, 61 '=' pops a matching pair, 62
     * '>' reduces the top operator, and 69 'E' rejects the expression. The row is the stack top
     * and the column is the incoming character; for example, top '>' meeting '&' gives 62, so
     * "a>1&b" reduces a>1 before the '&' is pushed.
     */
    private static final byte[][] precedence = {
            // >    <    =    &    |    !    (    )    #
            /* > */ {62, 62, 62, 62, 62, 60, 60, 62, 62},
            /* < */ {62, 62, 62, 62, 62, 60, 60, 62, 62},
            /* = */ {60, 60, 62, 60, 60, 60, 60, 62, 62},
            /* & */ {60, 60, 62, 62, 62, 60, 60, 62, 62},
            /* | */ {60, 60, 62, 62, 62, 60, 60, 62, 62},
            /* ! */ {62, 62, 62, 62, 62, 60, 60, 62, 62},
            /* ( */ {60, 60, 60, 60, 60, 60, 60, 61, 69},
            /* ) */ {62, 62, 62, 62, 62, 62, 69, 62, 62},
            /* # */ {60, 60, 60, 60, 60, 60, 60, 69, 61},
    };
    private static String expr;
    private static int pos;
    private static int end;

    public static boolean evaluate(String stringExpr) {
        expr = stringExpr;
        pos = 0;
        // end is the index of the last character, so pos > end means all input has been read.
        end = expr.length() - 1;
        // 清空栈
        valueStack.top = 0;
        opStack.top = 0;
        // 初始化#
        opStack.push(35);
        while (true) {
            char peekChar; // character scanned while reading an operand
            char c;        // current token char
            int column;    // column of c in the precedence table
            int reducedResult;

            // ── Main loop exit condition ──
            if (pos > end && opStack.peek() == 35) {
                // Any positive value counts as true, so "item[3]" is true whenever at least one
                // such item is held.
                if (valueStack.pop() > 0) {
                    return true;
                }
                return false;
            }
            // Once the input is used up, a virtual '#' is fed in so the remaining operators reduce
            // until the sentinel is back on top.
            if (pos <= end) {
                c = expr.charAt(pos);
            } else {
                c = '#';
            }

            // Any character that is not an operator starts an operand; pos is not advanced here.
            if ((column = operators.indexOf(c)) < 0) {

                // ── Operand: identifier, number, or function call ──
                IntStack stack = valueStack;
                // 数字 获取值
                int id = pos;
                // Advances pos over letters, digits, '[', ']' and ',' and stops on the first other
                // character or one past end, so "event[12]&x" stops on '&'.
                do {
                    peekChar = expr.charAt(pos);
                } while (pos <= end
                        && ((peekChar >= 'a' && peekChar <= 'z'
                        || peekChar >= 'A' && peekChar <= 'Z'
                        || peekChar >= '0' && peekChar <= '9'
                        || peekChar == '['
                        || peekChar == ']'
                        || peekChar == ',')
                        && ++pos <= end));
                String exprStr = expr;
                // The operand spans [start, exprLen), and exprLen is the position where the scan
                // stopped.
                int exprLen = pos;
                int start = id;
                String str = exprStr;
                // Dispatch by atom type: parse as number, boolean, stat, or function
                if (exprStr.charAt(start) <= '9' && str.charAt(start) >= '0') {
                    // An operand that starts with a digit is read as a whole decimal number over
                    // its full span.
                    reducedResult = GameUtil.parseInt(str, start, exprLen);
                } else if (str.indexOf("event[", start) == start) {
                    // Skips the 6 characters of "event[" and parses up to the next ']'; a set bit
                    // becomes 1, otherwise 0.
                    start += 6;
                    reducedResult = SaveArchive.isBitSet(GameUtil.parseInt(str, start, str.indexOf(']', start))) ? 1 : 0;
                } else if (str.indexOf("item[", start) == start) {
                    start += 5;
                    reducedResult = SaveArchive.countItemsOf(GameUtil.parseInt(str, start, str.indexOf(']', start)));
                } else if (str.indexOf("choice", start) == start) {
                    // The keywords choice, result, random, verify and payed read controller stats
                    // 2, 3, 1, 4 and 5.
                    reducedResult = GameController.getStat((byte) 2);
                } else if (str.indexOf("result", start) == start) {
                    reducedResult = GameController.getStat((byte) 3);
                } else if (str.indexOf("random", start) == start) {
                    reducedResult = GameController.getStat((byte) 1);
                } else if (str.indexOf("verify", start) == start) {
                    reducedResult = GameController.getStat((byte) 4);
                } else if (str.indexOf("payed", start) == start) {
                    reducedResult = GameController.getStat((byte) 5);
                } else if (str.indexOf("money", start) == start) {
                    reducedResult = SaveArchive.money;
                } else if (str.indexOf("x[", start) == start) {
                    start += 2;
                    int spriteId = GameUtil.parseInt(str, start, str.indexOf(']', start));
                    // Looks up the sprite by id on controller component 4 and yields its cell
                    // column; the y[ branch yields its cell row.
                    reducedResult = ((FieldScreen) GameController.getInstance().getComponent(4)).findSprite(spriteId).behavior.cellX;
                } else if (str.indexOf("y[", start) == start) {
                    start += 2;
                    int spriteId = GameUtil.parseInt(str, start, str.indexOf(']', start));
                    reducedResult = ((FieldScreen) GameController.getInstance().getComponent(4)).findSprite(spriteId).behavior.cellY;
                } else if (str.indexOf("opened", start) == start) {
                    // Skips the 7 characters of "opened[" and yields 1 when that flag byte is
                    // non-zero.
                    start += 7;
                    int flagIndex = GameUtil.parseInt(str, start, str.indexOf(']', start));
                    byte[] arr = SaveArchive.flags;
                    reducedResult = arr[flagIndex] != 0 ? 1 : 0;
                } else if (str.indexOf("propety", start) == start) {
                    // Skips the 8 characters of "propety[" and then reads two comma-separated
                    // numbers (char 44 is ','): a slot in group 0, then a stat id, as in
                    // "propety[1,3]".
                    start += 8;
                    int comma = str.indexOf(44, start);
                    int slot = GameUtil.parseInt(str, start, comma);
                    int statId = GameUtil.parseInt(str, comma + 1, str.indexOf(']', start));
                    reducedResult = SaveArchive.getSlotByIndex(0, slot).getStat(statId);
                } else if (str.indexOf("equiped", start) == start) {
                    start += 8;
                    int comma = str.indexOf(44, start);
                    int slot = GameUtil.parseInt(str, start, comma);
                    int equipId = GameUtil.parseInt(str, comma + 1, str.indexOf(']', start));
                    Fighter unit = SaveArchive.getSlotByIndex(0, slot);

                    // Scans every equip slot, skipping empty ones, and yields 1 at the first whose
                    // itemId matches.
                    int k = 0;
                    while (true) {
                        if (k >= unit.equips.length) {
                            reducedResult = 0;
                            break;
                        }
                        if (unit.equips[k] != null && unit.equips[k].itemId == equipId) {
                            reducedResult = 1;
                            break;
                        }
                        k++;
                    }
                } else if (str.indexOf("hasskill", start) == start) {
                    start += 9;
                    int comma = str.indexOf(44, start);
                    int unitId = GameUtil.parseInt(str, start, comma);
                    int skillId = GameUtil.parseInt(str, comma + 1, str.indexOf(']', start));
                    // The first argument is a unit id, not a slot: it is mapped to its group-0
                    // slot before searching that member for the skill.
                    reducedResult = SaveArchive.getSlotByIndex(0, SaveArchive.indexOfSlot(unitId, 0)).findSlot(skillId) != -1 ? 1 : 0;
                } else {
                    // Only "level[N]" is left; anything else is an invalid expression
                    if (str.indexOf("level", start) != start) {
                        // Any other operand name is logged and aborts evaluation with an exception
                        // instead of returning false.
                        GameUtil.log("\u975e\u6cd5\u7684\u8868\u8fbe\u5f0f");
                        throw new RuntimeException();
                    }
                    // Skips the 6 characters of "level[" and yields the level of that group-0
                    // slot.
                    start += 6;
                    reducedResult = SaveArchive.getSlotByIndex(0, GameUtil.parseInt(str, start, str.indexOf(']', start))).level;
                }
                stack.push(reducedResult);
                // pos already sits past the operand, so the loop goes straight on to the next
                // character.
                continue;
            }
            // ── Operator: look up precedence comparison ──
            switch (precedence[operators.indexOf((char) opStack.peek())][column]) {
                // The incoming operator is pushed and consumed; its operands are combined later
                // when a lower-priority character arrives.
                case 60: { // '<': the incoming operator binds tighter, push it
                    opStack.push(c);
                    ++pos;
                    break;
                }
                // Reached for '(' meeting ')': the pair is dropped and the value computed inside
                // stays on the value stack.
                case 61: { // '=': matching pair, drop it
                    opStack.pop();
                    ++pos;
                    break;
                }
                // Input is not consumed, so the next pass compares the same character against the
                // new stack top and may reduce again.
                case 62: { // '>': reduce the operator on top of the stack
                    int value;
                    int popped = opStack.pop();
                    value = 0;
                    // '!' is unary and pops a single value; for every other operator the right
                    // operand is popped first.
                    if (popped != 33) {
                        value = valueStack.pop();
                    }
                    // The left operand comes off second, so for "3<5" value is 5 and reducedResult
                    // is 3, which gives 1.
                    reducedResult = valueStack.pop();
                    switch (popped) {
                        case 38: { // '&' - Boolean AND: both values must be > 0
                            reducedResult = reducedResult <= 0 || value <= 0 ? 0 : 1;
                            break;
                        }
                        case 124: { // '|' - Boolean OR: either value must be > 0
                            reducedResult = reducedResult > 0 || value > 0 ? 1 : 0;
                            break;
                        }
                        case 33: { // '!' - Boolean NOT: negates single operand
                            reducedResult = reducedResult > 0 ? 0 : 1;
                            break;
                        }
                        case 61: { // '=' - Equality
                            reducedResult = reducedResult == value ? 1 : 0;
                            break;
                        }
                        case 60: { // '<' - Less than
                            reducedResult = reducedResult < value ? 1 : 0;
                            break;
                        }
                        case 62: { // '>' - Greater than
                            reducedResult = reducedResult > value ? 1 : 0;
                            break;
                        }
                    }
                    valueStack.push(reducedResult);
                    break;
                }
                // 69 marks a ')' after another ')' with no '(' left, a '(' still open at the end,
                // or a ')' with no '(' before it, and all of these yield false.
                case 69: {
                    return false;
                }
            }
        }
    }
}
