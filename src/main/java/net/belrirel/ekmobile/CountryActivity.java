/*
 * Shows a country picker only when the local user row has no country id or the launching intent
 * carries a true "reinit" extra; otherwise it goes straight on to FullscreenActivity. initUser
 * finds the row by the device's Android id and inserts a new one if none exists, so every path
 * works on a stored row. A button press saves its country id through UserDao, sets
 * App.isChangingCountry, then opens FullscreenActivity with choose_city_page set and finishes this
 * screen.
 */
package net.belrirel.ekmobile;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;

import net.belrirel.ekmobile.dao.User;
import net.belrirel.ekmobile.dao.UserDao;
import net.belrirel.ekmobile.dao.UserDatabase;

public class CountryActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUser runs before the check, so on a first launch the row is created here with a null
        // country id and the picker is shown.
        User user = initUser();
        boolean mustInit = getIntent().getBooleanExtra("reinit", false);
        // The flag is consumed once: after removal, later reads of this intent return the false
        // default.
        getIntent().removeExtra("reinit");

        // Пользователь уже выбрал страну - не показываем экран выбора страны
        if (user.getIdCountry() != null && !mustInit) {
            loadFullscreenActivity();
            return;
        }

        // Пользователь еще не выбрал страну - показываем экран выбора страны
        setContentView(R.layout.activity_country);
        findViewById(R.id.ukraine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button stores its own fixed id (39 here, 42 and 41 below) before
                // navigating, so the row is updated before FullscreenActivity starts.
                setUserCountry(39);
                loadFullscreenActivity();
            }
        });

        findViewById(R.id.kazBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserCountry(42);
                loadFullscreenActivity();
            }
        });

        findViewById(R.id.polandBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserCountry(41);
                loadFullscreenActivity();
            }
        });
    }

    private void loadFullscreenActivity() {
        Intent i = new Intent(this, FullscreenActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a FullscreenActivity already in the task and delivers
        // this intent to it instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("choose_city_page", true);
        startActivity(i);

        finish(); // Чтобы юзер не вернулся на страничку выбора страны
    }

    private void setUserCountry(Integer idCountry) {
        // Fetches the row again through initUser instead of reusing the one read in onCreate, so
        // it also works if that row was never created.
        UserDatabase db = UserDatabase.getInstance(this);
        UserDao userDao = db.userDao();
        User user = initUser();
        user.setIdCountry(idCountry);
        userDao.updateUser(user);
        App.isChangingCountry = true;
    }

    /**
     * Инициализируем юзера локальной бд: если его там еще нет, то засохраняем с его android id.
     */
    private User initUser() {
        // The Android id is the lookup key for the single local user row; a null result from
        // fetchUser means this is the first run.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UserDatabase db = UserDatabase.getInstance(CountryActivity.this);
        UserDao userDao = db.userDao();

        User user = userDao.fetchUser(androidId);
        if (user == null) {
            user = new User();
            user.setAndroidId(androidId);
            userDao.insertUser(user);
        }
        return user;
    }
}
