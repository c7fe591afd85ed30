/*
 * Other calls keep ShadowMediaExtractor's behaviour; only unselectTrack's IllegalStateException is
 * swallowed.
 */
package stubs;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stand-in for a device's MediaExtractor, used by tests through @Config(shadows = ...).
 * Robolectric's ShadowMediaExtractor throws on unselectTrack of a track that is not selected; a
 * device accepts that call, which DecoderSource.open2 makes for every track. Here it passes.
 */
@Implements(MediaExtractor.class)
public class ShadowLenientMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void unselectTrack(int index) {
        try {
            super.unselectTrack(index);
        } catch (IllegalStateException notSelected) {
            // not selected: nothing to unselect
        }
    }
}
