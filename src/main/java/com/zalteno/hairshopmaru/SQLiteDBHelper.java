/*
 * Creates and versions the app's single SQLite table and seeds it. It also hands out one shared
 * helper through getInstance.
 */
package com.zalteno.hairshopmaru;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * All post kinds share one table, told apart by the type column: 0 coupon, 1 topics and 2 vacancy,
 * with one seed row each.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {

	// データーベース情報
	private final static String DB_NAME = "hairshopmaru.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
	 * drops every stored row.
	 */
	private final static int DB_VERSION = 1;

	// データーベーステーブル情報
	public static final String DB_TABLE = "tblHairShopMARU";

	// データーベース用フィールドリスト
	public static final String[] COLUMN_LIST = {"_id", "type", "post_id", "post_title", "post_content", "post_image", "post_date", "start", "end"};

	/**
	 * Created lazily by getInstance; later calls return this same helper whatever context they
	 * pass.
	 */
	private static SQLiteDBHelper instance;

	public SQLiteDBHelper(Context context) {

		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// データーベース新規作成時にテーブル作成
		String sql = null;

		// The column order matches COLUMN_LIST, so cursor index 3 is post_title, continuing
		// through index 8 for end.
		sql = "create table if not exists " + DB_TABLE + "(_id integer primary key autoincrement,"
				+ "type integer,"
				+ "post_id text,"
				+ "post_title text,"
				+ "post_content text,"
				+ "post_image text,"
				+ "post_date text,"
				+ "start text,"
				+ "end text)";

		db.execSQL(sql);
		
		// テンプレデータを投入
		// couponデータ
		sql = "insert into " + DB_TABLE +"(type, post_id, post_title, post_content, post_image, post_date, start, end) "
				+ "values ('0', '0', '件名', '内容', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');";
		// The type values are quoted, but the column's integer affinity stores them as integers,
		// so a query for type=? with "2" still matches the vacancy row.
		db.execSQL(sql);

		// topicsデータ
		sql = "insert into " + DB_TABLE +"(type, post_id, post_title, post_content, post_image, post_date, start, end) "
				+ "values ('1', '0', '件名', '内容', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');";
		db.execSQL(sql);
		
		// vacancyデータ
		sql = "insert into " + DB_TABLE +"(type, post_id, post_title, post_content, post_image, post_date, start, end) "
				+ "values ('2', '0', '件名', '内容', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');";
		db.execSQL(sql);

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// データーベースアップグレード時に既存データーベースを削除し作り直し
		String sql = null;

		// Dropping first lets onCreate rebuild the table with the current schema and only the
		// three seed rows.
		sql = "drop table if exists " + DB_TABLE;

		db.execSQL(sql);

		onCreate(db);

	}

	public static SQLiteDBHelper getInstance(Context context) {

		if (instance == null) {

			instance = new SQLiteDBHelper(context);

		}

		return instance;

	}

}
