/*
 * Runs one turn-based fight between the hero and a foe, both drawn from sprite sheets. startBattle
 * loads the images, places both sprites and sets HP and damage values. Each render call then draws
 * one frame and also advances the state, so the animation speed follows how often render is
 * called. Picking a command starts a fifteen-frame exchange whose damage depends on the command
 * and a random foe type; HP changes on the last frame and is checked after it. The defeat and
 * victory screens hand control back to MainCanvas by setting its screenState and releasing the
 * battle images.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.GameMidlet;

/**
 * Battle screen. Each render() call draws one frame, advances the exchange and consumes at most
 * one key, checked in the order up, down, action, right soft key, left soft key. Phase 0 is the
 * command menu, 1 plays an exchange, 4 is defeat and 5 is victory. heroHp is reduced by
 * heroDamage and foeHp by foeDamage.
 */
public final class Battle {

	private Random random = new Random( System.currentTimeMillis());
	/**
	 * The foe's random pick for one exchange: 0..2 for commands 0..2, and 0..3 for command 3,
	 * where it only decides guarding.
	 */
	private byte attackType;
	/**
	 * Exchange frame counter, 0..14 during phase 1; it is set back to 0 when the exchange ends.
	 */
	public byte frame;
	/**
	 * Starts at 1 per Battle object and is not reset by startBattle, so potions carry over from
	 * one battle to the next.
	 */
	public byte potions = 1;
	private byte phase;
	/**
	 * Menu row 0..3, cycled by the up and down keys; the row picks the command when the action key
	 * is pressed.
	 */
	private byte menuIndex;
	/**
	 * Idle animation tick 0..11; ticks 0..7 show the first idle cell and ticks 8..11 the second.
	 */
	private byte animTick;
	private byte heroDamage = 0;
	private byte foeDamage;
	private byte prestigeGain;
	private byte coinReward;
	/**
	 * Idle frames left for the potion stars; set to 20 when a potion is used and counted down only
	 * in drawIdle.
	 */
	private byte effectTimer;
	private int heroX;
	private int heroY;
	private int foeX;
	private int foeY;
	private byte foeMaxHp;
	private byte foeHp;
	private byte heroMaxHp;
	private byte heroHp;
	private boolean effectActive;
	/**
	 * Set only by command 3 from the random roll and cleared at the end of every exchange.
	 */
	private boolean guarding;
	/**
	 * Set by startBattle for stage 1; a victory with reputation above 80 clears it.
	 */
	public boolean boss;

	private Image menuImage;
	private Image backImage;
	private Image foeImage;
	private Image heroImage;
	private Image pointerImage;
	private Image bloodImage;
	public MainCanvas canvas;

	public Battle(MainCanvas canvas) {
		this.canvas = canvas;
		this.phase = 0;
	}

	/**
	 * Stage 0 is a regular foe and stage 1 a boss. Any other value leaves boss, foeImage,
	 * coinReward and prestigeGain as they were.
	 */
	public final void startBattle(int stage) {
		// The map image is released before the battle images load, and reloaded on the way back:
		// the victory path and the revive on the game-over screen.
		this.canvas.mapImage = null;
		System.gc();
		Thread.yield();
		this.bloodImage = MainCanvas.loadImage("blood");
		this.pointerImage = MainCanvas.loadImage("point");
		this.backImage = MainCanvas.loadImage("back");
		this.menuImage = MainCanvas.loadImage("fightmenu");
		this.heroImage = MainCanvas.loadImage("char");
		// heroImage must already be loaded here, because both placement methods read its height.
		this.placeHeroAtStart();
		this.placeFoeAtStart();
		this.heroMaxHp = 40;
		this.heroHp = 40;
		this.foeMaxHp = 40;
		this.foeHp = 40;
		switch (stage) {
		case 0: {
			this.boss = false;
			this.foeImage = MainCanvas.loadImage("foe");
			// The unsigned shift clears the sign bit, so the remainder is 0..29 (0..49 for the
			// boss) and the reward is never negative.
			coinReward = (byte) ((this.random.nextInt() >>> 1) % 30);
			this.prestigeGain = 3;
			break;
		}
		case 1: {
			this.boss = true;
			coinReward = (byte) ((this.random.nextInt() >>> 1) % 50);
			this.prestigeGain = 5;
			this.foeImage = MainCanvas.loadImage("boss");
			break;
		}
		}
		// Sets heroDamage and foeDamage for the first exchange.
		this.computeStats();
		this.effectActive = false;
		this.guarding = false;
		this.effectTimer = 0;
		this.animTick = 0;
		this.phase = 0;
	}

