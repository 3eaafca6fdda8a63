/*
 * Checks the rules of Board and Peg on small hand-made value arrays, with no Android runtime
 * needed. The board helper passes 1, the number of arrays and the arrays themselves to
 * Board.create. The tests show that create adds two empty pegs and lists values bottom first. They
 * also cover canAccept, push on full and empty pegs, isSolved, hasMove on a stuck board, and the
 * hint peg, which useHint adds once and which holds one token.
 */
package com.telsavik.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules of Board and Peg that the game rests on. */
public class BoardTest {

    private static Board board(int[]... pegs) {
        // Arrays.asList gives a fixed-size list, so it is wrapped in a growable ArrayList before
        // being handed over.
        return Board.create(1, pegs.length, new ArrayList<>(Arrays.asList(pegs)));
    }

    @Test
    public void createAddsTwoEmptyPegsAndStacksBottomFirst() {
        Board b = board(new int[]{0, 0, 1, 1}, new int[]{1, 1, 0, 0});
        // The two given pegs plus the two added empty ones make four.
        assertEquals(4, b.getPegCount());
        assertArrayEquals(new int[]{0, 0, 1, 1}, b.getPegs()[0].getValues());
        // The last array element is the top, so peg 0's top is 1; an empty peg reports -1.
        assertEquals(1, b.getPegs()[0].topValue());
        assertEquals(-1, b.getPegs()[3].topValue());
        assertFalse(b.isSolved());
        assertTrue(b.hasMove());
    }

    @Test
    public void pegsAcceptOnlyTheirTopValueWhileThereIsRoom() {
        Board b = board(new int[]{0, 1, 1, 1}, new int[]{0, 0, 0, 1});
        Peg full = b.getPegs()[0];
        Peg empty = b.getPegs()[2];
        // An empty peg accepts any value, while a peg holding four tokens accepts nothing.
        assertTrue(b.canAccept(5, empty));
        assertFalse(b.canAccept(1, full));

        // Moving the top 1 leaves both pegs topped by 1 with room, so each accepts 1 and refuses
        // 0.
        empty.push(full.pop());
        assertTrue(b.canAccept(1, empty));
        assertFalse(b.canAccept(0, empty));
        assertTrue(b.canAccept(1, full));
        assertFalse(full.isFull());
        // push checks only room, not value: a 9 goes in while one slot is free, and the next push
        // returns false with four tokens held.
        assertTrue(full.push(new Token(9)));
        assertFalse(full.push(new Token(9)));
    }

    @Test
    public void onlyFullPegsOfOneValueSolveTheBoard() {
        assertTrue(board(new int[]{0, 0, 0, 0}, new int[]{1, 1, 1, 1}).isSolved());
        Board split = board(new int[]{0, 0, 0, 0}, new int[]{1, 1, 1, 1});
        // Splitting a full peg into three and one keeps each peg single-valued, yet the board is
        // not solved.
        split.getPegs()[2].push(split.getPegs()[1].pop());
        assertFalse(split.isSolved());
    }

    @Test
    public void aBoardWithNoFreeTopHasNoMove() {
        // Tops end up 0, 0, 0 on three full pegs, 1 on the two-token peg, and 3 and 2 on the extra
        // pegs. Only the last three have room, and no other top matches theirs, so nothing can
        // move.
        Board stuck = board(new int[]{1, 1, 2, 0}, new int[]{2, 2, 3, 0}, new int[]{3, 3, 1, 0}, new int[]{0, 1});
        Peg third = stuck.getPegs()[4];
        Peg fourth = stuck.getPegs()[5];
        third.push(new Token(3));
        fourth.push(new Token(2));
        assertFalse(stuck.hasMove());
        assertFalse(stuck.isSolved());
        // an empty hint peg is no way out
        stuck.useHint();
        assertFalse(stuck.hasMove());
    }

    @Test
    public void theHintPegComesOnceWithOneSlot() {
        Board b = board(new int[]{0, 1, 0, 1}, new int[]{1, 0, 1, 0});
        // There is no hint peg until useHint is called.
        assertNull(b.getHintPeg());
        b.useHint();
        Peg hint = b.getHintPeg();
        assertTrue(hint.isHint());
        b.useHint();
        // A second useHint keeps the same peg rather than adding another.
        assertSame(hint, b.getHintPeg());

        assertTrue(b.canAccept(1, hint));
        // One token fills the hint peg, after which it accepts even its own top value no more.
        hint.push(b.getPegs()[0].pop());
        assertTrue(hint.isFull());
        assertFalse(b.canAccept(1, hint));
    }
}
