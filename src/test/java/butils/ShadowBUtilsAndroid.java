/*
 * Robolectric shadow that replaces BUtilsAndroid's two game callbacks, so each call lands in the
 * shared call log through GameTest.call, where tests can assert on it.
 */
package butils;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what butils.BUtilsAndroid hands to the game. */
@Implements(BUtilsAndroid.class)
public class ShadowBUtilsAndroid {
    @Implementation protected static void systemVideoEnd() {call("systemVideoEnd");}
    @Implementation protected static void alertWindowCallback(int tag, int btn) {call("alertWindowCallback", tag, btn);}
}
