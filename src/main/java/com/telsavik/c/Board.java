/*
 * Holds one puzzle level as an array of pegs of stacked tokens, built by create from per-level
 * value lists. It answers whether the level is solved and whether any legal move is left. Moves
 * themselves are made on the Peg objects returned by getPegs. useHint makes a single one-slot hint
 * peg the first time it is called; that peg is kept apart from the pegs array.
 */
package com.telsavik.c;

import java.util.ArrayList;

public class Board {

    private int levelId;
    private int pegCount;
    private Peg[] pegs;
    private boolean hintUsed;
    private Peg hintPeg;

    private Board() { /* use create(...) factory */ }

    public int getPegCount() { return pegCount; }

    public void useHint() {
        if (!hintUsed) {
            hintUsed = true;
            hintPeg  = Peg.createHint();
        }
    }

    public Peg  getHintPeg()  { return hintPeg; }
    public boolean isHintUsed() { return hintUsed; }
    public Peg[] getPegs() { return pegs; }

    /**
     * Solved when every peg is either full or empty and holds only one value; an empty peg counts
     * as uniform, so it never blocks a win.
     */
    public boolean isSolved() {
        for (Peg peg : pegs) {
            if ((peg.isFull() || peg.isEmpty()) && peg.isUniform()) continue;
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as some non-empty peg's top value fits a different peg, e.g. top 3 onto
     * an empty peg or onto a non-full peg topped by 3.
     */
    public boolean hasMove() {
        for (Peg src : pegs) {
            if (src.isEmpty()) continue;
            int top = src.topValue();
            for (Peg dst : pegs) {
                if (src != dst && dst.acceptsValue(top)) return true;
            }
        }
        return false;
    }

    public boolean canAccept(int value, Peg peg) {
        return peg.isEmpty() || (!peg.isFull() && value == peg.topValue());
    }

    public static Board create(int levelId, int filledPegs, ArrayList<int[]> levelData) {
        Board b   = new Board();
        b.levelId = levelId;
        // Two pegs beyond the filled ones start empty; a list with more than four values loses the
        // extras because push returns false once a peg is full.
        b.pegCount = filledPegs + 2;
        b.hintUsed = false;
        b.pegs     = new Peg[b.pegCount];
        for (int i = 0; i < b.pegCount; i++) {
            b.pegs[i] = Peg.createEmpty();
            if (i < levelData.size()) {
                int[] tokensOnPeg = levelData.get(i);
                for (int value : tokensOnPeg) {
                    b.pegs[i].push(new Token(value));
                }
            }
        }
        return b;
    }
}
