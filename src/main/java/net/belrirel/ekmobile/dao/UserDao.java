/*
 * Room access to the User table: look a row up by its key, insert a new one, or update the row
 * matched by primary key.
 */
package net.belrirel.ekmobile.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface UserDao {
    @Query("SELECT * FROM User WHERE androidId = :androidId")
    User fetchUser(String androidId);

    @Insert
    void insertUser(User user);

    @Update
    void updateUser(User user);
}
