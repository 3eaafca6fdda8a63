/*
 * Carries one integer value, set at construction, that pegs stack and compare.
 */
package com.telsavik.c;

public class Token {
    private int value;

    Token(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
