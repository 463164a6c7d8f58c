/*
 * Base activity that adds a German/English menu and recreates itself when the app locale changes.
 * Choosing a language stores it through MultiApplication, sets a flag shared by every subclass and
 * recreates; on resume, any activity created under a different locale recreates too.
 */
package de.lanbevan.multioberhausen.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    private Locale currentLocale;
    /**
     * Static so that activities further back in the stack, each with its own currentLocale, see
     * the change when resumed; it is never reset to false.
     */
    private static boolean localeChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale in force at creation, which onResume compares with the base context's current
        // locale.
        currentLocale = getResources().getConfiguration().locale;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (localeChanged && !currentLocale.equals(getBaseContext().getResources().getConfiguration().locale)) {
            recreate();	
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_lang, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_lang_de:
                MultiApplication.getInstance().setLocale(Locale.GERMAN);
                localeChanged = true;
                recreate();
                return true;
            case R.id.menu_lang_en:
                MultiApplication.getInstance().setLocale(Locale.ENGLISH);
                localeChanged = true;
                recreate();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
