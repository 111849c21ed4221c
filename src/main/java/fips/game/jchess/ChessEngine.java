/*
 * Runs a chess search on its own thread for the color it was seated at and plays the chosen move
 * back to the Board. boardChanged and startEngine wake the thread, which copies the board into row
 * 0 of a stack of int rows and deepens the search by one ply per pass through optimizeMove.
 * optimizeMove walks the game tree depth first without recursion. It asks makeMove for each
 * successor position and evaluateBoard for its score, with white maximizing and black minimizing.
 * Each row keeps its own cursor and best result, so a stopped pass resumes where it left off, and
 * createMove finally decodes the packed best move into a Move.
 */
package fips.game.jchess;

import fips.util.LogManager;

import java.util.logging.Logger;

public class ChessEngine implements Runnable, Player {
	
	/**
	 * Row layout per ply: squares 0-63, then a flag that is 1 while this level has descended into
	 * the next row, the move just tried, the next move to try (Integer.MAX_VALUE once exhausted),
	 * the best move, its value and the running count of generated moves. Moves are packed as
	 * (square << 8) | variant.
	 */
	static final int DEPTH_POS   = 64;
	static final int CURRMOVE_POS = DEPTH_POS + 1;
	static final int NEXTMOVE_POS = CURRMOVE_POS + 1;
	static final int BESTMOVE_POS = NEXTMOVE_POS + 1;
	static final int BESTVAL_POS =	BESTMOVE_POS + 1;
	static final int MOVESUM_POS = 	BESTVAL_POS + 1;

	Board board;
	int color;
	/**
	 * Side to move as last reported by the board; compared with color to decide whether the thread
	 * may calculate.
	 */
	int moving;
	/**
	 * Besides running the search, this thread object is the monitor shared by the wait in run and
	 * the notifyAll in startEngine.
	 */
	Thread thread;
	/**
	 * While true the search thread waits, and optimizeMove stops at its next step.
	 */
	private boolean haltflag;
	/**
	 * When set, the thread calculates only on its own turn and halts again after playing.
	 */
	boolean easy;
	boolean withclock = false;
	/**
	 * Read once when the thread starts to size the row stack, so later changes do not resize it.
	 */
	int maxdepth;
	/**
	 * Budget of generated moves over all deepening passes for one position; zero or less lifts the
	 * limit in optimizeMove.
	 */
	int maxmoves;
	long endtime;
	/**
	 * Packed best move of the last finished pass, -1 before any pass has finished.
	 */
	int bestmove;
	int bestval;
	
	Logger logger = LogManager.getLogger("jchess.ChessEngine");
	
	public ChessEngine () {
		color = -1; // unplugged
		board = null;
		moving = -1; // nobody
		easy = true;
		withclock = false;
		maxdepth = 40;
		maxmoves = 500000;
		endtime = -1L;
		haltflag = true; // start waiting
		
		// The thread starts at once but blocks in run, because haltflag is still true.
		thread = new Thread (this);
		thread.start ();
	}
		
	/**
	 * Called whenever the board has changed, to calculate new moves.
	 */
	public void boardChanged (Board board) {
		logger.fine (".boardChanged() entered.");
				
		this.board = board;
		moving = board.getMover ();
		
		logger.finer ("New mover is " + moving);
		
		// Nothing is calculated before the game has started; Board.start() calls this again.
		if (board.gameStarted ())
			startEngine ();
	}
		
	/**
	 * Notify the player that color <color> will be played for the given
	 * board.
	 * 
	 * @param board the board
	 * @param color the color
	 * @throws IllegalStateException if player tried to change board
	 */
	public void sit (Board board, int color) {
		// Seating again on the same board is accepted; only switching from one non-null board to
		// another throws.
		if (this.board != null && board != null
			&& this.board != board)
		{
			throw new IllegalStateException ();
		}
		this.board = board;
		this.color = color;
		moving = board.getMover ();
		// If it is already this engine's turn in a started game, an error is only printed and the
		// search thread is not woken.
		if (moving == color && board.gameStarted ())
			System.err.println ("ERROR\tfips.game.jchess.ChessEngine#154: "
					+ "no startup yet");
	}
	
	public void startEngine () {
		logger.fine (".startEngine()");		
		synchronized (thread) {
			// The flag is cleared while holding the monitor, so the waiting thread sees it when
			// notifyAll wakes it.
			haltflag = false; // let the engine calculate new moves
			thread.notifyAll ();
		}
	}
	
