/*
 * Saves and restores two layouts in the device's record stores: under the game store name, the
 * current level followed by four length-prefixed short arrays from the hero and Progress; under
 * any other name, six high-score entries of an int and a UTF name. load and save take a store name
 * and a record id and choose the layout by comparing the name with GAME, so a round trip needs the
 * same name and id on both sides. Both work directly on GameCanvas statics, creating the hero
 * first when none exists. hasSave only asks whether the game store holds any record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record stores: "EVIL_HUNTER2_CONFIG" keeps the high-score table, "EVIL_HUNTER2_GAME" the game in
 * progress (level, the hero's params and extraParams, Progress flags and variables).
 */
public final class Storage {
    private static final String GAME = "EVIL_HUNTER2_GAME";

    /** A missing store or record leaves the statics as they are. */
    public static void load(String name, int record) {
        // Opening without create throws when the store is missing, and the empty catch then leaves
        // every static untouched. A record that ends early leaves the fields already read changed.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(record)));
                if (GAME.equals(name)) {
                    GameCanvas.currentLevel = in.readInt();
                    Hero h = hero();
                    read(in, h.params);
                    read(in, h.extraParams);
                    read(in, Progress.flags);
                    read(in, Progress.variables);
                } else {
                    // Any name other than GAME is read as the six-entry score table.
                    for (int i = 0; i < 6; i++) {
                        GameCanvas.highScores[i] = in.readInt();
                        GameCanvas.highScoreNames[i] = in.readUTF();
                    }
                }
            } finally {
                // Closed in finally, so a failed read does not leave the store open.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void save(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (GAME.equals(name)) {
                out.writeInt(GameCanvas.currentLevel);
                Hero h = hero();
                write(out, h.params);
                write(out, h.extraParams);
                write(out, Progress.flags);
                write(out, Progress.variables);
            } else {
                for (int i = 0; i < 6; i++) {
                    out.writeInt(GameCanvas.highScores[i]);
                    String s = GameCanvas.highScoreNames[i];
                    // writeUTF throws on null, so an empty slot is stored as the empty string.
                    out.writeUTF(s == null ? "" : s);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // Record ids in RMS start at 1. A store holding fewer records than the id gets a
                // new record appended; otherwise the record with that id is overwritten.
                if (rs.getNumRecords() < record) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(record, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The game store holds a record. */
    public static boolean hasSave() {
        try {
            // Opens without create, so a missing store counts as no save.
            RecordStore rs = RecordStore.openRecordStore(GAME, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The save is read at start-up, before any hero exists. */
    private static Hero hero() {
        // Created here so a load can fill params before play starts; later code finds this same
        // object in GameCanvas.myHero.
        if (GameCanvas.myHero == null) {
            GameCanvas.myHero = new Hero();
        }
        return GameCanvas.myHero;
    }

    /**
     * The length goes first, then the values: {5, 6, 7} becomes the shorts 3, 5, 6, 7.
     */
    private static void write(DataOutputStream out, short[] a) throws Exception {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    private static void read(DataInputStream in, short[] a) throws Exception {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            short v = in.readShort();
            // Every stored value is read so the stream stays aligned for the next array, but only
            // those that fit are kept: a stored length of 5 read into a 3-slot array fills 3 slots
            // and drops 2, and a stored length of 2 leaves slot 2 as it was.
            if (i < a.length) {
                a[i] = v;
            }
        }
    }
}
