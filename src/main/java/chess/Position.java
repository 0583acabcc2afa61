package chess;

/**
 * A chess position on a 0x88 board (square = rank * 16 + file, a1 = 0, h8 = 119): the pieces, the
 * side to move, castling rights, the en-passant square and the fifty-move count, with a stack of
 * what each move changed so that it can be taken back. A piece is its type (PAWN to KING), plus
 * BLACK for a black one. A move is from | to << 7 | promotion type << 14; 0 is no move.
 */
final class Position {
    /**
     * BLACK is bit 3: piece & 8 gives the colour, side >> 3 indexes kings, and side >> 2 shifts
     * the castling rights.
     */
    static final int WHITE = 0, BLACK = 8;
    static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;
    /** The FEN letter of each piece. */
    static final String PIECE_LETTERS = " PNBRQK  pnbrqk";
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";

    /** Keyed from the clock when the class loads, so that games differ. */
    static Rc4Random random;

    // Rook directions, then bishop directions (king and queen use these eight), then knight jumps
    private static final int[] DIRECTIONS = {1, -1, 16, -16, 17, 15, -17, -15,
                                             33, 31, 18, 14, -33, -31, -18, -14};
    // Where each piece type's directions start and end in DIRECTIONS
    private static final int[] FIRST_DIRECTION = {0, 0, 8, 4, 0, 0, 0};
    private static final int[] LAST_DIRECTION = {0, 0, 16, 8, 4, 8, 8};
    // The castling rights (1 white short, 2 white long, 4 black short, 8 black long) that stay
    // when a piece moves from or to each square
    private static final int[] CASTLE_MASK = new int[128];

    // Zobrist keys: a piece on a square (none for an empty one), a set of castling rights, an
    // en-passant square (none for no square), and Black to move
    private static final int[][] PIECE_KEYS = new int[15][128];
    private static final int[] CASTLE_KEYS = new int[16];
    private static final int[] EP_KEYS = new int[128];
    private static final int SIDE_KEY;

    /** The opening book: a handful of main lines, in coordinate notation. */
    private static final String[] BOOK = {
        "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5a4 g8f6 e1g1 f8e7",
        "e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 c2c3 g8f6 d2d3 d7d6",
        "e2e4 e7e5 g1f3 b8c6 d2d4 e5d4 f3d4 g8f6 b1c3 f8b4",
        "e2e4 c7c5 g1f3 d7d6 d2d4 c5d4 f3d4 g8f6 b1c3 a7a6",
        "e2e4 e7e6 d2d4 d7d5 b1c3 g8f6 c1g5 f8e7",
        "e2e4 c7c6 d2d4 d7d5 b1c3 d5e4 c3e4 c8f5",
        "d2d4 d7d5 c2c4 e7e6 b1c3 g8f6 c1g5 f8e7",
        "d2d4 g8f6 c2c4 g7g6 b1c3 f8g7 e2e4 d7d6",
        "d2d4 g8f6 c2c4 e7e6 g1f3 b7b6 g2g3 c8b7",
        "c2c4 e7e5 b1c3 g8f6 g1f3 b8c6 g2g3 d7d5",
        "g1f3 d7d5 d2d4 g8f6 c2c4 e7e6 b1c3 f8e7"
    };
    // Each book position's hashKey, and the move the book plays there
    private static int[] bookKeys;
    private static int[] bookMoves;

    static {
        long time = System.currentTimeMillis();
        byte[] key = new byte[8];
        // The clock's eight bytes, lowest first.
        for (int i = 0; i < 8; i++)
            key[i] = (byte) (time >> (i * 8));
        random = new Rc4Random(key);
        for (int sq = 0; sq < 128; sq++) {
            CASTLE_MASK[sq] = 15;
            // EP_KEYS[0] and PIECE_KEYS[0] stay zero, so no en-passant square and an empty square
            // leave the key alone.
            if (sq > 0)
                EP_KEYS[sq] = random.nextInt();
            for (int piece = 1; piece < 15; piece++)
                PIECE_KEYS[piece][sq] = random.nextInt();
        }
        // A king's or rook's home square clears its rights, whether moved from or captured on: a1
        // gives 13, all but white long (2); e1 gives 12, clearing both white rights.
        CASTLE_MASK[0] = 13;
        CASTLE_MASK[4] = 12;
        CASTLE_MASK[7] = 14;
        CASTLE_MASK[112] = 7;
        CASTLE_MASK[116] = 3;
        CASTLE_MASK[119] = 11;
        for (int i = 0; i < 16; i++)
            CASTLE_KEYS[i] = random.nextInt();
        SIDE_KEY = random.nextInt();

        // The keys above must exist first, since the book's positions are hashed with them.
        int size = 0;
        for (int i = 0; i < BOOK.length; i++)
            size += (BOOK[i].length() + 1) / 5;
        bookKeys = new int[size];
        bookMoves = new int[size];
        size = 0;
        for (int i = 0; i < BOOK.length; i++) {
            Position position = new Position();
            for (int j = 0; j < BOOK[i].length(); j += 5) {
                // The key is taken before the move, so the entry is the position the book move is
                // played from.
                bookKeys[size] = position.hashKey;
                bookMoves[size] = position.findMove(square(BOOK[i], j), square(BOOK[i], j + 2));
                // A position shared by several lines gets one entry per line, so from the start
                // hashMove picks e2e4 in 6 of 11 cases.
                position.makeMove(bookMoves[size++]);
            }
        }
    }

