// Stand-in for the YouTube Android Player API (see YouTubeIntents): the results this app reads.
package com.google.android.youtube.player;

/**
 * Only two results here; the library's enum has more, such as SERVICE_DISABLED.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
