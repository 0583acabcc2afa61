package chess;

/**
 * Plain data holder whose fields are set directly by callers.
 */
final class Move 
{
	byte from;
	byte to;
	short flags;
	int score;
	int key;
	int hashKey;
}