    int[] board = new int[128];
    /** The side to move: WHITE or BLACK. */
    int side;
    private int castling;
    /** The square a pawn passed over on the last move, or 0. */
    private int epSquare;
    /** Half moves since the last capture or pawn move. */
    private int fifty;
    /** Plies made since the search's root. */
    int ply;
    int hashKey;
    /** The tag of the current search; the table counts an entry with another tag as empty. */
    short searchId;
    private final int[] kings = new int[2];

    // For each move made (game and search): the move, and what it changed
    private int stackSize;
    /**
     * Game and search moves share these stacks; more than 1024 moves made and not taken back
     * overflow them.
     */
    private final int[] moveStack = new int[1024];
    private final int[] capturedStack = new int[1024];
    private final int[] castleStack = new int[1024];
    private final int[] epStack = new int[1024];
    private final int[] fiftyStack = new int[1024];
    private final int[] keyStack = new int[1024];

    /** The starting position. */
    Position() {
        this(START);
    }

    /** The position of a FEN string's first four fields: board, side to move, castling, en passant. */
    Position(String fen) {
        // FEN starts at a8 (112). After a rank's eight squares sq is 8 past the rank's start, so
        // '/' steps back 24: 120 becomes a7 (96).
        int sq = 112, i = 0;
        char c;
        while ((c = fen.charAt(i++)) != ' ') {
            if (c == '/')
                sq -= 24;
            else if (c <= '8')
                sq += c - '0';
            else
                set(sq++, PIECE_LETTERS.indexOf(c));
        }
        if (fen.charAt(i) == 'b') {
            side = BLACK;
            hashKey ^= SIDE_KEY;
        }
        // i skips the side letter and its space; K, Q, k and q set bits 1, 2, 4 and 8.
        for (i += 2; (c = fen.charAt(i)) != ' '; i++)
            castling |= c == '-' ? 0 : 1 << "KQkq".indexOf(c);
        // The string must have the en-passant field; i is at the space before it.
        if (fen.charAt(i + 1) != '-')
            epSquare = square(fen, i + 1);
        // Pieces were hashed by set; castling and en passant are added once here.
        hashKey ^= CASTLE_KEYS[castling] ^ EP_KEYS[epSquare];
    }

    /** The square named at s[i..i+2), such as "e4". */
    static int square(String s, int i) {
        // "e4" gives 4 + 3 * 16 = 52.
        return s.charAt(i) - 'a' + (s.charAt(i + 1) - '1') * 16;
    }

    /** Puts a piece (0 for none) on a square, keeping hashKey and the kings' squares. */
    private void set(int sq, int piece) {
        // The old piece's key is XORed out and the new one's in.
        hashKey ^= PIECE_KEYS[board[sq]][sq] ^ PIECE_KEYS[piece][sq];
        board[sq] = piece;
        if ((piece & 7) == KING)
            kings[piece >> 3] = sq;
    }

    int generateAllMoves(int[] moves) {
        return generate(moves, null);
    }

    int generateCaptures(int[] moves, int[] scores) {
        return generate(moves, scores);
    }

