/*
 * Common base for screens that host one MyWebFragment. getWebFragment reuses the fragment already
 * registered under its tag, or builds one for the URL in the launching intent. installFragment
 * places that fragment in a container. Back presses go to the fragment's web history first.
 */
package com.lanvetia.app.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.lanvetia.app.Constant;

public class BaseActivity extends AppCompatActivity {
    protected MyWebFragment mWebFragment;


    protected MyWebFragment getWebFragment() {
        FragmentManager fragmentMgr = getSupportFragmentManager();
        Fragment webFragment = fragmentMgr.findFragmentByTag(MyWebFragment.TAG);
        MyWebFragment myWebFragment;
        if (webFragment == null) {
            myWebFragment = (MyWebFragment) MyWebFragment.getInstance(getFromUrl());
        } else {
            myWebFragment = (MyWebFragment) webFragment;
        }
        // Cached so onBackPressed can reach the fragment; it stays null until getWebFragment is
        // called.
        mWebFragment = myWebFragment;
        return myWebFragment;
    }

    private String getFromUrl() {
        return getIntent().getStringExtra(Constant.FROM_URL);
    }

    protected void installFragment(int layoutId, Fragment fragment) {
        FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
        // Always uses the web fragment's tag, whatever fragment is passed, so getWebFragment can
        // find it again.
        fragmentTransaction.replace(layoutId, fragment, MyWebFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (mWebFragment == null || !mWebFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
