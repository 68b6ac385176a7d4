package com.welvizo.hindisongs.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Static helpers and shared constants for the GCM messaging code.
 */
public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = "http://api.streamhub.example";

    // Google project id (get in api console)
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent extra key holding the message text.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.videosanjal.DISPLAY_MESSAGE";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Broadcast receivers registered for DISPLAY_MESSAGE_ACTION get the text under
        // EXTRA_MESSAGE; both constants must match on the sending and receiving sides.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
