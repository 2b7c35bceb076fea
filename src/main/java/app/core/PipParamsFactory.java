/*
 * Returns a new, unconfigured picture-in-picture parameter builder for callers to fill in.
 */
package app.core;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {

    public static PictureInPictureParams.Builder createParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
