/*
 * File filter accepting any name ending in jpg; the match is case-sensitive, so names ending in
 * JPG are rejected.
 */
package com.solnofen.facion.gui.charting;

import java.io.File;
import java.io.FilenameFilter;

class JpgFilenameFilter implements FilenameFilter {
    JpgFilenameFilter(CloudSyncTask task) {
        this.task = task;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith("jpg");
    }

    final CloudSyncTask task;
}
