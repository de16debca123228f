/* Stand-in for the optional video-ad SDK (outside code, not rebuilt): one video object per video id. */
package com.pkxapps.carp.video;

import android.content.Context;
import android.util.SparseArray;

public class PkxVideoManager {
    private static final SparseArray<PkxVideo> videos = new SparseArray<>();

    public static synchronized PkxVideo getVideo(Context context, int videoId) {
        PkxVideo video = videos.get(videoId);
        if (video == null) {
            video = new PkxVideo();
            videos.put(videoId, video);
        }
        return video;
    }
}
