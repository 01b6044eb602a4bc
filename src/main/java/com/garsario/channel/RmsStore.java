/*
 * Persists the SMS channel library's state in one MIDP record store, as the cost table and the
 * channel info, each written as a DataOutputStream byte image and read back in the same field
 * order. Each access opens the store, creating it if absent, does one read or write and closes it
 * again, so no handle is kept between calls. Failed reads give null, and failed writes are only
 * printed.
 */
package com.garsario.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The store "RMS_LT_SMS": record 1 the costs (LTSMS.costTable, cid -> "current|total"), record 2 the channel info,
 * whose queryTime (when it was got) is kept and given back as its paidTime too (ChannelInfo has no getPaidTime).
 */
final class RmsStore {
	private static final String STORE = "RMS_LT_SMS";
	private static final int INFO_RECORD = 2;

	/** null when no channel info is kept. */
	static ChannelInfo loadChannelInfo() {
		// A record that holds no data or too few bytes makes a readUTF fail, so the method returns
		// null just as it does for a missing record.
		byte[] data = read(STORE, INFO_RECORD);
		if (data == null)
			return null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ChannelInfo info = new ChannelInfo();
		try {
			info.setServiceNumber(in.readUTF());
			info.setServiceCode(in.readUTF());
			info.setTipText(in.readUTF());
			info.setFeeAmount(in.readInt());
			info.setStatusCode(in.readUTF());
			info.setFeeEnabled(in.readBoolean());
			info.setQueryTime(in.readLong());
			info.setPaidTime(info.getQueryTime());
		} catch (IOException e) {
			return null;
		}
		return info;
	}

	static void saveChannelInfo(ChannelInfo info) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The field order must match loadChannelInfo exactly, and paidTime is not written.
			out.writeUTF(info.getServiceNumber());
			out.writeUTF(info.getServiceCode());
			out.writeUTF(info.getTipText());
			out.writeInt(info.getFeeAmount());
			out.writeUTF(info.getStatusCode());
			out.writeBoolean(info.isFeeEnabled());
			out.writeLong(info.getQueryTime());
		} catch (IOException e) {
			e.printStackTrace();
		}
		write(STORE, INFO_RECORD, bytes.toByteArray());
	}

	/** Loads LTSMS.costTable from record id, creating the record when missing. */
	static void setFlag(String store, int id) {
		// The table is replaced before reading, so a read that fails midway keeps the entries read
		// so far; a missing record is created holding this empty table.
		LTSMS.costTable = new Hashtable();
		byte[] data = read(store, id);
		if (data == null) {
			updateFlag(store, id);
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// The layout is a count followed by that many cid and value UTF pairs, so a count of
			// zero or less gives an empty table.
			for (int n = in.readInt(); n > 0; n--)
				LTSMS.costTable.put(in.readUTF(), in.readUTF());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes LTSMS.costTable to record id. */
	static void updateFlag(String store, int id) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(LTSMS.costTable.size());
			for (Enumeration e = LTSMS.costTable.keys(); e.hasMoreElements();) {
				String cid = (String) e.nextElement();
				out.writeUTF(cid);
				out.writeUTF((String) LTSMS.costTable.get(cid));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		write(store, id, bytes.toByteArray());
	}

	private static byte[] read(String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// An id below getNextRecordID may belong to a deleted record; getRecord then throws,
			// and the catch turns that into null.
			return id < rs.getNextRecordID() ? rs.getRecord(id) : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void write(String store, int id, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Adds empty records until id exists: in a new store, whose next id is 1, writing id 2
			// adds records 1 and 2, then fills record 2.
			while (rs.getNextRecordID() <= id)
				rs.addRecord(null, 0, 0);
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
