/*
 * Edits one piece of text passed in under the "text" extra and sends the edited text back to the
 * caller. onCreate fills the EditText and puts the cursor at its end. onSave returns the text in a
 * result Intent whose result code is the caller's own "result" extra rather than RESULT_OK. The
 * home button finishes without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package com.privoria.china;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

/**
 * 编辑标题或一段文字，保存时按传入的 result 返回 text
 */
public class AtextActivity extends AppCompatActivity {

    /**
     * 保存
     */
    public void onSave(View view) {
        EditText editText = (EditText) findViewById(R.id.atext_editText);
        Intent intent = new Intent();
        intent.putExtra("text", editText.getText().toString());
        // The extras must not be null; a missing "result" key gives 0, the same value as
        // RESULT_CANCELED.
        setResult(getIntent().getExtras().getInt("result"), intent);
        finish();
        // Runs after finish() so this pair replaces the default closing transition.
        overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_stay, R.anim.animation_leave);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atext);

        Toolbar toolbar = (Toolbar) findViewById(R.id.atext_toolbar);
        // getColor(int, Theme) exists only from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorTitle));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText editText = (EditText) findViewById(R.id.atext_editText);
        editText.setText(getIntent().getExtras().getString("text"));
        // Puts the cursor after the last character so typing continues the existing text.
        editText.setSelection(editText.getText().length());
    }
}
