/*
 * Stores saved stories and their media items in a local SQLite database with two tables, where
 * each media row points at its story's id and is deleted with it through ON DELETE CASCADE. The
 * write methods upsert: they look up a row by id, then update it if found or insert it if not. The
 * read methods turn cursor rows back into ModelStories and ModelItems objects. Foreign keys are
 * switched on in onOpen so the cascade applies. Each data method that opens the database closes it
 * again before returning, so every call stands alone.
 */
package com.daldabex.instasaver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;

import java.io.File;
import java.util.ArrayList;

/**
 * The same class creates and upgrades the schema and does every read and write, so all table and
 * column names are defined only here.
 */
public class DatabaseInstaStories extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs, and onUpgrade drops both
     * tables, so every saved story and media row is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "INSTA_SAVER_SYNC";

    //stories
    private static final String TABLE_STORIES = "INSTA_SAVER_SYNC_STORIES";
    /**
     * Declared INTEGER PRIMARY KEY, so the string ids passed in must hold whole numbers for an
     * insert to succeed; inserts supply the id themselves instead of relying on AUTOINCREMENT.
     */
    private static final String TABLE_STORIES_KEY_STORY_ID = "KEY_STORY_ID"; //PRIMARY
    private static final String TABLE_STORIES_KEY_DATE = "KEY_DATE";
    private static final String TABLE_STORIES_KEY_CAPTION = "KEY_CAPTION";
    private static final String TABLE_STORIES_KEY_USERNAME = "KEY_USERNAME";
    private static final String TABLE_STORIES_KEY_USER_P_PIC = "USER_P_PIC";
    private static final String TABLE_STORIES_KEY_USER_F_NAME = "USER_F_NAME";
    private static final String TABLE_STORIES_KEY_SERVER_URL = "KEY_SERVER_URL";
    private static final String TABLE_STORIES_KEY_DIM_H = "KEY_DIM_H";
    private static final String TABLE_STORIES_KEY_DIM_W = "KEY_DIM_W";
    /**
     * No method writes this column, so it keeps the time of first insertion; listAllStories sorts
     * on it, so updating a story does not move it in the list.
     */
    private static final String TABLE_STORIES_KEY_CREATED = "KEY_CREATED";


    private String CREATE_STORIES_TABLE = "CREATE TABLE " + TABLE_STORIES
            + "(" + TABLE_STORIES_KEY_STORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TABLE_STORIES_KEY_DATE + " INTEGER, "
            + TABLE_STORIES_KEY_CAPTION + " TEXT, "
            + TABLE_STORIES_KEY_USERNAME + " TEXT, "
            + TABLE_STORIES_KEY_USER_P_PIC + " TEXT, "
            + TABLE_STORIES_KEY_USER_F_NAME + " TEXT, "
            + TABLE_STORIES_KEY_SERVER_URL + " TEXT, "
            + TABLE_STORIES_KEY_DIM_H + " INTEGER, "
            + TABLE_STORIES_KEY_DIM_W + " INTEGER, "
            + TABLE_STORIES_KEY_CREATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + " )";

    //media
    private static final String TABLE_MEDIA = "INSTA_SAVER_SYNC_MEDIA";
    /**
     * Same column name as the stories primary key; it links each media item to its story.
     */
    private static final String TABLE_MEDIA_KEY_STORY_ID = "KEY_STORY_ID"; //FK of storyId
    /**
     * Not declared unique; media ids stay unique only because addUpdateMediaItem looks one up
     * before inserting.
     */
    private static final String TABLE_MEDIA_KEY_MEDIA_ID = "KEY_MEDIA_ID";
    /**
     * Holds 1 for video and 0 otherwise; readers treat only the value 1 as true.
     */
    private static final String TABLE_MEDIA_KEY_IS_VIDEO = "KEY_IS_VIDEO";
    private static final String TABLE_MEDIA_KEY_VIDEO_URL = "KEY_VIDEO_URL";
    private static final String TABLE_MEDIA_KEY_DISPLAY_SRC = "KEY_DISPLAY_SRC";
    /**
     * A file system path; listAllMediaItems checks whether a file exists at this path.
     */
    private static final String TABLE_MEDIA_KEY_LOCAL_URI = "KEY_LOCAL_URI";


    /**
     * The cascade removes a story's media rows when the story row is deleted, but only on
     * connections where onOpen has enabled foreign keys.
     */
    private String CREATE_MEDIA_TABLE = "CREATE TABLE " + TABLE_MEDIA
            + "(" + TABLE_MEDIA_KEY_STORY_ID + " INTEGER, "
            + TABLE_MEDIA_KEY_MEDIA_ID + " TEXT, "
            + TABLE_MEDIA_KEY_IS_VIDEO + " INTEGER, "
            + TABLE_MEDIA_KEY_VIDEO_URL + " TEXT, "
            + TABLE_MEDIA_KEY_DISPLAY_SRC + " TEXT, "
            + TABLE_MEDIA_KEY_LOCAL_URI + " TEXT, "
            + "FOREIGN KEY " + "(" + TABLE_MEDIA_KEY_STORY_ID + ") REFERENCES "
                                + TABLE_STORIES + "(" + TABLE_STORIES_KEY_STORY_ID + ")"
                                + " ON DELETE CASCADE"
            + " )";

    /**
     * The database file is created or opened the first time a method calls getWritableDatabase,
     * not here.
     */
    public DatabaseInstaStories(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The stories table is created first because the media table references it.
        sqLiteDatabase.execSQL(CREATE_STORIES_TABLE);
        sqLiteDatabase.execSQL(CREATE_MEDIA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // This is a plain drop and rebuild with no migration of existing rows.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STORIES);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // SQLite leaves foreign key enforcement off on each new connection, so it is turned on
        // every time one opens; without it ON DELETE CASCADE and the story reference check do
        // nothing.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Inserts the story if its id is not stored yet, otherwise overwrites every column except the
     * id and the creation time.
     */
    public void addUpdateStory(ModelStories modelStories)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only the id column is fetched because the row count alone decides between update and
        // insert.
        Cursor c = db.query(TABLE_STORIES, new String[] { TABLE_STORIES_KEY_STORY_ID}, TABLE_STORIES_KEY_STORY_ID + " = ?",
                new String[] { modelStories.get_story_id() }, null, null, null);

        if (c!=null && (c.getCount()>0) )
        {
            //update
            ContentValues values = new ContentValues();

            // The update path leaves KEY_CREATED alone, so the story keeps its original place in
            // listAllStories.
            values.put(TABLE_STORIES_KEY_DATE, modelStories.get_date());
            values.put(TABLE_STORIES_KEY_CAPTION, modelStories.get_caption());
            values.put(TABLE_STORIES_KEY_USERNAME, modelStories.get_username());
            values.put(TABLE_STORIES_KEY_USER_P_PIC, modelStories.get_user_p_pic());
            values.put(TABLE_STORIES_KEY_USER_F_NAME, modelStories.get_user_f_name());
            values.put(TABLE_STORIES_KEY_SERVER_URL, modelStories.get_server_url());
            values.put(TABLE_STORIES_KEY_DIM_H, modelStories.get_dimen_h());
            values.put(TABLE_STORIES_KEY_DIM_W, modelStories.get_dimen_w());

            db.update(TABLE_STORIES, values, TABLE_STORIES_KEY_STORY_ID + " = ?",
                    new String[]{modelStories.get_story_id()});

            c.close();
        }
        else
        {
            //insertion
            ContentValues values = new ContentValues();
            // Setting the id here makes the row's key equal the caller's story id, and
            // AUTOINCREMENT never assigns one.
            values.put(TABLE_STORIES_KEY_STORY_ID, modelStories.get_story_id());
            values.put(TABLE_STORIES_KEY_DATE, modelStories.get_date());
            values.put(TABLE_STORIES_KEY_CAPTION, modelStories.get_caption());
            values.put(TABLE_STORIES_KEY_USERNAME, modelStories.get_username());
            values.put(TABLE_STORIES_KEY_USER_P_PIC, modelStories.get_user_p_pic());
            values.put(TABLE_STORIES_KEY_USER_F_NAME, modelStories.get_user_f_name());
            values.put(TABLE_STORIES_KEY_SERVER_URL, modelStories.get_server_url());
            values.put(TABLE_STORIES_KEY_DIM_H, modelStories.get_dimen_h());
            values.put(TABLE_STORIES_KEY_DIM_W, modelStories.get_dimen_w());

            db.insert(TABLE_STORIES, null, values);
            // The cursor is closed on both the update and the insert path before the database is
            // closed.
            if (c != null) c.close();
        }

        db.close();
    }

    /**
     * Upserts one media item; story_id is used only when a new row is inserted.
     */
    public void addUpdateMediaItem(String story_id, ModelItems modelItems)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // The lookup matches the media id in every story, not just in story_id.
        Cursor c = db.query(TABLE_MEDIA, new String[] { TABLE_MEDIA_KEY_MEDIA_ID}, TABLE_MEDIA_KEY_MEDIA_ID + " = ?",
                new String[] { modelItems.get_media_id() }, null, null, null);

        if (c!=null && (c.getCount()>0) )
        {
            //update
            ContentValues values = new ContentValues();

            // The update path never sets the story column, so a media id already saved under one
            // story stays linked to that story even when another story_id is passed.
            values.put(TABLE_MEDIA_KEY_MEDIA_ID, modelItems.get_media_id());
            values.put(TABLE_MEDIA_KEY_IS_VIDEO, modelItems.is_video() ? 1 : 0);
            values.put(TABLE_MEDIA_KEY_VIDEO_URL, modelItems.get_video_url());
            values.put(TABLE_MEDIA_KEY_DISPLAY_SRC, modelItems.get_display_src());
            values.put(TABLE_MEDIA_KEY_LOCAL_URI, modelItems.get_local_uri());

            db.update(TABLE_MEDIA, values, TABLE_MEDIA_KEY_MEDIA_ID + " = ?",
                    new String[]{modelItems.get_media_id()});

            c.close();
        }
        else
        {
            //insertion
            ContentValues values = new ContentValues();
            // With foreign keys on, this insert fails unless a story row with this id already
            // exists, so call addUpdateStory for the story before adding its media;
            // SQLiteDatabase.insert reports such a failure by returning -1 instead of throwing.
            values.put(TABLE_MEDIA_KEY_STORY_ID, story_id);
            values.put(TABLE_MEDIA_KEY_MEDIA_ID, modelItems.get_media_id());
            values.put(TABLE_MEDIA_KEY_IS_VIDEO, modelItems.is_video() ? 1 : 0);
            values.put(TABLE_MEDIA_KEY_VIDEO_URL, modelItems.get_video_url());
            values.put(TABLE_MEDIA_KEY_DISPLAY_SRC, modelItems.get_display_src());
            values.put(TABLE_MEDIA_KEY_LOCAL_URI, modelItems.get_local_uri());

            db.insert(TABLE_MEDIA, null, values);
            if (c != null) c.close();
        }

        db.close();
    }

    /**
     * Returns every stored story, newest first; an empty table gives an empty list.
     */
    public ArrayList<ModelStories> listAllStories()
    {
        ArrayList<ModelStories> storyArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The DESC order on KEY_CREATED puts the most recently inserted stories first;
            // CURRENT_TIMESTAMP only counts whole seconds, so stories inserted in the same second
            // have no set order between them.
            Cursor cursor = db.query(TABLE_STORIES, new String[]{TABLE_STORIES_KEY_STORY_ID,
                            TABLE_STORIES_KEY_DATE,
                            TABLE_STORIES_KEY_CAPTION,
                            TABLE_STORIES_KEY_USERNAME,
                            TABLE_STORIES_KEY_USER_P_PIC,
                            TABLE_STORIES_KEY_USER_F_NAME,
                            TABLE_STORIES_KEY_SERVER_URL,
                            TABLE_STORIES_KEY_DIM_H,
                            TABLE_STORIES_KEY_DIM_W},
                    null,
                    null, null, null, TABLE_STORIES_KEY_CREATED + " DESC", null);

            // moveToFirst returns false for an empty result, so the loop is skipped and the list
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    ModelStories modelStories = new ModelStories();

                    modelStories.set_story_id(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_STORY_ID)));
                    modelStories.set_date(cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DATE)));
                    modelStories.set_caption(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_CAPTION)));
                    modelStories.set_username(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USERNAME)));
                    modelStories.set_user_p_pic(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USER_P_PIC)));
                    modelStories.set_user_f_name(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USER_F_NAME)));
                    modelStories.set_server_url(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_SERVER_URL)));
                    modelStories.set_dimen_h(cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DIM_H)));
                    modelStories.set_dimen_w(cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DIM_W)));

                    storyArrayList.add(modelStories);

                } while (cursor.moveToNext());
            }

            // If reading any row throws, the catch below prints the error and the stories read
            // before it are still returned.
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        db.close();

        return storyArrayList;
    }

    /**
     * Returns the media rows of one story in whatever order SQLite gives them, each with its local
     * file existence flag set.
     */
    public ArrayList<ModelItems> listAllMediaItems(String story_id)
    {
        ArrayList<ModelItems> modelItemsArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.query(TABLE_MEDIA, new String[]{TABLE_MEDIA_KEY_STORY_ID,
                            TABLE_MEDIA_KEY_MEDIA_ID,
                            TABLE_MEDIA_KEY_IS_VIDEO,
                            TABLE_MEDIA_KEY_VIDEO_URL,
                            TABLE_MEDIA_KEY_DISPLAY_SRC,
                            TABLE_MEDIA_KEY_LOCAL_URI },
                            TABLE_MEDIA_KEY_STORY_ID + " = ?",
                    new String[] { story_id }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ModelItems modelItems = new ModelItems();

                    modelItems.set_media_id(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_MEDIA_ID)));
                    // Only a stored 1 is read as a video, so a null or any other number becomes
                    // false.
                    modelItems.set_is_video(1 == cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_IS_VIDEO)));
                    modelItems.set_video_url(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_VIDEO_URL)));
                    modelItems.set_display_src(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_DISPLAY_SRC)));
                    modelItems.set_local_uri(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_LOCAL_URI)));
                    //check if this exists on storage
                    File localFile = new File(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_LOCAL_URI)));
                    // This checks the disk on every call, so the flag shows whether the file
                    // exists now rather than when the row was saved; a null path makes the File
                    // constructor throw, and the catch then ends the list at the items read so
                    // far.
                    modelItems.set_file_exist(localFile.exists());

                    modelItemsArrayList.add(modelItems);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        db.close();

        return modelItemsArrayList;
    }

    /**
     * Looks a media id up in any story; if no row matches, it returns a new ModelItems with no
     * setters called, so callers must check its fields rather than compare with null.
     */
    public ModelItems isMediaAlreadyDownloaded(String media_id)
    {
        ModelItems modelItems = new ModelItems();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.query(TABLE_MEDIA, new String[]{TABLE_MEDIA_KEY_STORY_ID,
                            TABLE_MEDIA_KEY_MEDIA_ID,
                            TABLE_MEDIA_KEY_IS_VIDEO,
                            TABLE_MEDIA_KEY_VIDEO_URL,
                            TABLE_MEDIA_KEY_DISPLAY_SRC,
                            TABLE_MEDIA_KEY_LOCAL_URI },
                            TABLE_MEDIA_KEY_MEDIA_ID + " = ?",
                            new String[] { media_id }, null, null, null, null);

            // If several rows share this media id, each one overwrites the same object, so the
            // last row read wins.
            if (cursor.moveToFirst()) {
                do {

                    modelItems.set_media_id(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_MEDIA_ID)));
                    modelItems.set_is_video(1 == cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_IS_VIDEO)));
                    modelItems.set_video_url(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_VIDEO_URL)));
                    modelItems.set_display_src(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_DISPLAY_SRC)));
                    // Unlike listAllMediaItems, this does not set the file existence flag.
                    modelItems.set_local_uri(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_MEDIA_KEY_LOCAL_URI)));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        db.close();

        return modelItems;
    }

    /**
     * Returns the story with this id, or a new ModelStories with no setters called when none
     * matches; it never returns null.
     */
    public ModelStories getStoryFromId(String story_id)
    {
        ModelStories story = new ModelStories();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.query(TABLE_STORIES, new String[]{TABLE_STORIES_KEY_STORY_ID,
                            TABLE_STORIES_KEY_DATE,
                            TABLE_STORIES_KEY_CAPTION,
                            TABLE_STORIES_KEY_USERNAME,
                            TABLE_STORIES_KEY_USER_P_PIC,
                            TABLE_STORIES_KEY_USER_F_NAME,
                            TABLE_STORIES_KEY_SERVER_URL,
                            TABLE_STORIES_KEY_DIM_H,
                            TABLE_STORIES_KEY_DIM_W},
                            TABLE_STORIES_KEY_STORY_ID + " = ?",
                            new String[] { story_id },
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ModelStories modelStories = new ModelStories();

                    modelStories.set_story_id(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_STORY_ID)));
                    modelStories.set_date(cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DATE)));
                    modelStories.set_caption(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_CAPTION)));
                    modelStories.set_username(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USERNAME)));
                    modelStories.set_user_p_pic(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USER_P_PIC)));
                    modelStories.set_user_f_name(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_USER_F_NAME)));
                    modelStories.set_server_url(cursor.getString(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_SERVER_URL)));
                    modelStories.set_dimen_h(cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DIM_H)));
                    modelStories.set_dimen_w(cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_STORIES_KEY_DIM_W)));

                    // The id is the primary key, so at most one row matches and this assignment
                    // runs no more than once.
                    story = modelStories;

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        db.close();

        return story;
    }

    /**
     * Deletes every story and media row, but the tables themselves remain.
     */
    public void dropAllStories()
    {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(TABLE_STORIES, null, null);
        // The cascade has already removed media linked to a story; this second delete also clears
        // media rows that do not match any story.
        db.delete(TABLE_MEDIA, null, null);

        db.close();
    }

    public void dropParticularStory(String story_id)
    {
        // An empty id skips the delete and never opens the database; a null id throws
        // NullPointerException here.
        if (!story_id.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();

            // The story's media rows go with it through ON DELETE CASCADE, which works because
            // onOpen has enabled foreign keys.
            db.delete(TABLE_STORIES, TABLE_STORIES_KEY_STORY_ID + " = ?", new String[]{story_id});

            db.close();
        }
    }
}
