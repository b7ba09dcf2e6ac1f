/*
 * Fills a lookup array, indexed by Human ordinal, for switch statements. Adult maps to case 1 and
 * Baby to case 2, and every other ordinal stays 0.
 */
package com.solnofen.facion.gui;

// Ordinal lookup used by switch statements over AgeGroup.
class AgeGroupSwitchMap {

    static final int[] $SwitchMap$com$solnofen$facion$gui$AgeGroup = new int[Human.values().length];

    static {
        // A NoSuchFieldError for a missing constant is swallowed, so the other entry is still
        // filled.
        try {
            $SwitchMap$com$solnofen$facion$gui$AgeGroup[Human.Adult.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError1) {
        }
        try {
            $SwitchMap$com$solnofen$facion$gui$AgeGroup[Human.Baby.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError2) {
        }
    }
}
