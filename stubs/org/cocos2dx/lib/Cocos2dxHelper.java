/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt here): only the writable
 * path that the project's code reads.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /** The app's files folder, with a trailing "/" so that relative paths can be appended. */
    public static String getCocos2dxDirectoryWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/";
    }
}
