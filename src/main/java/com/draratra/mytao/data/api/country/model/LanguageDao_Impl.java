/*
 * Keeps language rows in a Room database: inserting one LanguageModel, deleting every row, and
 * reading the whole table back as LanguageModel objects. The constructor prepares the insert
 * adapter and a shared DELETE statement. The two write methods wrap their statement in a
 * transaction, and getAll walks a cursor that it releases in a finally block.
 */
package com.draratra.mytao.data.api.country.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class LanguageDao_Impl implements LanguageDao {
  private final RoomDatabase __db;

  /**
   * Wraps the compiled insert and copies a LanguageModel's four strings into it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLanguageModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LanguageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguageModel = new EntityInsertionAdapter<LanguageModel>(__db) {
      @Override
      public String createQuery() {
        // A row that conflicts on a unique or primary key is replaced in place instead of making
        // the insert fail.
        return "INSERT OR REPLACE INTO `language`(`name`,`code`,`domainName`,`baseSiteId`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageModel value) {
        // Each null string goes in as SQL NULL, because bindString rejects null.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCode());
        }
        if (value.getDomainName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDomainName());
        }
        if (value.getBaseSiteId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBaseSiteId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM language";
        return _query;
      }
    };
  }

  @Override
  public void insertLanguage(LanguageModel languageModel) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguageModel.insert(languageModel);
      // Marking success is what commits; if insert throws first, endTransaction discards the
      // change.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The DELETE statement is shared and reused, so it is handed back in finally after the
    // transaction ends, whether or not the delete succeeded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<LanguageModel> getAll() {
    final String _sql = "SELECT * FROM language";
    // No placeholders in the query, hence zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are found by column name, so the result does not depend on the table's column
      // order; an unknown column throws.
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfDomainName = _cursor.getColumnIndexOrThrow("domainName");
      final int _cursorIndexOfBaseSiteId = _cursor.getColumnIndexOrThrow("baseSiteId");
      // Pre-sized to the cursor's row count; with no rows the loop never runs and an empty list is
      // returned.
      final List<LanguageModel> _result = new ArrayList<LanguageModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LanguageModel _item;
        _item = new LanguageModel();
        final String _tmpName;
        // getString returns null for a NULL column, so a null written by bind comes back as null.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpCode;
        _tmpCode = _cursor.getString(_cursorIndexOfCode);
        _item.setCode(_tmpCode);
        final String _tmpDomainName;
        _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
        _item.setDomainName(_tmpDomainName);
        final String _tmpBaseSiteId;
        _tmpBaseSiteId = _cursor.getString(_cursorIndexOfBaseSiteId);
        _item.setBaseSiteId(_tmpBaseSiteId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here frees them even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }
}
