/*
 * Hands out the moves of search.position one per nextMove call, in order: the hash move from the
 * constructor, then the two killer moves stored in search.killers for the current ply, then all
 * generated moves ordered by MoveSorter on their search.history scores. The stage field keeps the
 * place between calls. A candidate that is zero or fails isMoveValid falls through to the next
 * stage in the same call.
 */
package chess;

final class MoveIterator 
{
    private int stage;
    private int index;
    private int count;
    private int hashMove;
    private int killerMove1;
    private int killerMove2;
    private int[] moves;
    private int[] scores;
    private final Searcher search;

    MoveIterator(Searcher search, int hashMove) 
    {
        this.search = search;
        this.stage = 0;
        this.hashMove = hashMove;
        this.killerMove1 = search.killers[search.position.ply][0];
        this.killerMove2 = search.killers[search.position.ply][1];
    }

    final int nextMove() 
    {
        int i;
        if (stage == 0) 
        {
            stage = 1;
            if (hashMove > 0 && search.position.isMoveValid(hashMove)) 
            {
                return hashMove;
            }
        }
        if (stage == 1) 
        {
            stage = 2;
            // Comparing with hashMove keeps a killer equal to the hash move from being returned
            // twice.
            if (killerMove1 != hashMove && killerMove1 > 0 && search.position.isMoveValid(killerMove1)) 
            {
                return killerMove1;
            }
        }
        if (stage == 2) 
        {
            stage = 3;
            if (killerMove2 != hashMove && killerMove2 > 0 && search.position.isMoveValid(killerMove2)) 
            {
                return killerMove2;
            }
        }
        if (stage == 3) 
        {
            stage = 4;
            // Assumes generateAllMoves never writes more than 128 moves.
            moves = new int[128];
            scores = new int[128];
            count = search.position.generateAllMoves(moves);
            for (i = 0; i < count; ++i) 
            {
                scores[i] = search.history[search.position.historyIndex(moves[i])];
            }
            MoveSorter.sort(moves, scores, 0, count);
            index = 0;
        }
        // Remaining moves, skipping those already returned
        while (index < count) 
        {
            i = moves[index];
            ++index;
            // Skips the hash and killer moves so none is handed out a second time.
            if (i != hashMove && i != killerMove1 && i != killerMove2) 
            {
                return i;
            }
        }
        // 0 tells the caller the list is exhausted, and later calls keep returning 0.
        return 0;
    }
}
