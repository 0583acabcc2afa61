/*
 * Checks move generation, hashing, castling, draw detection, evaluation, search and move ordering
 * on Position, mostly through a recursive perft that makes and unmakes every generated move.
 * Searcher wraps a Position and MoveIterator reads the searcher's killer and history tables, so
 * ordering is tested through a real searcher. Positions are set up from FEN-style strings or
 * reached by playing moves found with findMove.
 */
package chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chess rules and the computer's search, through Searcher and MoveIterator as the game joins them. */
public class PositionTest {

    /** Counts the moves that makeMove accepts, to the depth; checks that each unmake restores the board and hashKey. */
    private static long perft(Position position, int depth) {
        // Room for 128 generated moves per position.
        int[] moves = new int[128];
        // Generated moves can be illegal; makeMove rejects these by returning false.
        int n = position.generateAllMoves(moves);
        long count = 0;
        for (int i = 0; i < n; i++) {
            // Snapshot taken before every move, accepted or not.
            int[] board = position.board.clone();
            int key = position.hashKey;
            if (position.makeMove(moves[i])) {
                count += depth == 1 ? 1 : perft(position, depth - 1);
                // Unmake follows only an accepted make, so a rejected makeMove must leave board
                // and key unchanged, and the checks below confirm that.
                position.unmakeMove();
            }
            assertArrayEquals(board, position.board);
            assertEquals(key, position.hashKey);
        }
        return count;
    }

    private static int move(Position position, String from, String to) {
        // findMove returns 0 when there is no such legal move; the castling test relies on that.
        int move = position.findMove(Position.square(from, 0), Position.square(to, 0));
        assertTrue(from + to, move > 0);
        return move;
    }

    private static int bestMove(Position position) {
        // searchId is set before each search.
        position.searchId = 1;
        return new Searcher(position, 4096).findBestMove(0, 500);
    }

    @Test
    public void perftFromTheStart() {
        Position position = new Position();
        assertEquals(20, perft(position, 1));
        assertEquals(400, perft(position, 2));
        // The well-known counts for the opening position at depths 1 to 3.
        assertEquals(8902, perft(position, 3));
    }

    @Test
    public void perftWithCastlingEnPassantAndPromotion() {
        // White has only six legal moves here because it is in check, yet castling, en passant and
        // promotion all appear deeper down.
        Position position = new Position("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq -");
        assertEquals(6, perft(position, 1));
        assertEquals(264, perft(position, 2));
        assertEquals(9467, perft(position, 3));
    }

