package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import src.GameMidlet;

/**
 * Test helper: the game as MicroEmulator's headless phone runs it, one game per test class (each class
 * gets its own JVM). Keys go through the phone's event queue, as a player's do.
 */
final class Phone {

	static MIDlet midlet;
	static Display display;
	static MainCanvas canvas;
	static int UP, DOWN, LEFT, RIGHT, FIRE;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35, STAR = 42;
	/** What the game printed to System.err: paint must never throw. */
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/** Texts of the SMS sent through the test's own connection. */
	static final List<String> sent = new ArrayList<String>();
	private static ConnectorAdapter paid;

	static void start() throws Exception {
		final PrintStream out = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				synchronized (err) {
					err.write(b);
				}
				out.write(b);
			}
		}, true));
		Headless.main(new String[] { "--appclassloader", "system", "src.GameMidlet" });
		until("the canvas is shown", () -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		canvas = (MainCanvas) display.getCurrent();
		UP = canvas.getKeyCode(Canvas.UP);
		DOWN = canvas.getKeyCode(Canvas.DOWN);
		LEFT = canvas.getKeyCode(Canvas.LEFT);
		RIGHT = canvas.getKeyCode(Canvas.RIGHT);
		FIRE = canvas.getKeyCode(Canvas.FIRE);
	}

	static void assertPaintNeverThrew() {
		String text;
		synchronized (err) {
			text = err.toString();
		}
		// Each block is one printed trace; sendSms prints the failures it catches.
		for (String trace : text.split("\n(?=\\S)")) {
			assertFalse(trace, trace.contains("at unnamed.MainCanvas.paint") && !trace.contains("at unnamed.MainCanvas.sendSms"));
		}
	}

	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what + " (screen " + MainCanvas.screenState + ")");
			}
			MainCanvas.sleep(5);
		}
	}

	/** Waits until every event queued before this call, keys and paints, has been handled. */
	static void settle() {
		final AtomicBoolean done = new AtomicBoolean();
		display.callSerially(() -> done.set(true));
		until("the event queue", done::get);
	}

	static DisplayAccess keys() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** A press and release, for keys the game handles in keyPressed. */
	static void press(int key) {
		until("the key is listened to", () -> !MainCanvas.textTyping && !MainCanvas.animPlaying && MainCanvas.screenState != 10);
		keys().keyPressed(key);
		keys().keyReleased(key);
		settle();
	}

	/** Holds the key until the game has reacted, for keys that paint reads; pressed again if it was ignored. */
	static void hold(int key, String what, BooleanSupplier reacted) {
		for (int i = 0; i < 20 && !reacted.getAsBoolean(); i++) {
			until("the key is listened to", () -> !MainCanvas.textTyping && !MainCanvas.animPlaying);
			keys().keyPressed(key);
			long end = System.currentTimeMillis() + 1500;
			while (!reacted.getAsBoolean() && System.currentTimeMillis() < end) {
				MainCanvas.sleep(5);
			}
			keys().keyReleased(key);
			settle();
		}
		until(what, reacted);
	}

	/** From the splash to the main menu, music off unless asked. */
	static void toMainMenu(boolean music) {
		until("the splash waits for a key", () -> MainCanvas.stateCounter >= 80);
		hold(FIRE, "the sound question", () -> MainCanvas.screenState == 7);
		press(music ? LEFT_SOFT : RIGHT_SOFT);
		assertEquals(music, GameMidlet.soundEnabled);
	}

	/** From the main menu: a new character (ten points on strength, face 0) on the map. */
	static void newGame() {
		for (int i = 0; i < 6 && MainCanvas.menuIndex != 0; i++) {
			press(LEFT);
		}
		press(FIRE);
		createCharacter();
	}

	/** From the loading screen of a new game to the map. */
	static void createCharacter() {
		until("the intro", () -> MainCanvas.screenState == 11);
		hold(FIRE, "the portraits", () -> MainCanvas.subState == 1);
		press(FIRE);
		for (int i = 0; i < 10; i++) {
			press(RIGHT);
		}
		press(FIRE);
		until("the map", () -> MainCanvas.screenState == 8);
	}

	/** On the map: walks to a location (0 smithy, 1 forest, 2 home, 3 barracks, 4 martial hall, 5 casino). */
	static void goTo(int location) {
		assertEquals("on the map", 8, MainCanvas.screenState);
		for (int i = 0; i < 4 && MainCanvas.locationType != 2; i++) {
			press(MainCanvas.locationType == 3 ? LEFT : DOWN);
		}
		int[][] paths = { { RIGHT, UP }, { UP }, {}, { RIGHT }, { UP, RIGHT, UP }, { UP, RIGHT } };
		for (int key : paths[location]) {
			press(key);
		}
		assertEquals(location, MainCanvas.locationType);
	}

	/** On the map: walks to the location and goes in. */
	static void enter(int location) {
		goTo(location);
		press(FIRE);
		until("the scene", () -> MainCanvas.screenState == 3 && !MainCanvas.transitioning);
		settle();
	}

	/** In a scene: the leave entry, back to the map. */
	static void leave() {
		if (MainCanvas.menuIndex != 1) {
			press(DOWN);
		}
		press(FIRE);
		until("the map", () -> MainCanvas.screenState == 8);
	}

	/** Turns every page of the message box with FIRE until it closes. */
	static void closeMessage() {
		until("the message", () -> MainCanvas.messageActive);
		while (MainCanvas.messageActive) {
			final int page = MainCanvas.pageIndex;
			hold(FIRE, "the next page", () -> !MainCanvas.messageActive || MainCanvas.pageIndex != page);
		}
		settle();
	}

	/** Enters the forest until the ambush comes up, and closes its message: battle 0. */
	static void ambush() {
		for (int i = 0; i < 60; i++) {
			enter(1);
			if (MainCanvas.messageActive) {
				closeMessage();
				until("the battle", () -> MainCanvas.screenState == 5);
				return;
			}
			leave();
		}
		fail("no ambush in 60 visits");
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, int value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setByte(owner, (byte) value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int number(Object owner, String name) {
		return ((Number) field(owner, name)).intValue();
	}

	static int phase() {
		return number(canvas.battle, "phase");
	}

	/** In battle: FIRE on the current command, then waits for the exchange to finish. */
	static void exchange() {
		hold(FIRE, "the exchange starts", () -> phase() == 1);
		until("the exchange ends", () -> phase() != 1);
		settle();
	}

	static int heroHp() {
		return number(canvas.battle, "heroHp");
	}

	/** In battle: fights to victory, drinking (and, when paid, buying) potions so the hero never falls. */
	static void winBattle() {
		for (int i = 0; i < 60 && phase() != 5; i++) {
			assertNotEquals("the hero fell", 4, phase());
			if (heroHp() <= 30 && (canvas.battle.potions > 0 || paid != null)) {
				if (canvas.battle.potions == 0) {
					hold(LEFT_SOFT, "potions bought", () -> canvas.battle.potions > 0);
				}
				final int hp = heroHp();
				hold(RIGHT_SOFT, "a potion", () -> heroHp() > hp);
			} else {
				exchange();
			}
		}
		assertEquals("won", 5, phase());
	}

	/** Makes the SMS go through: the test's own connection for the "sms" scheme records each text. */
	static void pay() {
		sent.clear();
		paid = new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new Sms(name);
			}
		};
		ImplFactory.registerGCF("sms", paid);
	}

	/** Back to the host's own SMS connection, which answers unpaid. */
	static void unpaid() {
		if (paid != null) {
			ImplFactory.unregistedGCF("sms", paid);
			paid = null;
		}
	}

	private static final class Sms implements MessageConnection, TextMessage {
		private String address, text;

		Sms(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return this;
		}

		public Message newMessage(String type, String address) {
			return this;
		}

		public int numberOfSegments(Message message) {
			return 1;
		}

		public Message receive() {
			return null;
		}

		public void send(Message message) {
			sent.add(address + " " + text);
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}

		public String getAddress() {
			return address;
		}

		public Date getTimestamp() {
			return null;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
