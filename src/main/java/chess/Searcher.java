package chess;

/** Implements the actual search algorithm, including a quiescence search and it's helper routines */
public final class Searcher {
    Position position;
    private int bestMove;
    private int tableMask;
    private Move[] entries;

    private int nodeCount;
    private int elapsedMs;
    int[] history;

    int[][] killers;

   public Searcher(Position position, int numEntries) {
        history = new int[2048];
        killers=new int[64][2];
        this.position = position;

        // 4096 slots; the low 12 bits of the hash key pick one.
        tableMask = 4095; // 4k entries

        // construct transposition table
        entries = new Move[tableMask + 1];
        // Every slot is filled up front, so a probe never finds null.
        for (int i = 0; i <= tableMask; i++) {
            entries[i] = new Move();
        }
    }

    private Move currentEntry() {
        return entries[position.hashKey & tableMask];
    }

    /**
     * Adds depth squared to the move's history count (depth 4 adds 16). Also keeps the two latest
     * distinct cutoff moves for this ply, newest first.
     */
    private void recordHistory(int move, int depth) {
        history[position.historyIndex(move)] += (depth * depth);
        int[] plyKillers;

        plyKillers = killers[position.ply];
        if (plyKillers[0] != move) {
            plyKillers[1] = plyKillers[0];
            plyKillers[0] = move;
        }   
    }

    private int quiescence(int alpha, int beta) {
        int bestScore;
        int score;
        int eval;

        nodeCount++;

        // stand-pat evaluation
        if ((eval = position.evaluate()) >= beta)
            return eval;

        // check for game over first
        if (position.isGameOver()) {
            return position.drawScore();
        }


        // killers has 64 rows, so no move loop may run at ply 64.
        if (position.ply == 64)
            return Evaluator.evaluate(position, alpha, beta);

        // find bestMove score
        {
            int[] moves = new int[128];
            int[] scores = new int[128];
            int movesRemaining;

            bestScore = -10000;

            // In check every move is tried, ordered by history. If no move is legal, bestScore
            // stays -10000 and becomes the mate score below.
            if (position.inCheck()) {
                movesRemaining = position.generateAllMoves(moves);
                for (int ii = 0; ii < movesRemaining; ii++) {
                    scores[ii] = history[position.historyIndex(moves[ii])];
                }
            }
            else {

                // check if we can prune the tree below this node
                if ((eval = Evaluator.evaluate(position, alpha, beta)) > -10000) {

                    // return eval if eval>beta
                    if (eval >= beta) {
                        return eval;
                    }

                    // Not in check, the static eval is a floor and only captures can raise it.
                    bestScore = eval;
                    alpha = ((eval > alpha) ? eval : alpha);
                }

                // generate capturing moves only
                movesRemaining = position.generateCaptures(moves, scores);
            }
            MoveSorter.sort(moves, scores, 0, movesRemaining);

            // main routine
            for (int ii = 0; ii < movesRemaining; ii++) {

                // must check legal validity
                // for checks (part of in-check move generation)
                if (!position.makeMove(moves[ii])) {
                    continue;
                }

                // recurse
                score = -quiescence(-beta, -alpha);
                position.unmakeMove();

                // new bestMove?
                if (score > bestScore) {
                    if (score >= beta)
                        return score;
                    bestScore = score;
                    alpha = ((score > alpha) ? score : alpha);
                }
            }

            // handle checkmate
            if (bestScore == -10000) {
                // return mate score based on ply
                bestScore = position.mateScore();
            }
        }

        return bestScore;
    }

    private int zeroWindowSearch(int alpha, int beta, int depth) {
        return search(alpha, beta, depth, false);
    }

    private int pvSearch(int alpha, int beta, int depth) {
        return search(alpha, beta, depth, true);
    }

