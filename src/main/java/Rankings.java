/*
 * Keeps a ten-row high-score table in parallel name and score arrays and persists it in record 1
 * of the record store "rankings". The constructor fills placeholder rows and then overwrites them
 * from the stored record if one exists. Callers put a new score into the last row with add, then
 * call sort to move it into place, and save writes all ten rows back. Each row is stored as a UTF
 * name followed by an int, so load and save must keep that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 排行榜 - 十名最高分，保存在记录集 "rankings" 的第1条记录中
public final class Rankings {
	public String[] names = new String[10];
	public int[] scores = new int[10];

	/**
	 * 读取保存的排行榜，没有记录时为十个空位
	 */
	public Rankings() {
		for (int i = 0; i < names.length; i++) {
			names[i] = "----";
			scores[i] = 0;
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("rankings", true);
			if (recordStore.getNumRecords() > 0) {
				// Rows are read in the order save writes them. A short record throws and the
				// exception is printed, so rows already read keep their stored values and later
				// rows keep their placeholders.
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				for (int i = 0; i < names.length; i++) {
					names[i] = dataStream.readUTF();
					scores[i] = dataStream.readInt();
				}
				dataStream.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The table is kept sorted, so a new score takes the last row only when it beats it.
	 */
	public void add(String name, int score) {
		if (score > scores[scores.length - 1]) {
			names[names.length - 1] = name;
			scores[scores.length - 1] = score;
		}
	}

	/**
	 * 按分数从高到低排序，同分时先上榜的在前
	 */
	public void sort() {
		for (int i = 1; i < scores.length; i++) {
			// This is an insertion sort with a strict comparison, so equal scores never swap and
			// the earlier entry stays above. For example, with scores 1000 down to 100, add("MID",
			// 550) replaces the 100 and the loop carries it up to index 5.
			for (int j = i; j > 0 && scores[j] > scores[j - 1]; j--) {
				int score = scores[j];
				scores[j] = scores[j - 1];
				scores[j - 1] = score;
				String name = names[j];
				names[j] = names[j - 1];
				names[j - 1] = name;
			}
		}
	}

	/**
	 * 保存排行榜，与saveGameLevel一样写入第1条记录
	 */
	public void save() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("rankings", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < names.length; i++) {
				dataStream.writeUTF(names[i]);
				dataStream.writeInt(scores[i]);
			}
			byte[] bytes = byteStream.toByteArray();
			// The first save into an empty store adds the record that the constructor later reads
			// as record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			dataStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on the error path too, for example when the storage is full.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
}
