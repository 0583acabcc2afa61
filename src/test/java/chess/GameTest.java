/*
 * Drives the board screen of a MIDlet started once for the whole class, on a new Game opened from
 * the menu before each test. Each test presses keys or taps squares, then checks the position: a
 * cursor move and the computer's reply, a refused move, and a checkmate after which no move is
 * taken.
 */
package chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board screen in the running MIDlet, through the canvases' key and pointer calls. */
public class GameTest {
    /**
     * Raw key codes for keyPressed; Game handles -7 itself and maps the others through
     * getGameAction.
     */
    private static final int UP = -1, FIRE = -5, RIGHT_SOFTKEY = -7;
    private static ChessMIDlet midlet;
    private Game game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = RunningMidlet.start();
    }

    /** New game, from the main menu's first row. */
    @Before
    public void newGame() throws Exception {
        midlet.display.setCurrent(midlet.menuCanvas);
        midlet.menuCanvas.keyPressed(FIRE);
        // Waits up to 40 × 50 ms = 2 s for the new Game to show.
        for (int i = 0; i < 40 && !(midlet.display.getCurrent() instanceof Game); i++)
            Thread.sleep(50);
        game = (Game) midlet.display.getCurrent();
        game.serviceRepaints();
    }

    @Test
    public void e2e4WithCursorAndFireGetsALegalBlackReply() throws Exception {
        // The cursor starts on e2 (0x14): FIRE picks up the pawn, two UPs move the cursor to 0x34
        // (e4), and FIRE plays e2e4.
        game.keyPressed(FIRE);
        game.keyPressed(UP);
        game.keyPressed(UP);
        game.keyPressed(FIRE);
        assertEquals(Position.PAWN, game.position.board[Position.square("e4", 0)]);

        // The move left Black to move; the computer's reply flips side back, within 300 × 50 ms =
        // 15 s.
        for (int i = 0; i < 300 && game.position.side == Position.BLACK; i++)
            Thread.sleep(50);
        assertEquals(Position.WHITE, game.position.side);
        // The board after the reply is one that a legal Black move gives
        Position expected = new Position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3");
        // The reply can't be predicted, so each legal Black move is tried and its board compared.
        int[] moves = new int[128];
        boolean found = false;
        for (int i = expected.generateAllMoves(moves) - 1; i >= 0 && !found; i--) {
            if (expected.makeMove(moves[i])) {
                found = java.util.Arrays.equals(expected.board, game.position.board);
                expected.unmakeMove();
            }
        }
        assertTrue(found);
    }

    @Test
    public void aMoveThatIsNotLegalIsRefused() {
        int[] board = game.position.board.clone();
        game.keyPressed(FIRE);
        game.keyPressed(UP);
        game.keyPressed(UP);
        // A third UP reaches e5, where findMove finds no move, so the pick is dropped and nothing
        // moves.
        game.keyPressed(UP);
        game.keyPressed(FIRE);
        assertArrayEquals(board, game.position.board);
        assertEquals(Position.WHITE, game.position.side);
        assertEquals(-1, game.selected);
    }

    @Test
    public void checkmateEndsTheGame() throws Exception {
        String[] moves = {"e2", "e4", "e7", "e5", "f1", "c4", "b8", "c6", "d1", "h5", "g8", "f6"};
        for (int i = 0; i < moves.length; i += 2)
            game.position.makeMove(game.position.findMove(Position.square(moves[i], 0), Position.square(moves[i + 1], 0)));
        // Queen h5 takes f7, by taps
        game.pointerPressed(7 * 16 + 8, 3 * 16 + 8);
        // (120, 56) is file 7, rank 7 - 56 / 16 = 4 (h5), picking up the queen; (88, 24) is f7.
        game.pointerPressed(5 * 16 + 8, 1 * 16 + 8);
        assertEquals("Checkmate", game.result);
        assertEquals(Position.BLACK | Position.KING, game.position.board[Position.square("e8", 0)]);

        // No further move is taken
        int[] board = game.position.board.clone();
        // select returns at once while result is set.
        game.keyPressed(FIRE);
        game.keyPressed(UP);
        game.keyPressed(FIRE);
        assertArrayEquals(board, game.position.board);

        game.keyPressed(RIGHT_SOFTKEY);
        assertSame(midlet.menuCanvas, RunningMidlet.current(midlet, midlet.menuCanvas));
    }
}
