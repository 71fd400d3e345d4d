package com.priralin.sdk;

import com.priralin.sdk.base.MirageActivity;

/**
 * Public base activity of the SDK; everything it does comes from MirageActivity.
 */
public class PriraLinActivity extends MirageActivity {
}
