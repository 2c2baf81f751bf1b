// Stand-in for the YouTube Android Player API (see YouTubeIntents): whether the YouTube app
// offers its player service, from the PackageManager.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;

public final class YouTubeApiServiceUtil {
    static final String SERVICE_ACTION = "com.google.android.youtube.api.service.START";

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        Intent service = new Intent(SERVICE_ACTION).setPackage(YouTubeIntents.YOUTUBE_PACKAGE);
        // Answers only SUCCESS or SERVICE_MISSING; the library also reports a disabled or outdated
        // YouTube app.
        return context.getPackageManager().queryIntentServices(service, 0).isEmpty()
                ? YouTubeInitializationResult.SERVICE_MISSING
                : YouTubeInitializationResult.SUCCESS;
    }
}
