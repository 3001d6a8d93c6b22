package com.talbemex.dis.camera;

import com.talbemex.dms.DMSIImageSource;

/**
 * The session's image source. The camera itself is run by DISSurfaceView, and its frames reach
 * the DMSManager through DISPreviewCallback.
 */
public class DISImageSource extends DMSIImageSource {
}