    /**
     * Alpha-beta search with transposition table, null move, check extension and principal
     * variation search. pvSearch passes noNullMove true and zeroWindowSearch passes false.
     */
    private int search(int alpha, int beta, int depth,
                       boolean noNullMove) {
        int opponentThreat;
        int val;
        int bestScore;
        int score;
        int bestMove;

        // check for search ending conditions
        if (depth <= 0) {
            return quiescence(alpha, beta);
        }

        nodeCount++;

        // stand pat evaluation
        if ((val = position.evaluate()) >= beta)
            return val;

        // check for game over first
        if (position.isGameOver()) {
            return position.drawScore();
        }

        int hashMove;

        // check the hash table first (using the transposition table)
        {
            Move entry;

            entry = currentEntry();
            // An entry written during another search (different searchId) or for another
            // position sharing the slot counts as empty.
            if (entry.searchId != position.searchId || entry.hashKey != position.hashKey) {
                hashMove = 0;
                val = -10000;
            } else {
                hashMove = entry.move;
                boolean isMate = false;
                score = entry.score;
                // fit a stored mate score to our ply, leaving the entry as stored
                if (score > 9900) {
                    score -= position.ply;
                    isMate = true;
                } else if (score < -9900) {
                    score += position.ply;
                    isMate = true;
                }
                // The stored score is used only if it was searched at least this deep or is a mate
                // score. It must also be an exact score or a bound that already decides the
                // window. -10000 means no usable value.
                // 2 = lower bound, 1 = upper bound, otherwise exact
                val = (((entry.depth >= depth) || isMate) ? (
                        entry.type == 2 ? (
                                score >= beta ? score : -10000) : (
                                entry.type == 1 ? (
                                        score <=
                                        alpha ? score : -10000) :
                                score)) :
                       -10000);
            }
            if (val > -10000) {
                return val;
            }
        }


        if (position.ply == 64)
            return Evaluator.evaluate(position, alpha, beta);

        // test for a "null-move" applied to opponent
        if (!noNullMove
            && !position.inCheck()
            && position.canNullMove()) {
            // The side to move passes, and the opponent is searched three plies shallower with a
            // zero window at beta. pvSearch forbids a second null move in a row.
            position.makeNullMove();
            opponentThreat =
                -pvSearch(-beta, 1 - beta, depth - 2 - 1);
            position.unmakeNullMove();

            // confirm a null-move fail-high with a full search
            if (opponentThreat >= beta && position.nullMoveSafe()) {
                // The fail-high is trusted only if nullMoveSafe holds and a full-depth search also
                // reaches beta.
                if (pvSearch(alpha, beta, depth) >= beta) {
                    return opponentThreat;
                }
            }
        }

        // 1 = upper bound, 2 = lower bound, 3 = exact score
        int scoreType = 1;

        // find bestMove score
        {
            int move;
            MoveIterator mi;
            bestScore = -10000;
            bestMove = 0;

            mi = new MoveIterator(this, hashMove);
            while ((move = mi.nextMove()) > 0) {

                // must check legal validity
                // for checks (part of in-check move generation)
                if (!position.makeMove(move)) {
                    continue;
                }

                // always search deep if in check
                int reducedDepth =
                    (position.inCheck() ? (depth) : (depth - 1));

                // principle variation search
                // uses "null-window" search to
                // try and find a better move (quickly)
                if (bestScore == -10000) {
                    score = -zeroWindowSearch(
                        -beta, -alpha,
                        reducedDepth);
                }
                else {
                    // Later moves get a zero window just above alpha. Only a score strictly
                    // between alpha and beta needs the full-window re-search.
                    score = -zeroWindowSearch(
                        -alpha - 1, -alpha, reducedDepth);
                    if (score > alpha && score < beta) {
                        score = -zeroWindowSearch(
                            -beta, -alpha, reducedDepth);
                    }
                }
                position.unmakeMove();

                // new bestMove?
                if (score > bestScore) {
                    bestScore = score;
                    // prune tree if score is a beta-cutoff
                    if (bestScore >= beta) {
                        scoreType = 2;
                        bestMove = move;
                        break;
                    }

                    // best move seen so far
                    if (bestScore > alpha) {
                        alpha = bestScore;
                        scoreType = 3;
                        bestMove = move;
                    }
                }
            }

            // handle checkmate and stalemate
            if (bestScore == -10000) {
                // return mate score based on ply, or a draw when not in check
                return position.inCheck() ? position.mateScore() : position.drawScore();
            }
        }

        // save to our transposition table
        {
            Move entry;
            entry = currentEntry();
            // Replace only with a result at least as deep. Depth of at most 64 fits a byte.
            if (entry.depth <= depth) {
                entry.type = (byte) scoreType;
                entry.depth = (byte) depth;
                // score correction for mate score
                if (bestScore > 9900) {
                    // Mate scores are stored shifted by ply: 9990 found at ply 3 is stored as
                    // 9993.
                    entry.score = bestScore + position.ply;
                }
                else if (bestScore < -9900) {
                    entry.score = bestScore - position.ply;
                }
                else {
                    entry.score = bestScore;
                }
                entry.move = bestMove;
                entry.hashKey = position.hashKey;
                entry.searchId = position.searchId;
            }
        }

        if (bestMove > 0) {
            recordHistory(bestMove, depth);
        }

        return bestScore;
    }

