/*
 * Sync options passed through the login and token callbacks; cloud sync is the only one.
 */
package com.solnofen.facion.gui.charting;

public enum SyncMode {
    SyncWithCloud
}
