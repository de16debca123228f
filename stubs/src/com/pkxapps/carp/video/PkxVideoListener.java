/* Stand-in for the optional video-ad SDK (outside code, not rebuilt): the events of one video. */
package com.pkxapps.carp.video;

import com.galvotor.CarpError;

public interface PkxVideoListener {
    void onEnd(CarpResult result);

    void onStart();

    void onPlayable();

    void onError(CarpError error);

    void onClick();

    void onCompleted();

    void onClose();
}
