package chess;

/**
 * Orders a run of moves by their scores, highest first; each score stays with its move.
 */
final class MoveSorter
{
    /** Insertion sort of moves[from..to) by scores[from..to), highest first. */
    static void sort(int[] moves, int[] scores, int from, int to)
    {
        // A range of zero or one move is left as it is.
        for (int i = from + 1; i < to; i++)
        {
            int move = moves[i];
            int score = scores[i];
            int j = i - 1;
            // The strict < keeps moves of equal score in their order.
            while (j >= from && scores[j] < score)
            {
                moves[j + 1] = moves[j];
                scores[j + 1] = scores[j];
                j--;
            }
            moves[j + 1] = move;
            scores[j + 1] = score;
        }
    }
}
