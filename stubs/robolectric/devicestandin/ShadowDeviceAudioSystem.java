// Stands in, under Robolectric, for the device's audio properties: the primary output's sample
// rate and buffer size, which AudioManager.getProperty reports as PROPERTY_OUTPUT_SAMPLE_RATE and
// PROPERTY_OUTPUT_FRAMES_PER_BUFFER (the built-in shadow leaves them 0, so getProperty gives null).
package devicestandin;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {

    public static final int SAMPLE_RATE = 48000;
    public static final int FRAMES_PER_BUFFER = 192;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return SAMPLE_RATE;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return FRAMES_PER_BUFFER;
    }
}
