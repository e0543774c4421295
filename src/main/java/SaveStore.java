import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists game state in one RMS record store; slot index picks one of six record IDs. GameCore
 * sets recordIds[i] = i after loadRecords, so the record ID is the slot number on every run: record
 * 1 holds the save-slot table and records 2 to 5 the games. The ID table that loadRecords writes
 * into a new store's first record is never read back; the first saved slot table replaces it.
 */
public final class SaveStore {
    public static int[] recordIds = new int[6];

    /* ===================== 记录操作 ===================== */

    public static boolean loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("actionXiyou01", true);
            // Fewer than six records is treated like an empty store, so the store gets six new
            // records appended, not reused.
            if (rs.getNumRecords() == 0 || rs.getNumRecords() < recordIds.length) {
                // 初始化全部记录ID
                byte[] data = new byte[1];
                for (byte i = 0; i < recordIds.length; i++) {
                    // Each placeholder is one byte so every slot has a valid record ID before real
                    // data is written.
                    recordIds[i] = rs.addRecord(data, 0, data.length);
                }
                // The store is closed here and reopened below, so rs must not be used until
                // reassigned.
                rs.closeRecordStore();

                // 保存一次记录ID
                ByteArrayOutputStream cache = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(cache);
                try {
                    for (byte i = 0; i < recordIds.length; i++) {
                        dos.writeInt(recordIds[i]);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                data = cache.toByteArray();
                try {
                    rs = RecordStore.openRecordStore("actionXiyou01", true);
                    // Six ints make a 24-byte ID table in the first record, which is record 1, the
                    // slot table's; too short for a slot table, so the first start clears the slots.
                    try {
                        rs.setRecord(recordIds[0], data, 0, data.length);
                    } finally {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                try {
                    dos.close();
                    cache.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Slot 1 holds the save-slot table, every other slot a saved game; the layout must match
     * saveRecord exactly.
     */
    public static boolean loadRecord(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("actionXiyou01", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordIds[slot])));
            if (slot == 1) {
                GameCore.readSaveSlots(dis);
            } else {
                GameCore.readGameState(dis);
            }
            dis.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (slot == 1) {
                // A failed slot-table load clears the table so a corrupt save does not leave it
                // half read; saved-game failures leave state as is.
                GameCore.clearSaves();
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
            return false;
        }
    }

    /**
     * Serialises before opening the store, so a write error never touches the stored record.
     */
    public static boolean saveRecord(int slot) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            if (slot == 1) {
                GameCore.writeSaveSlots(dos);
            } else {
                GameCore.writeGameState(dos);
            }
        } catch (Exception ex) {
            return false;
        }
        byte[] data = bos.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore("actionXiyou01", true);
            try {
                rs.setRecord(recordIds[slot], data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Always writes the save-slot table, whatever the slot, unlike saveRecord.
     */
    public static boolean saveRecordPartial(int slot) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            GameCore.writeSaveSlots(dos);
        } catch (Exception ex) {
            return false;
        }
        byte[] data = bos.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore("actionXiyou01", true);
            try {
                rs.setRecord(recordIds[slot], data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Empties one slot's record by writing back the one-byte placeholder loadRecords starts it
     * with, so the store keeps its six records and the slot can be saved again.
     */
    public static boolean deleteRecord(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("actionXiyou01", true);
            try {
                rs.setRecord(recordIds[slot], new byte[1], 0, 1);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
