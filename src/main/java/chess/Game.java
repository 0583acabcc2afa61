package chess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board screen, on the fixed 128x160 layout: the board in 16-px squares at the top, the status
 * line and the back image below. The player is White and moves with the cursor keys and FIRE/5, or
 * by taps; the computer answers as Black on a StartupThread.
 */
final class Game extends Canvas {
    private ChessMIDlet midlet;
    Position position;
    private Searcher searcher;
    /** Set by paint; a StartupThread waits for it before the computer thinks. */
    int readyFlag = 0;
    private int[] shown = new int[128];      // The board as drawn: the search moves pieces on position's board
    private int cursor = 0x14;               // The cursor's square, e2 at the start
    int selected = -1;                       // The square of the piece picked up, or -1
    private boolean thinking;
    String result;                           // "Checkmate", "Stalemate" or "Draw" once the game has ended
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    Game(ChessMIDlet midlet, Position position, Searcher searcher) {
        this.midlet = midlet;
        this.position = position;
        this.searcher = searcher;
        setFullScreenMode(true);
        // Copied so that paint never shows pieces the search moves about on position's board.
        System.arraycopy(position.board, 0, shown, 0, 128);
    }

    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 160);
        g.setFont(font);
        // White's side at the bottom: row 0 is rank 8
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Row 0, column 0 is a8, square 112.
                int sq = (7 - row) * 16 + col, x = col * 16, y = row * 16, piece = shown[sq];
                // An even row + col is a light square, a8 included; the picked-up square is drawn
                // blue over either.
                g.setColor(sq == selected ? 0x60A0E0 : (row + col & 1) == 0 ? 0xEED8A8 : 0x8C6434);
                g.fillRect(x, y, 16, 16);
                if (piece != 0) {
                    g.setColor(piece < Position.BLACK ? 0xFFFFFF : 0x000000);
                    g.fillArc(x + 1, y + 1, 14, 14, 0, 360);
                    g.setColor(piece < Position.BLACK ? 0x000000 : 0xFFFFFF);
                    g.drawArc(x + 1, y + 1, 13, 13, 0, 360);
                    // Only the type indexes PIECE_LETTERS, so both colours get the uppercase
                    // letter.
                    g.drawChar(Position.PIECE_LETTERS.charAt(piece & 7), x + 8, y + 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (sq == cursor) {
                    g.setColor(0xFF0000);
                    g.drawRect(x, y, 15, 15);
                    g.drawRect(x + 1, y + 1, 13, 13);
                }
            }
        }
        g.setColor(0xFFFFFF);
        // thinking is tested before inCheck, since during the search position holds moves being
        // tried.
        g.drawString(result != null ? result : thinking ? "Thinking..." : position.inCheck() ? "Check! Your move" : "Your move",
                     2, 134, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.menuCanvas.backImage, 128 - midlet.menuCanvas.backImage.getWidth() - 1,
                    160 - midlet.menuCanvas.backImage.getHeight() - 2, 0);
        // The StartupThread waits for this, so the player's move is on screen before the long
        // search.
        readyFlag = 1;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -7) { // Right softkey
            midlet.display.setCurrent(midlet.menuCanvas);
            return;
        }
        int action = getGameAction(keyCode);
        // The cursor wraps round at the board's edges
        if (action == FIRE || keyCode == KEY_NUM5) {
            select();
        } else if (action == LEFT) {
            // The rank bits are kept and the file wraps: a3 (0x20) goes to h3 (0x27).
            cursor = cursor & 0x70 | cursor - 1 & 7;
        } else if (action == RIGHT) {
            cursor = cursor & 0x70 | cursor + 1 & 7;
        } else if (action == UP) {
            // Mask 0x77 wraps rank 8 round to rank 1 and keeps the file.
            cursor = cursor + 16 & 0x77;
        } else if (action == DOWN) {
            cursor = cursor - 16 & 0x77;
        }
        repaint();
    }

    public final void pointerPressed(int x, int y) {
        if (x < 128 && y < 128) {
            // A tap on a square is the cursor moved there and FIRE
            cursor = (7 - y / 16) * 16 + x / 16;
            keyPressed(KEY_NUM5);
        } else if (x >= 128 - midlet.menuCanvas.backImage.getWidth() && y > 160 - midlet.menuCanvas.backImage.getHeight()) {
            keyPressed(-7);
        }
    }

    /** FIRE on the cursor's square: picks up one of the player's pieces, or sets the one picked up there. */
    private void select() {
        // No input while the computer thinks or after the game has ended.
        if (thinking || result != null)
            return;
        int piece = position.board[cursor];
        // Another of the player's pieces replaces the one picked up.
        if (piece != 0 && piece < Position.BLACK) {
            selected = cursor;
        } else if (selected >= 0) {
            int move = position.findMove(selected, cursor);
            // The piece is put down whether or not the move is legal.
            selected = -1;
            // A move that isn't legal is refused; after a legal one the computer answers
            if (move != 0 && play(move) && result == null) {
                thinking = true;
                // Cleared so that the StartupThread waits for a paint that shows the new move.
                readyFlag = 0;
                new StartupThread(this).start();
            }
        }
    }

    /** Called by the StartupThread once the board with the player's move is painted. */
    void onReady() {
        // A new tag makes earlier searches' table entries count as empty; when the short wraps
        // round, 0 is skipped, so the tag never returns to its starting value.
        if (++position.searchId == 0)
            position.searchId = 1;
        // 500, 1000 or 2000 for levels 0, 1 and 2.
        play(searcher.findBestMove(0, 500 << midlet.level));
        thinking = false;
        repaint();
    }

    /** Makes a move of the game and plays its sound; false for a move that isn't legal. */
    private boolean play(int move) {
        // Read before makeMove, which puts the mover on the target square.
        boolean capture = position.board[move >> 7 & 127] != 0;
        if (!position.makeMove(move))
            return false;
        new SoundThread(midlet, capture ? 1 : 0).start();
        System.arraycopy(position.board, 0, shown, 0, 128);
        // The game ends when the side to move has no legal move, or when the rules call a draw
        if (position.isForcedMove(1))
            result = position.inCheck() ? "Checkmate" : "Stalemate";
        else if (position.isGameOver())
            result = "Draw";
        return true;
    }
}
