package chess;

/**
 * Plain data holder whose fields are set directly by callers: a transposition table entry, with
 * the depth searched, the score's type (1 upper bound, 2 lower bound, 3 exact), the tag of the
 * search that wrote it, the score, the best move and the position's hash key.
 */
final class Move 
{
	byte depth;
	byte type;
	short searchId;
	int score;
	int move;
	int hashKey;
}
