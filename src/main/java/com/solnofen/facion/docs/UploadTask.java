/*
 * Uploads one file on a pool thread; any failure clears the owner's shared allUploaded flag for
 * uploadAll.
 */
package com.solnofen.facion.docs;

import java.io.File;

class UploadTask implements Runnable {
  final DocsClient owner;
  final File file;

  UploadTask(final DocsClient owner, final File file) {
    this.owner = owner;
    this.file = file;
  }

  @Override
  public void run() {
    if (!owner.upload(file)) {
      owner.allUploaded = false;
    }
  }
}
