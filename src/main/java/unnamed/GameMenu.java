/*
 * Runs the party menu. setActive builds the Dialog's sections over a few Vectors and opens the
 * "menu" widget. Each frame, update reads the current section and its step, refills a Vector
 * before a popup shows it, and applies the chosen equip, skill, item, save, load, volume or exit
 * action. Chosen rows carry a number tag that update compares against section numbers, such as 2,
 * 4, 7 or 11, to decide what to fill next. listEntries backs sections 2, 4 and 7 in turn, so each
 * fill method clears it first. getCurrentCharacter reads the active character from section 1
 * throughout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Party menu screen. Sections 0 to 13 of one Dialog are built on activation and dropped on
 * deactivation, and update() drives them from the current section and its step.
 */
public final class GameMenu extends BaseScreen
{
    /**
     * Shared row list of sections 7, 2 and 4; fillCategoryItems, fillInventory and fillEquipList
     * each clear it before refilling, so only the section just filled shows valid rows.
     */
    private Vector listEntries;
    /**
     * Rows of section 11, one per eligible party member; cleared by fillTargets and by the item
     * branch before any condition check.
     */
    private Vector targetEntries;
    /**
     * Rows of section 6: an unequip row at index 0, then the inventory items that fit the selected
     * equipment slot.
     */
    private Vector choiceEntries;
    private Dialog menu;
    private GameMenuScreen menuWindow;
    /**
     * Per stat row of GameTables.statData, holds 1 if the highlighted candidate raises that stat
     * against the equipped item, -1 if it lowers it, and 0 if it is unchanged.
     */
    public byte[] changeFlags;

    public GameMenu(GameController gameContext)
    {
        super(gameContext);
    }

    public final void paint(final Graphics graphics)
    {
    }

