package com.talbemex.dis.interfaces;

import com.talbemex.dms.DMSPayload;

/**
 * Callbacks for identified media, errors, warnings and detected Talbemex payloads.
 */
public interface DISListener {

    enum MediaType {
        IMAGE, BARCODE, QR_CODE, AUDIO
    }
    void OnMediaIdentified( MediaType type, String id, String title, String message, String imageURL );
    void onError(int error_num);
    void onWarning(final int warning_num);
    boolean OnTalbemexDetected(DMSPayload payload);
}
