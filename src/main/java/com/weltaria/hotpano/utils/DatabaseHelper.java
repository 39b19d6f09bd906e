/*
 * Wraps an SQLite database file holding three tables: photo records (ptoto), user profile rows
 * (user) and named albums (album). Each data method first opens the writable database into the
 * shared db field if it is not yet open, then runs one insert, update, delete or query against a
 * fixed table, so callers need not open the database themselves. Query methods return the live
 * Cursor, which the caller is responsible for closing. close() clears the cached handle so the
 * next data call reopens it, and schema version 2 adds two logo columns to user through onUpgrade.
 */
package com.weltaria.hotpano.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	private static final String DB_NAME = "photo_db.db";
	private static final String TBL_NAME = "ptoto";
	private static final String TBL_NAME2 = "user";
	private static final String TBL_NAME3 = "album";
	/**
	 * The album column stores an album row's _id as an integer, and rows outside any album hold -1
	 * (as panoToSdcard writes). The type column holds the text "1" or "0", which queryPano and
	 * queryFish filter on.
	 */
	private static final String CREATE_TBL = " create table  ptoto"
			+ "(_id integer primary key autoincrement,"
			+ "panoID int,accountID int,photoUrl text,panoName text,panoDisplayName text,panoDetail text,"
			+ "thumbnailUrl text,panoSmallUrl text,panoModel text,"
			+ "panoUrl text,panoVideoUrl text,panoDetailUrl text,createTime text,nickName text,"
			+ "fromWhere text,timeAway text,version text,deviceName text,iosVersion text,"
			+ "numComments int,numCommentsNew int,numRecomment int,numFollowerNew int,forwardCount int,"
			+ "isCollected int,isRecommend int,playTime int,playTimeScale int,isVideo int,numVisit int,"
			+ "isLocalOrNet int,isNoThumb int,lng text,lat text,orientation int,devicePitch int,"
			+ "deviceAvalidMem int,isFishEyeImages int,lensType int,fishEyeImages text,"
			+ "description text,type text,album int)" ;
	/**
	 * PanoLogoType and PanoLogoUrl are the last two columns, so a fresh version-2 table has the
	 * same columns as a version-1 table after onUpgrade appends them.
	 */
	private static final String CREATE_TBL2 = " create table  user"
			+ "(_id integer primary key autoincrement,"
			+ "PanoCount int,FollowerCount int,AccountID int,NickName text,ContactEmail text,"
			+ "HasLensCode int,NewCommentCount int,Country text,ZipCode int,Photo text,"
			+ "City text,NewFollowerCount int,State text,Email text,Address text,"
			+ "Gender text,FollowingCount int,Mobile text,LensCode text,PushToken text,"
			+ "Intro text,Version text,UserKey text,Lm360 int,Hotmini int,PanoLogoType int,PanoLogoUrl text)" ;
	private static final String CREATE_TBL3 = " create table  album"
			+ "(_id integer primary key autoincrement," + "album text)" ;
	/**
	 * Cached handle shared by all data methods. It is null until onCreate runs or the first data
	 * call opens it, and close() resets it to null.
	 */
	private SQLiteDatabase db;

	public DatabaseHelper(Context c) {
		// Raising this version number makes the framework call onUpgrade on existing databases
		// that carry the old number.
		super(c, DB_NAME, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate receives the handle the framework is opening, so keeping it here lets later
		// calls use it without another getWritableDatabase.
		this.db = db;
		db.execSQL(CREATE_TBL);
		db.execSQL(CREATE_TBL2);
		db.execSQL(CREATE_TBL3);
	}
	
	
	public void insert(ContentValues values){
		if (db == null){
			db = getWritableDatabase();
		}
		db.insert(TBL_NAME, null, values);
	}
	
	/**
	 * 添加用户数据
	 * @param values
	 */
	public void insertUser(ContentValues values){
		if(db == null){
			db = getWritableDatabase();
		}
		db.insert(TBL_NAME2, null, values);
	}

	/**
	 * 创建相册
	 * @param values
	 */
	public void insertAlbum(ContentValues values){
		if(db == null){
			db = getWritableDatabase();
		}
		db.insert(TBL_NAME3, null, values);
	}

	/**
	 * 修改相册
	 * @param values
	 * @param id
	 */
	public void updateAlbum(ContentValues values , int id){
		if(db == null){
			db = getWritableDatabase();
		}
		// The id is bound as a string, e.g. 3 becomes "3", and SQLite type affinity compares it
		// with the integer _id.
		db.update(TBL_NAME3, values,"_id=?", new String[]{id+""});
	}
	
	public Cursor query(){
		if (db == null){
			db = getWritableDatabase();
		}
		// Newest first: autoincrement _id grows with each insert, so descending _id gives reverse
		// insertion order.
		return db.query(TBL_NAME, null, null, null, null, null, "_id desc");
	}


	/**
	 * 根据相册id查询照片
	 * @param id
	 * @return
	 */
	public Cursor query(int id){
		if (db == null){
			db = getWritableDatabase();
		}
		// Matches the album column against an album _id; passing -1 returns photos that belong to
		// no album.
		return db.query(TBL_NAME, null, "album = ?", new String[]{id+""}, null, null, "_id desc");
	}

	public Cursor queryUser(){
		if(db == null){
			db = getWritableDatabase();
		}
		return db.query(TBL_NAME2, null, null, null, null, null, null);
	}

	/**
	 * 查询相册
	 * @return
	 */
	public Cursor queryAlbum(){
		if(db == null){
			db = getWritableDatabase();
		}
		return db.query(TBL_NAME3, null, null, null, null, null, null);
	}

	/**
	 * 根据相册名查询对应相册id
	 * @param name 相册名
	 * @return 以集合列表的形式返回查询到的数据
	 */
	public Cursor queryAlbumId(String name){
		if(db == null){
			db = getWritableDatabase();
		}
		return db.query(TBL_NAME3, null, "album = ?", new String[]{name}, null, null, null);
	}

	/**
	 * 查询所有360照片，以集合的形式返回查询到的数据
	 * @return
	 */
	public Cursor queryPano(){
		if(db == null){
			db = getWritableDatabase();
		}
		// type is a text column, so the bind value "1" matches the "1" string that panoToSdcard
		// stores; queryFish uses "0" instead.
		return db.query(TBL_NAME, null, "type = ?", new String[]{ 1+""}, null, null, null);
	}

	/**
	 * 查询所有鱼眼照片，以集合的形式返回查询到的数据
	 * @return
	 */
	public Cursor queryFish(){
		if(db == null){
			db = getWritableDatabase();
		}
		return db.query(TBL_NAME, null, "type = ?", new String[]{ 0+""}, null, null, null);
	}


	/**
	 * 根据图片路径查询数据，以集合的形式返回查询到的数据
	 * @param url
	 * @return
	 */
	public Cursor queryForUrl(String url){
		if(db == null){
			db = getWritableDatabase();
		}
		return db.query(TBL_NAME, null, "thumbnailUrl=?", new String[]{url}, null, null, null);
	}

	/**
	 * 删除数据
	 * @param id 数据库_id
	 */
	public void delete(int id){
		if(db == null){
			db = getWritableDatabase();
		}
		db.delete(TBL_NAME, "_id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * 根据图片路径删除数据
	 * @param url 需要删除的图片路径
	 */
	public void deleteForUrl(String url){
		if(db == null){
			db = getWritableDatabase();
		}
		db.delete(TBL_NAME, "thumbnailUrl=?", new String[]{url});
	}
	
	@Override
	public void close(){
		// Closes the cached handle and clears it, so later data calls reopen the database instead
		// of using a closed one.
		if (db != null){
			db.close();
			db = null;
		}
		super.close();
	}
	
	public void update(ContentValues values , String whereClause , String[] whereArgs){
		if (db == null){
			db = getWritableDatabase();
		}
		db.update(TBL_NAME, values, whereClause, whereArgs);
	}
	
	public void updateLoad(ContentValues values , String whereClause , String[] whereArgs){
		if (db == null){
			db = getWritableDatabase();
		}
		db.update(TBL_NAME, values, whereClause, whereArgs);
	}

	/**
	 * 照片移入相册
	 * @param values
	 * @param thumbUrl
	 */
	public void updateAlbumforPhoto(ContentValues values, String thumbUrl){
		if(db == null){
			db = getWritableDatabase();
		}
		db.update(TBL_NAME, values,"thumbnailUrl=?", new String[]{thumbUrl});
	}

	/**
	 * 修改个人信息
	 * @param values
	 */
	public void updateUser(ContentValues values){
		if(db == null){
			db = getWritableDatabase();
		}
		// Targets only the row with _id 1, so only the first inserted user row is updated.
		db.update(TBL_NAME2, values, "_id=?", new String[]{"1"});
	}
	/**
	 * 删除相册
	 * @param id
	 */
	public void deleteAlbum(int id){
		if(db == null){
			db = getWritableDatabase();
		}
		db.delete(TBL_NAME3, "_id = ?", new String[]{id+""});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step is handled: a version-1 database gains the two logo columns that
		// CREATE_TBL2 already has for new installs.
		if(oldVersion==1&&newVersion==2){
			db.execSQL("ALTER TABLE user ADD PanoLogoType int");
			db.execSQL("ALTER TABLE user ADD PanoLogoUrl text");
		}
	}
	
}
