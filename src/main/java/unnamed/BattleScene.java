/*
 * Runs one turn-based battle as a state machine that update() advances once per frame, while the
 * controller, the script stack and the battle view are not busy. setActive(true) builds the
 * four-section command menu, opens the battle view, registers every unit and starts the music or
 * intro script; setActive(false) tears it all down through reset(). States 0 to 10 run in order:
 * start script, round scores, choosing the next actor, buff ticks, death and skip checks, command
 * input or automatic action, resolving the targets in targetSelection, recount and end check,
 * result messages, rewards, and the final component switch. activeIndex, selectedMode,
 * selectedSkill and targetSelection carry the chosen action from input to resolution. units, the
 * counts and the scripts must be set before activation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//.. 战斗处理的控制器类
public final class BattleScene extends BaseScreen {
	// .. 显示缓存
	private Vector optionList;
	/**
	 * Refilled by buildTargetMenu with one TaggedValue per eligible unit, each wrapping an
	 * EntryRef that holds the unit's index in units; section 3 of the command menu reads it.
	 */
	private Vector targetList;
	// .. 战斗信息显示
	private BattleScreen battleView;
	// .. 命令选单
	private Dialog commandMenu;
	// .. 每个玩家单位在各菜单段记住的选项
	private int[][] unitSkillSlots;
	// .. 战斗单位
	public Fighter[] units;
	/**
	 * Indexed like units and recomputed at the start of every round; a unit's score is zeroed when
	 * it is picked, so each unit acts at most once per round.
	 */
	public int[] unitScores;
	/**
	 * One row per player unit, filled in state 1 from listUnitTypes, lowered by one per new round,
	 * and set to skill.rank + 1 when a skill is used.
	 */
	public byte[][] unitCooldowns;
	/**
	 * Living, unfled units per side; rebuilt in state 7, lowered by removeUnit, and used by
	 * selectTargets as the range for random picks.
	 */
	public int playerCount;
	public int enemyCount;
	private byte roundCount;
	/**
	 * Index into units of the unit acting this turn; it also selects the row in unitSkillSlots and
	 * unitCooldowns.
	 */
	public byte activeIndex;
	public int battleLevel;
	/**
	 * Current step of update(), 0 to 10.
	 */
	private byte state;
	/**
	 * resultFlag and resultArg are passed to switchComponent in state 10; their defaults are 4 and
	 * 0.
	 */
	private byte resultFlag;
	private byte resultArg;
	/**
	 * 0 is manual input, 1 auto attack, 2 flee; key 8 toggles 1 and key 9 toggles 2.
	 */
	public byte fleeMode;
	/**
	 * 0 defeat, 1 victory, 2 flight, as passed to endBattle.
	 */
	private byte battleResult;
	// .. 战场设置
	public boolean canFlee;
	/**
	 * Decides in endBattle whether a defeat runs endScript or leaves with flag 0.
	 */
	public boolean bossBattle;
	/**
	 * Unit indices the current action hits; filled by selectTargets or the target menu, and
	 * emptied in state 6.
	 */
	private IntStack targetSelection;
	/**
	 * Item id of the skill or item being used; 0 for a plain attack. selectedMode is 0 for attack,
	 * 1 for skill, 2 for item.
	 */
	private int selectedSkill;
	private int selectedMode;
	// .. 下一帧动画及脚本
	public ScriptRunner introScript;
	public ScriptRunner startScript;
	/**
	 * Pushed by endBattle on victory or on a defeat outside a boss battle.
	 */
	public ScriptRunner endScript;
	// .. 奖励
	private int expGain;
	private int goldGain;
	/**
	 * Pairs of item id and count; sized two slots per dropped item, so when duplicates merge the
	 * unused tail stays at id 0.
	 */
	private int[] dropItems;
	/**
	 * Track that was playing before the battle; reset() plays it again.
	 */
	private String returnScreen;

	public BattleScene(GameController controller) {
		super(controller);
		scriptStack = new ScriptStack();
		// Default result: return with flag 4 and argument 0 unless endBattle changes it.
		resultFlag = 4;
		resultArg = 0;
	}

	/**
	 * The scene draws nothing itself.
	 */
	public final void paint(Graphics g) {
	}

	// .. 组件状态
	public final void setActive(boolean active) {
		// .. 记录原音乐, 切换战斗音乐
		if (active) {
			// Remember the current track before stopping it, so reset can resume it.
			this.returnScreen = MusicPlayer.getTrackName();
			MusicPlayer.stop();
			// .. 初始化战斗信息显示
			this.state = 0;
			// Capacity equals the unit count, which fits an all-target selection because each
			// index is pushed at most once.
			this.targetSelection = new IntStack(this.units.length);
			// Four remembered cursor positions per player unit, one per menu section, read with
			// activeIndex.
			this.unitSkillSlots = new int[this.playerCount][4];
			GameController.setProgress(10);

			// .. 准备菜单
			this.commandMenu = new Dialog(4, 3);
			// .. 准备最上层选项菜单

			ListCursor mainMenu = Dialog.createSection(new String[] {
					"攻击", "技能", "物品", "逃跑" }, null, new int[] { 3, 1, 2, -2 });
			// By the section numbers used in state 5, attack leads to section 3, skill to 1, item
			// to 2, and flee to none.
			mainMenu.setPageSize(4);
			this.commandMenu.setSection(0, mainMenu, true);
			// .. 准备菜单值项
			this.optionList = new Vector(4);
			// .. 准备下部菜单
			ListCursor skillMenu = new ListCursor(this.optionList);
			ListCursor itemMenu = new ListCursor(this.optionList);
			// Sections 1 and 2 share optionList. State 5 fills it with skills before opening
			// section 1 and with inventory items before section 2, so only the section last
			// refilled shows current content.
			this.commandMenu.setSection(2, skillMenu, true);
			this.commandMenu.setSection(1, itemMenu, true);
			this.targetList = new Vector(3);
			ListCursor targetMenu = new ListCursor(this.targetList);
			targetMenu.setPageSize(3);
			this.commandMenu.setSection(3, targetMenu, true);

			// .. 准备战场
			this.battleView = (BattleScreen) UiResources.openWidget(
					(byte) 2, "battle", this.commandMenu);
			// Later states wait while battleView.isBusy(), so view animations pace the battle.
			this.battleView.setActive(true);
			this.battleView.setTurnState(this);
			this.battleView.initMainMenu(this.battleLevel);
			this.battleView.setFormation(this.playerCount, this.enemyCount);
			GameController.setProgress(30);
			// Progress step per unit over the range 30 to 100; with 7 units, 70 / 7 = 10 gives 30,
			// 40, … 90, then 100.
			int u = 70 / this.units.length;
			// .. 准备玩家单位及怪物单位
			for (int i = 0; i < this.units.length; i++) {
				// The buff table is rebuilt each battle as GameTables.buffRows rows of 5 shorts.
				this.units[i].buffs = new short[GameTables.buffRows][5];
				// Clear any action state left over from an earlier battle.
				this.units[i].actionState = 0;
				this.battleView.addUnit(this.units[i]);
				if (this.units[i].enemy)
					this.battleView.addMessage(this.units[i].name + " 出现了");
				GameController.setProgress(30 + u * i);
			}
			GameController.setProgress(100);

			this.battleView.addMessage("进入战斗");
			this.battleView.initBattle();
			// An intro script gets its own music. Otherwise a battle that cannot be fled plays the
			// boss track.
			if (this.introScript != null) {
				MusicPlayer.play(GameTables.introMusic, -1);
				this.scriptStack.push(this.introScript, true);
			} else
				MusicPlayer.play(this.canFlee ? GameTables.battleMusic
						: GameTables.bossMusic, -1);
		} else {
			this.reset();
		}
	}

	/**
	 * Undoes setActive(true). It releases the view, drops all per-battle data, restores result
	 * flag 4, empties the script stack and resumes the remembered track or releases the player.
	 */
	private void reset() {
		this.battleView.releaseBattle();
		this.battleView = null;
		UiResources.closeWidget("battle", false);
		// .. 对象清空
		this.targetSelection = null;
		this.unitSkillSlots = null;
		this.commandMenu = null;
		this.battleLevel = 0;
		// .. 单位对象清空
		this.units = null;
		this.unitScores = null;
		this.unitCooldowns = null;
		this.activeIndex = 0;
		this.roundCount = 0;
		this.enemyCount = 0;
		this.playerCount = 0;
		// .. 状态变量清空
		this.state = 0;
		this.resultArg = 0;
		this.resultFlag = 4;
		this.fleeMode = 0;
		this.selectedMode = 0;
		this.selectedSkill = 0;
		this.battleResult = 0;
		this.bossBattle = false;
		this.canFlee = false;
		// .. 脚本清空
		this.endScript = null;
		this.startScript = null;
		this.introScript = null;
		// .. 清空别的栈对象
		while (!this.scriptStack.isEmpty()) {
			this.scriptStack.pop();
		}
		if (this.returnScreen != null)
			MusicPlayer.play(this.returnScreen, -1);
		else
			MusicPlayer.release();
	}

	// .. 状态管理
	public final void update() {
		// Nothing advances while a pushed script or the controller is busy; this is how intro,
		// start and end scripts run to completion before the battle goes on.
		if (GameController.isBusy() || this.scriptStack.isBusy()) {
			return;
		}
		byte oldMode = this.fleeMode;
		// Pressing a mode key again returns to 0. Key 9 while in auto mode also gives 0, because
		// fleeMode is not 0; KeyInput.reset keeps one press from counting twice.
		if (KeyInput.isKeyDown(8)) {
			this.fleeMode = (byte) (this.fleeMode == 0 ? 1 : 0);
			KeyInput.reset();
		} else if (KeyInput.isKeyDown(9)) {
			this.fleeMode = (byte) (this.fleeMode == 0 ? 2 : 0);
			if (!this.canFlee && this.fleeMode == 2) {
				this.controller.showMessage(-1, "无法逃跑");
				this.fleeMode = 0;
			}
			KeyInput.reset();
		}
		// Only on a change: hide the info panel when entering an automatic mode and update the
		// auto-action indicator.
		if (this.fleeMode != oldMode) {
			if (this.fleeMode > 0)
				this.battleView.setInfoVisible(false);
			this.battleView.showAutoAction(this.fleeMode);
		}
		// Mode keys are still read while the view animates; turn logic waits.
		if (this.battleView.isBusy())
			return;
		switch (this.state) {
//.. 开始战斗
			case 0: {
				// When setActive already pushed introScript, the script stack is not empty and the
				// start script is not pushed; the state moves on either way.
				if (this.scriptStack.isEmpty()) {
					this.state = 1;
					this.scriptStack.push(this.startScript, true);
				}
				this.state = 1;
				break;
			}
//.. 计算所有单位的运行值
			case 1: {
				// count walks the cooldown rows, one per player unit.
				int count = 0;
				// .. 计算各个人物的回合值
				for (int i = 0; i < this.units.length; i++) {
					Fighter u = this.units[i];
					this.unitScores[i] = Interpreter.evaluateScore(u);
					// Cooldown rows are handed out in the order of party units but read
					// through activeIndex, so player units have to sit at the front of units.
					if (!u.enemy)
						this.unitCooldowns[count++] = Interpreter
								.listUnitTypes(u);
				}
				this.state = 2;
				break;
			}
//.. 找到值最大的单位, 直到出现一个就绪者, 本回合结束 
			case 2: {
				boolean ready = false;
				int max = 0;
				// A dead or removed unit 0 keeps no score, so it is neither picked nor compared.
				if (this.units[max].isDead() || this.units[max].fled)
					this.unitScores[max] = 0;
				if (this.unitScores[max] > 0)
					ready = true;
				// Runs at most twice. If no living unit has a positive score, a new round starts:
				// scores are recomputed (0 for dead or fled), cooldowns drop by one, roundCount
				// grows, and the scan repeats with ready already true, so it then breaks.
				for (;;) {
					// Picks the living, unfled unit with the highest score; on a tie the lower
					// index wins.
					for (int i = 1; i < this.units.length; i++) {
						if (this.unitScores[i] <= this.unitScores[max]
								|| this.units[i].isDead()
								|| this.units[i].fled)
							continue;
						max = i;
						ready = true;
					}
					if (ready) {
						break;
					} else {
						// .. 下一回合, 开始计算值
						int count = 0;
						for (int i = 0; i < this.units.length; i++) {
							Fighter u = this.units[i];
							this.unitScores[i] = u.isDead() || u.fled ? 0 : Interpreter.evaluateScore(u);
							if (!u.enemy) {
								for (int j = 0; j < this.unitCooldowns[count].length; j++) {
									// Count down without going below zero, e.g. 3 becomes 2 and 0
									// stays 0.
									this.unitCooldowns[count][j] = (byte) (this.unitCooldowns[count][j] > 0 ? this.unitCooldowns[count][j] - 1
											: 0);
								}
								count++;
							}
						}
						ready = true;
						max = 0;
						this.roundCount++;
					}
				}
				if (ready) {
					if (max >= 0) {
						// Zero the winner's score so it is not picked again this round.
						this.unitScores[max] = 0;
						this.activeIndex = (byte) max;
						this.state = 3;
						break;
					}
				}
				break;
			}
//.. 结算回合之间状态	
			case 3: {
				// For each buff row, b[3] counts remaining turns, b[1] is passed as the effect
				// byte and b[4] goes through signedCost. Rows with b[3] <= 0 are skipped. A row
				// with b[3] == 1 queues its effect, drops to 0 and is handed to tickBuff.
				Fighter u = this.units[this.activeIndex];
				for (int i = 0; i < u.buffs.length; i++) {
					short[] b = u.buffs[i];
					int r = Interpreter.signedCost(u, b[4]);
					if (b[3] > 0) {
						switch (b[0]) {
							case 1:
								u.queueEffect(r, (byte) b[1], 0, false);
								break;
							case 2:
								u.queueEffect(r, (byte) b[1], 0, false);
								break;
						}
						b[3]--;
						if (b[3] == 0)
							u.tickBuff(i);
					}
				}
				this.battleView.deselectUnit(this.activeIndex);
				this.state = 4;
				break;
			}
//.. 结算buff变化, 准备处理单位命令
			case 4: {
				Fighter u = this.units[this.activeIndex];
				// .. 结算各个单位
				u.refresh();
				u.effects.removeAllElements();
				this.battleView.refreshUnit(this.activeIndex);
				// .. 检测死亡
				if (u.isDead()) {
					// removeUnit only lowers the counts; state 7 recounts from scratch anyway.
					this.removeUnit(u);
					this.state = 7;
					break;
				}
				// .. 处于状态2时跳过本回合
				if (u.hasState(2)) {
					this.state = 7;
					break;
				}
				// .. 玩家单位且非自动行动时, 显示命令菜单
				if (!u.enemy && !u.hasState(4)
						&& this.fleeMode <= 0) {
					this.battleView.setInfoVisible(true);
					this.commandMenu.reset();
					this.commandMenu.setSectionValue(0,
							this.unitSkillSlots[this.activeIndex][0]);
					this.battleView.showTargetInfo(0);
				}
				this.state = 5;
				break;
			}
//./处理命令		
			case 5: {
				Fighter u = this.units[this.activeIndex];
				// .. 随机攻击目标
				if (u.hasState(4)) {
					this.selectedSkill = 0;
					this.selectedMode = 0;
					this.selectTargets(false, false, false, false);
					this.state = 6;
				}
				// .. 敌方单位自动行动
				else if (u.enemy) {
					// Every enemy action is chosen in tryFlee, which may also make the enemy flee.
					this.tryFlee();
				} else if (this.fleeMode > 0) {
					if (this.fleeMode == 1) {
						this.selectedSkill = 0;
						this.selectedMode = 0;
						// Auto mode attacks one random living enemy unit.
						this.selectTargets(true, false, false, true);
						this.state = 6;
					} else {
						// 检测逃跑失败
						if (!Interpreter.isReady(this.units[this.activeIndex])) {
							this.battleView.showMessage("逃跑失败", false, true);
							this.state = 7;
							return;
						} else {
							this.endBattle((byte) 2);
						}
					}
				} else {
					// .. 显示菜单, 等待命令输入
					int status = this.commandMenu.step();
					int idx = this.commandMenu.getCurrent();
					int slot = this.commandMenu.getSectionValue(idx);
					// .. 菜单效果
					switch (idx) {
						case 0: {
							// .. 在主菜单中选择
							if (status == 2) {
								switch (slot) {
									// .. 攻击
									case 0:
										// .. 选择单位
										this.buildTargetMenu(true, false, false);
										this.selectedMode = 0;
										break;
									// .. 技能
									case 1:
										this.optionList
												.removeAllElements();
										Fighter unit = this.units[this.activeIndex];
										// A unit in state 3 gets an empty skill list.
										if (!unit
												.hasState(3)) {
											// .. 更新显示的item列表
											short[] skills = unit.itemIds;
											for (int i = 0; i < skills.length; i++) {
												// Non-positive ids are empty slots. Only items with
												// flag 2 are listed, and the TaggedValue index 3
												// names the target section for the bookkeeping at
												// the end of this state.
												if (skills[i] <= 0)
													continue;
												ItemDef item = GameData
														.getItem(skills[i]);
												if (!item
														.hasFlag(2))
													continue;
												TaggedValue value = new TaggedValue(
														item.name, item, 3);
												this.optionList
														.addElement(value);
											}
											this.commandMenu
													.refreshSection(1);
											if (this.optionList.size() > 0)
												this.battleView
														.showTargetInfo(1);
										}
										this.selectedMode = 1;
										break;
									// .. 物品
									case 2:
										this.optionList
												.removeAllElements();
										// Entries keep the inventory Slot, so its id is available
										// for removeItemOfId when the item is used.
										Vector itemList = SaveArchive.items;
										for (int i = 0; i < itemList.size(); i++) {
											Slot entry = (Slot) itemList
													.elementAt(i);
											ItemDef item = GameData
													.getItem(entry.itemId);
											if (!item.hasFlag(2))
												continue;
											TaggedValue value = new TaggedValue(
													item.name, entry, 3);
											this.optionList.addElement(value);
										}
										this.commandMenu
												.refreshSection(2);
										if (this.optionList.size() > 0)
											this.battleView
													.showTargetInfo(2);
										this.selectedMode = 2;
										break;
									// .. 逃跑
									case 3:
										// .. 可以逃跑
										if (this.canFlee) {
											this.battleView
													.setInfoVisible(false);
											// .. 检测逃跑失败
											if (!Interpreter
													.isReady(this.units[this.activeIndex])) {
												this.battleView.showMessage(
														"逃跑失败", false, true);
												this.state = 7;
											} else {
												this
														.endBattle((byte) 2);
											}
										} else {
											this.controller.showMessage(-1, "无法逃跑");
										}
										break;
								}
							} else if (status == 1) {
								// .. 重新显示主菜单的说明
								this.battleView.showTargetInfo(0);
							}
							break;
						}
						case 1:
						case 2:
							if (status == 3) {
								// .. 显示主菜单的说明
								this.battleView
										.showTargetInfo(0);
							} else if (status == 1) {
								/** 选择了列表项, 显示其说明 */
								this.battleView.showTargetInfo(idx);
							}
							// .. 选择了实际列表项
							else if (status == 2) {
								Fighter unit = this.units[this.activeIndex];
								TaggedValue owner = this.commandMenu
										.getChosen(idx);
								// .. 处理道具
								if (idx == 2) {
									Slot itemRef = (Slot) owner.value;
									ItemDef item = GameData
											.getItem(itemRef.itemId);
									boolean canDo = Interpreter.canApply(unit,
											item);
									if (canDo) {
										boolean t = item
												.hasFlag(256);
										boolean fh = item
												.hasFlag(64);
										boolean f = item
												.hasFlag(16);
										this.buildTargetMenu(t, fh, f);
										// .. 没有可选目标
										if (this.targetList.size() < 1) {
											// .. 返回命令菜单
											this.commandMenu
													.setPending(1);
										}
									} else {
										// .. 返回命令菜单
										this.commandMenu
												.setPending(1);
										this.controller.showMessage(-1, "无法使用");
									}
								} else {
									ItemDef skill = (ItemDef) owner.value;
									// The cooldown column is the cursor position in the filtered
									// skill list, not the skill's index in itemIds.
									int skillSlot = this.commandMenu
											.getSectionValue(idx);
									boolean canDo = Interpreter.canApply(unit,
											skill);
									if (canDo) {
										// A skill is blocked while its cooldown is above zero.
										if (this.unitCooldowns[this.activeIndex][skillSlot] > 0) {
											// .. 冷却时间未到
											// .. 返回命令菜单
											this.commandMenu
													.setPending(1);
											this.controller.showMessage(-1,
													"冷却时间未到");
											break;
										}
										boolean s = skill
												.hasFlag(256);
										boolean f = skill
												.hasFlag(64);
										boolean isEnemy = skill
												.hasFlag(16);
										this.buildTargetMenu(s, f, isEnemy);
										// .. 没有可选目标
										if (this.targetList.size() < 1) {
											// .. 返回命令菜单
											this.commandMenu
													.setPending(1);
										}
									} else {
										// .. 返回命令菜单
										this.commandMenu
												.setPending(1);
										this.controller.showMessage(-1, "MP不足");
									}
								}
							}
							break;
						// .. 攻击对象
						case 3:
							this.commandMenu.getQueueItem(1);
							// .. 取消选择
							if (status == 3) {
								// .. 攻击
								if (this.selectedMode == 0) {
									this.battleView.showTargetInfo(-1);
								}
								// .. 技能
								else if (this.selectedMode == 1) {
									// .. 返回命令菜单
									this.battleView.showTargetInfo(1);
								}
								// .. 物品
								else {
									// .. 返回命令菜单
									this.battleView.showTargetInfo(2);
								}
							} else if (status == 1) {
								this.battleView.showTargetInfo(3);
							} else if (status == 2) {
								// Set before the branches so the action resolves on the next
								// update.
								this.state = 6;
								// .. 攻击目标
								if (this.selectedMode == 0) {
									this.selectedSkill = 0;
									TaggedValue owner = this.commandMenu
											.getChosen(3);
									EntryRef target = (EntryRef) owner.value;
									this.targetSelection.push(target.value);
								}
								// .. 技能目标
								else if (this.selectedMode == 1) {
									// .. 使用技能
									ItemDef skill = (ItemDef) this.commandMenu
											.getChosen(1).value;
									this.selectedSkill = skill.id;
									// .. 如果目标未定则选择目标
									if (this.commandMenu
											.isEnabled((byte) 3)) {
										boolean s = skill
												.hasFlag(256);
										boolean m = skill
												.hasFlag(64);
										this.selectTargets(s, m, true, true);
									} else {
										// .. 单个目标
										TaggedValue owner = this.commandMenu
												.getChosen(3);
										EntryRef target = (EntryRef) owner.value;
										this.targetSelection.push(target.value);
									}
									int idx2 = this.commandMenu
											.getSectionValue(1);
									// Cooldown is rank + 1 rounds; rank 1 gives 2, which the next
									// two round starts lower to 0, making the skill usable again.
									this.unitCooldowns[this.activeIndex][idx2] = (byte) (skill.rank + 1);
								}
								// .. 选择了物品
								else {
									Slot itemData = (Slot) this.commandMenu
											.getChosen(2).value;
									ItemDef item = GameData
											.getItem(itemData.itemId);
									// .. 移除道具
									SaveArchive
											.removeItemOfId(itemData.id, 1);
									this.selectedSkill = item.id;
									if (this.commandMenu
											.isEnabled((byte) 3)) {
										boolean s = item
												.hasFlag(256);
										boolean m = item
												.hasFlag(64);
										this.selectTargets(s, m, true, true);
									} else {
										TaggedValue owner = this.commandMenu
												.getChosen(3);
										EntryRef target = (EntryRef) owner.value;
										this.targetSelection.push(target.value);
									}
								}
								this.commandMenu.reset();
								this.battleView.showTargetInfo(-1);
								this.battleView.setInfoVisible(false);
							}
							break;
					}
					// Remembers cursor positions per unit. On confirm, a changed choice is stored
					// and the next section's cursor resets to 0, while an unchanged one restores
					// that section's remembered cursor. On cancel, the position is stored. Entries
					// with a negative index skip this.
					if (status != 0) {
						TaggedValue selected = this.commandMenu
								.getChosen(idx);
						int value = this.commandMenu.getSectionValue(idx);
						// .. 记住本段的选项, 并设置下一段的初始选项
						if (status == 2) {
							int section = selected.index;
							if (section >= 0) {
								if (this.unitSkillSlots[this.activeIndex][idx] != value) {
									this.unitSkillSlots[this.activeIndex][idx] = value;
									this.commandMenu.setSectionValue(section,
											0);
								} else {
									this.commandMenu
											.setSectionValue(
													section,
													this.unitSkillSlots[this.activeIndex][section]);
								}
							}
						} else if (status == 3) {
							this.unitSkillSlots[this.activeIndex][idx] = value;
						}
					}
				}
				break;
			}
//.. 计算攻击效果, 攻击目标单位及相关状态
			case 6: {
				// If no target was found, the action is skipped and the turn ends.
				if (this.targetSelection.top > 0) {

					ItemDef skill = null;
					Fighter selfUnit = this.units[this.activeIndex];
					switch (this.selectedMode) {
						// .. 追加武器一击
						case 0:
							// A plain attack takes its selector data from the equipped weapon when
							// there is one; otherwise the class row of GameTables.classTargets is
							// used below.
							if (selfUnit.equips[0] != null) {
								int id = selfUnit.equips[0].itemId;
								skill = GameData.getItem(id);
							}
							// The attacker moves toward the first pushed target; skills and items
							// pass -1.
							this.battleView.moveUnit(this.activeIndex,
									this.targetSelection.get(0));
							break;
						// .. 使用一个技能, 播放其命令说明
						case 1:
						case 2:
							this.battleView.moveUnit(this.activeIndex, -1);
							skill = GameData.getItem(this.selectedSkill);
							Interpreter.applyPassive(selfUnit, skill);
							this.battleView.showMessage(skill.name, false, false);
							break;
					}
					boolean passFriendly = false;
					// Targets are handled in reverse push order.
					while (this.targetSelection.top > 0) {
						int u = this.targetSelection.pop();
						Fighter targetUnit = this.units[u];
						targetUnit.effects.removeAllElements();
						boolean friendly, friend;
						// friendly takes isHostile's result. Units where it is false are only
						// marked with state 4; passFriendly records whether any target was
						// compatible.
						if (friendly = Interpreter.isHostile(
								this.selectedMode, selfUnit, targetUnit)) {
							friend = Interpreter.isCompatible(
									this.selectedMode, selfUnit, targetUnit);
							if (friend)
								passFriendly = true;
							switch (this.selectedMode) {
								case 0:
									/** 武器一击 */
									Interpreter.runPhase(selfUnit, targetUnit,
											friend, false);
									break;
								// .. 执行技能效果
								case 1:
									/** 使用技能 */
									Interpreter.applyEffectSet(selfUnit,
											targetUnit, friend, skill, false);
									break;
								case 2:
									/** 使用道具 */
									Interpreter.applyEffectSet(selfUnit,
											targetUnit, friend, skill, false);
									break;
							}
							// Mark the target with state 3 for plain attacks and for targets on
							// the opposite side.
							if (this.selectedMode == 0
									|| targetUnit.enemy != this.units[this.activeIndex].enemy) {
								this.battleView.setUnitState(u, (byte) 3);
							}
						} else {
							this.battleView.setUnitState(u, (byte) 4);
						}

						this.battleView.setUnitSelected(u, friendly);
					}

					// .. 显示攻击范围
					if (skill != null) {
						// The selector range is 0 unless some target was compatible; without a
						// skill, the class row gives speed and range.
						this.battleView.showTargetSelector(skill.speed,
								passFriendly ? (short) skill.range : (short) 0);
					} else {
						byte type = this.units[this.activeIndex].classType;
						short speed = GameTables.classTargets[type][0];
						this.battleView.showTargetSelector(speed,
								passFriendly ? GameTables.classTargets[type][1] : (short) 0);
					}
					if (this.selectedMode == 0)
						this.battleView.setUnitState(this.activeIndex,
								(byte) 1);
					else
						this.battleView.setUnitState(this.activeIndex,
								(byte) 2);
				}
				// Every path of state 6 ends the turn.
				this.state = 7;
				break;
			}
//.. 总处理, 检测本单位状态, 取下一个单位
			case 7: {
				this.selectedMode = 0;
				this.selectedSkill = 0;
				// Counts are rebuilt from scratch each turn, skipping dead and fled units.
				this.enemyCount = 0;
				this.playerCount = 0;
				for (int i = 0; i < this.units.length; i++) {
					Fighter u = this.units[i];
					u.refresh();
					if (u.isDead() || u.fled)
						continue;
					if (u.enemy) {
						this.enemyCount++;
					} else {
						this.playerCount++;
					}
				}
				this.battleView.resetUnits();
				this.battleView.showTargetInfo(-1);
				// .. 结束状态
				if (this.enemyCount <= 0) {
					this.endBattle((byte) 1);
					return;
				}
				if (this.playerCount <= 0) {
					this.endBattle((byte) 0);
					return;
				}
				this.state = 2;
				break;
			}
//.. 结算动画		
			case 8: {
				/** 重置逃跑标记 */
				this.fleeMode = 0;
				if (this.battleResult == 1) {
					// Drop tables are pairs: id 0 adds the second value as gold, and any other id
					// drops with the second value as a chance against randomInt(100). For example,
					// {0, 50, 12, 30} gives 50 gold and item 12 at a 30 chance.
					GameController.setStat((byte) 3, 1);
					this.battleView.addMessage("敌人全灭，战斗胜利");
					// .. 结算经验值，金钱及掉落物品奖励
					int exp = 0;
					int gold = 0;
					IntStack itemList = new IntStack(20);
					for (int i = 0; i < this.units.length; i++) {
						Fighter u = this.units[i];
						// Only enemy units that have not fled count here, so an enemy that fled
						// gives no experience, gold or drops.
						if (!u.enemy || u.fled)
							continue;
						exp += u.expPoints;
						short[] items = u.data.dropIds;
						for (int j = 0; items != null && j < items.length; j += 2) {
							if (items[j] == 0) {
								gold += items[j + 1];
							} else if (GameUtil.randomInt(100) < items[j + 1]) {
								itemList.push(items[j]);
							}
						}
					}
					this.expGain = exp;
					// .. 去除重复项
					this.dropItems = new int[itemList.top << 1];
					for (int i = 0, j = 0; i < itemList.top; i++) {
						int v = itemList.get(i);
						boolean repeat = false;
						for (int k = 0; k < j; k += 2) {
							if (this.dropItems[k] == v) {
								this.dropItems[k + 1]++;
								repeat = true;
								break;
							}
						}
						if (!repeat) {
							this.dropItems[j] = v;
							this.dropItems[j + 1] = 1;
							j += 2;
						}
					}
					this.goldGain = gold;
					this.battleView.addMessage("获得经验" + exp);
					this.battleView.addMessage("获得金钱" + gold);
					for (int i = 0; i < this.dropItems.length; i += 2) {
						// An id of 0 marks the unused tail left by merging.
						if (this.dropItems[i] == 0)
							break;
						this.battleView.addMessage("获得" +
								GameData.getItem(this.dropItems[i]).name + "*" + this.dropItems[i + 1]);
					}
					MusicPlayer.play(GameTables.victoryMusic, -1);
					// Rewards are paid on the next update, in state 9.
					this.state = 9;
					return;
				}
				if (this.battleResult == 0) {
					if (!this.bossBattle) {
						this.battleView.addMessage("我方全灭,战斗失败");
					} else {
						this.battleView.addMessage("我方全灭,战斗失败");
					}
				} else if (this.battleResult == 2) {
					this.battleView.addMessage("逃离战斗");
				}
				// Defeat and flight skip rewards and go straight to the component switch.
				this.state = 10;
				break;
			}
//.. 结算奖励
			case 9:
				this.applyRewards();
				break;
//.. 切换到目标场景
			case 10: {
				GameController.getInstance().switchComponent(this.resultFlag,
						this.resultArg);
				break;
			}
		}
	}

	/**
	 * Adds the gold, then gives the full expGain through reduceTimer to every non-enemy unit,
	 * including dead or fled ones. A rise in level reports the names collected by collectTriggers
	 * between the old and new level. Finally it adds each drop pair with a positive id and moves
	 * to state 10.
	 */
	private void applyRewards() {
		if (this.goldGain > 0)
			SaveArchive.addMoney(this.goldGain);
		if (this.expGain > 0) {
			for (int i = 0; i < this.units.length; i++) {
				if (this.units[i].enemy)
					continue;
				byte level = this.units[i].level;
				Interpreter.reduceTimer(this.units[i], this.expGain);
				if (this.units[i].level > level) {
					this.battleView.addMessage(this.units[i].name + "等级提升");
					Vector triggers = Interpreter.collectTriggers(this.units[i],
							level, this.units[i].level);
					for (int j = 0; triggers != null && j < triggers.size(); j++) {
						this.battleView.addMessage("领悟" +
								GameData.getItem(((EntryRef) triggers
										.elementAt(j)).value).name);
					}
				}
			}
		}
		for (int i = 0; this.dropItems != null && i < this.dropItems.length; i += 2) {
			if (this.dropItems[i] <= 0)
				continue;
			SaveArchive.addItems(this.dropItems[i],
					this.dropItems[i + 1]);
		}
		this.state = 10;
	}

	/**
	 * Chooses an enemy's action. It blocks the calling thread for 300 ms first. itemIds is read as
	 * an action list with score as its cursor; the entry -1, or a successful isReady when fleeing
	 * is allowed, makes the unit flee.
	 */
	private void tryFlee() {
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		/** 判断逃跑是否成功 */
		Fighter unit = this.units[this.activeIndex];
		short skill = unit.itemIds[unit.score];
		if (skill == -1 || (this.canFlee && Interpreter.isReady(unit))) {
			this.removeUnit(unit);
			unit.fled = true;
			unit.refresh();
			this.battleView.showMessage(unit.name + "逃跑了", false, true);
			this.state = 7;
			return;
		}
		// .. 负值表示从后续若干项中随机选取一项
		if (skill < 0) {
			int len = -skill;
			int n = unit.score + GameUtil.randomInt(len) + 1;
			unit.score += len;
			skill = unit.itemIds[n];
		}
		this.selectedSkill = skill;
		// Skill 0 is a plain attack on one random living player unit.
		if (this.selectedSkill == 0) {
			this.selectedMode = 0;
			this.selectTargets(false, false, false, true);
		} else {
			ItemDef item = GameData.getItem(this.selectedSkill);
			boolean canDo = Interpreter.canApply(unit, item);
			if (canDo) {
				boolean h = item.hasFlag(256);
				boolean fh = item.hasFlag(64);
				boolean f = item.hasFlag(16);
				// The side flag is seen from the user, so an enemy's offensive skill aims at the
				// player's units.
				this.selectTargets(h != unit.enemy, fh, f, true);
				this.selectedMode = 1;
			} else {
				this.selectedSkill = 0;
				this.selectedMode = 0;
				this.selectTargets(false, false, false, true);
			}
		}
		// Advance the cursor and wrap to the start of itemIds.
		unit.score = ++unit.score % unit.itemIds.length;
		this.state = 6;
	}

	/**
	 * Only adjusts the counts; the unit stays in units and is skipped through its fled or dead
	 * flag.
	 */
	private void removeUnit(Fighter unit) {
		if (unit.enemy) {
			this.enemyCount--;
		} else {
			this.playerCount--;
		}
	}

	/**
	 * Fills targetSelection. With forecast, only living or dead (per dead) units of side enemy
	 * qualify, and r is drawn over that side's count. Without it, r covers every other living
	 * unit. all pushes every match; otherwise candidates use up r until one is pushed. For
	 * example, 3 players and 2 enemies without forecast draw r over 4.
	 */
	private void selectTargets(boolean enemy, boolean dead, boolean all,
			boolean forecast) {
		this.targetSelection.top = 0;
		int cnt;
		int r = GameUtil
				.randomInt((cnt = forecast ? (enemy ? this.enemyCount
						: this.playerCount)
						: this.enemyCount + this.playerCount - 1));
		for (int i = 0; i < this.units.length; i++) {
			Fighter unit = this.units[i];
			// The dead flag chooses between living and dead targets; fled units are never
			// targets.
			if (unit.fled || unit.isDead() != dead)
				continue;
			// .. 敌友必须指定
			if ((unit.enemy != enemy || !forecast) && forecast)
				continue;
			if (all) {
				this.targetSelection.push(i);
			} else {
				// .. 随机选出一个目标
				if (unit.enemy == enemy && this.activeIndex == i && forecast
						&& r-- <= 0) {
					this.targetSelection.push(i);
					return;
				}
				if (this.activeIndex != i && r-- <= 0) {
					this.targetSelection.push(i);
					return;
				}
			}
		}
	}

	// .. 记录战斗结果并设置结束后的去向
	private void endBattle(byte victory) {
		// Results: 1 victory, 0 defeat, 2 flight. Victory, 3, or a defeat outside a boss battle
		// play endScript and return with flag 4. A boss defeat switches with flag 0 and argument
		// 2. Flight returns with flag 4 and no exit script.
		this.battleResult = victory;
		// Remove the script on top of the script stack before a possible endScript is pushed.
		this.scriptStack.pop();
		if (this.battleResult == 3 || this.battleResult == 1
				|| (!this.bossBattle && this.battleResult == 0)) {
			this.resultFlag = 4;
			this.scriptStack.push(this.endScript, true);
		} else if (this.battleResult == 0) {
			this.resultArg = 2;
			this.resultFlag = 0;
			GameController.setStat((byte) 6, 0);
		} else {
			this.resultArg = 0;
			this.resultFlag = 4;
		}
		// Result messages come on the next update, after any endScript has run, since update waits
		// on the script stack.
		this.state = 8;
	}

	/**
	 * Lists unfled units whose enemy flag equals support and whose dead state equals f. r becomes
	 * section 3's enabled flag, which state 5 reads back to choose between all targets and the
	 * chosen one.
	 */
	private void buildTargetMenu(boolean support, boolean f, boolean r) {
		this.targetList.removeAllElements();
		for (int i = 0; i < this.units.length; i++) {
			Fighter u = this.units[i];
			if (u.enemy != support || u.isDead() != f || u.fled)
				continue;
			TaggedValue value = new TaggedValue(u.name, new EntryRef(i), -1);
			this.targetList.addElement(value);
		}
		this.commandMenu.setEnabled(3, r);
		this.commandMenu.refreshSection(3);
		// Descriptions are shown only for a non-empty list; callers fall back to the menu when it
		// is empty.
		if (this.targetList.size() > 0)
			this.battleView.showTargetInfo(3);
	}
}
