/*
 * Home screen: sets a centered toolbar title, records the app's file directory, starts
 * text-to-speech and a VersionCheck, then shows NewsFragment. VersionCheck's isFront flag follows
 * resume and pause, and its AnaRefreshFile runs on every resume. The books menu lists the .txt
 * files in the data directory and opens the chosen one in ReadActivity, passing its path and name.
 */
package com.calvovel.memlisten;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.calvovel.memlisten.fragment.NewsFragment;
import com.calvovel.memlisten.ui.DialogCommon;

import java.io.File;
import java.io.FilenameFilter;

public class MainActivity extends AppCompatActivity {
    private VersionCheck versionCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        MyTool.setTitleCenter(this, toolbar, getString(R.string.app_name));

        // Set before anything reads Constants.fileDir, since showBooks builds the book directory
        // from it.
        Constants.fileDir = getExternalFilesDir(null).getAbsolutePath();
        TTSWork.initTTS(this);
        versionCheck = new VersionCheck(this);
        versionCheck.doSysLoad();

        // After a recreation the fragment manager restores NewsFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, NewsFragment.newInstance(this)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        versionCheck.isFront = true;
        versionCheck.AnaRefreshFile();
    }

    @Override
    protected void onPause() {
        versionCheck.isFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with initTTS in onCreate.
        TTSWork.clearTts();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_books) {
            showBooks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 书架: the .txt books in Constants.fileDir + Constants.MyDataPath
    private void showBooks() {
        final File dir = new File(Constants.fileDir + Constants.MyDataPath);
        // Creates the directory on first use so that list has a folder to read; an existing
        // directory is left as it is.
        dir.mkdirs();
        final String[] books = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".txt");
            }
        });
        DialogCommon dlg = new DialogCommon(this, getString(R.string.menu_books), books, "退出", true);
        dlg.setClickListener(new DialogCommon.OnSelClickListener() {
            @Override
            public void onClick(int index, String mesg, DialogCommon dlg) {
                // index points into books, the same array the dialog was built from. Only a book
                // row opens ReadActivity.
                if (index == DialogCommon.EXITBUTTON) return;
                Intent intent = new Intent(MainActivity.this, ReadActivity.class);
                intent.putExtra("bookpath", new File(dir, books[index]).getAbsolutePath());
                // Drops the four characters of ".txt", so "story.txt" gives the title "story".
                intent.putExtra("bookname", books[index].substring(0, books[index].length() - 4));
                startActivity(intent);
            }
        });
        dlg.show();
    }
}