	public void run () {
		// One row for the root plus one per ply, so currdepth + 1 never exceeds maxdepth.
		int [][] bdlist = new int [maxdepth + 1][];
		// 64 board fields plus the calculation variables
		for (int i = 0; i < bdlist.length; i++)
			bdlist [i] = new int [MOVESUM_POS + 3];
		int calcmover = 0;
		int resultdepth = 0;
		boolean makemove = false;
		
		System.err.println ("TRACE\tfips.game.jchess.ChessEngine#200: "
				+ "starting calculation thread ...");
		
		do {
			// wait until stop flag is reset
			synchronized (thread) {
				// The condition is checked again after every wakeup, so a notify while it is still
				// the opponent's turn in easy mode leaves the thread waiting.
				while (haltflag
					|| (easy && color != moving))
				{
					logger.finer ("Entered halt state ...");
					
					try {
						thread.wait ();
					}
					catch (InterruptedException ie) {
					}
				}
			}
			
			// currently running calculation for same player?
			if (calcmover == moving) {
				logger.severe ("No reuse check for cont");
				
				// Hack
				int [] data = board.getData ();
				System.arraycopy (data, 0, bdlist [0], 0, data.length);
				resultdepth = 0;
				bestmove = -1;
				initCalcVars (bdlist, 0);
				// initCalcVars leaves the root's move count alone, so it is zeroed here to give
				// the new position a fresh maxmoves budget.
				bdlist [0][MOVESUM_POS] = 0;
			} else {
				logger.severe ("No reuse check for easy mode");
					
				// Hack
				int [] data = board.getData ();
				System.arraycopy (data, 0, bdlist [0], 0, data.length);
				resultdepth = 0;
				bestmove = -1;
				initCalcVars (bdlist, 0);
				bdlist [0][MOVESUM_POS] = 0;
				calcmover = moving;
			}
	
			// is it my turn to make moves?
			if (calcmover == color) {
				// yes ==> do till my time is over
				
				while (!haltflag
					&& resultdepth < maxdepth
					&& !makemove)
				{
					logger.fine ("Doing calculations for depth " + resultdepth
							+ ", moves so far " + bdlist [0][MOVESUM_POS]);
					// Pass n limits the tree to n plies: with resultdepth 0 the limit is 1, so
					// every root move is scored directly by evaluateBoard.
					optimizeMove (bdlist, resultdepth + 1, calcmover);
					// The root cursor reaches MAX_VALUE once level 0 has run out of moves to
					// generate; otherwise a halt, clock or budget stopped the pass and its partial
					// best is not taken.
					if (bdlist [0][NEXTMOVE_POS] == Integer.MAX_VALUE) {
						// ok, finished one step
						bestmove = bdlist [0][BESTMOVE_POS];
						bestval = bdlist [0][BESTVAL_POS];
						logger.fine ("Best move after "
							+ bdlist [0][MOVESUM_POS]
							+ " moves for depth "
							+ resultdepth
							+ " is 0x"
							+ Integer.toHexString (bestmove)
							+ ", value " + bestval);
						// reset calculation
						initCalcVars (bdlist, 0);
						// The root's move count is not reset, so maxmoves caps all passes
						// together.
						resultdepth++;
					}
					else {
						logger.fine ("External stop detected");
					}
		
					// optimizeMove counts one move at a time and stops as soon as the count
					// reaches maxmoves, then copies it up to row 0, so equality marks an exhausted
					// budget.
					if (resultdepth == maxdepth
						|| bdlist [0][MOVESUM_POS] == maxmoves)
					{
						logger.fine ("Making move: depth is " + resultdepth
								+ ", moves " + bdlist [0][MOVESUM_POS]);
						makemove = true;
					}
				}
					
				if (makemove) {
					logger.fine ("Making move for " + calcmover + ", mine " + color);
					if (calcmover == color) {
						// No pass has finished yet, so there is no move to play.
						if (bestmove < 0)
							throw new InternalError ("Giving up");
						// bestmove >> 8 is the origin square; row 0 still holds the starting
						// position because makeMove writes successors only into the next row.
						board.makeMove (this, createMove (bestmove,
							bdlist [0][bestmove >> 8]));
						if (easy)
							haltflag = true; // stop calculating
					}
		
					makemove = false;
				}
			} else {
				// Calculating while the opponent is to move is not supported; reaching this branch
				// throws.
				throw new InternalError ("Not implemented");
			}
		} while (true);
	
	}
	
	/**
	 * Initialize local variables to start calculation for level <depth>.
	 * 
	 * @param bdlist the arrays of local calculation arrays
	 * @param depth the depth to initialize
	 */
	private void initCalcVars (int bdlist [][], int depth)
	{
		// Points the level's cursor at square 0, variant 0, with no best move yet; a deeper level
		// inherits its parent's move count so the count keeps rising along the path.
		bdlist [depth][DEPTH_POS] = 0;
		bdlist [depth][CURRMOVE_POS] = -1; // no last move at startup
		bdlist [depth][NEXTMOVE_POS] = 0; // start with first possible move
		bdlist [depth][BESTMOVE_POS] = -1;
		bdlist [depth][BESTVAL_POS] = 0;
		if (depth != 0)
			bdlist [depth][MOVESUM_POS] =
				bdlist [depth - 1][MOVESUM_POS];
	}
	
