/*
 * Stand-in for Google Play Games (a sign-in service, not rebuilt; no UI, no network): the current
 * player, and achievements kept in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api<Void> API = new Api<Void>();

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.getSignedInPlayer() : null;
        }
    }

    public static final class Achievements {
        public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
        /**
         * Kept only in process memory, shared by every client and player, whereas the library
         * stores achievements per player with the Games service.
         */
        private static final Set<String> sUnlocked = new HashSet<String>();
        private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();

        public static void unlock(GoogleApiClient client, String id) {
            sUnlocked.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Integer steps = sSteps.get(id);
            sSteps.put(id, (steps == null ? 0 : steps) + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }
    }

    public static void signOut(GoogleApiClient client) {
        GoogleApiClient.setSignedInPlayer(null);
        client.disconnect();
    }
}
