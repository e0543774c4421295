import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays the short menu sounds. The select sound is a single tone; a phone that cannot play tones
 * stays silent.
 */
final class SoundPlayer {

    static void playSelect() {
        try {
            Manager.playTone(72, 60, 60);
        } catch (MediaException e) {
        }
    }
}
