/*
 * Holder of a fragment class and its arguments, from which TabPagerAdapter creates a tab's page.
 */
package com.solnofen.facion.gui.charting;

import android.os.Bundle;

/**
 * Information about the tab.
 */
final class TabInfo {
    TabInfo(Class clazz, Bundle args) {
        this.clazz = clazz;
        this.args = args;
    }

    final Class clazz;
    final Bundle args;
}
