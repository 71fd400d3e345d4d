package com.priralin.sdk.base;

import java.lang.reflect.Field;

/**
 * Tests of what lies after the engine's configure begin behind the licence: the activity is taken
 * from the state a configure that accepted leaves (AR init done). No key is made.
 */
final class BehindTheLicence {
    static void enter(MirageActivity activity) throws Exception {
        Field helperField = MirageActivity.class.getDeclaredField("lifecycleHelper");
        helperField.setAccessible(true);
        Object helper = helperField.get(activity);
        Field done = helper.getClass().getDeclaredField("arInitDone");
        done.setAccessible(true);
        done.setBoolean(helper, true);
    }
}
