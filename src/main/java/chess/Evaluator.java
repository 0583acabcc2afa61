package chess;

/**
 * Static evaluation: material plus piece-square tables, from the side to move's view. The tables
 * are from White's side and indexed by 0x88 square; Black reads them mirrored (square ^ 0x70).
 */
final class Evaluator {
    /** Piece values by type: pawn, knight, bishop, rook, queen; the king has none. */
    private static final int[] VALUES = {0, 100, 300, 310, 500, 900, 0};
    /**
     * TABLES[KING] stays all zero until prepare points it at one of the king tables.
     */
    private static final int[][] TABLES = new int[7][128];
    // The king keeps to a castled corner while queens are on, and heads for the centre without them
    private static final int[] KING_SHELTER = new int[128];
    private static final int[] KING_CENTRE = new int[128];

    static {
        for (int sq = 0; sq < 128; sq++) {
            int file = sq & 7, rank = sq >> 4;
            // 0 in the corners, 12 on the four centre squares
            int centre = 14 - Math.abs(2 * file - 7) - Math.abs(2 * rank - 7);
            // A pawn on e4 (rank 3, file 4) scores 3 * 4 + 10 = 22; a d- or e-pawn on its home
            // rank gets no bonus.
            TABLES[Position.PAWN][sq] = rank * 4 + ((file == 3 || file == 4) && rank > 1 ? 10 : 0);
            TABLES[Position.KNIGHT][sq] = centre * 3 - 18;
            TABLES[Position.BISHOP][sq] = centre * 2 - 12;
            // Rank 6 is the seventh rank.
            TABLES[Position.ROOK][sq] = rank == 6 ? 15 : 0;
            TABLES[Position.QUEEN][sq] = centre - 6;
            // Back rank only: the b, c or g file gives 15 and the d or e file -10; each rank up
            // costs 20.
            KING_SHELTER[sq] = rank > 0 ? -20 * rank : file == 1 || file == 2 || file == 6 ? 15 : file == 3 || file == 4 ? -10 : 0;
            KING_CENTRE[sq] = centre * 4 - 24;
        }
    }

    /** Fits the tables to the root position: the king's table follows whether queens are on. */
    static void prepare(Position position) {
        boolean queens = false;
        for (int sq = 0; sq < 120; sq++) {
            queens |= (position.board[sq] & 7) == Position.QUEEN;
        }
        // The tables are shared, so this choice holds for every evaluation until the next prepare.
        TABLES[Position.KING] = queens ? KING_SHELTER : KING_CENTRE;
    }

    static int evaluate(Position position, int alpha, int beta) {
        int score = 0;
        for (int sq = 0; sq < 120; sq++) {
            int piece = position.board[sq];
            if (piece == 0)
                continue;
            int type = piece & 7;
            if (piece < Position.BLACK)
                score += VALUES[type] + TABLES[type][sq];
            else
                score -= VALUES[type] + TABLES[type][sq ^ 0x70];
        }
        return position.side == Position.WHITE ? score : -score;
    }
}