    /**
     * The pseudo-legal moves of the side to move; with scores, only captures and queen promotions,
     * each scored most valuable victim first, least valuable attacker next.
     */
    private int generate(int[] moves, int[] scores) {
        int n = 0;
        for (int from = 0; from < 120; from++) {
            int piece = board[from];
            // Squares with a 0x88 bit are off the board; 119 (h8) is the last one on it.
            if ((from & 0x88) != 0 || piece == 0 || (piece & 8) != side)
                continue;
            int type = piece & 7;
            if (type == PAWN) {
                int up = side == WHITE ? 16 : -16;
                int to = from + up;
                // On the last rank the pawn becomes a queen, rook, bishop or knight
                int promotion = to < 8 || to >= 112 ? QUEEN : 0;
                do {
                    if (board[to] == 0) {
                        n = add(moves, scores, n, from, to, promotion);
                        // The double step is allowed only from the home rank, through an empty
                        // square.
                        if (from >> 4 == (side == WHITE ? 1 : 6) && board[to + up] == 0)
                            n = add(moves, scores, n, from, to + up, 0);
                    }
                    // These are the two diagonals; epSquare 0 means none, since no pawn passes
                    // over a1.
                    for (int target = to - 1; target <= to + 1; target += 2) {
                        if ((target & 0x88) == 0 && (board[target] != 0 && (board[target] & 8) != side
                                || target == epSquare && epSquare != 0))
                            n = add(moves, scores, n, from, target, promotion);
                    }
                } while (--promotion >= KNIGHT);
            } else {
                // Bishops, rooks and queens slide while squares are empty; knights and kings step
                // once.
                for (int d = FIRST_DIRECTION[type]; d < LAST_DIRECTION[type]; d++) {
                    int to = from;
                    do {
                        to += DIRECTIONS[d];
                        // An enemy piece is added and then ends the ray through the loop
                        // condition.
                        if ((to & 0x88) != 0 || board[to] != 0 && (board[to] & 8) == side)
                            break;
                        n = add(moves, scores, n, from, to, 0);
                    } while (board[to] == 0 && type >= BISHOP && type <= QUEEN);
                }
            }
        }
        // Castling: king and rook unmoved (the rights say so), the squares between them empty,
        // and the king neither in check nor crossing an attacked square
        if (scores == null) {
            int king = kings[side >> 3];
            // Black's rights (4, 8) shift down to 1 and 2.
            int rights = castling >> (side >> 2);
            // The king's landing square isn't tested here; makeMove takes back a move that leaves
            // the king attacked.
            if ((rights & 1) != 0 && board[king + 1] == 0 && board[king + 2] == 0
                    && !attacked(king, side ^ 8) && !attacked(king + 1, side ^ 8))
                moves[n++] = king | (king + 2) << 7;
            // The long side needs three empty squares, but only two unattacked ones.
            if ((rights & 2) != 0 && board[king - 1] == 0 && board[king - 2] == 0 && board[king - 3] == 0
                    && !attacked(king, side ^ 8) && !attacked(king - 1, side ^ 8))
                moves[n++] = king | (king - 2) << 7;
        }
        return n;
    }

    /** Adds a move to the list, unless scores asks for captures and queen promotions only. */
    private int add(int[] moves, int[] scores, int n, int from, int to, int promotion) {
        int victim = board[to] & 7;
        // A pawn moving aside to an empty square takes en passant
        if (victim == 0 && (board[from] & 7) == PAWN && ((to - from) & 1) != 0)
            victim = PAWN;
        if (scores != null) {
            // Underpromotions are dropped here even when they capture.
            if (victim == 0 && promotion != QUEEN || promotion > 0 && promotion < QUEEN)
                return n;
            // Pawn takes queen scores 5 * 8 - 1 = 39; queen takes pawn scores 1 * 8 - 5 = 3.
            scores[n] = (victim + promotion) * 8 - (board[from] & 7);
        }
        // Bits 0-6 hold from, 7-13 hold to, and 14 and up hold the promotion type.
        moves[n] = from | to << 7 | promotion << 14;
        return n + 1;
    }

    /** Whether a piece of the side by attacks the square. */
    private boolean attacked(int sq, int by) {
        // Rays go out from the square; the first piece met decides each ray.
        for (int d = 0; d < 16; d++) {
            int to = sq;
            do {
                to += DIRECTIONS[d];
                if ((to & 0x88) != 0)
                    break;
                int piece = board[to];
                if (piece != 0) {
                    int type = piece & 7;
                    // Knights count only on jumps. On a ray, queens always count, rooks only on
                    // straight rays and bishops only on diagonals. Kings and pawns count only next
                    // to the square. A pawn below the square (d 6 or 7) attacks it only if it is
                    // White.
                    if ((piece & 8) == by && (d >= 8 ? type == KNIGHT
                            : type == QUEEN || type == (d < 4 ? ROOK : BISHOP)
                            || to == sq + DIRECTIONS[d] && (type == KING
                                || type == PAWN && d >= 4 && d >= 6 == (by == WHITE))))
                        return true;
                    break;
                }
            } while (d < 8);
        }
        return false;
    }