    @Test
    public void hashKeyMadeMoveByMoveEqualsTheKeyOfTheSamePositionSetUp() {
        Position position = new Position();
        // e2e4 gives an en passant square of e3, which the set-up key must include.
        position.makeMove(move(position, "e2", "e4"));
        assertEquals(new Position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3").hashKey, position.hashKey);
        // Consecutive pairs are from and to squares; the last pair is white castling kingside,
        // which removes both white rights.
        String[] moves = {"e7", "e5", "g1", "f3", "b8", "c6", "f1", "c4", "g8", "f6", "e1", "g1"};
        for (int i = 0; i < moves.length; i += 2)
            position.makeMove(move(position, moves[i], moves[i + 1]));
        assertEquals(new Position("r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P3/5N2/PPPP1PPP/RNBQ1RK1 b kq -").hashKey, position.hashKey);
    }

    @Test
    public void castlingOnlyWithTheKingSafeOnItsWay() {
        // Squares 4 to 6 are e1 to g1 in this numbering.
        assertTrue(new Position("4k3/8/8/8/8/8/8/R3K2R w KQ -").findMove(4, 6) > 0);
        // f1 attacked, the king in check, the king's rook moved
        assertEquals(0, new Position("4kr2/8/8/8/8/8/8/4K2R w K -").findMove(4, 6));
        // The black rook on a1 gives check along the first rank.
        assertEquals(0, new Position("4k3/8/8/8/8/8/8/r3K2R w K -").findMove(4, 6));
        // Only the queenside right is held.
        assertEquals(0, new Position("4k3/8/8/8/8/8/8/R3K2R w Q -").findMove(4, 6));
    }

    @Test
    public void drawsByRepetitionAndByMaterial() {
        Position position = new Position();
        // The knights go out and back, so each round returns to the start.
        String[] shuffle = {"g1", "f3", "g8", "f6", "f3", "g1", "f6", "g8"};
        for (int round = 0; round < 2; round++) {
            assertFalse(position.isGameOver());
            for (int i = 0; i < shuffle.length; i += 2)
                position.makeMove(move(position, shuffle[i], shuffle[i + 1]));
        }
        // After two rounds the start position has occurred three times.
        assertTrue(position.isGameOver());
        // King and knight against king cannot mate; a rook can.
        assertTrue(new Position("4k3/8/8/8/8/8/8/4KN2 w - -").isGameOver());
        assertFalse(new Position("4k3/8/8/8/8/8/8/4KR2 w - -").isGameOver());
    }

    @Test
    public void searcherFindsMateTakesTheQueenAndPlaysForcedAndBookMoves() {
        // Rook to a8 is back-rank mate.
        Position position = new Position("6k1/5ppp/8/8/8/8/8/R5K1 w - -");
        assertEquals(move(position, "a1", "a8"), bestMove(position));
        position = new Position("4k3/3r4/8/8/3Q4/8/8/4K3 b - -");
        // The rook takes the queen, which nothing defends.
        assertEquals(move(position, "d7", "d4"), bestMove(position));
        // A winning side does not stalemate
        position = new Position("k7/2Q5/8/1K6/8/8/8/8 w - -");
        position.makeMove(bestMove(position));
        assertTrue(position.inCheck() || !position.isForcedMove(1));
        // The rook on a1 gives check, and f2 is the king's only escape.
        position = new Position("7k/8/8/8/8/8/6PP/r5K1 w - -");
        assertEquals(move(position, "g1", "f2"), bestMove(position));

        position = new Position();
        // The opening position is answered with one of four first moves.
        int book = bestMove(position);
        assertTrue(book == move(position, "e2", "e4") || book == move(position, "d2", "d4")
                   || book == move(position, "c2", "c4") || book == move(position, "g1", "f3"));
    }

    @Test
    public void evaluationIsFromTheSideToMovesView() {
        // The extra queen counts above 800 for white to move and below -800 for black to move.
        assertTrue(Evaluator.evaluate(new Position("4k3/8/8/8/8/8/8/3QK3 w - -"), -10000, 10000) > 800);
        assertTrue(Evaluator.evaluate(new Position("4k3/8/8/8/8/8/8/3QK3 b - -"), -10000, 10000) < -800);
    }

    @Test
    public void moveIteratorGivesHashMoveThenKillersThenTheRestByHistoryOnce() {
        Position position = new Position();
        // killers[0] holds the two killer slots for ply 0.
        Searcher searcher = new Searcher(position, 4096);
        int hash = move(position, "e2", "e4");
        searcher.killers[0][0] = move(position, "g1", "f3");
        searcher.killers[0][1] = move(position, "d2", "d4");
        // A history score puts a2a3 first among the remaining moves.
        searcher.history[position.historyIndex(move(position, "a2", "a3"))] = 16;
        MoveIterator iterator = new MoveIterator(searcher, hash);
        assertEquals(hash, iterator.nextMove());
        assertEquals(searcher.killers[0][0], iterator.nextMove());
        assertEquals(searcher.killers[0][1], iterator.nextMove());
        int[] all = new int[128];
        int n = position.generateAllMoves(all);
        // Indexed by move value, so every move here must be below 2^17.
        boolean[] seen = new boolean[1 << 17];
        seen[hash] = seen[searcher.killers[0][0]] = seen[searcher.killers[0][1]] = true;
        assertEquals(move(position, "a2", "a3"), iterator.nextMove());
        seen[move(position, "a2", "a3")] = true;
        // Starts at 4 because four moves have already been given.
        for (int i = 4; i < n; i++) {
            int move = iterator.nextMove();
            assertFalse(seen[move]);
            seen[move] = true;
        }
        // 0 marks the end of the moves.
        assertEquals(0, iterator.nextMove());
    }

    @Test
    public void rc4GivesThePublishedKeystream() {
        // Key "Key": keystream EB 9F 77 81 B7 34 CA 72, packed little-endian
        Rc4Random random = new Rc4Random("Key".getBytes());
        assertEquals(0x81779FEB, random.nextInt());
        assertEquals(0x72CA34B7, random.nextInt());
    }
}
