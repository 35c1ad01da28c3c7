import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists player progress, name entry, and cached score/time records using the RMS recordstore
 * and provides image loading, random number and angle helpers.
 */
public final class SaveData {
    /** Random source for {@link #nextRandom(int)}. */
    private static final Random random = new Random(System.currentTimeMillis());
    /** Score recordstore handle. */
    private static RecordStore mainStore;
    /** Player progress recordstore handle. */
    private static RecordStore progressStore;
    /** Stage the saved career stands at. */
    public static short stage = 0;
    /** Stored player name string. */
    public static String playerName = "aaaaaaaa";
    /** Character of each ranking slot. */
    public static short[] characterIds = new short[5];
    /** Career points of each ranking slot. */
    public static short[] characterScores = new short[5];

    /**
     * Loads an image resource from the matching ".dan" file, whose bytes are XORed with 1.
     */
    public static final Image loadImage(String resourcePath) {
        // The last four characters, the extension, are replaced with ".dan".
        String path = resourcePath.substring(0, resourcePath.length() - 4) + ".dan";
        DataInputStream dis;
        // The buffer holds 35000 bytes; larger resources are truncated.
        int read = 35000;
        byte[] rawData = new byte[35000];
        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            read = (dis = new DataInputStream(stream)).read(rawData);
            stream.close();
            for (int i = 0; i < read; ++i) {
                // Each byte is XORed with 1 back to the image data; this applies to every byte
                // read.
                rawData[i] = (byte) (rawData[i] ^ 1);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return Image.createImage(rawData, 0, read);
    }

    /** Returns a non-negative pseudo-random value less than {@code bound}. */
    public static final int nextRandom(int bound) {
        // Math.abs is applied after %, so the result lies in 0..bound-1; a bound of zero throws.
        return Math.abs(random.nextInt() % bound);
    }

    /** Returns the fixed-point angle of the vector from {@code vector2} to {@code vector1}. */
    public static final int angleBetween(Vector2 vector1, Vector2 vector2) {
        return angleOf(vector1.x - vector2.x, vector1.y - vector2.y);
    }

    /**
     * Returns the fixed-point angle of the vector (deltaX, deltaY), derived from
     * the arc cosine of its normalised components.
     */
    public static final int angleOf(int deltaX, int deltaY) {
        // A zero-length vector makes length zero, and the result then depends on what
        // FixedMath.divide does with zero.
        int length = FixedMath.sqrt(FixedMath.multiply(deltaX, deltaX) + FixedMath.multiply(deltaY, deltaY));
        int normalizedY = FixedMath.divide(deltaX, length);
        int normalizedX = FixedMath.divide(deltaY, length);
        int angle = FixedMath.multiply(normalizedX, -4096);
        int y = FixedMath.multiply(normalizedY, -4096);
        int idx = FixedMath.acos(angle);
        // acos only gives 0..PI, so when the sign test is positive the angle is mirrored to 2*PI -
        // angle to cover the full circle.
        if (y > 0) {
            idx = 2 * FixedMath.PI - idx;
        }
        return idx;
    }

    /** Formats a time (10ths of a second) into MM:SS. */
    public static final void formatTime(int time, char[] buffer) {
        // Example: 1234 tenths gives 123 seconds, written as "02:03". Minutes above 99 do not fit
        // in two digits.
        int seconds = (time /= 10) % 60;
        int minutes = time / 60;
        buffer[0] = (char) (minutes / 10 + 48);
        buffer[1] = (char) (minutes % 10 + 48);
        buffer[2] = ':';
        buffer[3] = (char) (seconds / 10 + 48);
        buffer[4] = (char) (seconds % 10 + 48);
    }

    /** Fills the empty ranking recordstore with zeroed records. */
    public static final void createScoreRecords() {
        byte[] data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeShort(0);
                dos.writeShort(0);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ex) {
                throw new RecordStoreException();
            }
            for (int i = 0; i < 5; i++) {
                // Five records are added, with ids 1 to 5, one per ranking slot, matching the getRecord(i
                // + 1) reads.
                mainStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            // On failure the handle is closed, which is why callers reopen the store afterwards.
            closeMainStore();
        }
    }

    /** Loads the characters and points of the ranking slots into the local buffers. */
    public static final void loadScores() {
        try {
            mainStore = RecordStore.openRecordStore("TrialSavedGame", true);
            if (mainStore.getNumRecords() == 0) {
                createScoreRecords();
                // The store is reopened only when createScoreRecords closed and nulled mainStore
                // on error.
                if (mainStore == null) {
                    mainStore = RecordStore.openRecordStore("TrialSavedGame", true);
                }
            }
            for (int i = 0; i < 5; ++i) {
                byte[] data;
                // A null record is skipped, keeping that slot's cached values.
                if ((data = mainStore.getRecord(i + 1)) == null) {
                    continue;
                }
                try {
                    DataInputStream dis;
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    characterIds[i] = dis.readShort();
                    characterScores[i] = dis.readShort();
                    dis.close();
                } catch (IOException ex) {
                    continue;
                }
            }
            closeMainStore();
        } catch (RecordStoreException ex) {
            closeMainStore();
        }
    }

