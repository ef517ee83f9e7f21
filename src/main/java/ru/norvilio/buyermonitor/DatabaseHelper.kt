/*
 * Creates the SQLite file monitor.db with three tables. Each table has an autoincrement _id and
 * one text column: sets holds the cafe ID, and banner and reclama hold image urls. MainActivity
 * reads these by column position, so the text column must stay at index 1.
 */
package ru.norvilio.buyermonitor

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA) {
    /**
     * Runs only when the database file does not exist yet. MainActivity writes the same table and
     * column names as literals, so renaming a constant here means changing those strings too.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE " + SETTS + " ("
                    + S_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + S_CAFE + " TEXT);"
        )

        db.execSQL(
            "CREATE TABLE " + BANNER + " ("
                    + B_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + B_URL + " TEXT);"
        )

        db.execSQL(
            "CREATE TABLE " + RECLAMA + " ("
                    + R_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + R_URL + " TEXT);"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // All three tables are dropped, so the stored cafe and the banner and ad urls are lost on any
        // schema bump before onCreate runs again.
        db.execSQL("DROP TABLE IF EXISTS $SETTS")
        db.execSQL("DROP TABLE IF EXISTS $BANNER")
        db.execSQL("DROP TABLE IF EXISTS $RECLAMA")
        onCreate(db)
    }

    companion object {
        const val S_ID = "_id"
        const val S_CAFE = "cafe"
        const val SETTS = "sets"

        const val B_ID = "_id"
        const val B_URL = "url"
        const val BANNER = "banner"

        const val R_ID = "_id"
        const val R_URL = "url"
        const val RECLAMA = "reclama"

        private const val DATABASE_NAME = "monitor.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
         */
        private const val SCHEMA = 1 // версия базы данных
    }
}
