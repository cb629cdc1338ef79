/*
 * Exposes two view ids: the storage permission view and the grant button.
 */
package app.digest.core;

import com.valsara.picadup.R;

/**
 * Views of the splash screen.
 */
public final class ViewIds {
    public static final int permsStorage = R.id.permsStorage;
    public static final int grantButton = R.id.grantButton;
}
