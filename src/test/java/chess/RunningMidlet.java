package chess;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Starts ChessMIDlet in headless MicroEmulator, in the test's JVM, as the phone starts it. */
final class RunningMidlet {
    /** The screen states the menu canvas went through while starting, such as "012". */
    static final StringBuffer startStates = new StringBuffer();

    /** Starts the MIDlet and waits until its main menu shows. */
    static ChessMIDlet start() throws Exception {
        // The system class loader makes the MIDlet the same ChessMIDlet class the test casts to.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "chess.ChessMIDlet"});
        ChessMIDlet midlet = (ChessMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        // Polls every 50 ms for up to 10 seconds; a state shorter than one poll is missed.
        for (int i = 0; i < 200 && !startStates.toString().endsWith("2"); i++) {
            String state = field(midlet.menuCanvas, "screenState").toString();
            if (!startStates.toString().endsWith(state))
                startStates.append(state);
            Thread.sleep(50);
        }
        return midlet;
    }

    /** The screen shown, once it is the one expected or two seconds have passed: the display changes screens on its own thread. */
    static Displayable current(ChessMIDlet midlet, Displayable expected) throws InterruptedException {
        // 40 polls of 50 ms make the two seconds.
        for (int i = 0; i < 40 && Display.getDisplay(midlet).getCurrent() != expected; i++)
            Thread.sleep(50);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A private field's value, read as the screen it belongs to shows it. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        // getDeclaredField finds only the owner's own class's fields; setAccessible opens private
        // ones.
        field.setAccessible(true);
        return field.get(owner);
    }
}