    /** Closes the open score/time recordstore, if any. */
    public static final void closeMainStore() {
        if (mainStore != null) {
            try {
                mainStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                // ignore close failures
            }
            mainStore = null;
        }
    }

    /** Persists the cached {@link #characterIds} and {@link #characterScores} to RMS. */
    public static final void saveScores() {
        try {
            mainStore = RecordStore.openRecordStore("TrialSavedGame", true);
            try {
                if (mainStore.getNumRecords() == 0) {
                    createScoreRecords();
                    if (mainStore == null) {
                        mainStore = RecordStore.openRecordStore("TrialSavedGame", true);
                    }
                }
                try {
                    for (int i = 0; i < 5; ++i) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        (dos = new DataOutputStream(baos)).writeShort(characterIds[i]);
                        dos.writeShort(characterScores[i]);
                        byte[] data = baos.toByteArray();
                        dos.close();
                        // Records are overwritten in place; this relies on ids 1..5 existing after
                        // createScoreRecords.
                        mainStore.setRecord(i + 1, data, 0, data.length);
                    }
                } catch (IOException ex) {
                    throw new RecordStoreException();
                }
                closeMainStore();
            } catch (RecordStoreException ex) {
                // ignore persistence failures
                closeMainStore();
            }
        } catch (RecordStoreException ex) {
            // ignore open failures
        }
    }

    /** Initialises the player progress recordstore with default values. */
    public static final void createProgressRecord() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data;
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeShort(0);
                dos.writeUTF("AAAAAA");
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ex) {
                throw new RecordStoreException();
            }
            // The progress store holds one record, id 1: a stage short followed by a UTF
            // name.
            progressStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException ex) {
            closeProgressStore();
        }
    }

    /** Reports whether a saved game exists. */
    public static final boolean hasSavedGame() {
        try {
            mainStore = RecordStore.openRecordStore("TrialSavedGame", true);
            // Any score record counts as a saved game; opening with create set to true makes the
            // store if it was missing.
            if (mainStore.getNumRecords() != 0) {
                closeMainStore();
                return true;
            }
        } catch (RecordStoreException ex) {
            closeMainStore();
            return false;
        }
        closeMainStore();
        return false;
    }

    /** Loads the stored player progress (stage and name). */
    public static final void loadProgress() {
        try {
            progressStore = RecordStore.openRecordStore("TrialSavedGame2", true);
            if (progressStore.getNumRecords() == 0) {
                createProgressRecord();
                // The store is reopened in case createProgressRecord closed it on failure.
                if (progressStore == null) {
                    progressStore = RecordStore.openRecordStore("TrialSavedGame2", true);
                }
            }
            byte[] data;
            if ((data = progressStore.getRecord(1)) == null) {
                closeProgressStore();
                return;
            }
            try {
                DataInputStream dis;
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // The reads must follow the write order: the short first, then the UTF string.
                stage = (dis = new DataInputStream(bais)).readShort();
                playerName = dis.readUTF();
                dis.close();
            } catch (IOException ex) {
                // ignore malformed progress data
            }
            closeProgressStore();
        } catch (RecordStoreException ex) {
            closeProgressStore();
        }
    }

    /** Closes the progress recordstore handle, if open. */
    public static final void closeProgressStore() {
        if (progressStore != null) {
            try {
                progressStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                // ignore close failures
            }
            progressStore = null;
        }
    }

    /** Saves the cached {@link #stage} and {@link #playerName}. */
    public static final void saveProgress() {
        try {
            progressStore = RecordStore.openRecordStore("TrialSavedGame2", true);
            try {
                if (progressStore.getNumRecords() == 0) {
                    createProgressRecord();
                    if (progressStore == null) {
                        progressStore = RecordStore.openRecordStore("TrialSavedGame2", true);
                    }
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos;
                    (dos = new DataOutputStream(baos)).writeShort(stage);
                    dos.writeUTF(playerName);
                    byte[] data = baos.toByteArray();
                    dos.close();
                    progressStore.setRecord(1, data, 0, data.length);
                } catch (IOException ex) {
                    throw new RecordStoreException();
                }
                closeProgressStore();
            } catch (RecordStoreException ex) {
                // ignore persistence failures
                closeProgressStore();
            }
        } catch (RecordStoreException ex) {
            // ignore open failures
        }
    }
}
