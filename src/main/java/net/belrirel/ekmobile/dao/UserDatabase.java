/*
 * A Room database holding only the User table, built lazily on first use and then shared through a
 * synchronized static getter.
 */
package net.belrirel.ekmobile.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * One database for the app. The activities query it on the main thread.
 */
@Database(entities = {User.class}, version = 1, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    private static UserDatabase instance;

    public abstract UserDao userDao();

    public static synchronized UserDatabase getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the cached instance from holding on to whichever
            // activity called first.
            instance = Room.databaseBuilder(context.getApplicationContext(), UserDatabase.class, "user.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
