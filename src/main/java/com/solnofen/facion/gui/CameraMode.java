package com.solnofen.facion.gui;

/**
 * Enumeration of the different camera settings
 */
enum CameraMode {
    /**
     * The four values cover front only, back only, both, and no camera.
     */
    FrontCameraOnly,
    BackCameraOnly,
    FrontAndBackCameras,
    NoCamera
}
