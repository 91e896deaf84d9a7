/*
 * Activity base that hands each new base context to LanguageHelper.wrapContext before attaching
 * it, so subclasses resolve resources through the wrapped context.
 */
package com.raltenia.wmf.huamanage101k;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.raltenia.wmf.utils.LanguageHelper;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }
}