    public final void setActive(final boolean active)
    {
        if (active)
        {
            menu = new Dialog(14, 6);

            // 主菜单
            ListCursor sysList;
            (sysList = Dialog.createSection(new String[]{"人物", "装备", "物品", "技能", "系统"},
                    null, new int[]{1, 2, 7, 4, 5})).setPageSize(5);
            // The tags 1, 2, 7, 4 and 5 are what update's case 0 switches on; for example,
            // choosing 物品 gives tag 7, so fillCategoryItems runs.
            menu.setSection(0, sysList, true);

            // 系统子菜单
            ListCursor saveList;
            (saveList = Dialog.createSection(new String[]{"保存进度", "读取进度", "音乐设定", "退出游戏"},
                    null, new int[]{8, 9, 10, 12})).setPageSize(4);
            // The tags send the rows to sections 8, 9, 10 and 12; 退出游戏 reaches confirmation
            // section 12, where queue top 5 calls controller.destroy.
            menu.setSection(5, saveList, true);

            // 人物
            Vector vector = new Vector();
            // One row per archive slot, each holding its Fighter, which getCurrentCharacter
            // returns for the chosen row.
            for (int i = 0; i < SaveArchive.getSlotCount(); i++)
            {
                final Fighter unit = SaveArchive.getSlot(i);
                vector.addElement(new TaggedValue(unit.name, unit, -1));
            }
            ListCursor personList;
            (personList = new ListCursor(vector)).setPageSize(1);
            personList.setKeys(new byte[]{4}, new byte[]{5}, new byte[]{6}, new byte[]{7});
            menu.setSection(1, personList, false);

            // 物品
            final String[] categoryNames = GameTables.itemCategories;
            final Vector categories = new Vector();
            for (int j = 0; j < categoryNames.length; j++)
            {
                // Each category row holds its GameTables.categoryTypes entry, which
                // fillCategoryItems looks up through section 3's cursor.
                categories.addElement(new TaggedValue(categoryNames[j], GameTables.categoryTypes[j], 7));
            }
            ListCursor itemList;
            (itemList = new ListCursor(categories)).setKeys(new byte[]{5}, new byte[]{4}, new byte[]{6}, new byte[]{7});
            menu.setSection(3, itemList, false);

            listEntries = new Vector();
            ListCursor listCursor = new ListCursor(listEntries);
            menu.setSection(7, listCursor, true);

            targetEntries = new Vector();
            ListCursor targetCursor = new ListCursor(targetEntries);
            menu.setSection(11, targetCursor, true);

            // Starts empty with capacity saveSlots; fillSaveSlots adds the rows later.
            vector = new Vector(GameTables.saveSlots);
            ListCursor saveSlotCursor;
            (saveSlotCursor = new ListCursor(vector)).setPageSize(GameTables.saveSlots);
            menu.setSection(8, saveSlotCursor, true);
            // Sections 8 and 9 hold the same cursor object, so one option list serves both, and
            // fillSaveSlots always writes through section 8.
            menu.setSection(9, saveSlotCursor, true);

            // Equipment-slot section, read through listEntries and filled by fillInventory with
            // one row per equip slot.
            ListCursor partyList = new ListCursor(listEntries);
            menu.setSection(2, partyList, true);

            choiceEntries = new Vector();
            // Skill section; it also reads listEntries, which fillEquipList fills before showing
            // popup 4.
            ListCursor choiceCursor = new ListCursor(listEntries);
            menu.setSection(4, choiceCursor, true);

            ListCursor choiceCursor2 = new ListCursor(choiceEntries);
            menu.setSection(6, choiceCursor2, true);

            // 音量
            ListCursor volumeList;
            (volumeList = Dialog.createSection(
                    new String[]{"音量 小 ", "音量 大 ", " 静音 "}, null, null)).setPageSize(3);
            menu.setSection(10, volumeList, true);

            // Confirmation sections; case 12 acts only when row 0 is chosen.
            menu.setSection(12, Dialog.createButtonSet((byte) 1), true);
            menu.setSection(13, Dialog.createButtonSet((byte) 2), true);

            // The widget gets a back-reference to this menu before it is activated.
            menuWindow = (GameMenuScreen) UiResources.openWidget((byte) 4, "menu", menu);
            menuWindow.gameMenu = this;
            menuWindow.setActive(true);

            scriptStack = new ScriptStack();
            // updateChangeFlags indexes this array by the row of GameTables.statData, so statData
            // must not have more rows than statNames.
            changeFlags = new byte[GameTables.statNames.length];
        }
        else
        {
            // Deactivation closes the widget and drops the dialog and both list references, so
            // update returns early until setActive(true) runs again.
            menuWindow.setActive(false);
            menuWindow = null;
            menu = null;
            listEntries = null;
            targetEntries = null;
            UiResources.closeWidget("menu", false);
            scriptStack = null;
        }
    }

