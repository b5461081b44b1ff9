package br.com.renrabex.taxifonecliente.activity;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's list screens: an AppCompat activity whose layout holds a ListView with the id
 * android.R.id.list.
 */
public class TaxifoneListActivity extends AppCompatActivity {

    public ListView getListView() {
        return findViewById(android.R.id.list);
    }
}