	/**
	 * Draws the shared backdrop, then the content for the current phase, then handles at most one
	 * key. In phase 1 the frame counter advances only after drawing, so frame 14 is drawn once
	 * before the exchange ends.
	 */
	public final void render(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(this.backImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(this.bloodImage, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setColor(16777215);
		graphics.drawString("药水1元/2瓶", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
		// Puts the potion count at x 144, just above the top edge of the blood image.
		MainCanvas.drawNumber(graphics, this.potions, 144, 220 - this.bloodImage.getHeight());
		switch (this.phase) {
		case 0: {
			this.drawIdle(graphics);
			break;
		}
		case 1: {
			// Commands 0..2 against foe types 0..2 form a cycle. Equal values trade plain damage.
			// Command m doubles foeDamage when the foe picked (m+2)%3 and doubles heroDamage when
			// it picked (m+1)%3. Example: command 1 against type 0 doubles foeDamage.
			switch (menuIndex) {
			// Every command uses the same timeline: frames 0..4 show pose 2, frames 5..9 show
			// poses chosen by the command and the foe type, and frames 10..14 show pose 6 with
			// damage labels. Any doubling happens once on frame 10, and HP changes only on frame
			// 14.
			case 0: {
				switch (attackType) {
				case 0: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose3(graphics);
						this.drawFoePose3(graphics);
						break;
					}
					case 10: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						// A plain trade. Example with location type 3 and foeDamage 5: heroHp goes
						// from 40 to 25 and foeHp from 40 to 35. clampHp then keeps both at 0 or
						// more.
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 1: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose3(graphics);
						this.drawFoePose4(graphics);
						break;
					}
					case 10: {
						// Command 0 against type 1: (0+1)%3 = 1, so heroDamage doubles, for
						// example from 15 to 30. computeStats undoes this after the exchange.
						this.heroDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 2: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose3(graphics);
						this.drawFoePose5(graphics);
						break;
					}
					case 10: {
						// Command 0 against type 2: (0+2)%3 = 2, so foeDamage doubles, for example
						// from 5 to 10.
						this.foeDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				}
				break;
			}
			case 1: {
				switch (attackType) {
				case 0: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose4(graphics);
						this.drawFoePose3(graphics);
						break;
					}
					case 10: {
						// Command 1 against type 0: (1+2)%3 = 0, so foeDamage doubles.
						this.foeDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 1: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose4(graphics);
						this.drawFoePose4(graphics);
						break;
					}
					case 10: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 2: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose4(graphics);
						this.drawFoePose5(graphics);
						break;
					}
					case 10: {
						// Command 1 against type 2: (1+1)%3 = 2, so heroDamage doubles.
						this.heroDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				}
				break;
			}
			case 2: {
				switch (attackType) {
				case 0: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose5(graphics);
						this.drawFoePose3(graphics);
						break;
					}
					case 10: {
						// Command 2 against type 0: (2+1)%3 = 0, so heroDamage doubles.
						this.heroDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 1: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose5(graphics);
						this.drawFoePose4(graphics);
						break;
					}
					case 10: {
						// Command 2 against type 1: (2+2)%3 = 1, so foeDamage doubles.
						this.foeDamage *= 2;
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				case 2: {
					switch (frame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						this.drawHeroPose2(graphics);
						this.drawFoePose2(graphics);
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						this.drawHeroPose5(graphics);
						this.drawFoePose5(graphics);
						break;
					}
					case 10: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 11: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 12: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 13: {
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					case 14: {
						this.heroHp -= this.heroDamage;
						this.foeHp -= this.foeDamage;
						this.clampHp();
						this.drawHeroPose6(graphics);
						this.drawFoePose6(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					}
					break;
				}
				}
				break;
			}
			// Command 3 uses guarding, rolled in the action handler. When guarding, frame 10
			// doubles foeDamage and zeroes heroDamage, so only the foe loses HP. Otherwise only
			// the hero takes heroDamage and foeHp is untouched.
			case 3: {
				switch (frame) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4: {
					this.drawHeroPose7(graphics);
					this.drawFoePose2(graphics);
					break;
				}
				case 5:
				case 6:
				case 7:
				case 8:
				case 9: {
					this.drawHeroPose7(graphics);
					this.drawFoePose5(graphics);
					break;
				}
				// Example while guarding with foeDamage 5: foeDamage becomes 10 and heroDamage 0,
				// so on frame 14 the foe loses 10 and the hero loses nothing.
				case 10: {
					if (this.guarding) {
						this.foeDamage *= 2;
						this.heroDamage = 0;
						this.drawHeroPose4(graphics);
						this.drawFoePose7(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					// Only the hero's label is drawn here, since foeHp does not change without
					// guarding.
					this.drawHeroPose6(graphics);
					this.drawFoePose5(graphics);
					this.drawHeroDamage(graphics);
					break;
				}
				case 11: {
					if (this.guarding) {
						this.drawHeroPose4(graphics);
						this.drawFoePose7(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					this.drawHeroPose6(graphics);
					this.drawFoePose5(graphics);
					this.drawHeroDamage(graphics);
					break;
				}
				case 12: {
					if (this.guarding) {
						this.drawHeroPose4(graphics);
						this.drawFoePose7(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					this.drawHeroPose6(graphics);
					this.drawFoePose5(graphics);
					this.drawHeroDamage(graphics);
					break;
				}
				case 13: {
					if (this.guarding) {
						this.drawHeroPose4(graphics);
						this.drawFoePose7(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					this.drawHeroPose6(graphics);
					this.drawFoePose5(graphics);
					this.drawHeroDamage(graphics);
					break;
				}
				case 14: {
					// While guarding, heroDamage was zeroed on frame 10, so this subtracts
					// nothing.
					this.heroHp -= this.heroDamage;
					if (this.guarding) {
						this.foeHp -= this.foeDamage;
					}
					this.clampHp();
					if (this.guarding) {
						this.drawHeroPose4(graphics);
						this.drawFoePose7(graphics);
						this.drawHeroDamage(graphics);
						this.drawFoeDamage(graphics);
						break;
					}
					this.drawHeroPose6(graphics);
					this.drawFoePose5(graphics);
					this.drawHeroDamage(graphics);
					break;
				}
				}
				break;
			}
			}
			// For frames 0..13 the break skips the end-of-exchange reset below.
			if (frame < 14) {
				this.frame = (byte) (this.frame + 1);
				break;
			}
			// These resets run before the HP checks, so the menu starts again at row 0 whichever
			// way the exchange ends.
			this.guarding = false;
			frame = 0;
			this.phase = 0;
			this.menuIndex = 0;
			// Defeat is checked first, so if both HPs reach 0 in the same exchange the battle ends
			// in phase 4.
			if (this.heroHp <= 0) {
				this.phase = 4;
				return;
			}
			if (this.foeHp <= 0) {
				this.phase = 5;
				return;
			}
			// Positions are restored and the powers recomputed to undo the frame-10 doubling.
			// computeStats assigns heroDamage only for location types 1 and 3.
			this.placeFoeAtStart();
			this.placeHeroAtStart();
			this.computeStats();
			return;
		}
		case 4: {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(2108708);
			graphics.fillRect(0, 0, 176, 220);
			graphics.setColor(16777215);
			// 88 is the middle of the 176-pixel screen, and subtracting half the width of four
			// characters centres this four-character line.
			graphics.drawString("战斗失败", 88 - MainCanvas.charWidth * 4 / 2, 110, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 5: {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(2108708);
			graphics.fillRect(0, 0, 176, 220);
			graphics.setColor(16777215);
			graphics.drawString("战斗胜利!", 88 - MainCanvas.charWidth * 6 / 2, 50, Graphics.TOP | Graphics.LEFT);
			// All three victory lines share one left edge, worked out for six characters.
			graphics.drawString(new StringBuffer("威望提升:").append(this.prestigeGain).toString(), 88 - MainCanvas.charWidth * 6 / 2, 75, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(new StringBuffer("获得金币:").append(this.coinReward).toString(), 88 - MainCanvas.charWidth * 6 / 2, 100, Graphics.TOP | Graphics.LEFT);
			break;
		}
		}
		// While MainCanvas.screenState is 4, keys are neither read nor cleared.
		if (MainCanvas.screenState == 4) {
			return;
		}
		if (MainCanvas.upKeyDown) {
			MainCanvas.upKeyDown = false;
			switch (this.phase) {
			case 0: {
				// Up moves the row 0→1→2→3→0 and down steps the other way; in other phases the key
				// is only cleared.
				this.menuIndex = this.menuIndex > 2 ? 0 : (byte) (this.menuIndex + 1);
				break;
			}
			}
			return;
		}
		if (MainCanvas.downKeyDown) {
			MainCanvas.downKeyDown = false;
			switch (this.phase) {
			case 0: {
				this.menuIndex = this.menuIndex < 1 ? 3 : (byte) (this.menuIndex - 1);
				break;
			}
			}
			return;
		}
		if (MainCanvas.actionKey) {
			MainCanvas.actionKey = false;
			MainCanvas.anyKeyPressed = false;
			switch (this.phase) {
			case 0: {
				switch (this.menuIndex) {
				case 0:
				case 1:
				case 2: {
					// heroX must be set before moveFoeToAttack, which places the foe from it:
					// heroX 78 gives foeX 28.
					this.placeHeroForAttack();
					this.moveFoeToAttack();
					this.phase = 1;
					this.attackType = (byte) ((this.random.nextInt() >>> 1) % 3);
					break;
				}
				case 3: {
					// With hunterSkill below 50, guarding comes from 1 roll in 4; at 50 or more it
					// comes from 2 in 4. The hero is not moved for this command, so the foe ends
					// 50 pixels left of the hero's start position.
					this.attackType = (byte) ((this.random.nextInt() >>> 1) % 4);
					if (MainCanvas.hunterSkill < 50) {
						if (this.attackType == 0) {
							this.guarding = true;
						} else {
							this.guarding = false;
						}
					} else if (this.attackType < 2) {
						this.guarding = true;
					} else {
						this.guarding = false;
					}
					this.moveFoeToAttack();
					this.phase = 1;
					break;
				}
				}
				return;
			}
			// Leaving after a defeat: the battle images are dropped, screenState becomes 9 and the
			// canvas is asked to repaint; the map image is not reloaded on this path.
			case 4: {
				this.menuIndex = 0;
				this.phase = 0;
				if (GameMidlet.soundEnabled) {
					MainCanvas.stopMusic();
				}
				this.releaseImages();
				MainCanvas.screenState = 9;
				this.canvas.repaint();
				break;
			}
			case 5: {
				MainCanvas.money += this.coinReward;
				// Reputation is capped at 100. Example: 98 + 5 = 103 is stored as 100.
				MainCanvas.reputation = (byte) (MainCanvas.reputation + this.prestigeGain > 100 ? 100 : MainCanvas.reputation + this.prestigeGain);
				this.menuIndex = 0;
				this.phase = 0;
				this.releaseImages();
				// A boss win with reputation above 80 goes to screenState 9 and does not reload
				// the map.
				if (this.boss && MainCanvas.reputation > 80) {
					if (GameMidlet.soundEnabled) {
						MainCanvas.stopMusic();
					}
					this.boss = false;
					MainCanvas.screenState = 9;
					this.canvas.repaint();
					return;
				}
				// startBattle set the map image to null, so it is loaded again before the switch
				// to screenState 3.
				this.canvas.mapImage = MainCanvas.loadImage("map");
				MainCanvas.screenState = 3;
				break;
			}
			}
			return;
		}
		if (MainCanvas.rightSoftKey) {
			MainCanvas.rightSoftKey = false;
			switch (this.phase) {
			case 0: {
				// Heals 10, capped at 40. Examples: HP 35 becomes 40 and HP 25 becomes 35. A
				// potion works only in phase 0; in other phases the key is just cleared.
				if (this.potions > 0) {
					this.effectActive = true;
					this.effectTimer = 20;
					this.potions = (byte) (this.potions - 1);
					this.heroHp = (byte) (this.heroHp > 30 ? 40 : this.heroHp + 10);
					break;
				}
				return;
			}
			}
			return;
		}
		// Read in every phase. Two potions are added only when sendSms returns true.
		if (MainCanvas.leftSoftHeld) {
			MainCanvas.leftSoftHeld = false;
			if (MainCanvas.sendSms("SMS_SERVICE_CODE", "000000")) {
				this.potions = (byte) (this.potions + 2);
			}
			return;
		}
	}

	/**
	 * After this, every draw method is unusable until startBattle loads the images again.
	 */
	private void releaseImages() {
		this.pointerImage = null;
		this.bloodImage = null;
		this.menuImage = null;
		this.heroImage = null;
		this.foeImage = null;
		this.backImage = null;
		System.gc();
	}

	/**
	 * Called by startBattle and after each exchange that does not end the battle.
	 */
	private void computeStats() {
		switch (MainCanvas.locationType) {
		case 1: {
			this.heroDamage = 3;
			break;
		}
		case 3: {
			this.heroDamage = 15;
			break;
		}
		}
		// foeDamage is (hunter + craft + martial) >> 4, plus 1. Example: 30 + 20 + 14 = 64 gives 4
		// + 1 = 5. Sums below 16 still give 1, and sums up to 2031 keep the result within a byte.
		this.foeDamage = (byte) (MainCanvas.hunterSkill + MainCanvas.smithSkill + MainCanvas.martialSkill >> 4);
		foeDamage++ ;
	}

	/**
	 * Keeps both HP values at 0 or more, so the bars and the <= 0 checks never see a negative
	 * value.
	 */
	private void clampHp() {
		if (this.heroHp < 0) {
			this.heroHp = 0;
		}
		if (this.foeHp < 0) {
			this.foeHp = 0;
		}
	}

	/**
	 * Places the foe 50 pixels left of the hero's current x; only x changes.
	 */
	private void moveFoeToAttack() {
		this.foeX = this.heroX - 50;
	}

	/**
	 * foeY is computed from the hero image's height, exactly like heroY, so the two are equal.
	 * This is why the exchange poses can draw the foe at heroY.
	 */
	private void placeFoeAtStart() {
		this.foeX = 1;
		this.foeY = 220 - this.heroImage.getHeight() - 30;
	}

	private void placeHeroForAttack() {
		this.heroX = 78;
	}

	/**
	 * The sprite cell is square with a side equal to the image height. Subtracting that height
	 * from 176 puts the cell against the right edge. Example with height 32: heroX is 144 and
	 * heroY is 158.
	 */
	private void placeHeroAtStart() {
		this.heroX = 176 - this.heroImage.getHeight();
		this.heroY = 220 - this.heroImage.getHeight() - 30;
	}

	/**
	 * Pose n is read from the cell whose left edge is n times the image height; << 1 gives cell 2.
	 */
	private void drawHeroPose2(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() << 1, 0, this.heroImage.getHeight(),
				this.heroImage.getHeight());
	}

	private void drawHeroPose3(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() * 3, 0, this.heroImage.getHeight(), this.heroImage.getHeight());
	}

	private void drawHeroPose4(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() << 2, 0, this.heroImage.getHeight(), this.heroImage.getHeight());
	}

	private void drawHeroPose5(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() * 5, 0, this.heroImage.getHeight(), this.heroImage.getHeight());
	}

	private void drawHeroPose6(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() * 6, 0, this.heroImage.getHeight(), this.heroImage.getHeight());
	}

	private void drawHeroPose7(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() * 7, 0, this.heroImage.getHeight(), this.heroImage.getHeight());
	}

	/**
	 * The foe's exchange poses are drawn at heroY, which equals foeY.
	 */
	private void drawFoePose2(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() << 1, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	private void drawFoePose3(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() * 3, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	private void drawFoePose4(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() * 4, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	private void drawFoePose5(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() * 5, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	private void drawFoePose6(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() * 6, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	private void drawFoePose7(Graphics graphics) {
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.heroY, this.foeImage.getHeight() * 7, 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	/**
	 * The clip is set by the hero bar, reset to the full screen before the stars and menu, and set
	 * again by the foe bar.
	 */
	private void drawIdle(Graphics graphics) {
		if (this.animTick < 11) {
			this.animTick = (byte) (this.animTick + 1);
		} else {
			this.animTick = 0;
		}
		this.drawHeroBar(graphics, this.heroX, this.heroY, 40, 3);
		// animTick / 8 gives cell 0 for ticks 0..7 and cell 1 for ticks 8..11.
		MainCanvas.drawImageRegion(graphics, this.heroImage, this.heroX, this.heroY, this.heroImage.getHeight() * (this.animTick / 8), 0, this.heroImage.getHeight(), this.heroImage.getHeight());
		graphics.setClip(0, 0, 176, 220);
		if (this.effectActive) {
			if (this.effectTimer > 0) {
				this.effectTimer--;
				for (int i = 0; i < 5; ++i) {
					// Each frame draws five stars at new random offsets of 0..59 pixels right of
					// and below the hero's corner.
					graphics.drawImage(MainCanvas.starImage, this.heroX + (this.random.nextInt() >>> 1) % 60, this.heroY + (this.random.nextInt() >>> 1) % 60, 0);
				}
			} else {
				this.effectActive = false;
				this.effectTimer = 0;
			}
		}
		graphics.drawImage(this.menuImage, 88, 10, Graphics.TOP | Graphics.HCENTER);
		// Anchored at its top right, the pointer sits at the menu's left edge. Each of the four
		// rows is a quarter of the menu height.
		graphics.drawImage(this.pointerImage, 88 - (this.menuImage.getWidth() >> 1), 15 + this.menuIndex * (this.menuImage.getHeight() >> 2), Graphics.TOP | Graphics.RIGHT);
		this.drawFoeBar(graphics, this.foeX, this.foeY, 40, 3);
		MainCanvas.drawImageRegion(graphics, this.foeImage, this.foeX, this.foeY, this.foeImage.getHeight() * (this.animTick / 8), 0, this.foeImage.getHeight(), this.foeImage.getHeight());
	}

	/**
	 * The clip is narrowed to the bar. The red fill is foeHp * width / foeMaxHp - 1 pixels wide:
	 * 20 of 40 HP at width 40 gives 19. At 0 HP the width is -1, and MIDP fillRect draws nothing
	 * for a width below 1.
	 */
	private void drawFoeBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16777215);
		graphics.setClip(x, y, width + 1, height + 1);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(16580385);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(16711680);
		graphics.fillRect(x + 1, y + 1, this.foeHp * width / this.foeMaxHp - 1, height - 1);
	}

	/**
	 * Same layout as the foe bar, filled from heroHp out of heroMaxHp.
	 */
	private void drawHeroBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16777215);
		graphics.setClip(x, y, width + 1, height + 1);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(16580385);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(16711680);
		graphics.fillRect(x + 1, y + 1, this.heroHp * width / this.heroMaxHp - 1, height - 1);
	}

	/**
	 * Draws an 8×8 cell taken from x 88 of digitImage at heroX + 17, with the number 8 pixels to
	 * its right. It then calls MainCanvas.sleep(50), which runs on each of frames 10..14 where
	 * this is drawn.
	 */
	private void drawHeroDamage(Graphics graphics) {

		MainCanvas.drawImageRegion(graphics, MainCanvas.digitImage, heroX+17, heroY-20, 88, 0, 8, 8);
		MainCanvas.drawNumber(graphics, heroDamage, heroX+25, heroY-20);
		MainCanvas.sleep(50);
	}

	/**
	 * Same as the hero label, but placed from foeX and foeY at offsets 10 and -17.
	 */
	private void drawFoeDamage(Graphics graphics) {

		MainCanvas.drawImageRegion(graphics, MainCanvas.digitImage, foeX+10, foeY-17, 88, 0, 8, 8);
		MainCanvas.drawNumber(graphics, foeDamage, foeX+18, foeY-17);
		MainCanvas.sleep(50);
	}
}