    /** Records what a move changes, before it is made. */
    private void push(int move) {
        // Called before anything changes, so the stack holds the position the move is made from.
        moveStack[stackSize] = move;
        castleStack[stackSize] = castling;
        epStack[stackSize] = epSquare;
        fiftyStack[stackSize] = fifty;
        keyStack[stackSize++] = hashKey;
        ply++;
    }

    /** Takes the last record off the stack, restoring all but the board and hashKey. */
    private void pop() {
        stackSize--;
        ply--;
        // side is flipped rather than stored, because every push is followed by exactly one flip.
        side ^= 8;
        castling = castleStack[stackSize];
        epSquare = epStack[stackSize];
        fifty = fiftyStack[stackSize];
    }

    /** Moves the castling rook to the square the king passed over, or back when undo. */
    private void castleRook(int from, int to, boolean undo) {
        // For e1 to g1, corner is 7 (h1) and beside is 5 (f1); for e1 to c1, corner is 0 (a1) and
        // beside is 3 (d1).
        int corner = to > from ? to + 1 : to - 2, beside = (from + to) / 2;
        set(undo ? corner : beside, board[undo ? beside : corner]);
        set(undo ? beside : corner, 0);
    }

    /** Plays a move of generateAllMoves; one that leaves the mover's king attacked is taken back. */
    boolean makeMove(int move) {
        int from = move & 127, to = move >> 7 & 127, piece = board[from];
        // Kept because epSquare is cleared before the en-passant capture is checked.
        int passed = epSquare;
        push(move);
        // This is 0 for an en-passant capture; unmakeMove puts that pawn back from epSquare.
        capturedStack[stackSize - 1] = board[to];
        // The old castling, en-passant and side keys come out here; the new castling and
        // en-passant keys go in below.
        hashKey ^= CASTLE_KEYS[castling] ^ EP_KEYS[epSquare] ^ SIDE_KEY;
        epSquare = 0;
        // Worked out before the board changes, while board[to] still holds the captured piece.
        fifty = board[to] != 0 || (piece & 7) == PAWN ? 0 : fifty + 1;
        if ((piece & 7) == PAWN) {
            if (to == passed && passed != 0)
                set(to + (side == WHITE ? -16 : 16), 0);
            if (to - from == 32 || from - to == 32)
                epSquare = (from + to) / 2;
            if (move >> 14 != 0)
                piece = move >> 14 | side;
        } else if ((piece & 7) == KING && (to - from == 2 || from - to == 2)) {
            castleRook(from, to, false);
        }
        set(to, piece);
        set(from, 0);
        // Anything moving from or to a king's or rook's home square removes the rights tied to it.
        castling &= CASTLE_MASK[from] & CASTLE_MASK[to];
        hashKey ^= CASTLE_KEYS[castling] ^ EP_KEYS[epSquare];
        // side is now the opponent, so this asks whether the opponent attacks the mover's king.
        side ^= 8;
        if (attacked(kings[(side ^ 8) >> 3], side)) {
            unmakeMove();
            return false;
        }
        return true;
    }

    void unmakeMove() {
        // pop restores side to the mover and the old en-passant square, which the tests below
        // need.
        pop();
        int move = moveStack[stackSize], from = move & 127, to = move >> 7 & 127;
        // A promoted piece goes back as the mover's pawn.
        int piece = move >> 14 != 0 ? PAWN | side : board[to];
        set(from, piece);
        set(to, capturedStack[stackSize]);
        // A pawn landing on the old en-passant square took en passant, so the opponent's pawn goes
        // back behind it.
        if ((piece & 7) == PAWN && to == epSquare && epSquare != 0)
            set(to + (side == WHITE ? -16 : 16), PAWN | side ^ 8);
        else if ((piece & 7) == KING && (to - from == 2 || from - to == 2))
            castleRook(from, to, true);
        // The key comes from the stack, so the XORs made by set above don't matter.
        hashKey = keyStack[stackSize];
    }

    /** Passes the turn. */
    void makeNullMove() {
        // A 0 on the move stack marks the null move for canNullMove.
        push(0);
        // Castling is unchanged; only the en-passant and side keys change.
        hashKey ^= EP_KEYS[epSquare] ^ SIDE_KEY;
        epSquare = 0;
        side ^= 8;
    }

