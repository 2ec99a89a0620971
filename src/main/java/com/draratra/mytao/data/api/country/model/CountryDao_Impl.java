/*
 * Stores country rows in a Room database: inserting one CountryModel, wiping the table, and
 * loading every row back into CountryModel objects. The constructor builds two reusable statement
 * holders, the insert adapter and the shared delete. insertCountry and deleteAll run them inside a
 * transaction, and getAll reads through a cursor that it always closes.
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

public final class CountryDao_Impl implements CountryDao {
  private final RoomDatabase __db;

  /**
   * Holds the compiled insert and binds each CountryModel's values to it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCountryModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CountryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCountryModel = new EntityInsertionAdapter<CountryModel>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that clashes on a unique or primary key is overwritten
        // rather than causing an error.
        return "INSERT OR REPLACE INTO `country`(`isoCode`,`baseSiteId`,`isMerchant`,`name`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CountryModel value) {
        // A null string is bound as SQL NULL, since bindString does not accept null.
        if (value.getIsoCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getIsoCode());
        }
        if (value.getBaseSiteId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBaseSiteId());
        }
        final int _tmp;
        // SQLite has no boolean type, so isMerchant is stored as 1 or 0.
        _tmp = value.isMerchant() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM country";
        return _query;
      }
    };
  }

  @Override
  public void insertCountry(CountryModel countryModel) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCountryModel.insert(countryModel);
      // Without this call, endTransaction rolls the insert back, and that is what happens when
      // insert throws.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is compiled once and reused; release in the finally block returns it
    // even when the delete fails.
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
  public List<CountryModel> getAll() {
    final String _sql = "SELECT * FROM country";
    // The 0 is the number of bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so the column order in the table does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfIsoCode = _cursor.getColumnIndexOrThrow("isoCode");
      final int _cursorIndexOfBaseSiteId = _cursor.getColumnIndexOrThrow("baseSiteId");
      final int _cursorIndexOfIsMerchant = _cursor.getColumnIndexOrThrow("isMerchant");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<CountryModel> _result = new ArrayList<CountryModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CountryModel _item;
        _item = new CountryModel();
        final String _tmpIsoCode;
        _tmpIsoCode = _cursor.getString(_cursorIndexOfIsoCode);
        _item.setIsoCode(_tmpIsoCode);
        final String _tmpBaseSiteId;
        _tmpBaseSiteId = _cursor.getString(_cursorIndexOfBaseSiteId);
        _item.setBaseSiteId(_tmpBaseSiteId);
        final boolean _tmpIsMerchant;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMerchant);
        // Any non-zero value reads as true, so a stored 1 becomes true and 0 becomes false.
        _tmpIsMerchant = _tmp != 0;
        _item.setMerchant(_tmpIsMerchant);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and query are freed on every path, including a throw from
      // getColumnIndexOrThrow.
      _cursor.close();
      _statement.release();
    }
  }
}
