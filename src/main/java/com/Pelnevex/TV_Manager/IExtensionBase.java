/*
 * Lists the activity callbacks an extension must handle: dialog creation, lifecycle changes, key,
 * motion and touch input, options menu handling and activity results. Implementers receive these
 * by the same names and arguments the Android Activity uses.
 */
package com.Pelnevex.TV_Manager;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public interface IExtensionBase
{
    public Dialog onCreateDialog(int id);
    public void onResume();
    public void onPause();
    public void onWindowFocusChanged (boolean hasFocus);
    
    /**
     * The key, motion and menu methods return a boolean for each event passed in.
     */
    public boolean onKeyDown(int key, KeyEvent event);
    public boolean onKeyUp(int key, KeyEvent event);
    public boolean onKeyLongPress (int keyCode, KeyEvent event);
    public boolean dispatchKeyEvent (KeyEvent event);
    
    public boolean onGenericMotionEvent (MotionEvent event);
    public boolean dispatchGenericMotionEvent (MotionEvent event);
    public boolean onTouchEvent (MotionEvent e);
    
    public void onStart();
    public void onStop();    
    public void onDestroy();
    public void onRestart();
    
    public boolean onCreateOptionsMenu(Menu menu);
    public boolean onOptionsItemSelected(MenuItem menuItem);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