    public final void update()
    {
        // Does nothing while the menu is inactive or the controller is busy.
        if (menu == null || GameController.isBusy())
        {
            return;
        }

        // Read once per frame so every branch below tests the same value; every case handles step
        // 2.
        final int step = menu.step();

        switch (menu.getCurrent())
        {
            // 主菜单
            case 0:
            {
                if (step == 2)
                {
                    // The row's tag picks which section's rows to build: 2 equip slots, 4 skills,
                    // 7 items. Tags 1 and 5 need no fill because those sections were built in
                    // setActive.
                    final TaggedValue selected = menu.getChosen(0);
                    switch (selected.index)
                    {
                        case 2:
                            fillInventory();
                            break;
                        case 4:
                            fillEquipList();
                            break;
                        case 7:
                            fillCategoryItems();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (step == 3)
                {
                    // Step 3 in the main menu leaves the menu by switching the controller to
                    // component 4.
                    controller.switchComponent(4, 0); // 退出菜单
                    return;
                }
                if (step == 0)
                {
                    // Polls section 1's up and down keys so the character can change from here;
                    // the result is not needed.
                    handleCancel(0);
                }
                return;
            }

            // 人物
            case 1:
            {
                // Step 2 sets pending 1. Left and right have already switched the character in
                // menu.step, so polling the list again here would move it twice.
                if (step == 2)
                {
                    handleCancel(step);
                }
                return;
            }

            // 装备槽位
            case 2:
            {
                if (step == 2)
                {
                    // The cursor of section 2 is the equip slot index; GameTables.equipSlotTypes
                    // maps it to the item type that slot accepts.
                    final int slot = menu.getSectionValue(2);
                    final Fighter currentCharacter = getCurrentCharacter();
                    final byte b = GameTables.equipSlotTypes[slot];
                    choiceEntries.removeAllElements();
                    // Row 0 is always the unequip choice with a null value; case 6 treats choice 0
                    // as unequip.
                    choiceEntries.addElement(new TaggedValue("卸下装备", null, -1));
                    final Vector items = SaveArchive.items;
                    for (int k = 0; k < items.size(); k++)
                    {
                        final Slot saveSlot = (Slot) items.elementAt(k);
                        final ItemDef itemDef;
                        // An inventory item is offered when its type matches the slot and its race
                        // is the character's classType or 0, which any class may use.
                        if ((itemDef = GameData.getItem(saveSlot.itemId)).type == b
                                && (itemDef.race == currentCharacter.classType || itemDef.race == 0))
                        {
                            choiceEntries.addElement(new TaggedValue(itemDef.name, saveSlot, -1));
                        }
                    }
                    menu.refreshSection(6);
                    menu.setSectionValue(6, 0);
                    menuWindow.showPopup(6, 1);
                    // The cursor starts on the unequip row, so the comparison starts against no
                    // candidate: every stat the current item raises shows -1.
                    updateChangeFlags(null);
                    menu.setSectionValue(6, 0);
                    return;
                }

                if (step == 0)
                {
                    // If the character changed through section 1, the slot list is rebuilt for the
                    // new character.
                    if (handleCancel(0))
                    {
                        fillInventory();
                    }
                }
                else if (step == 1)
                {
                    menuWindow.showPopup(2, 1);
                }
                return;
            }

            // 技能
            case 4:
            {
                if (step == 2)
                {
                    final TaggedValue selected = menu.getChosen(4);
                    final Fighter currentCharacter = getCurrentCharacter();
                    final ItemDef skill = (ItemDef) selected.value;
                    // Only rows tagged 11 by fillEquipList are usable; other rows do nothing on
                    // step 2.
                    if (selected.index == 11)
                    {
                        // When the skill can be applied, target selection follows; otherwise the
                        // message shows and the dialog is set pending instead.
                        if (Interpreter.canApply(currentCharacter, skill))
                        {
                            fillTargets(skill);
                            return;
                        }
                        controller.showMessage(-1, "MP不足");
                        menu.setPending(1);
                        return;
                    }
                }
                else if (step == 0)
                {
                    // A character switch rebuilds the skill list for the new character.
                    if (handleCancel(0))
                    {
                        fillEquipList();
                        return;
                    }
                }
                else if (step == 1)
                {
                    menuWindow.showPopup(4, 2);
                }
                return;
            }

            // 系统
            case 5:
            {
                if (step == 2)
                {
                    // Rows 0 and 1 fill the slot list for saving (8) or loading (9) before it
                    // opens; the other rows lead to sections that need no fill.
                    switch (menu.getSectionValue(5))
                    {
                        case 0:
                            fillSaveSlots(8);
                            return;
                        case 1:
                            fillSaveSlots(9);
                            return;
                        default:
                            break;
                    }
                }
                return;
            }

            // 装备选择
            case 6:
            {
                if (step == 2)
                {
                    final Fighter currentCharacter = getCurrentCharacter();
                    final int slot = menu.getSectionValue(2);
                    final int choice;
                    // Choice 0 is the unequip row built in case 2.
                    if ((choice = menu.getSectionValue(6)) == 0)
                    {
                        final Slot unequip;
                        // unequip returns the removed item or null for an empty slot; only a
                        // removed item goes back to the inventory and can fire a trigger.
                        if ((unequip = currentCharacter.unequip(slot)) != null)
                        {
                            SaveArchive.stackItem(unequip);
                            final ItemDef itemDef;
                            // The item's mp field is used as the id of the event run when it is
                            // unequipped.
                            if ((itemDef = GameData.getItem(unequip.itemId)).mp > 0)
                            {
                                GameController.setScreen(GameData.getEventTrigger(itemDef.mp), true);
                            }
                        }
                    }
                    else
                    {
                        final Slot chosen = (Slot) ((TaggedValue) choiceEntries.elementAt(choice)).value;
                        // One unit leaves the inventory before equipping, and whatever equip
                        // returns as displaced is stacked back and fires its unequip trigger.
                        SaveArchive.removeItemOfId(chosen.id, 1);
                        final Slot equip;
                        if ((equip = currentCharacter.equip(slot, chosen)) != null)
                        {
                            SaveArchive.stackItem(equip);
                            final ItemDef item = GameData.getItem(equip.itemId);
                            if (item.mp > 0)
                            {
                                GameController.setScreen(GameData.getEventTrigger(item.mp), true);
                            }
                        }
                        // The hp field of the newly equipped item is the id of its equip event,
                        // fired after any displaced item's unequip event.
                        final ItemDef item2 = GameData.getItem(chosen.itemId);
                        if (item2.hp > 0)
                        {
                            GameController.setScreen(GameData.getEventTrigger(item2.hp), true);
                        }
                    }
                    // The slot list is rebuilt so section 2 shows the new equipment before the
                    // dialog returns to it.
                    fillInventory();
                    menu.setPending(1);
                    return;
                }
                if (step == 3)
                {
                    // Step 3 goes back to the slot list, which is rebuilt so it matches current
                    // equipment.
                    fillInventory();
                    return;
                }
                if (step == 1)
                {
                    menuWindow.showPopup(6, 1);
                    // Compares the highlighted candidate against the equipped item; on row 0 the
                    // value is null, so the candidate counts as giving no bonus.
                    updateChangeFlags((Slot) menu.getChosen(6).value);
                }
                return;
            }

            // 物品列表
            case 7:
            {
                if (step == 2)
                {
                    final Slot saveSlot = (Slot) menu.getChosen(7).value;
                    final ItemDef actorItem;
                    // Checks run in order: an item with flags 0 cannot be used, flag 4 marks
                    // equipment, and flag 1 is required for use from this menu.
                    if ((actorItem = GameData.getItem(saveSlot.itemId)).flags == 0)
                    {
                        controller.showMessage(-1, "无法使用");
                        return;
                    }
                    if (actorItem.hasFlag(4))
                    {
                        controller.showMessage(-1, "请在装备菜单装备.");
                        return;
                    }
                    if (!actorItem.hasFlag(1))
                    {
                        controller.showMessage(-1, "此时无法使用");
                        return;
                    }
                    // soundName is treated as a condition expression. Null or empty means no
                    // condition; otherwise ExpressionParser.evaluate must return true before targets are
                    // listed; a failed condition leaves no targets from an earlier list.
                    targetEntries.removeAllElements();
                    if (actorItem.soundName == null || actorItem.soundName != null && actorItem.soundName.length() == 0
                            || actorItem.soundName != null && actorItem.soundName.length() > 0 && ExpressionParser.evaluate(actorItem.soundName))
                    {
                        fillTargets(actorItem);
                    }
                    // With no eligible target, the dialog is set pending instead of going to
                    // section 11.
                    if (targetEntries.size() <= 0)
                    {
                        menu.setPending(1);
                    }
                    return;
                }
                if (step == 1)
                {
                    menuWindow.showPopup(7, 0);
                    return;
                }
                final ListCursor section;
                // Outside steps 1 and 2, an up or down move on the category list switches category
                // and rebuilds the item rows; down is polled only if up was not handled.
                if ((section = menu.getSection(3)).handleUpKey() || section.handleDownKey())
                {
                    fillCategoryItems();
                }
                return;
            }

            // 保存进度
            case 8:
            {
                if (step == 2)
                {
                    final int sectionValue = menu.getSectionValue(8);
                    // Step 2 here only passes the chosen slot to the controller; the actual write
                    // happens in case 12's save branch.
                    controller.saveGame(sectionValue);
                    menu.setPending(1);
                }
                return;
            }

            // 读取进度
            case 9:
            {
                if (step == 2)
                {
                    final int sectionValue = menu.getSectionValue(9);
                    controller.loadGame(sectionValue);
                }
                return;
            }

            // 音乐设定
            case 10:
            {
                if (step == 2)
                {
                    // Rows 小, 大 and 静音 give volume levels 1, 2 and 0, played at level * 33.
                    final int volume = GameConfig.volume = (byte) ((menu.getSectionValue(10) + 1) % 3);
                    // Volume levels 1, 2 and 0 become 33, 66 and 0. At 0, MusicPlayer releases the
                    // player but keeps the track name, and play then only records the track; for
                    // example, row 1 gives level 2 and plays at 66.
                    MusicPlayer.setVolume(volume * 33);
                    MusicPlayer.play(MusicPlayer.getTrackName(), -1);
                    menu.setPending(1);
                }
                return;
            }

            // 使用对象
            case 11:
            {
                if (step == 2)
                {
                    // The last queued section tells where the target list was reached from: 4 for
                    // a skill, 7 for an inventory item.
                    final int source = menu.getQueueItem(menu.getQueueCount() - 1);
                    ItemDef itemDef = null;
                    Fighter user = null;
                    switch (source)
                    {
                        case 4:
                            itemDef = (ItemDef) menu.getChosen(source).value;
                            // A skill's user is the current character; an item has no user, so
                            // each target is passed as its own user below.
                            Interpreter.applyPassive(user = getCurrentCharacter(), itemDef);
                            break;
                        case 7:
                        {
                            final Slot saveSlot;
                            // The item is consumed before its effects are applied, and the item
                            // rows are rebuilt so the used-up count shows.
                            SaveArchive.useItem(saveSlot = (Slot) menu.getChosen(source).value);
                            itemDef = GameData.getItem(saveSlot.itemId);
                            fillCategoryItems();
                            break;
                        }
                        default:
                            break;
                    }

                    // fillTargets enables section 11 for items with flag 16; then the effect
                    // reaches every listed target, otherwise only the chosen one.
                    if (menu.isEnabled((byte) 11))
                    {
                        for (int n5 = 0; n5 < targetEntries.size(); ++n5)
                        {
                            final Fighter actor = (Fighter) ((TaggedValue) targetEntries.elementAt(n5)).value;
                            Interpreter.applyEffectSet((user == null) ? actor : user, actor, false, itemDef, true);
                            actor.refresh();
                        }
                    }
                    else
                    {
                        final Fighter target = (Fighter) menu.getChosen(11).value;
                        Interpreter.applyEffectSet((user == null) ? target : user, target, false, itemDef, true);
                        target.refresh();
                    }
                    // A positive hp field names an event to run after the effect, as for
                    // equipment.
                    if (itemDef.hp > 0)
                    {
                        GameController.setScreen(GameData.getEventTrigger(itemDef.hp), true);
                    }
                    menu.setPending(1);
                }
                return;
            }

            // 确认
            case 12:
            {
                if (step == 2 && menu.getSectionValue(12) == 0)
                {
                    // The section below the confirmation decides the action: 5 exits, 8 saves, 9
                    // loads; any other value returns without setting pending.
                    final int peekQueue = menu.peekQueue();
                    switch (peekQueue)
                    {
                        case 5:
                            controller.destroy();
                            return;
                        case 8:
                        {
                            final int saveIndex = menu.getSectionValue(8);
                            final byte result;
                            // Result 1 and 2 pick the two failure messages; any other value counts
                            // as saved. The slot labels are then rebuilt so the new save time
                            // shows.
                            if ((result = SaveArchive.saveSlot(saveIndex, (DataOutputStream) null)) == 1)
                            {
                                controller.showMessage(-1, SaveArchive.cannotSaveMessage);
                            }
                            else if (result == 2)
                            {
                                controller.showMessage(-1, SaveArchive.saveErrorMessage);
                            }
                            else
                            {
                                controller.showMessage(-1, SaveArchive.savedMessage);
                            }
                            fillSaveSlots(8);
                            break;
                        }
                        case 9:
                        {
                            final int loadIndex = menu.getSectionValue(9);
                            final byte result;
                            // Results 1 and 2 report failure; other results fall through to the
                            // final setPending.
                            if ((result = SaveArchive.loadSlot(loadIndex, (DataInputStream) null)) == 1)
                            {
                                controller.showMessage(-1, SaveArchive.invalidSaveMessage);
                                menu.setPending(1);
                                break;
                            }
                            if (result == 2)
                            {
                                controller.showMessage(-1, SaveArchive.loadErrorMessage);
                                menu.setPending(1);
                            }
                            break;
                        }
                        default:
                            return;
                    }
                    menu.setPending(1);
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Level 2 sets the dialog pending and returns true. Any other level instead polls section 1
     * for a character switch. It returns true when the switch happened so the caller can rebuild
     * its list.
     */
    private boolean handleCancel(final int level)
    {
        if (level == 2)
        {
            menu.setPending(1);
            return true;
        }

        final ListCursor section = menu.getSection(1);
        if ((section.handleDownKey() || section.handleUpKey()))
        {
            // Clears the key state so the same press does not act again this frame.
            KeyInput.reset();
            return true;
        }
        return false;
    }

    /**
     * Returns the value of the chosen row of section 1, which setActive filled with the Fighter of
     * each archive slot.
     */
    public final Fighter getCurrentCharacter()
    {
        final Object chosen;
        return (Fighter) (chosen = menu.getChosen(1).value);
    }

    // 比较当前装备与候选装备的属性，记录每项的升降
    private void updateChangeFlags(final Slot saveSlot)
    {
        // Every flag is cleared first, so a stat that stops differing goes back to 0.
        for (int i = 0; i < changeFlags.length; ++i)
        {
            changeFlags[i] = 0;
        }

        final Fighter currentCharacter = getCurrentCharacter();
        final int sectionValue = menu.getSectionValue(2);

        short[] equipBonus;
        short[] computeBonus = null;
        // With no candidate, computeBonus stays null and every candidate value below reads as 0.
        if (saveSlot == null)
        {
            equipBonus = currentCharacter.getEquipBonus(sectionValue);
        }
        else
        {
            equipBonus = currentCharacter.getEquipBonus(sectionValue);
            computeBonus = currentCharacter.computeBonus(saveSlot);
        }

        for (int j = 0; j < GameTables.statData.length; ++j)
        {
            final byte[] array = GameTables.statData[j];
            int n = 0;
            int n2 = 0;
            // Column 0 of a stat row is its kind: kinds 0 and 2 compare the single bonus at column
            // 1; kind 1 compares the average of columns 1 and 2; other kinds compare 0 with 0.
            switch (array[0])
            {
                case 0:
                case 2:
                {
                    if (equipBonus != null)
                    {
                        n = equipBonus[array[1]];
                    }
                    if (computeBonus != null)
                    {
                        n2 = computeBonus[array[1]];
                        break;
                    }
                    break;
                }
                case 1:
                {
                    if (equipBonus != null)
                    {
                        // Integer division: bonuses 10 and 13 give 11; a candidate with 12 and 12
                        // gives 12, so the flag becomes 1.
                        n = (equipBonus[array[1]] + equipBonus[array[2]]) / 2;
                    }
                    if (computeBonus != null)
                    {
                        n2 = (computeBonus[array[1]] + computeBonus[array[2]]) / 2;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            if (n2 != n)
            {
                changeFlags[j] = (byte) ((n2 - n > 0) ? 1 : -1);
            }
        }
    }

    /**
     * Builds section 11 from the party list of section 1; each party member is checked against the
     * item's flags, and the cursor is reset to the first target.
     */
    private void fillTargets(final ItemDef userItem)
    {
        targetEntries.removeAllElements();
        final Vector options = menu.getOptions(1);
        for (int i = 0; i < options.size(); ++i)
        {
            final Fighter unit = (Fighter) ((TaggedValue) options.elementAt(i)).value;
            // Flag 128 is needed for any target: with 32 it adds living members, with 64 dead
            // ones, and with both it adds everyone.
            if (userItem.hasFlag(128) && userItem.hasFlag(32) && !unit.isDead())
            {
                targetEntries.addElement(new TaggedValue(unit.name, unit, -1));
            }
            else if (userItem.hasFlag(128) && userItem.hasFlag(64) && unit.isDead())
            {
                targetEntries.addElement(new TaggedValue(unit.name, unit, -1));
            }
        }
        menu.setEnabled(11, userItem.hasFlag(16));
        menu.setSectionValue(11, 0);
    }

    private void fillCategoryItems()
    {
        // The category is the cursor of section 3 and indexes GameTables.categoryTypes.
        final int sectionValue = menu.getSectionValue(3);
        // Only items whose type matches the category are listed; usable ones are tagged 11 so
        // choosing them leads to target selection.
        listEntries.removeAllElements();
        final Vector items = SaveArchive.findItemsByType(GameTables.categoryTypes[sectionValue], 0);
        final int size = items.size();
        for (int i = 0; i < size; ++i)
        {
            final Slot saveSlot = (Slot) items.elementAt(i);
            final ItemDef itemDef;
            // Items with flag 1 and without flag 4 are usable here; equipment and other items are
            // listed but tagged -1.
            if ((itemDef = GameData.getItem(saveSlot.itemId)).hasFlag(1) && !itemDef.hasFlag(4))
            {
                listEntries.addElement(new TaggedValue(itemDef.name, saveSlot, 11));
            }
            else
            {
                listEntries.addElement(new TaggedValue(itemDef.name, saveSlot, -1));
            }
        }
        menu.refreshSection(7);
        menuWindow.showPopup(7, 0);
    }

    /**
     * Rebuilds the shared save-slot rows for section 8 or 9, one row per slot, each holding
     * getUsedSlots for that slot.
     */
    private void fillSaveSlots(final int saveSlot)
    {
        final Vector options;
        (options = menu.getOptions(8)).removeAllElements();
        final int[][] array = new int[GameTables.saveSlots][];
        final String[] array2 = new String[GameTables.saveSlots];
        for (int i = 0; i < GameTables.saveSlots; ++i)
        {
            array[i] = SaveArchive.getUsedSlots(i);
            array2[i] = SaveArchive.getTimeLabel(i);
            // When loading, a slot with play time 0 shows an empty label; when saving, every slot
            // shows its time label.
            if (SaveArchive.getPlayTime(i) == 0L && saveSlot == 9)
            {
                options.addElement(new TaggedValue("", SaveArchive.getUsedSlots(i), -1));
            }
            else
            {
                options.addElement(new TaggedValue(SaveArchive.getTimeLabel(i), SaveArchive.getUsedSlots(i), -1));
            }
        }
    }

    /**
     * Lists the current character's skills, one row per positive id in itemIds, so ids of 0 or
     * below are skipped.
     */
    private void fillEquipList()
    {
        final Fighter currentCharacter = getCurrentCharacter();
        listEntries.removeAllElements();
        final short[] itemIds = currentCharacter.itemIds;
        for (int i = 0; i < itemIds.length; ++i)
        {
            if (itemIds[i] > 0)
            {
                final ItemDef itemDef;
                // Skills with flag 1 are tagged 11 and can be used from case 4; the rest show but
                // do nothing when chosen.
                if ((itemDef = GameData.getItem(itemIds[i])).hasFlag(1))
                {
                    listEntries.addElement(new TaggedValue(itemDef.name, itemDef, 11));
                }
                else
                {
                    listEntries.addElement(new TaggedValue(itemDef.name, itemDef, -1));
                }
            }
        }
        menu.refreshSection(4);
        menuWindow.showPopup(4, 2);
    }

    /**
     * Lists every equip slot of the current character, empty ones included, so the cursor index
     * matches the slot number used in cases 2 and 6.
     */
    private void fillInventory()
    {
        listEntries.removeAllElements();
        final Slot[] array = getCurrentCharacter().equips;
        for (int i = 0; i < array.length; ++i)
        {
            // An empty slot gets a blank row with a null value but the same tag 6, so it can still
            // open the candidate list.
            if (array[i] == null)
            {
                listEntries.addElement(new TaggedValue("", null, 6));
            }
            else
            {
                listEntries.addElement(new TaggedValue(GameData.getItem(array[i].itemId).name, array[i], 6));
            }
        }
        menu.refreshSection(2);
        menuWindow.showPopup(2, 1);
    }
}
