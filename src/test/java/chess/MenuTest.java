/*
 * Drives the one running MIDlet, started once for the class by RunningMidlet, through its menu
 * canvas and message canvas with raw key and pointer calls, then reads private fields by
 * reflection to check screen state, row selection, settings values, the music player and text
 * wrapping and scrolling. All tests share that MIDlet and its menu, so each test first puts it
 * back on the main menu at row 0. Each settings row is pressed a whole cycle, so the settings end
 * as they began.
 */
package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running MIDlet's menus, settings and message screens, through the canvases' key and pointer calls. */
public class MenuTest {
    /**
     * Raw key codes handed straight to keyPressed; the tests rely on the canvases mapping them to
     * up, down, fire and the right softkey.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFTKEY = -7;
    /**
     * Static because the MIDlet starts only once per class and every test reuses it.
     */
    private static ChessMIDlet midlet;
    private static MenuCanvas menu;

    @BeforeClass
    public static void start() throws Exception {
        // Returns once the menu has reached state 2, or after about ten seconds of polling.
        midlet = RunningMidlet.start();
        menu = midlet.menuCanvas;
    }

    /** Each test starts on the main menu with its first row selected. */
    @Before
    public void backToMainMenu() throws Exception {
        // An earlier test may have left the message canvas showing.
        midlet.display.setCurrent(menu);
        // State 3 is the settings screen; its right softkey returns to the main menu.
        if (state() == 3)
            menu.keyPressed(RIGHT_SOFTKEY);
        // Ends because UP wraps round the four rows, so row 0 is always reached.
        while (selected() != 0)
            menu.keyPressed(UP);
    }

    /**
     * The menu keeps its state as a Byte: 2 is the main menu and 3 is settings, as these tests use
     * them.
     */
    private static int state() throws Exception {
        return ((Byte) RunningMidlet.field(menu, "screenState")).intValue();
    }

    private static int selected() throws Exception {
        return ((Integer) RunningMidlet.field(menu, "selectedIndex")).intValue();
    }

    private static int intField(String name) throws Exception {
        return ((Integer) RunningMidlet.field(midlet.infoForm, name)).intValue();
    }

    /**
     * Null while music is off.
     */
    private static Player music() throws Exception {
        return (Player) RunningMidlet.field(midlet, "music");
    }

    @Test
    public void startShowsLogoThenSplashThenMainMenu() throws Exception {
        // startStates keeps only changes of state, so "012" means three distinct screens in that
        // order.
        assertEquals("012", RunningMidlet.startStates.toString());
        assertSame(menu, RunningMidlet.current(midlet, menu));
    }

    @Test
    public void upAndDownWrapRound() throws Exception {
        // With four rows, UP from row 0 wraps to row 3.
        menu.keyPressed(UP);
        assertEquals(3, selected());
        menu.keyPressed(DOWN);
        assertEquals(0, selected());
        menu.keyPressed(DOWN);
        assertEquals(1, selected());
    }

    @Test
    public void settingsRowsChangeTheirValuesAndRightSoftkeyGoesBack() throws Exception {
        // Row 1 opens settings with its first row selected.
        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        assertEquals(3, state());
        assertEquals(0, selected());
        int[] levels = new int[3];
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(FIRE);
            levels[i] = midlet.level;
        }
        // The level cycles through three values and wraps, so three presses return it to its
        // start.
        assertEquals("[1, 2, 0]", java.util.Arrays.toString(levels));

        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        // The sound volume switches between 0 and 5.
        assertEquals(0, midlet.soundVolume);
        menu.keyPressed(FIRE);
        assertEquals(5, midlet.soundVolume);

        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        assertEquals(0, midlet.musicVolume);
        // Volume 0 leaves no player at all.
        assertNull(music());
        menu.keyPressed(FIRE);
        assertEquals(5, midlet.musicVolume);
        // Volume 5 creates the player and starts it.
        assertEquals(Player.STARTED, music().getState());

        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        assertTrue(midlet.extraSetting);
        menu.keyPressed(FIRE);
        assertFalse(midlet.extraSetting);

        menu.keyPressed(RIGHT_SOFTKEY);
        // Back lands on the main menu with the settings row still selected.
        assertEquals(2, state());
        assertEquals(1, selected());
    }

    @Test
    public void tapOnBackInSettingsLeavesTheMainMenuShown() throws Exception {
        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        // Over the back softkey, and inside the last row's hit area too
        menu.pointerPressed(105, 134);
        // The tap only goes back; it does not also act on the last row.
        assertEquals(2, state());
        assertEquals(1, selected());
        assertSame(menu, RunningMidlet.current(midlet, menu));
    }

    @Test
    public void helpAndAboutShowWrappedTextScrollToTheEndAndGoBack() throws Exception {
        // The width check below holds only if this is the font the message canvas wraps with.
        Font font = Font.getFont(0, 1, 0);
        // Rows 2 and 3 open the same message canvas, showing text 0 and text 1.
        for (int row = 2; row <= 3; row++) {
            // Stopping music first means the STARTED check shows that opening the screen restarts
            // it.
            midlet.stopMusic();
            while (selected() != row)
                menu.keyPressed(DOWN);
            menu.keyPressed(FIRE);
            MessageCanvas info = midlet.infoForm;
            assertSame(info, RunningMidlet.current(midlet, info));
            assertEquals(row - 2, info.selectedItem);
            assertEquals(Player.STARTED, music().getState());

            // The lines hold the whole text, but for its line breaks, each within the screen
            String[] lines = (String[]) RunningMidlet.field(info, "lines");
            int lineCount = intField("lineCount");
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lineCount; i++) {
                // Limit for 128 pixels: 128 minus the width of an "M" minus 10.
                assertTrue(lines[i], font.stringWidth(lines[i]) <= 128 - font.stringWidth("M") - 10);
                joined.append(lines[i]);
            }
            assertTrue(lineCount > 5);
            assertTrue(joined.toString(), joined.toString().startsWith(row == 2 ? "Come and test" : "Developer Name"));
            // Each word keeps its trailing space, so the joined text ends in a space.
            assertTrue(joined.toString(), joined.toString().endsWith(row == 2 ? "make your move. " : "acornstudio.example. "));

            // DOWN scrolls until the last line shows, and no further
            int offset = -1;
            // Stops when a DOWN leaves scrollOffset unchanged, or after 200 presses; offset then
            // holds the final offset.
            for (int i = 0; i < 200 && offset != intField("scrollOffset"); i++) {
                offset = intField("scrollOffset");
                info.keyPressed(DOWN);
                // Runs the pending paint before the fields are read again.
                info.serviceRepaints();
            }
            assertTrue(offset > 0);
            // lastVisible is exclusive, so lineCount means the last line is on screen.
            assertEquals(lineCount, intField("lastVisible"));
            info.keyPressed(UP);
            assertEquals(offset - 1, intField("scrollOffset"));

            // The right softkey leaves the message screen for the menu.
            info.keyPressed(RIGHT_SOFTKEY);
            assertSame(menu, RunningMidlet.current(midlet, menu));
        }
        // A last word with no space after it is kept
        midlet.infoForm.wrapText("Tap a piece");
        assertEquals(1, intField("lineCount"));
        assertEquals("Tap a piece", ((String[]) RunningMidlet.field(midlet.infoForm, "lines"))[0]);
    }
}