	/**
	 * Advances the depth-first minimax rooted at row 0 until the root is exhausted or a halt, move
	 * budget or clock limit stops it; all state stays in bdlist.
	 */
	void optimizeMove	(int [][] bdlist, int depthlimit, int currmover)
	{
		int currdepth, score;
		
		// Go down to last active depth
		currdepth = 0;
		// Resumes by following the rows flagged as descended, flipping the side to move at each
		// ply.
		while (bdlist [currdepth][DEPTH_POS] == 1) {
			currmover ^= ChessDefs.COLOR;
			currdepth++;
		}
		while (!haltflag
			&& ((maxmoves <= 0)
				|| bdlist [currdepth] [MOVESUM_POS] < maxmoves)
			&& ((!withclock) ||
				System.currentTimeMillis () < endtime))
		{
			// now depth's ready?
			while (bdlist [currdepth][NEXTMOVE_POS] == Integer.MAX_VALUE) {
				// An exhausted level is popped and its best value folded into the parent's current
				// move, white keeping the larger and black the smaller. A child that generated no
				// move passes up the value 0 set by initCalcVars.
				currdepth--;
				currmover ^= ChessDefs.COLOR;
		
				// Is depth still valid?
				if (currdepth < 0)
					break; // while loop
		
				// Find the best move
				if (currmover == ChessDefs.WHITE) {
					// White's move
					if (bdlist [currdepth][BESTMOVE_POS] == -1
						|| bdlist [currdepth][BESTVAL_POS]
						< bdlist [currdepth + 1][BESTVAL_POS])
					{
						bdlist [currdepth][BESTMOVE_POS]
							= bdlist [currdepth][CURRMOVE_POS];
						bdlist [currdepth][BESTVAL_POS]
							= bdlist [currdepth + 1][BESTVAL_POS];
					}
				}
				else {
					// Black's move
					if (bdlist [currdepth][BESTMOVE_POS] == -1
						|| bdlist [currdepth][BESTVAL_POS]
						> bdlist [currdepth + 1][BESTVAL_POS])
					{
						bdlist [currdepth][BESTMOVE_POS]
							= bdlist [currdepth][CURRMOVE_POS];
						bdlist [currdepth][BESTVAL_POS]
							= bdlist [currdepth + 1][BESTVAL_POS];
					}
				}
				// The parent takes over the child's count so the subtree's moves stay counted.
				bdlist [currdepth][MOVESUM_POS]
					= bdlist [currdepth + 1][MOVESUM_POS];
				bdlist [currdepth][DEPTH_POS] = 0;
			}
			
		
			// Popped past the root: the whole tree is searched, and the root cursor stays
			// MAX_VALUE for run to see.
			if (currdepth < 0) {
				break;
			}
			
			// Make the move
			if (!makeMove (bdlist [currdepth][NEXTMOVE_POS],
				currmover, bdlist [currdepth], bdlist [currdepth + 1]))
			{
				// makeMove has already advanced the cursor, so the loop just tries the next
				// candidate.
				continue; // Doch nicht
			}
				
			bdlist [currdepth][MOVESUM_POS]++;
			
			// Positive scores favour white. A missing king shifts the material sum by 1000000,
			// beyond plus or minus MATE_POINTS, so such positions become leaves instead of being
			// searched deeper.
			score = evaluateBoard (bdlist [currdepth + 1]);
			
			// Dig deeper?
			if ((currdepth + 1) < depthlimit
				&& (score > -MATE_POINTS)
				&& (score < MATE_POINTS))
			{
				// Flags this level as descended so a later call can find its way back down, then
				// starts the child row fresh with the other side to move.
				bdlist [currdepth][DEPTH_POS] = 1;
				currdepth++;
				initCalcVars (bdlist, currdepth);
				currmover ^= ChessDefs.COLOR;
			}	else {
				// first move at this level?
				if (bdlist [currdepth][BESTMOVE_POS] < 0) {
					// yes, new better (best) move
					bdlist [currdepth][BESTMOVE_POS]
						= bdlist [currdepth][CURRMOVE_POS];
					// The first leaf move at a level becomes best outright; later ones replace it
					// only when strictly better for the side to move, so ties keep the earlier
					// move.
					bdlist [currdepth][BESTVAL_POS] = score;
				} else {
					// have been here before ==> chose move for white and black
					if (currmover == ChessDefs.WHITE) {
						// white
						if (bdlist [currdepth][BESTVAL_POS] < score) {
							// new best move
							bdlist [currdepth][BESTMOVE_POS]
								= bdlist [currdepth][CURRMOVE_POS];
							bdlist [currdepth][BESTVAL_POS] = score;
						}
					} else {
						// black
						if (bdlist [currdepth][BESTVAL_POS] > score) {
							// new best move
							bdlist [currdepth][BESTMOVE_POS]
								= bdlist [currdepth][CURRMOVE_POS];
							bdlist [currdepth][BESTVAL_POS] = score;
						}
					}
				}
			}
		}
	
		// Mop-up
		while (currdepth > 0) {
			// After a stop the deepest active level holds the running count; copying it up lets
			// run compare the total with maxmoves. The descended flags stay set so the next call
			// resumes here.
			currdepth--;
			bdlist [currdepth][MOVESUM_POS] = bdlist [currdepth + 1][MOVESUM_POS];
		}
	}
	
	  /**
	   * Direction k moves by dx = dirs[k], dy = dirs[(k + 2) & 7]: even k give (0,1), (1,0),
	   * (0,-1), (-1,0) and odd k the four diagonals, for example k = 1 is (1,1).
	   */
	  private static final int [] dirs = {0, 1, 1, 1, 0, -1, -1, -1};
	  /**
	   * Indexed like dirs, this yields all eight knight jumps: k = 0 is (2,-1) and k = 7 is (2,1).
	   */
	  private static final int [] knightmoves = {2, 1, -1, -2, -2, -1, 1, 2};

	static final int PAWN_POINTS = 1000;
	static final int BISHOP_POINTS = 3000;
	static final int KNIGHT_POINTS = 3000;
	static final int ROOK_POINTS = 5000;
	static final int QUEEN_POINTS = 9000;
	/**
	 * A king is worth far more than all other material combined, so losing one always pushes the
	 * score past MATE_POINTS.
	 */
	static final int KING_POINTS = 1000000;
	static final int MATE_POINTS = 500000;
	
