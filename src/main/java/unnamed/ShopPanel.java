/*
 * Renders the shop screen from a Dialog stack and the ShopMenu state. draw walks the dialog's
 * queue and paints the entry at index 0 and the one at the top, each by its value: 0 is the item
 * list with a scrolling window, 1 is the centered quantity panel and 2 is the sell or buy prompt.
 * onChanged must supply the Dialog before draw or showItemInfo runs. showItemInfo fills textPanel,
 * contains ticks it, and the item list draws it while it is not empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Widget {

	public ShopMenu shop;
	public Dialog list;
	/**
	 * Layout tables are loaded by name once per panel and read by position below; for example,
	 * labels[0] caps the visible rows.
	 */
	public short[] labels = UiResources.getNamedData("SGood");
	private short[] sizes = UiResources.getNamedData("SNumber");
	private short[] buttons = UiResources.getNamedData("MInstruction");
	private short[] bounds;
	private TextLayout textPanel = new TextLayout();


	public ShopPanel(String title) {
		super(title);
		// bounds is one scratch array passed to every draw script call; slot 0 starts at 6000, and
		// the quantity panel sets it back to that.
		this.bounds = new short[4];
		bounds[0] = 6000;
	}


	public final void draw(Graphics graphics,int xLeft,int yTop) {
		ScreenDrawer.runDrawScript(graphics, labels[1], 0, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, bounds);
		ScreenDrawer.runDrawScript(graphics, labels[1], 1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, bounds);
		ScreenDrawer.drawButtons(graphics,"确定","取消");
		int queueCount = this.list.getQueueCount();
		// With a queue count of 2, indices 0 and 2 are painted and 1 is skipped; with a count of
		// 0, index 0 is painted once.
		for(int index = 0; index <= queueCount; ++index) {
			// only the bottom and the topmost queue entries are drawn
			if((index == this.list.getQueueCount() || index == 0)) {
				switch(this.list.getQueueEntry(index)) {
				case 0:
					// item list
					ScreenDrawer.runDrawScript(graphics, this.labels[2], 0, this.labels[3], this.labels[4], this.labels[5], this.labels[6], this.bounds);
					ScreenDrawer.runDrawScript(graphics, this.labels[2], 1, this.labels[3], this.labels[4], this.labels[5], this.labels[6], this.bounds);
					ListCursor cursor = this.list.getSection(0);
					if(cursor.getCount() > 0) {
						int windowStart = cursor.windowStart;
						int windowEnd = cursor.windowEnd;
						int selected = cursor.selected;
						// Rows come from the cursor window, clamped to the item count and then to
						// labels[0]; window 3..9 with 4 items gives 4 rows.
						int rows = windowEnd - windowStart;
						if(rows > cursor.getCount()) {
							rows = cursor.getCount();
						}

						if(rows > this.labels[0]) {
							rows = this.labels[0];
						}

						ScreenDrawer.layoutFrame(this.labels[7], this.labels[8], this.labels[9], this.labels[10], this.labels[0], true);
						// The highlight row is relative to the window, and the scroll flag is set
						// only when there are more items than labels[0] rows.
						ScreenDrawer.drawFrameRows(graphics, this.labels[10], this.labels[0], selected - windowStart, cursor.getCount() > this.labels[0], rows);

						for(int row = 0; row < rows; ++row) {
							Object value = cursor.getItem(row + windowStart).value;
							// Section values are Slot when tradeMode is 0 and ItemDef when
							// tradeMode is 1; other types fail the cast.
							switch(this.shop.tradeMode) {
							case 0:
								Slot slot = (Slot)value;
								if(slot != null) {
									ScreenDrawer.drawItemRow(graphics, slot, row, selected == row + windowStart, true);
								}
								break;
							case 1:
								ItemDef itemDef = (ItemDef)value;
								if(itemDef != null) {
									ScreenDrawer.drawCardRow(graphics, itemDef, row, selected == row + windowStart, true);
								}
								break;
							}
						}
					}

					ScreenDrawer.drawTwoLineText(graphics, "拥有:", 0, 2, this.labels[3] + 10, this.labels[4] + this.labels[6] - 20 - DeviceConfig.fontHeight / 2, this.labels[5], ScreenDrawer.textColor(0), 0);
					ScreenDrawer.drawVerticalItems(graphics, SaveArchive.money, ScreenDrawer.numberFrame((byte)0), ScreenDrawer.iconFrame((byte)5), true, this.labels[7] + this.labels[9] - 10, this.labels[8] + this.labels[10] - 20);
					ScreenDrawer.runDrawScript(graphics, this.buttons[0], 0, this.buttons[1], this.buttons[2], this.buttons[3], this.buttons[4], this.bounds);
					ScreenDrawer.runDrawScript(graphics, this.buttons[0], 1, this.buttons[1], this.buttons[2], this.buttons[3], this.buttons[4], this.bounds);
					// The description text exists only after showItemInfo has found a chosen node.
					if(!this.textPanel.isEmpty()) {
						this.textPanel.draw(graphics);
					}
					continue;
				case 1:
					// quantity selection
					this.bounds[0] = 6000;
					short panelWidth = this.sizes[1];
					short panelHeight = this.sizes[2];
					// Centers the panel; for example, a view width of 240 and a panel width of 160
					// give x 40.
					int panelX = (DeviceConfig.viewWidth - panelWidth) / 2;
					int panelY = (DeviceConfig.viewHeight - panelHeight) / 2;
					int color = ScreenDrawer.textColor(0);
					ScreenDrawer.drawFramedRect(graphics, panelX, panelY, panelWidth, panelHeight, 0, -1, false);
					// tradeMode 1 takes the title string from sizes[7], and any other mode takes
					// it from sizes[8].
					ScreenDrawer.drawTwoLineText(graphics, this.shop.tradeMode == 1 ? UiResources.getString(this.sizes[7]) : UiResources.getString(this.sizes[8]), 0, 2, this.sizes[3] + panelX, this.sizes[4] + panelY, panelWidth - this.sizes[3] - this.sizes[5], color, 0);
					int numberX = panelX + (panelWidth - this.sizes[10]) / 2;
					int numberY = panelY + this.sizes[11];
					// bounds[2] is zeroed before the number script, which draws shop.amount with
					// the cursor underneath.
					this.bounds[2] = 0;
					ScreenDrawer.runDrawScript(graphics, this.sizes[9], 0, numberX, numberY, this.sizes[10], 0, this.bounds);
					ScreenDrawer.drawCursor(graphics, numberX, numberY + 10, this.sizes[10], 0, 3);
					ScreenDrawer.runBoolScript(graphics, this.sizes[9], ScreenDrawer.numberFrame((byte)0), this.shop.amount, false, numberX, numberY, this.sizes[10], 0, 8, this.bounds);
					continue;
				case 2:
					// confirmation
					switch(this.shop.tradeMode) {
					case 0:
						// The prompt depends on tradeMode: 0 asks to sell, 1 asks to buy.
						ScreenDrawer.drawOkDialog(graphics, "是否卖掉？", ScreenDrawer.textColor(0));
						break;
					case 1:
						ScreenDrawer.drawOkDialog(graphics, "是否购买？", ScreenDrawer.textColor(0));
						break;
					}
				}
			}
		}

	}
	
	/**
	 * Advances the description panel on each call while it has text, and always returns false.
	 */
	public final boolean contains(int xLeft,int yTop) {
		if(!this.textPanel.isEmpty()) {
			this.textPanel.tick();
		}

		return false;
	}

	public final void showItemInfo(byte type) {
		TaggedValue node = this.list.getChosen(0);
		// Clearing first means a missing chosen node, or a null value, leaves the panel empty, so
		// draw skips it.
		this.textPanel.clearText();
		if(node != null && node.value != null) {
			Object value = node.value;
			StringBuffer text = new StringBuffer();
			// Type 0 shows a quantity line plus the item description; any other type treats the
			// value as an ItemDef.
			switch(type) {
			case 0:
				Slot slot = (Slot)value;
				text.append(GameData.getItem(slot.itemId).description);
				String[] lines = new String[2];
				lines[0] = new StringBuffer("数量:").append(slot.count).toString();
				lines[1] = text.toString();
				// The text width is buttons[3] less buttons[5] on each side, and x is offset by
				// buttons[5]; for example, 200 and 8 give a width of 184.
				this.textPanel.setTexts(lines, this.buttons[3] - 2 * this.buttons[5]);
				this.textPanel.setup(this.buttons[1] + this.buttons[5], this.buttons[2] + this.buttons[6], 3, this.buttons[7], GameTables.rowHeight, (byte)0, DeviceConfig.framesPerSecond, false, true);
				this.textPanel.spacing = ScreenDrawer.textColor(0);
				return;
			default:
				text.append(((ItemDef)value).description);
				this.textPanel.setText(text.toString(), this.buttons[3] - 2 * this.buttons[5]);
				this.textPanel.setup(this.buttons[1] + this.buttons[5], this.buttons[2] + this.buttons[6], 3, this.buttons[7], GameTables.rowHeight, (byte)0, DeviceConfig.framesPerSecond, false, true);
				this.textPanel.spacing = ScreenDrawer.textColor(0);
			}

		}
	}

	public final void onChanged(Object value) {
		// Any value that is not a Dialog throws ClassCastException here.
		this.list = (Dialog)value;
	}
}