    /**
     * Iterative deepening from the root. The hash move is returned at once if isForcedMove(2) is
     * false after playing it. A sole legal move is returned without searching.
     */
    public final int findBestMove(int scoreGuess, int maxMillis) {
        long startTime;

        bestMove = position.hashMove();
        if (bestMove > 0) {
            position.makeMove(bestMove);
            if (!position.isForcedMove(2)) {
                position.unmakeMove();
                return bestMove;
            }
            position.unmakeMove();
        }

        int[] moves = new int[128];
        int totalMoves = 0;
        int movesRemaining;

        movesRemaining = position.generateAllMoves(moves);
        for (int ii = 0; ii < movesRemaining; ii++) {
            // makeMove returns false for an illegal move; each legal one is undone, counted and
            // remembered.
            if (position.makeMove(moves[ii])) {
                position.unmakeMove();
                bestMove = moves[ii];
                totalMoves++;
            }
        }

        // if only 1 move, return it (no point searching)
        if (totalMoves == 1)
            return bestMove;

        // clear stats for bestMove find
        {
            Move entry;
            // Table, killers and history start empty on every call.
            for (int ii = 0; ii <= tableMask; ii++) {
                entry = entries[ii];
                entry.type = 0;
                entry.depth = 0;
                entry.score = 0;
                entry.searchId = 0;
                entry.move = 0;
            }
        }
        for (int ii = 0; ii < 64; ii++) {
            int[] plyKillers = killers[ii];

            plyKillers[1] = 0;
            plyKillers[0] = 0;
        }
        for (int ii = 0; ii < history.length; ii++)
            history[ii] = 0;
        bestMove = 0;
        nodeCount = 0;
        position.ply = 0;

        Evaluator.prepare(position);

        // time the search...
        startTime = System.currentTimeMillis();

        for (int currentDepth = 1;
             currentDepth <= 64; currentDepth++) {
            int score;
            int nextScore;
            int move;
            MoveIterator mi;
            score = -10000;

            // find bestMove score
            mi = new MoveIterator(this, bestMove);
            // The previous iteration's best move is tried first.
            while ((move = mi.nextMove()) > 0) {

                // must check legal validity
                // for checks (part of in-check move generation)
                if (!position.makeMove(move)) {
                    continue;
                }

                // always search deep if in check
                int reducedDepth =
                    (position.inCheck() ? (currentDepth) : (currentDepth - 1));

                // principle variation search
                // uses "null-window" search to
                // try and find a better move (quickly)
                if (score == -10000) {
                    nextScore = -pvSearch(-10000,
                                          10000,
                                          reducedDepth);
                }
                else {
                    nextScore = -zeroWindowSearch(-score - 1,
                        -score,
                        reducedDepth);
                    // A move that beats the zero window is searched again, with the full window
                    // below -score, to get its exact value.
                    if (nextScore > score) {
                        nextScore = -pvSearch(-10000,
                                              -score,
                                              reducedDepth);
                    }
                }

                position.unmakeMove();

                // new bestMove?
                if (nextScore > score) {
                    score = nextScore;
                    bestMove = move;
                    // add a little randomness to non-mate scores
                    if (score > -9900 && score < 9900) {
                        // Adds -7..+7 to non-mate scores so equally good moves vary between games.
                        // The changed score is also the bound that later moves must beat.
                        score += ((Position.random.nextInt()) & 7) -
                        	  ((Position.random.nextInt()) & 7);
                    }
                }
            }

            recordHistory(bestMove, currentDepth);
            // Stop after a mate score or once an iteration ends past maxMillis. Time is checked
            // only between iterations, so the last one may run over.
            if ((score > 9900) || (score < -9900))
                break;
            elapsedMs = (int) (System.currentTimeMillis() - startTime);
            if (elapsedMs > maxMillis)
                break;
        }

        return bestMove;
    }
}
