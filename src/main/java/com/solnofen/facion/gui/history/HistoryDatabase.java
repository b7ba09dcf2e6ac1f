/*
 * Stores profiles and heart-rate and breath-rate readings in SQLite through one shared instance,
 * and copies them to and from CSV files. Each local profile insert, edit and delete and each
 * reading insert and delete is also written to the profile_operation or history_operation log. An
 * import can then rebuild a table from a CSV file and replay those local changes on top of it. An
 * import renames the live table to a _TEMP backup, refills the table and merges the logged
 * changes. A later finishProfileTable or finishHistoryTable call then either drops the backup and
 * clears the log, or restores the backup. Most data methods do nothing or return an empty result
 * until open has been called.
 */
package com.solnofen.facion.gui.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.Human;
import com.solnofen.facion.gui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HistoryDatabase {

  /**
   * Created lazily by getInstance and then shared by every caller.
   */
  private static HistoryDatabase instance = null;
  /**
   * Null until open succeeds; close leaves the reference in place, so the methods test opened
   * rather than this field.
   */
  private SQLiteDatabase database;
  /**
   * Volatile so that isOpen can read it without taking a lock; it is written only under the write
   * lock, in open and close.
   */
  private volatile boolean opened;
  /**
   * One lock guards all table access: queries share the read lock, while writes, imports and
   * finish steps take the write lock exclusively. The lock is reentrant and a write-lock holder
   * may also take the read lock, so write-locked methods can call getProfiles, getProfile or
   * deleteProfile without deadlocking.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock readLock = rwLock.readLock();
  private final Lock writeLock = rwLock.writeLock();
  private HistoryDatabaseHelper helper;

  private HistoryDatabase(Context context) {
    // Only the helper is built here; no database is opened until open is called.
    helper = new HistoryDatabaseHelper(context);
    opened = false;
  }

  public static HistoryDatabase getInstance() {
    if (instance == null) {
      // Built with the application object as its context on the first call; later calls return the
      // same object.
      instance = new HistoryDatabase(FacionApplication.getInstance());
    }
    return instance;
  }

  public void open() {
    writeLock.lock();
    try {
      // getWritableDatabase creates or upgrades the schema through the helper when needed. opened
      // is set only after it returns, so an exception leaves the instance closed.
      database = helper.getWritableDatabase();
      opened = true;
    } finally {
      writeLock.unlock();
    }
  }

  public void close() {
    writeLock.lock();
    try {
      // Closing the helper closes the database it handed out; clearing opened makes the guarded
      // methods return early afterwards.
      helper.close();
      opened = false;
    } finally {
      writeLock.unlock();
    }
  }

  public boolean isOpen() {
    return opened;
  }

  /**
   * Deletes the active profile and switches to another one. With profiles A (active), B and C, B
   * is the first whose timestamp differs from the active one, so A is deleted and B becomes
   * active. Fewer than two profiles only shows a toast. The same happens when the database is
   * closed, because getProfiles then returns an empty list.
   */
  public void deleteCurrentProfile() {
    writeLock.lock();
    try {
      List<Profile> profileList = getProfiles();
      if (profileList.size() < 2) {
        FacionUtils.showToastById(R.string.toast_not_able_to_delete_the_only_profile);
        return;
      }
      // The first profile is the fallback choice; the loop below replaces it with the first
      // profile that is not the active one.
      String name = profileList.get(0).name;
      long timestamp = profileList.get(0).timestamp;
      int age = profileList.get(0).age;
      int gender = profileList.get(0).gender.ordinal();
      for (Profile profile : profileList) {
        if (profile.timestamp != FacionUtils.getActiveProfileTimestamp()) {
          name = profile.name;
          timestamp = profile.timestamp;
          age = profile.age;
          gender = profile.gender.ordinal();
          break;
        }
      }
      // deleteProfile re-enters the write lock already held here, and the active-profile settings
      // change only after its rows are gone.
      deleteProfile(FacionUtils.getActiveProfileTimestamp());
      FacionUtils.setActiveProfileName(name);
      FacionUtils.setActiveProfileTimestamp(timestamp);
      FacionUtils.setActiveProfileAge(age);
      FacionUtils.setActiveProfileGender(gender);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Inserts or updates a profile keyed by its timestamp, logs the change in profile_operation for
   * the next import merge, and makes the profile active.
   */
  public void saveProfile(Profile profile) {
    writeLock.lock();
    try {
      if (!opened) {
        return;
      }
      long timestamp = profile.timestamp;
      ContentValues values = new ContentValues();
      values.put("profile_name", profile.name);
      values.put("age", profile.age);
      values.put("gender", profile.gender.ordinal());
      // Whether a profile with this timestamp exists decides the branch. If none exists, the row
      // is inserted and an INSERT entry is logged; otherwise the row is updated in place and an
      // EDIT entry is logged. getProfile takes the read lock while the write lock is held, which
      // the reentrant lock allows.
      if (getProfile(profile.timestamp) == null) {
        values.put("timestamp", timestamp);
        database.insert("profiles", null, values);
        // record the insert in the operation log
        ContentValues opValues = new ContentValues();
        opValues.put("timestamp", timestamp);
        opValues.put("operation",
            OperationType.OPERATION_TYPE_INSERT.ordinal());
        database.insert("profile_operation", null, opValues);
      } else {
        database
            .update("profiles", values,
                "timestamp=" + timestamp, null);
        // record the edit in the operation log
        ContentValues opValues = new ContentValues();
        opValues.put("timestamp", timestamp);
        opValues.put("operation", OperationType.OPERATION_TYPE_EDIT.ordinal());
        database.insert("profile_operation", null, opValues);
      }
      // The saved profile becomes the active one in both branches.
      FacionUtils.setActiveProfileTimestamp(timestamp);
      FacionUtils.setActiveProfileName(profile.name);
      FacionUtils.setActiveProfileAge(profile.age);
      FacionUtils.setActiveProfileGender(profile.gender.ordinal());
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Writes every profiles row to the file as CSV after a header row. Returns true on success, and
   * false when closed or on an I/O error.
   */
  public boolean exportProfiles(File exportFile) {
    readLock.lock();
    try {
      if (!opened) {
        return false;
      }
      String query = String.format(Locale.ENGLISH, "select * from %s", "profiles");
      Cursor cur = null;
      CSVWriter csvExport = null;
      try {
        csvExport = new CSVWriter(new OutputStreamWriter(new FileOutputStream(exportFile)));
        cur = database.rawQuery(query, null);
        // Cursor columns follow the profiles schema created in importProfiles: 0 is profile_id,
        // which is not exported, and 1 to 4 are timestamp, profile_name, age and gender. On an
        // empty table the cursor is already after the last row, so only the header is written.
        cur.moveToFirst();
        String[] arrStr = {
            "timestamp",
            "profile_name",
            "age",
            "gender"};
        csvExport.writeNext(arrStr);
        while (!cur.isAfterLast()) {
          arrStr[0] = Long.toString(cur.getLong(1));
          arrStr[1] = cur.getString(2);
          arrStr[2] = Integer.toString(cur.getInt(3));
          arrStr[3] = Integer.toString(cur.getInt(4));
          csvExport.writeNext(arrStr);
          cur.moveToNext();
        }
        // The pending true is held while the finally block runs; if closing the writer throws, the
        // return false in finally replaces it.
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (cur != null) {
          cur.close();
        }
        if (csvExport != null) {
          try {
            csvExport.close();
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }
        }
      }
      return false;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Same CSV export for one vital table chosen by vitalType. Heart readings come from histories
   * and anything else from histories_breath_rate, and the second header names the matching value
   * column.
   */
  public boolean exportHistories(File exportFile, VitalType vitalType) {
    readLock.lock();
    try {
      if (!opened) {
        return false;
      }
      String tableName = vitalType == VitalType.VITAL_TYPE_HEART ?
          "histories" : "histories_breath_rate";
      String valueColumn = vitalType == VitalType.VITAL_TYPE_HEART ?
          "heartbeat" :
          "breath_rate";
      String query = String.format(Locale.ENGLISH, "select * from %s", tableName);
      Cursor cur = null;
      CSVWriter csvExport = null;
      try {
        csvExport = new CSVWriter(new OutputStreamWriter(new FileOutputStream(exportFile)));
        cur = database.rawQuery(query, null);
        cur.moveToFirst();
        String[] arrStr =
            { "timestamp", valueColumn,
                "human",
                "fk_timestamp" };
        csvExport.writeNext(arrStr);
        while (!cur.isAfterLast()) {
          // Columns are 0 id (not exported), 1 measurement timestamp, 2 reading value, 3 Human
          // ordinal and 4 fk_timestamp, the owning profile's timestamp.
          arrStr[0] = Long.toString(cur.getLong(1));
          arrStr[1] = Integer.toString(cur.getInt(2));
          arrStr[2] = Integer.toString(cur.getInt(3));
          arrStr[3] = Long.toString(cur.getLong(4));
          csvExport.writeNext(arrStr);
          cur.moveToNext();
        }
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (cur != null) {
          cur.close();
        }
        if (csvExport != null) {
          try {
            csvExport.close();
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }
        }
      }
      return false;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Replaces the profiles table with the rows of a CSV file, then replays the local changes logged
   * in profile_operation. The old table is kept as profiles_TEMP. The caller must follow with
   * finishProfileTable(true) to drop it and clear the log, or finishProfileTable(false) to restore
   * it.
   */
  public boolean importProfiles(File importFile) {
    writeLock.lock();
    try {
      if (!opened) {
        return false;
      }
      String tempTableName = "profiles" + "_TEMP";
      // Recovers from an import that stopped between renaming profiles away and recreating it: if
      // only the backup exists, it becomes profiles again before a new backup is made.
      if (FacionUtils.tableExists(database, "profiles") == false &&
          FacionUtils.tableExists(database, tempTableName)) {
        database.execSQL("ALTER TABLE " + tempTableName + " RENAME TO profiles");
      }
      // Any backup left by a previous import is dropped so the rename below cannot collide with
      // it.
      database.execSQL("DROP TABLE IF EXISTS " + tempTableName);
      database.execSQL("ALTER TABLE profiles RENAME TO "
          + tempTableName);
      // The new table starts empty and profile_id is autoincrement, so imported rows get fresh
      // ids.
      database.execSQL("create table profiles(profile_id integer primary key autoincrement, timestamp integer not null, profile_name text not null, age integer not null, gender integer not null);");
      String insertString = "insert into profiles ( "
          + "timestamp, profile_name, age, gender) values (?,?,?,?)";
      CSVReader reader = null;
      String[] nextLine;
      try {
        // All CSV inserts run in one transaction. If reading fails or a field does not parse,
        // endTransaction in the finally runs without setTransactionSuccessful and the inserts are
        // rolled back. That leaves the new table empty with the backup still in place.
        database.beginTransaction();
        reader = new CSVReader(new InputStreamReader(new FileInputStream(importFile)));
        SQLiteStatement stmt = database.compileStatement(insertString);
        reader.readNext(); // skip the header row
        while ((nextLine = reader.readNext()) != null) {
          // Fields are read by position in export order (timestamp, name, age, gender); a row with
          // fewer than four fields throws ArrayIndexOutOfBoundsException.
          stmt.bindLong(1, Long.parseLong(nextLine[0]));
          stmt.bindString(2, nextLine[1]);
          stmt.bindLong(3, Integer.parseInt(nextLine[2]));
          stmt.bindLong(4, Integer.parseInt(nextLine[3]));
          stmt.executeInsert();
        }
        database.setTransactionSuccessful();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        database.endTransaction();
      }
      String unionQuery = "";
      // merge the local changes recorded in the operation table into the imported rows
      String subSelectEdit =
          " SELECT  DISTINCT timestamp FROM profile_operation WHERE operation = " +
          OperationType.OPERATION_TYPE_EDIT.ordinal();
      String subSelectDelete =
          " SELECT timestamp FROM profile_operation WHERE operation = " +
          OperationType.OPERATION_TYPE_DELETE.ordinal();
      String subSelectInsert =
          " SELECT timestamp FROM profile_operation WHERE operation = " +
          OperationType.OPERATION_TYPE_INSERT.ordinal();
      // rows inserted locally
      unionQuery +=
          " SELECT timestamp, profile_name, age, gender FROM " + tempTableName
          + " WHERE timestamp in ( " + subSelectInsert + " )";

      // rows edited locally
      String updateQuery = " SELECT timestamp, profile_name, age, gender FROM " + tempTableName
          + " WHERE timestamp in ( " + subSelectEdit + " )";
      // The merge runs edit, then delete, then insert. For each locally edited timestamp, the
      // name, age and gender are copied from the backup onto the imported row with that timestamp.
      // Imported rows whose timestamps are logged as deleted are removed. Rows logged as inserted
      // are copied over from the backup.
      Cursor cur = null;
      try {
        cur = database.rawQuery(updateQuery, null);
        cur.moveToFirst();
        try {
          while(!cur.isAfterLast()) {
            ContentValues updateValues = new ContentValues();
            // Indices 0 to 3 follow the column order of updateQuery, not the full table layout
            // with profile_id first.
            updateValues.put("profile_name", cur.getString(1));
            updateValues.put("age", cur.getInt(2));
            updateValues.put("gender", cur.getInt(3));
            database.update("profiles", updateValues,
                        "timestamp = " + cur.getLong(0),
                        null);
            cur.moveToNext();
          }
        } finally {
          if (cur != null) {
            cur.close();
          }
        }

        // Removes imported rows whose timestamp has a DELETE entry, so a profile deleted locally
        // stays deleted after the import.
        String deleteQuery = "DELETE FROM profiles WHERE timestamp in (" + subSelectDelete + ")";
        database.execSQL(deleteQuery);
        // INSERT ... SELECT copies the locally inserted rows from the backup. An SQLException
        // anywhere in this block returns false, and the backup is still present for
        // finishProfileTable(false).
        String insertQuery = "INSERT INTO profiles ( timestamp, profile_name, age, gender ) "
            + unionQuery;
        database.execSQL(insertQuery);
        return true;
      } catch (SQLException e) {
        e.printStackTrace();
        return false;
      }

    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Same replace-and-merge import for one vital table chosen by vitalType, with a _TEMP backup
   * that finishHistoryTable later drops or restores. Unlike profiles, there is no edit step: only
   * logged deletes and inserts of this vital type are replayed.
   */
  public boolean importHistories(File importFile, VitalType vitalType) {
    writeLock.lock();
    try {
      if (!opened) {
        return false;
      }
      String tableName = vitalType == VitalType.VITAL_TYPE_HEART ?
          "histories" : "histories_breath_rate";
      String tempTableName = tableName + "_TEMP";
      String valueColumn = vitalType == VitalType.VITAL_TYPE_HEART ?
          "heartbeat" :
          "breath_rate";
      String allColumns = "timestamp, "
          + valueColumn + ", human, fk_timestamp";

      if (FacionUtils.tableExists(database, tableName) == false &&
          FacionUtils.tableExists(database, tempTableName)) {
        database.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName);
      }
      database.execSQL("DROP TABLE IF EXISTS " + tempTableName);
      database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempTableName);
      String createTempTableQuery = vitalType == VitalType.VITAL_TYPE_HEART ?
          "create table histories(id integer primary key autoincrement, timestamp integer not null, heartbeat integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);"
          : "create table histories_breath_rate(id integer primary key autoincrement, timestamp integer not null, breath_rate integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);";
      database.execSQL(createTempTableQuery);
      String insertString = "insert into " + tableName + " ( "
          + allColumns + ") values (?,?,?,?)";
      CSVReader reader = null;
      String[] nextLine;
      try {
        database.beginTransaction();
        reader = new CSVReader(new InputStreamReader(new FileInputStream(importFile)));
        SQLiteStatement stmt = database.compileStatement(insertString);
        reader.readNext(); // skip the header row
        // getProfiles takes the read lock inside the held write lock, which the reentrant lock
        // allows. The resulting set of profile timestamps filters out readings that belong to
        // unknown profiles.
        List<Profile> profileList = getProfiles();
        Set<Long> profileIdSet = new HashSet<>();
        for (Profile profile : profileList) {
          profileIdSet.add(profile.timestamp);
        }
        while ((nextLine = reader.readNext()) != null) {
          long profileId;
          // A row with a fourth field names its profile; a three-field row is assigned to the
          // active profile. For example, a row holding only timestamp, value and human is imported
          // for the active profile, if that profile is in the set.
          if (nextLine.length > 3) {
            profileId = Long.parseLong(nextLine[3]);
          } else {
            profileId = FacionUtils.getActiveProfileTimestamp();
          }
          // only rows belonging to an existing profile are imported
          if (profileIdSet.contains(profileId)) {
            // The value and human fields are parsed as long and bound in export column order; a
            // field that does not parse throws and rolls back the transaction.
            stmt.bindLong(1, Long.parseLong(nextLine[0]));
            stmt.bindLong(2, Long.parseLong(nextLine[1]));
            stmt.bindLong(3, Long.parseLong(nextLine[2]));
            stmt.bindLong(4, profileId);
            stmt.executeInsert();
          }
        }
        database.setTransactionSuccessful();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        database.endTransaction();
      }
      String unionQuery = "";
      // merge the local changes recorded in the operation table into the imported rows
      String subSelectDelete =
          " SELECT timestamp FROM history_operation WHERE operation = " +
          OperationType.OPERATION_TYPE_DELETE.ordinal() + " AND vital_type = " + vitalType.ordinal();
      String subSelectInsert =
          " SELECT timestamp FROM history_operation WHERE operation = " +
          OperationType.OPERATION_TYPE_INSERT.ordinal() + " AND vital_type = " + vitalType.ordinal();
      // rows inserted locally
      unionQuery +=
          " SELECT " + allColumns
          + " FROM " + tempTableName
          + " WHERE timestamp in ( " + subSelectInsert + " )";

      // Deletes first, then copies this vital type's locally inserted rows from the backup. Both
      // subqueries filter history_operation by vital_type, so heart and breath logs do not mix.
      try {
        String deleteQuery = "DELETE FROM " + tableName
            + " WHERE timestamp in (" + subSelectDelete + ")";
        database.execSQL(deleteQuery);
        String insertQuery = "INSERT INTO "+ tableName + " ( " + allColumns + " ) "
            + unionQuery;
        database.execSQL(insertQuery);
        return true;
      } catch (SQLException e) {
        e.printStackTrace();
        return false;
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Ends an importHistories run. On success, the backup is dropped and this vital type's log
   * entries are cleared, since they are now merged. On failure, the imported table is dropped and
   * the backup is renamed back. SQL errors are printed and not passed on, so the caller gets no
   * result.
   */
  public void finishHistoryTable(boolean success, VitalType vitalType) {
    writeLock.lock();
    try {
      if (!opened) {
        return;
      }
      String tableName = vitalType == VitalType.VITAL_TYPE_HEART ?
          "histories" : "histories_breath_rate";
      String tempTableName = tableName + "_TEMP";
      try {
        if (success) {
          database.execSQL("DROP TABLE IF EXISTS " + tempTableName);
          database.execSQL("DELETE FROM history_operation WHERE vital_type = " + vitalType.ordinal());
        } else {
          database.execSQL("DROP TABLE IF EXISTS " + tableName);
          database.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName);
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Same ending step for importProfiles: success clears the whole profile_operation log, and
   * failure restores profiles from profiles_TEMP.
   */
  public void finishProfileTable(boolean success) {
    writeLock.lock();
    try {
      if (!opened) {
        return;
      }
      String tempTableName = "profiles" + "_TEMP";
      try {
        if (success) {
          database.execSQL("DROP TABLE IF EXISTS " + tempTableName);
          database.execSQL("DELETE FROM profile_operation");
        } else {
          database.execSQL("DROP TABLE IF EXISTS " + "profiles");
          database.execSQL("ALTER TABLE " + tempTableName + " RENAME TO profiles");
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Logs an INSERT for this measurement timestamp in history_operation, then stores the reading
   * for the active profile. The returned Reading carries the new row id in its timestamp field and
   * the measurement timestamp in its value field, the same layout toHistoryEntry builds and
   * deleteHeartbeat reads. SQLiteDatabase.insert returns -1 on failure, and that value would
   * become the id.
   */
  public Reading insertHeartbeat(long timestamp, int heartbeat, Human human) {
    writeLock.lock();
    try {
      if (!opened) {
        return null;
      }
      // record the insert in the operation log
      ContentValues operationValues = new ContentValues();
      operationValues.put("operation",
          OperationType.OPERATION_TYPE_INSERT.ordinal());
      operationValues.put("vital_type",
        VitalType.VITAL_TYPE_HEART.ordinal());
      operationValues.put("timestamp", timestamp);
      database.insert("history_operation", null, operationValues);

      ContentValues contentValues = new ContentValues();
      contentValues.put("timestamp", timestamp);
      contentValues.put("heartbeat", heartbeat);
      contentValues.put("human", human.ordinal());
      contentValues.put("fk_timestamp", FacionUtils.getActiveProfileTimestamp());
      long id = database.insert("histories", null, contentValues);

      Reading entry = new Reading();
      entry.setTimestamp(id);
      entry.setValue(timestamp);
      entry.setCount(heartbeat);
      entry.setHuman(human);

      return entry;
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Breath-rate counterpart of insertHeartbeat: it logs with the breath vital type, writes to
   * histories_breath_rate and returns a Reading with the same id and timestamp layout.
   */
  public Reading insertBreathRate(long timestamp, int breathRate, Human human) {
    writeLock.lock();
    try {
      if (!opened) {
        return null;
      }
      // record the insert in the operation log
      ContentValues operationValues = new ContentValues();
      operationValues.put("operation",
          OperationType.OPERATION_TYPE_INSERT.ordinal());
      operationValues.put("vital_type",
          VitalType.VITAL_TYPE_BREATH.ordinal());
      operationValues.put("timestamp", timestamp);
      database.insert("history_operation", null, operationValues);

      ContentValues contentValues = new ContentValues();
      contentValues.put("timestamp", timestamp);
      contentValues.put("breath_rate", breathRate);
      contentValues.put("human", human.ordinal());
      contentValues.put("fk_timestamp", FacionUtils.getActiveProfileTimestamp());
      long id = database.insert("histories_breath_rate", null, contentValues);

      Reading entry = new Reading();
      entry.setTimestamp(id);
      entry.setValue(timestamp);
      entry.setCount(breathRate);
      entry.setHuman(human);

      return entry;
    } finally {
      writeLock.unlock();
    }
  }

  public void deleteHeartbeat(Reading entry) {
    writeLock.lock();
    try {
      if (!opened) {
        return;
      }
      // Removes the row by the id held in the Reading's timestamp field. The log delete below
      // matches on the measurement timestamp alone, with no operation or vital_type filter. A
      // reading inserted since the last import has an INSERT entry, which is removed, and nothing
      // more is logged. A reading that came from an import has no entry, so a DELETE entry is
      // added for the next merge.
      database.delete("histories",
          "id = " + entry.getTimestamp(), null);
      // a pending local insert is simply dropped, otherwise the delete is recorded
      if (database.delete("history_operation",
          "timestamp = " + entry.getValue(), null) == 0) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("operation",
            OperationType.OPERATION_TYPE_DELETE.ordinal());
        contentValues.put("vital_type",
            VitalType.VITAL_TYPE_HEART.ordinal());
        contentValues.put("timestamp",
            entry.getValue());
        database.insert("history_operation", null, contentValues);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Breath-rate counterpart of deleteHeartbeat, with the same row-id lookup and log handling
   * against histories_breath_rate.
   */
  public void deleteBreathRate(Reading entry) {
    writeLock.lock();
    try {
      if (!opened) {
        return;
      }
      database.delete("histories_breath_rate",
          "id = " + entry.getTimestamp(), null);
      // a pending local insert is simply dropped, otherwise the delete is recorded
      if (database.delete("history_operation",
          "timestamp = " + entry.getValue(), null) == 0) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("operation",
            OperationType.OPERATION_TYPE_DELETE.ordinal());
        contentValues.put("vital_type",
            VitalType.VITAL_TYPE_BREATH.ordinal());
        contentValues.put("timestamp",
            entry.getValue());
        database.insert("history_operation", null, contentValues);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Deletes a profile by its timestamp. For each of its breath and heart readings, a file is
   * looked up through createImageFile with the reading's measurement timestamp and deleted when
   * one is returned. Then the profile row is removed, its pending profile_operation entries are
   * cleared and one DELETE entry is logged. So even a profile inserted since the last import is
   * recorded as deleted.
   */
  public void deleteProfile(long timestamp) {
    writeLock.lock();
    try {
      // Period.ALL ignores the year, month and day arguments, so every reading of the profile is
      // listed.
      List<Reading> breathReadings = queryBreathRates(Period.ALL, 0, 0, 0, timestamp);
      for (Reading reading : breathReadings) {
        File file = FacionUtils.createImageFile(FacionApplication.getInstance(),
            null, reading.getValue());
        if (file != null) {
          file.delete();
        }
      }
      List<Reading> heartReadings = queryHeartbeats(Period.ALL, 0, 0, 0, timestamp);
      for (Reading reading : heartReadings) {
        File file = FacionUtils.createImageFile(FacionApplication.getInstance(),
            null, reading.getValue());
        if (file != null) {
          file.delete();
        }
      }
      database.delete("profiles",
          "timestamp = " + timestamp, null);
      database.delete("profile_operation",
          "timestamp = " + timestamp, null);
      ContentValues operationValues = new ContentValues();
      operationValues.put("operation",
          OperationType.OPERATION_TYPE_DELETE.ordinal());
      operationValues.put("timestamp", timestamp);
      database.insert("profile_operation", null, operationValues);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Looks up a profile by timestamp. Returns null when closed or when no row matches, and the last
   * matching row when several match. Gender is read by ordinal, so a stored value outside
   * Gender.values() throws.
   */
  public Profile getProfile(long timestamp) {
    Profile profile = null;
    readLock.lock();
    try {
      if (!opened) {
        return profile;
      }
      String query = String.format(Locale.ENGLISH, "select * from %s where %s = %d", "profiles", "timestamp",
          timestamp);
      Cursor cursor = database.rawQuery(query, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        profile = Profile.create(cursor.getLong(1), cursor.getString(2), cursor.getInt(3),
            Gender.values()[cursor.getInt(4)]);
        cursor.moveToNext();
      }
      cursor.close();
    } finally {
      readLock.unlock();
    }
    return profile;
  }

  /**
   * Returns every profile in table order as a raw List of Profile. When closed it returns
   * Collections.emptyList, which is immutable, so callers must not add to it.
   */
  public List getProfiles() {
    readLock.lock();
    try {
      if (!opened) {
        return Collections.emptyList();
      }
      Cursor cursor = database.rawQuery("select * from profiles", null);
      cursor.moveToFirst();
      List<Profile> profiles = new ArrayList<>();
      while (!cursor.isAfterLast()) {
        profiles.add(Profile.create(cursor.getLong(1), cursor.getString(2), cursor.getInt(3),
            Gender.values()[cursor.getInt(4)]));
        cursor.moveToNext();
      }
      cursor.close();
      return profiles;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Breath readings of the active profile for the chosen period, newest first, read under the
   * shared lock.
   */
  public List getBreathRateHistories(Period period, int year, int month, int day) {
    readLock.lock();
    try {
      return queryBreathRates(period, year, month, day, FacionUtils.getActiveProfileTimestamp());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Heart readings of the active profile for the chosen period, newest first, read under the
   * shared lock.
   */
  public List getHeartbeatHistories(Period period, int year, int month, int day) {
    readLock.lock();
    try {
      return queryHeartbeats(period, year, month, day, FacionUtils.getActiveProfileTimestamp());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Called with the caller's lock already held. ALL filters only by profile; YEAR also matches the
   * local-time year of timestamp, read as Unix seconds; MONTH also matches the month. For example,
   * month 3 is formatted with '%02d' as '03', the form strftime('%m') returns, so the string
   * comparison matches. Each doubled %% becomes a single % in the SQL after String.format.
   */
  private List queryBreathRates(Period period, int year, int month, int day, long profileId) {
    if (!opened) {
      return Collections.emptyList();
    }
    List<Reading> entries = new ArrayList<>();
    String query = null;
    switch (period) {
      case ALL:
        query = String.format(Locale.ENGLISH, "select * from %s where %s = %d order by %s desc",
            "histories_breath_rate",
            "fk_timestamp", profileId,
            "timestamp");
        break;
      case YEAR:
        query = String.format(Locale.ENGLISH,
            "select * from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d' order by %s desc",
            "histories_breath_rate",
            "fk_timestamp", profileId,
            "timestamp", year,
            "timestamp");
        break;
      case MONTH:
        query = String.format(Locale.ENGLISH,
            "select * from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                + " and strftime('%%m', %s, 'unixepoch', 'localtime') = '%02d' order by %s desc",
            "histories_breath_rate",
            "fk_timestamp", profileId,
            "timestamp", year,
            "timestamp", month,
            "timestamp");
        break;
    }
    Cursor cursor = database.rawQuery(query, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      entries.add(toHistoryEntry(cursor));
      cursor.moveToNext();
    }
    cursor.close();
    return entries;
  }

  /**
   * Same query shape as queryBreathRates, run over the histories table and mapped by
   * toHistoryEntry.
   */
  private List queryHeartbeats(Period period, int year, int month, int day, long profileId) {
    if (!opened) {
      return Collections.emptyList();
    }
    List<Reading> entries = new ArrayList<>();
    String query = null;
    switch (period) {
      case ALL:
        query = String.format(Locale.ENGLISH, "select * from %s where %s = %d order by %s desc",
            "histories",
            "fk_timestamp", profileId,
            "timestamp");
        break;
      case YEAR:
        query = String.format(Locale.ENGLISH,
            "select * from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d' order by %s desc",
            "histories",
            "fk_timestamp", profileId,
            "timestamp", year,
            "timestamp");
        break;
      case MONTH:
        query = String.format(Locale.ENGLISH,
            "select * from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                + " and strftime('%%m', %s, 'unixepoch', 'localtime') = '%02d' order by %s desc",
            "histories",
            "fk_timestamp", profileId,
            "timestamp", year,
            "timestamp", month,
            "timestamp");
        break;
    }
    Cursor cursor = database.rawQuery(query, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      entries.add(toHistoryEntry(cursor));
      cursor.moveToNext();
    }
    cursor.close();
    return entries;
  }

  /**
   * Maps a history row by position: column 0, the row id, goes into timestamp; column 1, the
   * measurement timestamp, into value; column 2, the measured value, into count; column 3 is the
   * Human ordinal.
   */
  private Reading toHistoryEntry(Cursor cursor) {
    Reading entry = new Reading();
    entry.setTimestamp(cursor.getLong(0));
    entry.setValue(cursor.getLong(1));
    entry.setCount(cursor.getInt(2));
    entry.setHuman(Human.values()[cursor.getInt(3)]);
    return entry;
  }

  /**
   * Counts one profile's rows in the chosen vital table; the caller holds the lock. count(*)
   * returns one row even when nothing matches, and the isAfterLast check returns 0 if the cursor
   * is empty anyway.
   */
  private int countRecords(VitalType vitalType, long profileId) {
    String tableName = vitalType == VitalType.VITAL_TYPE_HEART ?
        "histories" : "histories_breath_rate";
    String query = "select count(*) from " + tableName + " where fk_timestamp = " + profileId;
    Cursor cursor = database.rawQuery(query, null);
    cursor.moveToFirst();
    try {
      if (cursor.isAfterLast()) {
        return 0;
      } else {
        return cursor.getInt(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Lists the profiles with no heart and no breath readings, calling countRecords twice per
   * profile under this read lock.
   */
  public List getProfilesWithoutHistory() {
    readLock.lock();
    try {
      if (!opened) {
        return Collections.emptyList();
      }
      List<Profile> profileList = getProfiles();
      List<Profile> tempProfileList = new ArrayList<>();
      for (Profile profile : profileList)
      {
        long timestamp = profile.timestamp;
        int heartCounts = countRecords(VitalType.VITAL_TYPE_HEART, timestamp);
        int breathCounts = countRecords(VitalType.VITAL_TYPE_BREATH, timestamp);
        if (heartCounts + breathCounts == 0) {
          tempProfileList.add(profile);
        }
      }
      return tempProfileList;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Given a profile timestamp, returns the measurement timestamp of one of its heart readings, or
   * of one of its breath readings if it has no heart readings. With limit 1 and no order by, the
   * row returned is not fixed. A result of 0 means neither table has a reading for the profile.
   * This method takes no lock and does not check opened itself.
   */
  public long findTimestamp(long timestamp) {
    String query = "select timestamp from histories where fk_timestamp = "
        + timestamp + " limit 1";
    Cursor cursor = database.rawQuery(query, null);
    cursor.moveToFirst();
    long firstTimestamp = 0;
    if (!cursor.isAfterLast()) {
      firstTimestamp = cursor.getLong(0);
    }
    cursor.close();

    if (firstTimestamp == 0) {
      query = "select timestamp from histories_breath_rate where fk_timestamp = "
          + timestamp + " limit 1";
      cursor = database.rawQuery(query, null);
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        firstTimestamp = cursor.getLong(0);
      }
      cursor.close();
    }
    return firstTimestamp;
  }

  /**
   * All measurement timestamps of the chosen vital table, across every profile, oldest first.
   */
  public List getTimestamps(VitalType vitalType) {
    readLock.lock();
    try {
      if (!opened) {
        return Collections.emptyList();
      }
      List<Long> timestamps = new ArrayList<>();
      String tableName = vitalType == VitalType.VITAL_TYPE_HEART ?
          "histories" : "histories_breath_rate";
      String query = String.format(Locale.ENGLISH, "select %s from %s order by %s asc",
            "timestamp", tableName,
            "timestamp");
      Cursor cursor = database.rawQuery(query, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        timestamps.add(cursor.getLong(0));
        cursor.moveToNext();
      }
      cursor.close();
      return timestamps;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Groups the active profile's heart readings into one Statistics per local-time year for ALL,
   * per month of the given year for YEAR, and per day of the given month for MONTH. Each row holds
   * count, the group label from strftime, min, avg and max, which toStatistic reads by position.
   */
  public List getHeartbeatStatistics(Period period, int year, int month, int day) {
    readLock.lock();
    try {
      if (!opened) {
        return Collections.emptyList();
      }
      List<Statistics> statistics = new ArrayList<>();
      String query = null;
      switch (period) {
        case ALL:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%Y', %s, 'unixepoch', 'localtime') as year, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d group by year order by year",
              "timestamp",
              "heartbeat",
              "heartbeat",
              "heartbeat",
              "histories",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp());
          break;
        case YEAR:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%m', %s, 'unixepoch', 'localtime') as month, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                  + " group by month order by month",
              "timestamp",
              "heartbeat",
              "heartbeat",
              "heartbeat",
              "histories",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp(),
              "timestamp", year);
          break;
        case MONTH:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%d', %s, 'unixepoch', 'localtime') as day, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                  + " and strftime('%%m', %s, 'unixepoch', 'localtime') = '%02d' group by day order by day",
              "timestamp",
              "heartbeat",
              "heartbeat",
              "heartbeat",
              "histories",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp(),
              "timestamp", year,
              "timestamp", month);
          break;
      }
      Cursor cursor = database.rawQuery(query, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        statistics.add(toStatistic(cursor, period, year, month, day));
        cursor.moveToNext();
      }
      cursor.close();
      return statistics;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Breath-rate version of getHeartbeatStatistics, with the same grouping, filters and column
   * order over histories_breath_rate.
   */
  public List getBreathRateStatistics(Period period, int year, int month, int day) {
    readLock.lock();
    try {
      if (!opened) {
        return Collections.emptyList();
      }
      List<Statistics> statistics = new ArrayList<>();
      String query = null;
      switch (period) {
        case ALL:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%Y', %s, 'unixepoch', 'localtime') as year, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d group by year order by year",
              "timestamp",
              "breath_rate",
              "breath_rate",
              "breath_rate",
              "histories_breath_rate",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp());
          break;
        case YEAR:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%m', %s, 'unixepoch', 'localtime') as month, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                  + " group by month order by month",
              "timestamp",
              "breath_rate",
              "breath_rate",
              "breath_rate",
              "histories_breath_rate",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp(),
              "timestamp", year);
          break;
        case MONTH:
          query = String.format(Locale.ENGLISH,
              "select count(*), strftime('%%d', %s, 'unixepoch', 'localtime') as day, min(%s), avg(%s), max(%s)"
                  + " from %s where %s = %d and strftime('%%Y', %s, 'unixepoch', 'localtime') = '%d'"
                  + " and strftime('%%m', %s, 'unixepoch', 'localtime') = '%02d' group by day order by day",
              "timestamp",
              "breath_rate",
              "breath_rate",
              "breath_rate",
              "histories_breath_rate",
              "fk_timestamp",
              FacionUtils.getActiveProfileTimestamp(),
              "timestamp", year,
              "timestamp", month);
          break;
      }
      Cursor cursor = database.rawQuery(query, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        statistics.add(toStatistic(cursor, period, year, month, day));
        cursor.moveToNext();
      }
      cursor.close();
      return statistics;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Fills a Statistics from one grouped row. The group label in column 1 sets the year, month or
   * day; the other date parts come from the arguments or default to 1. For YEAR, for example, the
   * label '03' parses to month 3 and the day is 1.
   */
  private Statistics toStatistic(Cursor cursor, Period period, int year, int month, int day) {
    Statistics statistic = new Statistics();
    statistic.setPeriod(period);
    statistic.setCount(cursor.getInt(0));
    switch (period) {
      case ALL:
        statistic.setYear(cursor.getInt(1));
        statistic.setMonth(1);
        statistic.setDay(1);
        break;
      case YEAR:
        statistic.setYear(year);
        statistic.setMonth(Integer.parseInt(cursor.getString(1)));
        statistic.setDay(1);
        break;
      case MONTH:
        statistic.setYear(year);
        statistic.setMonth(month);
        statistic.setDay(Integer.parseInt(cursor.getString(1)));
        break;
    }
    statistic.setMinMeasurement(cursor.getInt(2));
    // Rounds the average half up for non-negative values: after the cast truncates, 72.4 becomes
    // 72 and 72.5 becomes 73.
    statistic.setAvgMeasurement((int) (cursor.getDouble(3) + 0.5d));
    statistic.setMaxMeasurement(cursor.getInt(4));
    return statistic;
  }
}
