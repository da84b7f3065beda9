/*
 * Base for offline dictionaries that import a binary data stream into SQLite tables and render
 * articles from them. fillTable reads a 'T' marker and a table number, then calls the subclass's
 * fillRow until the stream throws IOException. fillRow reads fields with readAndBind straight into
 * the prepared insert, and insertRow executes it. The insert must be prepared through prepareIns
 * before rows are bound; fillTable closes it afterwards. Before use, SQL text passes through rep,
 * which puts the language in place of '%lang' and the main table name in place of '%%'.
 */
package com.talrilio.offlineDictionary;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;

import com.talrilio.activity.MainActivityBase;
import com.talrilio.offlineDictionary.dicts.DictIdx;
import com.talrilio.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public abstract class OfflineDict {
	
	public static enum TfdDictDataType {
		tfdByte,
		tfdInt,
		tfdUTF8String,
		tfdLatin1String
	}	

	public DictionaryInfo nfo;
	public MainActivityBase context;

	public DataInputStream data;
	protected SQLiteDatabase db;
	public DictIdx dIndex;
	public OfflineDict[] dictList;
	
	public OfflineDict(DictionaryInfo nfo_, SQLiteDatabase db_) {
		nfo = nfo_;
		db = db_;
		Utils.logD("Created dictionary: " + nfo_.id);		
	}

	/**
	 * Bit values that endDict ORs into and removeDict clears from DictFlags for the language; if
	 * getDictFlag returns 0, DictFlags is left alone.
	 */
	protected final int DICT_FLAG_DEFINITION = 0x01;
	protected final int DICT_FLAG_THESAURUS = 0x02;
	protected final int DICT_FLAG_TRANSLATION = 0x4;
	protected final int DICT_FLAG_SIMPLE_TRANSLATION = 0x8;
	
	protected int getDictFlag() {
		return 0;
	}

	/**
	 * Set from the byte after the 'T' marker and shown in error messages.
	 */
	protected int currentTable = -1;

	protected String getMainTableName() {
		return "";
	}
	
	/**
	 * Always throws, so no code after a call to it runs.
	 */
	private void onError(String err) throws DictException {
		String message = "Error '" + err + "' in " + nfo.id + " (" + currentTable + ")";
		Utils.logE(message);
		throw new DictException(message);
	}	
	
	public static class DictException extends Exception {
		private static final long serialVersionUID = 1L;

		public DictException(String message) {
			super(message);
		}
	}
	
	
	private SQLiteStatement prepareSt(String sql) throws DictException {
		SQLiteStatement result = null;
		try {
			result = db.compileStatement(rep(sql));
		} catch (SQLException ex) {
			onError("SQL failed: " + ex.getMessage());
		}
		return result;
	}
	
	private int readInt() throws IOException {
		int res = data.readInt();
		// DataInputStream reads big-endian and this reverses the four bytes; the masks drop sign
		// bits from the right shifts. Example: bytes 01 00 00 00 read as 0x01000000 and become 1.
		res = res << 24 & 0xFF000000 | res << 8 & 0x00FF0000 | res >> 8 & 0xFF00 | res >> 24 & 0xFF;
		return res;
	}
	
	private String readString(String encoding) throws IOException {
		// The length prefix is a 4-byte little-endian byte count.
		int size = readInt();
		byte[] dst = new byte[size];
		data.readFully(dst);
		String s = "";
		try {
			// An unsupported encoding leaves "", but the bytes are already consumed, so the stream
			// stays aligned.
			s = new String(dst, encoding);
		} catch(Exception e) {
			
		}
		
		return s;
	}
	
	private String readUTF8() throws IOException {
		return readString("UTF-8");
	}
	
	private String readLatin1() throws IOException {
		return readString("ISO-8859-1");
	}
	
	/**
	 * The next 1-based parameter position in insCmd, reset to 1 before each row and at each
	 * insert. lastIntBindValue holds the latest int read and is reported when an insert fails.
	 */
	private int bindIdx;
	private int lastIntBindValue = -1;
	
	protected void readAndBind(TfdDictDataType dtype) throws IOException {
		readAndBind(dtype, false);
	}
	
	protected void readAndBind(TfdDictDataType dtype, boolean zipp) throws IOException {
		switch (dtype) {
			case tfdByte:
				insCmd.bindLong(bindIdx++, data.readByte());
				break;
			case tfdInt:
				insCmd.bindLong(bindIdx++, lastIntBindValue = readInt());
				break;
			case tfdUTF8String:
			case tfdLatin1String:
				{
					String tmp = dtype == TfdDictDataType.tfdUTF8String ? readUTF8() : readLatin1();
					
					// Compressed strings are gzipped, passed through Utils.cryptI in place and
					// stored as a blob, the form extractDataFromBLOB reads back.
					if (zipp) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gs = new GZIPOutputStream(baos);
						gs.write(tmp.getBytes());
						gs.close();
						byte[] crypted = baos.toByteArray();
						Utils.cryptI(crypted);
						insCmd.bindBlob(bindIdx++, crypted);
					} else {
						insCmd.bindString(bindIdx++, tmp);
					}
				}
				break;
			default:
				break;
		
		}
	}
	
	/**
	 * Subclasses read one record with readAndBind and store it with insertRow. Reaching end of
	 * stream is the only normal exit from fillTable's loop.
	 */
	protected void fillRow() throws IOException, DictException {
		onError("parser not implemented");
	}
	
	protected void startFill() throws DictException {
		
	}

	public abstract void startDict() throws DictException;
	
	public void endDict() throws DictException {
		// Quotes are doubled to escape them inside the SQL string literals.
		execSQL("INSERT INTO [DictList] (id, name) VALUES ('%s', '%s')", nfo.id.replace("'", "''"), nfo.nameTranslations.replace("'", "''"));
		// The new flag is ORed into the language's existing value, or into 0; e.g. existing 1 with
		// flag 2 becomes 3.
		if (getDictFlag() != 0)
			execSQL("INSERT OR REPLACE INTO DictFlags (lang, flag) VALUES ('%lang', %d | IFNULL((SELECT flag FROM DictFlags WHERE lang='%lang'), 0) )", getDictFlag());
	}
	
	private SQLiteStatement insCmd;
	
	protected void prepareIns(String sql) throws DictException {
		insCmd = prepareSt(sql);
	}
	
	private void endFill() {
		insCmd.close();
	}
	
	protected void insertRow() throws DictException {
		// Reset before executing, so the next row starts at parameter 1 even if this insert fails.
		bindIdx = 1;
		long rid;
		try {
			rid = insCmd.executeInsert();
		} catch (Exception e) {
			onError("failed to insert data (" + lastIntBindValue + ") " + e.toString());
			return;
		}
		// executeInsert returns -1 when no row was stored.
		if (rid == -1)
			onError("failed to insert data (" + lastIntBindValue + ")");
	}

	public void fillTable() throws DictException {
		try {
			if (data.readByte() != 'T') {
				onError("No table start indicator found.");
				return;
			}
			currentTable = data.readByte();

			long startTime = SystemClock.uptimeMillis();
			startFill();
			int insertions = 0;
			try {
				while (true) {
					insertions++;
					bindIdx = 1;
					fillRow();
				}
			} catch (IOException ex) {
				// end of the data stream ends the table
				Utils.logD("Inserted " + insertions + " records in " + (SystemClock.uptimeMillis() - startTime)  + " ms.");
			} finally {
				// Closes insCmd whatever ends the loop, end of stream or a DictException from
				// fillRow.
				endFill();
			}

		} catch (IOException ex) {
			// Reached when the marker or table byte cannot be read.
			onError("data read error. " + ex.getMessage());
		}
	}

	public void removeDict() throws DictException {
		execSQL("DELETE FROM [DictList] WHERE id = '%s'", nfo.id.replace("'", "''"));
		if (getDictFlag() != 0)
			execSQL("UPDATE DictFlags SET flag = flag & ~%d WHERE lang='%lang'", getDictFlag());
	}
	
	protected void execSQL(String sql, Object... obs) throws DictException {
		try {
			// rep runs first, so '%lang' and '%%' are replaced before String.format sees the text;
			// Locale.US fixes the digits %d produces.
			db.execSQL(String.format(Locale.US, rep(sql), obs));
		}
		catch (SQLException ex) {
			onError("SQL failed: " + ex.getMessage());
		}
	}
	
	protected String rep(String s) {
		return s.replace("%lang", nfo.lang).replace("%%", getMainTableName());
	}
	
	protected String createLink(String linkText, String dictionary) {
		return "<a href='" + dictionary + "/" + linkText.trim() + "'>" + linkText.trim() + "</a>";
	}
	
	//sql must contain ? where data id is or it will not work

	protected String extractDataFromBLOB(String sql, int realIdx) {
		// Each row holds 64 entries: id >> 6 picks the row and id % 64 the part. Example: id 130
		// gives row 2, part 2.
		sql = sql.replace("?", Integer.toString(realIdx >> 6));
		Cursor cursor = db.rawQuery(rep(sql), null);
		try {
			// Only the first column of the first row is read; with no row the result is "".
			if (cursor.moveToFirst())
				return extractDataFromBLOB(cursor.getBlob(0), realIdx);
			else
				Utils.logE("FALED TO FIND ENTIRE DATA BLOCK FOR ID = " + realIdx);
		}
		finally {
			cursor.close();
		}
		return "";
	}
	
	protected String extractDataFromBLOB(byte[] blob, int originalIdx) {
		// Changes the caller's array in place, as readAndBind applied it after zipping; the array
		// differs after this call.
		Utils.cryptI(blob);
		byte[] unzipped = Utils.Unzip(blob);
		if (unzipped == null)
			return "";
		String block = new String(unzipped);
		
		int i = originalIdx % 64;
		// Entries in a block are tab-separated, so the part index is the entry's position.
		String[] parts = block.split("\t");
		Utils.logD(String.format(Locale.US, "BLOB contains %d parts", parts.length));
		if (i >= parts.length) {
			Utils.logE("FALED TO FIND PART " + i);
			return "";
		}

		return parts[i];
	}	
	
	/**
	 * Returns the rendered article text for the given index.
	 */
	public abstract String renderArticle(int idx);
}
