/*
 * A fixed-size stack of tokens, where slot 0 is the bottom. push fills the lowest free slot and
 * pop clears the highest filled one, so tokens stay packed from index 0 and the first null marks
 * the top. Normal pegs hold four tokens and hint pegs hold one. Board reads isEmpty, isFull,
 * isUniform, topValue and acceptsValue to decide the solved state and the legal moves.
 */
package com.telsavik.c;

public class Peg {

    private boolean hint;
    private int capacity;
    private Token[] tokens;

    private Peg() { /* use createEmpty() / createHint() */ }

    static Peg createEmpty() {
        Peg p = new Peg();
        p.hint     = false;
        p.capacity = 4;
        p.tokens   = new Token[4];
        return p;
    }

    static Peg createHint() {
        Peg p = new Peg();
        p.hint     = true;
        p.capacity = 1;
        p.tokens   = new Token[1];
        return p;
    }

    public boolean isHint() { return hint; }

    boolean isEmpty() {
        for (int i = 0; i < capacity; i++) {
            if (tokens[i] != null) return false;
        }
        return true;
    }

    public boolean isFull() {
        for (int i = 0; i < capacity; i++) {
            if (tokens[i] == null) return false;
        }
        return true;
    }

    /**
     * Compares each filled slot with slot 0; this relies on packing, since slot 0 is set whenever
     * any slot is.
     */
    public boolean isUniform() {
        for (int i = 0; i < capacity; i++) {
            if (tokens[i] != null && tokens[i].getValue() != tokens[0].getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value fits an empty peg, or a non-full peg whose top token has the same value.
     */
    boolean acceptsValue(int value) {
        return isEmpty() || (!isFull() && topValue() == value);
    }

    public boolean push(Token token) {
        for (int i = 0; i < capacity; i++) {
            if (tokens[i] == null) {
                tokens[i] = token;
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the highest slot down; -1 signals an empty peg.
     */
    public int topValue() {
        for (int i = capacity - 1; i >= 0; i--) {
            if (tokens[i] != null) return tokens[i].getValue();
        }
        return -1;
    }

    public Token pop() {
        for (int i = capacity - 1; i >= 0; i--) {
            if (tokens[i] != null) {
                Token t = tokens[i];
                tokens[i] = null;
                return t;
            }
        }
        return null;
    }

    /**
     * Copies values bottom-up, counting only up to the first empty slot, so a peg holding 2 and 5
     * gives {2,5}.
     */
    public int[] getValues() {
        int count = countTokens();
        int[] vals = new int[count];
        for (int i = 0; i < count; i++) {
            vals[i] = tokens[i].getValue();
        }
        return vals;
    }

    private int countTokens() {
        int count = 0;
        for (int i = 0; i < capacity; i++) {
            if (tokens[i] == null) break;
            count++;
        }
        return count;
    }
}
