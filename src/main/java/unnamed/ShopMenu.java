/*
 * Runs a shop screen in two modes: buying from a given list of item ids, or selling entries from
 * SaveArchive.items. setItems fills the item vector and picks tradeMode. setActive(true) then
 * builds a three-section Dialog, made of the item list, a Number entry and buttons, plus a
 * ShopPanel bound back to this menu. update runs per frame and reads the dialog's step code for
 * the current section: picking an item sets the allowed amount range, the Number section adjusts
 * amount with keys, and the button section performs the trade.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends BaseScreen {
    private Dialog list;
    private ShopPanel panel;
    private Vector items = new Vector();
    private int pricePercent;
    public byte tradeMode;
    private int maxCount;
    private int limit;
    public int amount;

    public final void paint(Graphics g) {
    }

    public ShopMenu(GameController c) {
        super(c);
    }

    /**
     * A null list switches to selling from the inventory (tradeMode 0). Otherwise the given item
     * ids form a buy list (tradeMode 1). pricePercent is the price percentage.
     */
    public final void setItems(int pricePercent, short[] items) {
        this.items.removeAllElements();
        this.pricePercent = pricePercent;
        if (items == null) {
            this.fillFromInventory();
            this.tradeMode = 0;
            return;
        }
        short[] itemList = items;
        for (int i = 0; i < itemList.length; ++i) {
            ItemDef type;
            short itemType = itemList[i];
            // Items whose rank is above 1 get tag 1 and the rest tag 2. rank also serves as the
            // cap on how many can be held, as used in update.
            TaggedValue entry = (type = GameData.getItem(itemType)).rank > 1 ? new TaggedValue(type.name, type, 1) : new TaggedValue(type.name, type, 2);
            this.items.addElement(entry);
        }
        this.tradeMode = 1;
    }

    private void fillFromInventory() {
        this.items.removeAllElements();
        // Sell mode wraps each Slot itself, so update can read its count, id and itemId later.
        Vector vector = SaveArchive.items;
        int n = vector.size();
        for (int i = 0; i < n; ++i) {
            Slot slot = (Slot)vector.elementAt(i);
            ItemDef type = GameData.getItem(slot.itemId);
            TaggedValue entry = new TaggedValue(type.name, slot, 1);
            this.items.addElement(entry);
        }
    }

    public final void setActive(boolean ac) {
        if (ac) {
            this.list = new Dialog(3, 3);
            if (this.tradeMode == 0) {
                ListCursor cursor = new ListCursor(this.items);
                this.list.setSection(0, cursor, true);
            } else if (this.tradeMode == 1) {
                ListCursor cursor = new ListCursor(this.items);
                this.list.setSection(0, cursor, true);
            }
            Vector vector = new Vector();
            TaggedValue numberEntry = new TaggedValue("Number", null, 2);
            vector.addElement(numberEntry);
            ListCursor numberCursor = new ListCursor(vector);
            this.list.setSection(1, numberCursor, true);
            this.list.setSection(2, Dialog.createButtonSet((byte)1), true);
            // The panel keeps a back reference to this menu, and its first label value sets the
            // page size of the item section.
            this.panel = (ShopPanel)UiResources.openWidget((byte)5, "shop", this.list);
            ShopPanel shopPanel = this.panel;
            shopPanel.shop = this;
            shopPanel.list.getSection(0).setPageSize(shopPanel.labels[0]);
            this.panel.setActive(true);
            this.panel.showItemInfo(this.tradeMode);
        } else {
            // Assumes setActive(true) ran earlier, since panel is dereferenced here.
            this.panel.setActive(false);
            this.panel = null;
            this.list = null;
            this.pricePercent = 0;
            this.items.removeAllElements();
            UiResources.closeWidget("shop", false);
        }
    }

    public final void update() {
        // list is null before setActive(true) and after setActive(false), so update does nothing
        // then.
        if (this.list == null || GameController.isBusy()) {
            return;
        }
        // The code returned by step is interpreted by the handler for the section index that
        // getCurrent returns.
        int n = this.list.step();
        section: switch (this.list.getCurrent()) {
            case 0: {
                TaggedValue chosen;
                switch (n) {
                    case 1: {
                        this.panel.showItemInfo(this.tradeMode);
                        break section;
                    }
                    case 2: {
                        chosen = this.list.getChosen(0);
                        // Each new pick restarts amount at 1 with a floor of 1. maxCount becomes
                        // the ceiling that the Number section clamps to.
                        this.amount = 1;
                        this.limit = 1;
                        switch (this.tradeMode) {
                            case 0: {
                                // When selling, the ceiling is the slot's current count.
                                this.maxCount = ((Slot)chosen.value).count;
                                break section;
                            }
                            case 1: {
                                int affordable;
                                ItemDef item = (ItemDef)chosen.value;
                                // The number of units affordable at pricePercent percent of cost.
                                // For example, money 500, cost 20 and pricePercent 100 give 25.
                                // cost and pricePercent must be nonzero.
                                if ((affordable = SaveArchive.money * 100 / (item.cost * this.pricePercent)) <= 0) {
                                    this.controller.showMessage(-1, "\u91d1\u94b1\u4e0d\u8db3");
                                    this.list.setPending(1);
                                    break section;
                                }
                                Slot slot;
                                // The ceiling is rank minus the amount already held, then lowered
                                // to the number affordable. For example, rank 9 with 4 held and 25
                                // affordable gives 5. With 9 held it gives 0, and the second
                                // message is shown with pending set to 1.
                                slot = SaveArchive.findItemOfType(item.id);
                                if (slot == null) {
                                    this.maxCount = item.rank;
                                } else {
                                    this.maxCount = item.rank - slot.count;
                                }
                                if (this.maxCount > affordable) {
                                    this.maxCount = affordable;
                                }
                                if (this.maxCount > 0) break section;
                                this.controller.showMessage(-1, "\u5df2\u662f\u6700\u5927\u6570\u91cf");
                                this.list.setPending(1);
                                break section;
                            }
                        }
                        break section;
                    }
                    case 3: {
                        this.controller.switchComponent(4, 0);
                    }
                }
                break;
            }
            case 2: {
                switch (n) {
                    case 2: {
                        int n2;
                        // The trade happens only when getSectionValue(1) is 0; either way, pending
                        // is then set to the queue count.
                        if ((n2 = this.list.getSectionValue(1)) == 0) {
                            if (this.tradeMode == 0) {
                                int price = 0;
                                Slot slot = (Slot)this.list.getChosen(0).value;
                                // Division happens before multiplying by amount. For example, cost
                                // 15 and sellPercent 50 give 7 per unit, so 3 units pay 21.
                                price += GameData.getItem(slot.itemId).cost * GameTables.sellPercent / 100 * this.amount;
                                // The inventory is rebuilt after the sale, so section 0 reflects
                                // the new counts.
                                SaveArchive.removeItemOfId(slot.id, this.amount);
                                SaveArchive.addMoney(price);
                                this.fillFromInventory();
                                this.list.refreshSection(0);
                                this.panel.showItemInfo(this.tradeMode);
                            } else {
                                ItemDef itemDef;
                                // Uses the same rounding as selling. For example, cost 20 at
                                // pricePercent 150 is 30 each, so 2 units cost 60.
                                int price = (itemDef = (ItemDef)this.list.getChosen(0).value).cost * this.pricePercent / 100 * this.amount;
                                // Money is reduced by passing a negative amount. Affordability was
                                // checked when the item was picked, which bounds amount through
                                // maxCount.
                                SaveArchive.addMoney(-price);
                                SaveArchive.addItems(itemDef.id, this.amount);
                            }
                        }
                        this.list.setPending(this.list.getQueueCount());
                        break section;
                    }
                    case 3: {
                        this.list.setPending(this.list.getQueueCount() - 1);
                    }
                }
                break;
            }
            case 1: {
                switch (n) {
                    case 2: {
                        break section;
                    }
                    case 3: {
                        this.panel.showItemInfo(this.tradeMode);
                        break section;
                    }
                }
                // Key 4 lowers amount by one and key 5 raises it by one, with KeyInput.reset
                // called after each change.
                if (KeyInput.isKeyDown(4)) {
                    --this.amount;
                    KeyInput.reset();
                } else if (KeyInput.isKeyDown(5)) {
                    ++this.amount;
                    KeyInput.reset();
                }
                // Keeps amount between limit and maxCount, so it cannot drop below 1 or exceed
                // what was allowed when the item was picked.
                this.amount = GameUtil.clamp(this.amount, this.limit, this.maxCount);
            }
        }
        return;
    }
}