	/*
	 * Field encoding: bits 0-2 piece (1 pawn, 2 bishop, 3 knight, 4 rook,
	 * 5 queen, 6 king), 0x10 moved, 0x20 pawn made two steps,
	 * 0x80 black.
	 */
	private boolean makeMove (int move, int color, int [] srcb, int [] dstb)
	{
		// Tries the packed move for color on srcb, writing the resulting position into dstb and
		// returning false when the variant gives no move. Every path advances srcb's cursor first,
		// so repeated calls always make progress.
		srcb [CURRMOVE_POS] = move;
	
		// Example: move 0x0C05 is square 12 (x 4, y 1), variant 5.
		int pos = move >> 8;
		int piece = srcb [pos];
		// empty field or opponent's piece ==> continue with next field
		if ((piece & ChessDefs.PIECE) == ChessDefs.EMPTY
			|| ((piece & ChessDefs.COLOR) != color))
		{
			// Nothing of this side here: all variants of the square are skipped, or the level ends
			// after square 63.
			srcb [NEXTMOVE_POS] = (pos == 63) ? Integer.MAX_VALUE : ((pos + 1) << 8);
			return (false);
		}
	
		int moveenum = move & 0xff;
	
		// Keep old board
		System.arraycopy (srcb, 0, dstb, 0, 64);
	
		// Squares are x + 8 * y; white pawns move by +8 and double step from y 1, so white starts
		// at low y.
		int x = pos & 7;
		int y = (pos >> 3) & 7;
		// nextmove is the variant to try after this one, or 0x100 for variant 0 of the next
		// square.
		int nextmove = -1;
		int endpos = -1;
		int i = -1;
		int d, nx, ny;
		int diagsel, dcnt;
	
		switch (piece & ChessDefs.PIECE) {
			case ChessDefs.KING:
				// King variants: 0-7 are single steps in direction k, 8 castles toward pos + 2 and
				// 9 toward pos - 2. If the king has moved, is not on square 4 or 60, or is
				// attacked, both castles are skipped.
				if (moveenum < 8) {
					nx = x + dirs [moveenum];
					ny = y + dirs [(moveenum + 2) & 7];
					endpos = nx + (ny << 3);
					if (nx < 0 || nx > 7 || ny < 0 || ny > 7
						|| ((srcb [endpos] & ChessDefs.PIECE) != 0
						&& (srcb [endpos] & ChessDefs.COLOR) == color))
					{
						endpos = -1;
					}
					
					nextmove = moveenum + 1;
				} // King move
				else if (moveenum < 10) {
					// Castle
					if ((piece & ChessDefs.MOVED) != 0
						|| (pos != 4 && pos != 60)
						|| ChessDefs.isAttacked (pos, srcb, color ^ ChessDefs.COLOR))
	
						nextmove = 0x100;
					else if (moveenum == 8) {
						// Variant 8 needs two empty squares and an unmoved own rook on pos + 3,
						// and the king must not pass over an attacked square.
						if (srcb [pos + 1] == 0
							&& srcb [pos + 2] == 0
							&& (srcb [pos + 3] & ChessDefs.PIECE) == ChessDefs.ROOK
							&& (srcb [pos + 3] & ChessDefs.MOVED) == 0
							&& (srcb [pos + 3] & ChessDefs.COLOR) == color
							&& !ChessDefs.isAttacked (pos + 1, srcb, color ^ ChessDefs.COLOR)
							&& !ChessDefs.isAttacked (pos + 2, srcb, color ^ ChessDefs.COLOR))
						{
							// OK
							endpos = pos + 2;
	
							// Move rook
							dstb [pos + 1] = (srcb [pos + 3] | ChessDefs.MOVED);
							// Only the rook is placed here; the king itself is moved by the common
							// code below.
							dstb [pos + 3] = 0;
						}
	
						nextmove = moveenum + 1;
					}
					else {
						// Variant 9 needs three empty squares and the unmoved rook on pos - 4.
						if (srcb [pos - 1] == 0
							&& srcb [pos - 2] == 0
							&& srcb [pos - 3] == 0
							&& (srcb [pos - 4] & ChessDefs.PIECE) == ChessDefs.ROOK
							&& (srcb [pos - 4] & ChessDefs.MOVED) == 0
							&& (srcb [pos - 4] & ChessDefs.COLOR) == color
							&& !ChessDefs.isAttacked (pos - 1, srcb, color ^ ChessDefs.COLOR)
							&& !ChessDefs.isAttacked (pos - 2, srcb, color ^ ChessDefs.COLOR))
						{
							// OK
							endpos = pos - 2;
	
							// Move rook
							dstb [pos - 1] = (srcb [pos - 4] | ChessDefs.MOVED);
							dstb [pos - 4] = 0;
						}
						nextmove = 0x100;
					}
				}
				break;
	
				// Pawn variants: 0 steps forward, 1 captures toward x + 1, 2 toward x - 1, 3
				// double steps, and 4-6 repeat 0-2 promoting to a knight. Variant 4 is tried only
				// from the row before promotion, otherwise the square is done.
				case ChessDefs.PAWN:
					boolean toKnight = false;
					// Forward step: +8 for white, -8 for black.
					i = (color == ChessDefs.WHITE) ? 8 : -8;
					switch (moveenum) {
						// Default Move
						case 4:
						case 0:
							if (moveenum == 4
								&& ((i > 0 && y != 6) || (i < 0 && y != 1)))
							{ 
								nextmove = 0x100;
								break;
							}
							nextmove = moveenum + 1;
							if (srcb [pos + i] == 0)
								endpos = pos + i;
							if (moveenum == 4)
								toKnight = true;
							break;
	
						// Capturing right
						case 5:
						case 1:
							nextmove = moveenum + 1;
							if (x != 7) {
								if (srcb [pos + i + 1] != 0
									&& (srcb [pos + i + 1] & ChessDefs.COLOR) != color)
								{
									endpos = pos + i + 1; // Normal case
								}
								else if (srcb [pos + i + 1] == 0
									&& (srcb [pos + 1] & ChessDefs.PIECE) == ChessDefs.PAWN
									&& (srcb [pos + 1] & ChessDefs.MOVED2) != 0
									&& (srcb [pos + 1] & ChessDefs.COLOR) != color)
								{
									// En passant: the target square is empty and the enemy pawn
									// beside carries MOVED2; it is removed from dstb.
									endpos = pos + i + 1; // "en Passant"
									dstb [pos + 1] = 0;
								}
								// Variants 5 and 6 ask for a knight only from the row before
								// promotion.
								if (moveenum == 5 && ((i > 0 && y == 6)
									|| (i < 0 && y == 1)))
									toKnight = true;
							}
							break;
	
						// Capturing left
						case 6:
						case 2:
							nextmove = (moveenum == 6) ? 0x100 : (moveenum + 1);
							if (x != 0) {
								if (srcb [pos + i - 1] != 0
									&& (srcb [pos + i - 1] & ChessDefs.COLOR) != color)
								{
									endpos = pos + i - 1; // Normal case
								}
								else if (srcb [pos + i - 1] == 0
									&& (srcb [pos - 1] & ChessDefs.PIECE) == ChessDefs.PAWN
									&& (srcb [pos - 1] & ChessDefs.MOVED2) != 0
									&& (srcb [pos - 1] & ChessDefs.COLOR) != color)
								{
									endpos = pos + i - 1; // "en Passant"
									dstb [pos - 1] = 0;
								}
								if (moveenum == 6 && ((i > 0 && y == 6)
									|| (i < 0 && y == 1)))
									toKnight = true;
							}
							break;
	
						// Doppelschritt
						case 3:
							// Double step only from y 1 for white or y 6 for black, with both
							// squares ahead empty.
							if ((i > 0 && y == 1) || (i < 0 && y == 6)) {
								// Initialschritt
								if (srcb [pos + i] == 0
									&& srcb [pos + i + i] == 0)
								{
									endpos = pos + i + i;
								}
							}
							nextmove = moveenum + 1;
							break;
	
						default:
							throw new InternalError ("Invalid variant " + moveenum);
				} // Switch moveenum
	
				if (endpos < 0)
					break;
	
				// mark two-step move; any other pawn move drops an older mark
				if (moveenum == 3)
					dstb [pos] |= ChessDefs.MOVED2;
				else
					dstb [pos] &= ~ChessDefs.MOVED2;
	
				// Promotion?
				i = endpos >> 3;
	
				// Promotion replaces the piece before it moves: a white pawn on 52 with variant 4
				// lands on 60 as a knight, while variants 0-2 promote to a queen.
				if (i == 0 || i == 7) {
					dstb [pos] = (toKnight ? ChessDefs.KNIGHT : ChessDefs.QUEEN)
						| ChessDefs.MOVED | color;
				}
		    break;
	
		  case ChessDefs.KNIGHT:
			// Knight variants 0-7 index knightmoves; anything higher ends the square.
			if (moveenum > 7) {
				nextmove = 0x100;
				break;
			}
			
			nx = x + knightmoves [moveenum];
			ny = y + knightmoves [(moveenum + 2) & 7];
			nextmove = (moveenum == 7) ? 0x100 : (moveenum + 1);
	
			if (nx >= 0 && nx < 8 && ny >= 0 && ny < 8) {
				endpos = nx + (ny << 3);
				if (endpos >= 0
					&& srcb [endpos] != 0
					&& (srcb [endpos] & ChessDefs.COLOR) == color)
				{
					endpos = -1;
				}
			}
			break;
	
		  case ChessDefs.BISHOP:
			// Bishops use the odd directions 1, 3, 5, 7 with eight variants each: variants 0-7 go
			// along direction 1 at distance d + 1, 8-15 along direction 3, and so on.
			diagsel = (moveenum >> 2) | 1;
			d = moveenum & 7;
	
			nx = x + (1 + d) * dirs [diagsel];
			ny = y + (1 + d) * dirs [(diagsel + 2) & 7];
			endpos = nx + (ny << 3);
	
			if (nx < 0 || nx > 7 || ny < 0 || ny > 7
				|| (srcb [endpos] != 0
					&& (srcb [endpos] & ChessDefs.COLOR) == color))
			{
				endpos = -1;
			}
			else {
				// Check intermediate fields
				for (dcnt = 0, i = pos; dcnt < d; dcnt++) {
					// Each step adds dx + 8 * dy and d squares are checked: a bishop on 0 with
					// variant 2 lands on 27 after checking 9 and 18.
					i += dirs [diagsel] + (dirs [(diagsel + 2) & 7] << 3);
					if (srcb [i] != 0) {
						endpos = -1;
						break;
					}
				}
			}
	
			if (endpos < 0) {
				// A blocked or off-board ray skips its longer distances: diagsel 1 jumps to
				// variant 8, 3 to 16, 5 to 24, and 7 ends the square.
				nextmove = (diagsel == 7) ? 0x100 : ((diagsel + 1) << 2);
			}
			else {
				nextmove = moveenum + 1;
			}
			break;
	
		  case ChessDefs.ROOK:
			// Rooks use the even directions 0, 2, 4, 6 with the same eight variants per direction;
			// d 7 means distance 8, which can never stay on the board.
			diagsel = (moveenum >> 2) & ~1;
			d = moveenum & 7;
	
			if (d >= 7 || diagsel >= 7)
				endpos = -1;
			else {
				nx = x + (1 + d) * dirs [diagsel];
				ny = y + (1 + d) * dirs [(diagsel + 2) & 7];
				endpos = nx + (ny << 3);

				if (nx < 0 || nx > 7 || ny < 0 || ny > 7
					|| (srcb [endpos] != 0
						&& ((srcb [endpos] & ChessDefs.COLOR) == color)))
				{
					endpos = -1;
				}
				else {
					// Check intermediate fields
					for (dcnt = 0, i = pos; dcnt < d; dcnt++) {
						i += dirs [diagsel] + (dirs [(diagsel + 2) & 7] << 3);
						if (srcb [i] != 0) {
							endpos = -1;
							break;
						}
					}
				}
			} // d >= 7

			if (endpos < 0) {
				// The rest of the ray is skipped: diagsel 0 jumps to variant 8, 2 to 16, 4 to 24,
				// and 6 ends the square.
				nextmove = (diagsel >= 6) ? 0x100 : ((diagsel + 2) << 2);
			}
			else {
				nextmove = moveenum + 1;
			}
			break;

		  case ChessDefs.QUEEN:
			// Queens use all eight directions, variant = 8 * direction + d.
			diagsel = moveenum >> 3;
			d = moveenum & 7;
	
			if (d >= 7 || diagsel >= 8)
				endpos = -1;
			else {
				nx = x + (1 + d) * dirs [diagsel];
				ny = y + (1 + d) * dirs [(diagsel + 2) & 7];
				endpos = nx + (ny << 3);

				if (nx < 0 || nx > 7 || ny < 0 || ny > 7
					|| (srcb [endpos] != 0
						&& ((srcb [endpos] & ChessDefs.COLOR) == color)))
				{
					endpos = -1;
				}
				else {
					// Check intermediate fields
					for (dcnt = 0, i = pos; dcnt < d; dcnt++) {
						i += dirs [diagsel] + (dirs [(diagsel + 2) & 7] << 3);
						if (srcb [i] != 0) {
							endpos = -1;
							break;
						}
					}
				}
			} // d >= 7
	
			if (endpos < 0) {
				nextmove = (diagsel >= 7) ? 0x100 : ((diagsel + 1) << 3);
			}
			else {
				nextmove = moveenum + 1;
			}
			break;

		  default:
			throw new InternalError ("Piece " + (piece & ChessDefs.PIECE)
				+ " not implemented");
		}// Switch piece type

			// The cursor keeps the square bits of move and adds nextmove: a knight move 0x0C07
			// with nextmove 0x100 yields 0x0D00, variant 0 of square 13.
			if (nextmove < 0)
				throw new InternalError ("Nextmove uninitialized for move "
					+ Integer.toHexString (move));

			// 0x100 means: continue with the next field
			srcb [NEXTMOVE_POS]
				 = (pos == 63 && nextmove >= 0x100) ? Integer.MAX_VALUE : ((move & 0xfff00) + nextmove);
			if (endpos < 0) // no valid move possible
				return (false);

			// Actual move
			dstb [endpos] = dstb [pos] | ChessDefs.MOVED;
			dstb [pos] = 0;
			
			// Remove 2-steps marker
			for (i = 0; i < 64; i++) {
				// Only the mover's own markers are cleared, except on the moved piece, which keeps
				// one only after a double step. The opponent can therefore capture en passant only
				// in the reply right after a double step.
				if (i != endpos
					&& (dstb [i] & ChessDefs.PIECE) != 0
					&& (dstb [i] & ChessDefs.COLOR) == color)
				{
					dstb [i] &= ~ChessDefs.MOVED2;
				}
			}

			return (true); // Success
		}

