/*
 * Each back type is tied to a fixed int, so a stored number keeps its meaning even if the
 * constants are reordered; fromValue turns such a number back into a constant.
 */
package com.talrilio.flashcards;

/**
 * What a flashcard's back shows. The value is what settings and the server ("CardType") store.
 */
public enum FlashcardType {
    NONE(0),
    DEFINITION(1),
    TRANSLATION(2),
    SYNONYM(3),
    ANTONYM(4);

    private final int value;

    FlashcardType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives NONE.
     */
    public static FlashcardType fromValue(int value) {
        // Linear scan of the five constants: 3 gives SYNONYM, while 7 or -1 falls through to NONE,
        // the same result as a stored 0.
        for (FlashcardType type : values()) {
            if (type.value == value) return type;
        }
        return NONE;
    }
}
