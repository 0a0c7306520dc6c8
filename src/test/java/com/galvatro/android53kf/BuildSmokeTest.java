package com.galvatro.android53kf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvatro.android53kf.SqlliteDB.SqlDbOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application stands in until log.CrashApplication compiles.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildSmokeTest {
    @Test
    public void schemaTakesAUserRow() {
        SQLiteDatabase db = new SqlDbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into User(userid,nickname) values (?,?)", new Object[]{"7", "n"});
        Cursor c = db.rawQuery("select nickname from User where userid=?", new String[]{"7"});
        c.moveToFirst();
        assertEquals("n", c.getString(0));
        c.close();
    }
}