		//@formatter:off
		static final int [] POINT_LIST =
		{
			 0,
		  PAWN_POINTS,
		  BISHOP_POINTS,
		  KNIGHT_POINTS,
		  ROOK_POINTS,
		  QUEEN_POINTS,
		  KING_POINTS // Just in case
		};
		//@formatter:on
	

	private static final int CHECK_BONUS = 10000;
	/**
	 * Indexed by the count of unattacked neighbouring squares of a king; three or more free
	 * squares carry no penalty.
	 */
	private static final int [] KINGFIELDS_PENALTY = new int []
	{
		// indexed by the number of free fields around the king
		-300, -100, -50
	};

	/**
	 * Added for each enemy piece a pawn attacks and for a pawn one step from promotion with the
	 * square ahead empty.
	 */
	private static final int PROMOTE_BONUS = 200;

	/**
	 * Scores a position from white's side, positive favouring white, from material, a fiftieth of
	 * each piece's attack value, attacked-square counts, pawn bonuses and king-mobility penalties.
	 */
	int evaluateBoard (int [] data) {
		int score = 0;
		// Packs per-square attack counts: white adds 0x01 to the low byte and black 0x0100 to the
		// second, so two white and one black attacker give 0x0102.
		int [] attacklist = new int [64];
		int pos;
		int dircnt;
		int piece;
		int otherpiece;
		int color;
		int apos;
		int x, y;
		int attackscore = 0;
		int attackpart;
		int i;
		int mask;

		for (pos = 0; pos < 64; pos++) {
			if (data [pos] != 0) {
				piece = (data [pos] & ChessDefs.PIECE);
				color = (data [pos] & ChessDefs.COLOR);
				mask = (color == ChessDefs.WHITE) ? 0x01 : 0x0100;
				// Value of the last enemy piece found during this piece's scan, or CHECK_BONUS for
				// a king; later targets overwrite earlier ones instead of being summed.
				attackpart = 0;

				switch (piece) {
					case ChessDefs.QUEEN:
						for (dircnt = 0; dircnt < 8; dircnt++) {
							x = (pos & 7) + dirs [dircnt];
							y = (pos >> 3) + dirs [(dircnt + 2) & 7];
							// Slides until the first occupied square, which is itself counted as
							// attacked.
							while (x >= 0 && x < 8 && y >= 0 && y < 8) {
								apos = x + (y << 3);
								attacklist [apos] += mask;
								if ((otherpiece = (data [apos] & ChessDefs.PIECE)) != 0) {
									if ((data [apos] & ChessDefs.COLOR) != color) {
										attackpart = (otherpiece == ChessDefs.KING)
											? CHECK_BONUS : POINT_LIST [otherpiece];
									}
									break;
								}
								x += dirs [dircnt];
								y += dirs [(dircnt + 2) & 7];
							}
						} // Each direction
						break;

					case ChessDefs.KING:
						for (dircnt = 0; dircnt < 8; dircnt++) {
							x = (pos & 7) + dirs [dircnt];
							y = (pos >> 3) + dirs [(dircnt + 2) & 7];
							if (x >= 0 && x < 8 && y >= 0 && y < 8) {
								apos = x + (y << 3);
								attacklist [apos] += mask;
								if ((otherpiece = (data [apos] & ChessDefs.PIECE)) != 0
									&& (data [apos] & ChessDefs.COLOR) != color)
								{
									// The king case uses POINT_LIST even when the attacked piece
									// is the enemy king.
									attackpart = POINT_LIST [otherpiece];
								}
							}
						}
						break;

					case ChessDefs.BISHOP:
						for (dircnt = 1; dircnt < 8; dircnt += 2) {
							x = (pos & 7) + dirs [dircnt];
							y = (pos >> 3) + dirs [(dircnt + 2) & 7];
							while (x >= 0 && x < 8 && y >= 0 && y < 8) {
								apos = x + (y << 3);
								attacklist [apos] += mask;
								if ((otherpiece = (data [apos] & ChessDefs.PIECE)) != 0) {
									if ((data [apos] & ChessDefs.COLOR) != color) {
										attackpart = (otherpiece == ChessDefs.KING)
											? CHECK_BONUS : POINT_LIST [otherpiece];
									}
									break;
								}
								x += dirs [dircnt];
								y += dirs [(dircnt + 2) & 7];
							}
						}
						break;

					case ChessDefs.ROOK:
						for (dircnt = 0; dircnt < 8; dircnt += 2) {
							x = (pos & 7) + dirs [dircnt];
							y = (pos >> 3) + dirs [(dircnt + 2) & 7];
							while (x >= 0 && x < 8 && y >= 0 && y < 8) {
								apos = x + (y << 3);
								attacklist [apos] += mask;
								if ((otherpiece = (data [apos] & ChessDefs.PIECE)) != 0) {
									if ((data [apos] & ChessDefs.COLOR) != color) {
										attackpart = (otherpiece == ChessDefs.KING)
											? CHECK_BONUS : POINT_LIST [otherpiece];
									}
									break;
								}
								x += dirs [dircnt];
								y += dirs [(dircnt + 2) & 7];
							}
						}
						break;

					case ChessDefs.KNIGHT:
						// Knight jumps count every target square, occupied or not, and never stop
						// early.
						for (i = 0; i < 8; i++) {
							x = (pos & 7) + knightmoves [i];
							y = (pos >> 3) + knightmoves [(i + 2) & 7];
							if (x >= 0 && x < 8 && y >= 0 && y < 8) {
								apos = x + (y << 3);
								attacklist [apos] += mask;
								if ((otherpiece = (data [apos] & ChessDefs.PIECE)) != 0) {
									if ((data [apos] & ChessDefs.COLOR) != color) {
										attackpart = (otherpiece == ChessDefs.KING)
											? CHECK_BONUS : POINT_LIST [otherpiece];
									}
								}
							}
						}
						break;

					case ChessDefs.PAWN:
						if (color == ChessDefs.WHITE) {
							// White pawn
							if ((x = pos & 7) != 0) {
								// A white pawn attacks pos + 7 (x - 1, y + 1) and pos + 9 (x + 1,
								// y + 1); the x tests keep both from wrapping onto another row.
								attacklist [pos + 7] += mask;
								if ((otherpiece = (data [pos + 7] & ChessDefs.PIECE)) != 0
									&& ((data [pos + 7] & ChessDefs.COLOR) != color))
								{
									attackpart = (otherpiece == ChessDefs.KING)
										? CHECK_BONUS : POINT_LIST [otherpiece];
									score += PROMOTE_BONUS;
								}
							}
							if (x != 7) {
								attacklist [pos + 9] += mask;
								if ((otherpiece = (data [pos + 9] & ChessDefs.PIECE)) != 0
									&& ((data [pos + 9] & ChessDefs.COLOR) != color))
								{
									attackpart = (otherpiece == ChessDefs.KING)
										? CHECK_BONUS : POINT_LIST [otherpiece];
									score += PROMOTE_BONUS;
								}
							}
							// Possible to promote to queen in next step?
							if ((pos >> 3) == 6 && data [pos + 8] == 0) {
								score += PROMOTE_BONUS;
							}
						} else {
							// Black pawn 
									if ((x = pos & 7) != 0) {
										// Black pawns mirror this with pos - 9 and pos - 7, and
										// their bonuses are subtracted.
										attacklist [pos - 9] += mask;
										if ((otherpiece = (data [pos - 9] & ChessDefs.PIECE)) != 0
											&& ((data [pos - 9] & ChessDefs.COLOR) != color))
										{
											attackpart = (otherpiece == ChessDefs.KING)
												? CHECK_BONUS : POINT_LIST [otherpiece];
											score -= PROMOTE_BONUS;
										}
									}
									if (x != 7) {
										attacklist [pos - 7] += mask;
										if ((otherpiece = (data [pos - 7] & ChessDefs.PIECE)) != 0
											&& ((data [pos - 7] & ChessDefs.COLOR) != color))
										{
											attackpart = (otherpiece == ChessDefs.KING)
												? CHECK_BONUS : POINT_LIST [otherpiece];
											score -= PROMOTE_BONUS;
										}
									}
									// Possible to promote to queen in next step?
									if ((pos >> 3) == 1 && data [pos - 8] == 0) {
												score -= PROMOTE_BONUS;
									}
								}
							  break;

					default:
						throw new InternalError ("Field " + data [pos]);
							}
					
							if (attackpart < 0)
								attackpart = 0;
								
							// Example: a white rook attacking a black queen adds 9000 here, worth
							// 180 after the division by 50 below.
							if (color == ChessDefs.WHITE)
								attackscore += attackpart;
							else
								attackscore -= attackpart;
		
						} // data[pos] != empty
					} // Each field

					// Add attack value
					score += attackscore / 50;

					// Add penalties for limited king moves
					int whiteattacks = 0;
					int blackattacks = 0;

		for (pos = 0; pos < 64; pos++) {
			// The per-square counts summed over the board measure how much each side controls.
			whiteattacks += (attacklist [pos] & 0xff);
			blackattacks += ((attacklist [pos] >> 8) & 0xff);

			if ((data [pos] & ChessDefs.PIECE) == ChessDefs.KING) {
				// Check possible fields for king

				int availfields = 0;
				// White's color bits are 0 in the field encoding, so a white king checks the black
				// attack byte and a black king the white one.
				mask = ((data [pos] & ChessDefs.COLOR) == 0)
					? 0xff00 : 0x00ff;

				for (i = 0; i < 8; i++) {
					x = (pos & 7) + dirs [i];
					y = (pos >> 3) + dirs [(i + 2) & 7];
					// A neighbour counts as free when it is on the board and the opponent does not
					// attack it, whether occupied or not.
					if (x >= 0 && x < 8 && y >= 0 && y < 8
						&& (attacklist [x + (y << 3)] & mask) == 0)
					{
						availfields++;
					}
				}

				// Example: a white king with one free neighbour costs white 100, and the same
				// black king gives white 100.
				if (availfields < KINGFIELDS_PENALTY.length) {
					if ((data [pos] & ChessDefs.COLOR) == 0)
						score += KINGFIELDS_PENALTY [availfields];
					else
						score -= KINGFIELDS_PENALTY [availfields];
				}
			}
		}

		score += whiteattacks;
		score -= blackattacks;

		// Add raw score
		for (pos = 0; pos < 64; pos++) {
			// Both kings are counted, so their values cancel while both are on the board.
			if ((piece = (data [pos] & ChessDefs.PIECE)) != 0)
			{
				int delta = POINT_LIST [piece];
				color = data [pos] & ChessDefs.COLOR;
				if (color == ChessDefs.BLACK)
					score -= delta;
				else
					score += delta;
			}
		}

		return (score);
	}