    void unmakeNullMove() {
        pop();
        hashKey = keyStack[stackSize];
    }

    /** The first move of generateAllMoves that equals move in the bits of mask, or 0. */
    private int find(int move, int mask) {
        int[] moves = new int[128];
        for (int i = 0, n = generateAllMoves(moves); i < n; i++) {
            if ((moves[i] & mask) == move)
                return moves[i];
        }
        return 0;
    }

    boolean isMoveValid(int move) {
        // This checks pseudo-legality only; makeMove still refuses a move that leaves the king
        // attacked.
        return find(move, -1) != 0;
    }

    /** The move from one square to another (a pawn reaching the last rank becomes a queen), or 0. */
    int findMove(int from, int to) {
        // 16383 keeps bits 0-13, from and to, so the promotion is ignored and the queen, generated
        // first, is found.
        return find(from | to << 7, 16383);
    }

    int historyIndex(int move) {
        // Piece code (0-14) times 128 plus the target: a white knight (2) to f3 (21) gives 277,
        // and the result is always below 1920.
        return (board[move & 127] & 15) << 7 | move >> 7 & 127;
    }

    boolean inCheck() {
        return attacked(kings[side >> 3], side ^ 8);
    }

    int mateScore() {
        // Mates fewer plies from the root score further from zero: mated at ply 3 scores -9997.
        return -10000 + ply;
    }

    int drawScore() {
        return 0;
    }

    /** The pieces of a color whose types are in the bit set types (1 << type each). */
    private int countPieces(int color, int types) {
        int n = 0;
        for (int sq = 0; sq < 120; sq++) {
            int piece = board[sq];
            if (piece != 0 && (piece & 8) == color && (types >> (piece & 7) & 1) != 0)
                n++;
        }
        return n;
    }

    /** Whether a color has material to mate: a pawn, rook or queen, or two minor pieces. */
    private boolean canMate(int color) {
        return countPieces(color, 1 << PAWN | 1 << ROOK | 1 << QUEEN) > 0
            || countPieces(color, 1 << KNIGHT | 1 << BISHOP) > 1;
    }

    /** Fifty moves without a capture or pawn move, a third repetition, or no material to mate. */
    boolean isGameOver() {
        int repeats = 0;
        // Only positions with the same side to move count, and only since the last capture or pawn
        // move, before which none can repeat.
        for (int i = stackSize - 2; i >= stackSize - fifty && i >= 0; i -= 2) {
            if (keyStack[i] == hashKey)
                repeats++;
        }
        // Two earlier matches make this the third occurrence; 100 half moves are fifty moves.
        return fifty >= 100 || repeats >= 2 || !canMate(WHITE) && !canMate(BLACK);
    }

    /** The score the side to move is sure of without searching, or -10000 when there is none. */
    int evaluate() {
        return canMate(WHITE) || canMate(BLACK) ? -10000 : drawScore();
    }

    /** The last move was not a null move, and the side to move has a piece besides king and pawns. */
    boolean canNullMove() {
        // stackSize 0 is checked so that the stack is never read at -1.
        return (stackSize == 0 || moveStack[stackSize - 1] != 0)
            && countPieces(side, 1 << KNIGHT | 1 << BISHOP | 1 << ROOK | 1 << QUEEN) > 0;
    }

    /** Zugzwang is unlikely: the side to move has two pieces or more besides king and pawns. */
    boolean nullMoveSafe() {
        return countPieces(side, 1 << KNIGHT | 1 << BISHOP | 1 << ROOK | 1 << QUEEN) > 1;
    }

    /** The book's move here, one picked at random where it has several; 0 outside the book. */
    int hashMove() {
        // One slot per line is enough, since each line passes a position at most once.
        int[] found = new int[BOOK.length];
        int n = 0;
        for (int i = 0; i < bookKeys.length; i++) {
            if (bookKeys[i] == hashKey)
                found[n++] = bookMoves[i];
        }
        // The sign bit is cleared so that the remainder isn't negative.
        return n == 0 ? 0 : found[(random.nextInt() & 0x7fffffff) % n];
    }

    /** Whether the side to move has fewer than n legal moves. */
    boolean isForcedMove(int n) {
        int[] moves = new int[128];
        int legal = 0;
        // Every move is tried and taken back, so the position is unchanged afterwards.
        for (int i = generateAllMoves(moves) - 1; i >= 0; i--) {
            if (makeMove(moves[i])) {
                unmakeMove();
                legal++;
            }
        }
        return legal < n;
    }
}
