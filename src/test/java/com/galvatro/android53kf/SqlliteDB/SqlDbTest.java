/*
 * Robolectric tests of the SQLite layer against a fresh database per test. They check that
 * SelectSQL fills entities by column name and returns null for no rows or a failing query. They
 * also check that the insert helpers keep one row per key and that the unread counts skip read,
 * left and deleted messages and count a sender once across several relations.
 */
package com.galvatro.android53kf.SqlliteDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.Relation;
import com.galvatro.android53kf.SqlliteDB.Entities.Signin;
import com.galvatro.android53kf.SqlliteDB.Entities.TalkFriendEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqlDbTest {

    private Context context;
    private SqlDbMethod dbMethod;

    @Before
    public void setUp() throws Exception {
        // The DB classes are process-wide singletons, while each test gets a new database.
        for (Class<?> type : new Class<?>[]{SqlDbMethod.class, SqlDbRelation.class, SqlDbSignin.class, SqlDbUser.class}) {
            // Clears every static non-final field of the four classes, so the next getInstance
            // builds a new helper on the new test database.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        context = RuntimeEnvironment.getApplication();
        dbMethod = SqlDbMethod.getInstance(context);
    }

    /**
     * Inserts one Message row in the insert statement's twelve-column order. The literals "1",
     * "1", "2" and "1" fill the same columns in every row, and the content becomes "hi " plus the
     * time. The call fails the test if execSQL reports false.
     */
    private void message(String sid, String did, String time, String isread, String isdelete, String isleave) {
        assertTrue(dbMethod.execSQL(SQL.SQLMessage.insert, new String[]{sid, did, "1", "1", "2", "hi " + time,
                time, isread, "1", "", isdelete, isleave}));
    }

    @Test
    public void selectSqlFillsEntitiesByColumnNameAndGivesNullWithoutRows() {
        // Users arrive from the server under either name pair, and are stored as a list.
        Gson gson = new Gson();
        User agent = gson.fromJson("{\"userid\":\"u1\",\"bname\":\"Alice\",\"image\":\"a.png\",\"role\":\"kefu\"}", User.class);
        User guest = gson.fromJson("{\"userid\":\"u2\",\"nickname\":\"Bob\",\"headimg\":\"b.png\"}", User.class);
        assertTrue(SqlDbUser.getInstance(context).insert(Arrays.asList(agent, guest)));

        String byId = "select * from User u where u.[userid] =? group by u.userid";
        // Shows the stored nickname and head image whichever JSON names the user arrived with,
        // plus an _id that the table assigns.
        User alice = dbMethod.SelectSQL(byId, new String[]{"u1"}, new User()).get(0);
        assertEquals("Alice", alice.getNickname());
        assertEquals("a.png", alice.getHeadimg());
        assertEquals("kefu", alice.getRole());
        assertTrue(alice.get_id() > 0);
        User bob = dbMethod.SelectSQL(byId, new String[]{"u2"}, new User()).get(0);
        assertEquals("Bob", bob.getNickname());
        assertEquals("b.png", bob.getHeadimg());
        // SelectSQL gives null rather than an empty list both when no row matches and when the
        // query itself fails.
        assertNull(dbMethod.SelectSQL(byId, new String[]{"nobody"}, new User()));
        assertNull(dbMethod.SelectSQL("select * from NoSuchTable", null, new User()));

        // Message.time is text holding epoch milliseconds; the chat page reads it into a long.
        message("g1", "me", "1700000000123", "0", "0", "2");
        message("me", "g1", "1700000000456", "1", "0", "0");
        List<ChatMsgEntity> chat = dbMethod.SelectSQL(SQL.SQLMessage.select_message_chat,
                new String[]{"g1", "me", "me", "g1", "0", "20"}, new ChatMsgEntity());
        assertEquals(2, chat.size());
        // Rows come back with the earlier time first, and the text time "1700000000123" is read
        // into a long; the text "2" also becomes the int isleave.
        assertEquals(1700000000123L, chat.get(0).getTime());
        assertEquals("g1", chat.get(0).getSid());
        assertEquals("1", chat.get(0).getS_dwid());
        assertEquals(2, chat.get(0).getIsleave());
        assertEquals("me", chat.get(1).getSid());
    }

    @Test
    public void upsertsKeepOneRowPerKey() {
        // A new guest gets a User row and a disabled relation (SqlDbMessage.insert); the talk
        // list joins Relation, so the guest must show up there.
        assertTrue(dbMethod.execSQL(SQL.SQLUser.insert_unknow_user, new String[]{"g1", "访客:g1", "", null}));
        // A relation with isAble "0" must still put g1 in the talk list, which needs both the User
        // row and the Relation row.
        assertTrue(SqlDbRelation.getInstance(context).insert(new Relation("me", "g1", null, "0", 0)));
        message("g1", "me", "1700000000123", "0", "0", "0");
        List<TalkFriendEntity> talks = dbMethod.SelectSQL(SQL.SQLMessage.select_talkFriends,
                new String[]{"me", "me"}, new TalkFriendEntity());
        assertEquals(1, talks.size());
        assertEquals("g1", talks.get(0).getUserid());
        assertEquals("访客:g1", talks.get(0).getNickname());
        assertEquals("1700000000123", talks.get(0).getTime());

        // Adding the same contact again only switches it on.
        Relation relation = new Relation();
        relation.setMyid("me");
        relation.setUserid("g1");
        relation.setIsAble("1");
        assertTrue(SqlDbRelation.getInstance(context).insert(Arrays.asList(relation)));
        // The list insert updated the existing me/g1 row instead of adding a second one, so
        // exactly one row carries isAble "1".
        List<Relation> relations = dbMethod.SelectSQL("select * from Relation", null, new Relation());
        assertEquals(1, relations.size());
        assertEquals("1", relations.get(0).getIsAble());
        // select_relation reads a different flag from isAble: it stays 0 after the upsert and
        // becomes 1 only through _update_startfriend.
        assertEquals(0, SqlDbRelation.getInstance(context).select_relation("g1"));
        assertTrue(dbMethod.execSQL(SQL.SQLRelation._update_startfriend, new String[]{"1", "me", "g1"}));
        assertEquals(1, SqlDbRelation.getInstance(context).select_relation("g1"));

        // Each sign-in replaces the account's total, which is read back from row 0.
        for (String total : new String[]{"1", "2"}) {
            Signin signin = new Signin();
            signin.setAccount("a");
            signin.setTotal(total);
            assertTrue(SqlDbSignin.getInstance(context).insert(signin));
        }
        List<Signin> signins = dbMethod.SelectSQL(SQL.SQLSignin.select_signin_num, new String[]{"a"}, new Signin());
        // Two inserts for account "a" leave one row, whose total is the later "2".
        assertEquals(1, signins.size());
        assertEquals("2", signins.get(0).getTotal());
    }

    @Test
    public void unreadCountsLeaveOutReadLeaveAndDeletedMessages() {
        SqlDbRelation relations = SqlDbRelation.getInstance(context);
        relations.insert(new Relation("me", "g1", "1", "0", 0));
        relations.insert(new Relation("me", "g1", "2", "1", 0));
        // Of the seven messages, only 1 and 2 are unread, kept, not left and sent from g1 to me.
        // Message 3 is read, 4 is left, 5 is deleted, 6 goes the other way and 7 comes from g2,
        // which gives 2 for g1 and 1 for g2.
        message("g1", "me", "1", "0", "0", "0");
        message("g1", "me", "2", "0", "0", "0");
        message("g1", "me", "3", "1", "0", "0");
        message("g1", "me", "4", "0", "0", "1");
        message("g1", "me", "5", "0", "1", "0");
        message("me", "g1", "6", "0", "0", "0");
        message("g2", "me", "7", "0", "0", "0");
        assertEquals(2, dbMethod.selectNotReadMessageNum("g1", "me"));
        assertEquals(1, dbMethod.selectNotReadMessageNum("g2", "me"));
        // g2 has no relation; g1's two relations count its messages once.
        assertEquals(2, dbMethod.selectNotReadMessageNumTotal("me"));

        // Marking g1's messages read drops both g1's count and the total to 0.
        assertTrue(dbMethod.execSQL(SQL.SQLMessage.update_notReadNumAllRead, new String[]{"g1", "me"}));
        assertEquals(0, dbMethod.selectNotReadMessageNum("g1", "me"));
        assertEquals(0, dbMethod.selectNotReadMessageNumTotal("me"));
    }
}