	/**
	 * Decodes a packed move with the same direction tables as makeMove into from, to and promotion
	 * piece; piece is the origin square's value and supplies type and color.
	 */
	private Move createMove (int val, int piece)
	{

		int from = val >> 8;
		int to = -1;
		int newpiece = 0;
		int variant = val & 0xff;
		int color = piece & ChessDefs.COLOR;
		int fx = from & 7;
		int fy = (from >> 3);
		int diagsel;
		int d;

		switch (piece & ChessDefs.PIECE) {
			case ChessDefs.QUEEN:
				diagsel = variant >> 3;
				d = variant & 7;
				// to = from + (d + 1) * (dx + 8 * dy): a queen on 0 with variant 18 has direction
				// 2 and d 2, giving to = 3.
				to = from + (1 + d) * dirs [diagsel]
					+ ((1 + d) * dirs [(diagsel + 2) & 7] << 3);
				break;

			case ChessDefs.BISHOP:
				diagsel = (variant >> 2) | 1;
				d = variant & 7;
				to = from + (1 + d) * dirs [diagsel]
					+ ((1 + d) * dirs [(diagsel + 2) & 7] << 3);
				break;

			case ChessDefs.ROOK:
				diagsel = (variant >> 2) & ~1;
				d = variant & 7;
				to = from + (1 + d) * dirs [diagsel]
					+ ((1 + d) * dirs [(diagsel + 2) & 7] << 3);
				break;

			case ChessDefs.KNIGHT:
				to = from + knightmoves [variant]
					+ (knightmoves [(variant + 2) & 7] << 3);
				break;

			case ChessDefs.PAWN:
				// Variants 4-6 set KNIGHT and then fall through to the targets of variants 0-2.
				newpiece = ChessDefs.QUEEN; // by default
				if (color == ChessDefs.WHITE) {
					switch (variant) {
						case 4:
							newpiece = ChessDefs.KNIGHT;
						case 0:
							to = from + 8;
							break;
						case 5:
							newpiece = ChessDefs.KNIGHT;
						case 1:
							// Example: a white pawn on 52 with variant 5 goes to 61 and becomes a
							// knight.
							to = from + 9;
							break;
						case 6:
							newpiece = ChessDefs.KNIGHT;
						case 2:
							to = from + 7;
							break;
						case 3:
							to = from + 16;
							break;
					} // White
				}
				else {
					switch (variant) {
						case 4:
							newpiece = ChessDefs.KNIGHT;
						case 0:
							to = from - 8;
							break;
						case 5:
							newpiece = ChessDefs.KNIGHT;
						case 1:
							to = from - 7;
							break;
						case 6:
							newpiece = ChessDefs.KNIGHT;
						case 2:
							to = from - 9;
							break;
						case 3:
							to = from - 16;
							break;
					} // Black
				}
				break;

			case ChessDefs.KING:
				if (variant < 8) {
					to = from + dirs [variant]
						+ (dirs [(variant + 2) & 7] << 3);
				}
				else if (variant == 8)
					to = from + 2;
				else if (variant == 9)
					to = from - 2;
				break;

			default:
				throw new InternalError ("Illegal piece " + piece);
		}

		// No promotion unless the pawn reaches the last row
		if ((piece & ChessDefs.PIECE) == ChessDefs.PAWN
			&& to >> 3 != 0 && to >> 3 != 7)
		{
			// Pawn moves that do not reach row 0 or 7 carry no promotion piece: a white pawn on 12
			// with variant 0 gives to 20 and newpiece 0.
			newpiece = 0;
		}
		return new Move (from, to, newpiece);
	}
}
