/*
 * Shows a text-entry dialog for native code and hands the typed text back through the native
 * s4eReadStringHandleFinished callback. s4eReadStringUtf8Async checks its arguments, marks the
 * reader as open, and posts the dialog to the UI thread. Pressing OK, cancelling, or using the
 * keyboard's done or enter action each clear isOpened and deliver the field's current text. A new
 * request is refused while one is still open.
 */
package com.jalrorel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorel.hcsdk.Game;

public class s4eReadString
{
  /**
   * Return codes of s4eReadStringUtf8Async; the FLAG_ values are bits that can be combined in the
   * flags argument.
   */
  public static final int ERR_NONE = 0;
  public static final int ERR_PARAM = 1;
  public static final int ERR_ALREADY = 3;
  public static final int FLAG_PASSWORD = 1;
  public static final int FLAG_EMAIL = 2;
  public static final int FLAG_URL = 4;
  public static final int FLAG_NUMBER = 8;
  /**
   * True from an accepted request until the dialog finishes by any path.
   */
  public volatile boolean isOpened = false;
  
  /**
   * The number flag overrides all text variations; among those, password beats email and email
   * beats URL. Example: flags 3 gives a password field, and flags 9 gives a plain number field.
   */
  private void showAlertWithTextField(String message, String text, int flags)
  {
    final EditText inputField = new EditText(Game.getActivity());
    boolean isText = true;
    int type = InputType.TYPE_CLASS_TEXT;
    if ((flags & FLAG_NUMBER) != 0)
    {
      isText = false;
      type = InputType.TYPE_CLASS_NUMBER;
    }
    if (isText)
    {
      if ((flags & FLAG_PASSWORD) != 0) {
        type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
      } else if ((flags & FLAG_EMAIL) != 0) {
        type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
      } else if ((flags & FLAG_URL) != 0) {
        type |= InputType.TYPE_TEXT_VARIATION_URI;
      }
    }
    inputField.setInputType(type);
    inputField.setText(text);
                
    // The dialog is shown before the editor listener is attached, because that listener needs the
    // dialog reference to dismiss it.
    final AlertDialog ad = new AlertDialog.Builder(Game.getActivity())
    .setMessage(message)
    .setView(inputField)
    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager mgr = (InputMethodManager) Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                    isOpened = false;
                    s4eReadStringHandleFinished(inputField.getText().toString());                        
                }
    })
    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling still reports whatever text is in the field, not an empty or null
                    // result.
                    isOpened = false;
                    s4eReadStringHandleFinished(inputField.getText().toString());
                }
    })
    .show();
    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                KeyEvent event) {
                    // event can be null for keyboard actions, so it is checked before its key code
                    // is read.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || 
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        InputMethodManager mgr = (InputMethodManager)Game.getActivity().getSystemService
                                        (Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                        ad.dismiss();
                        isOpened = false;
                        s4eReadStringHandleFinished(inputField.getText().toString());
                        return true;
                    }
                    return false;
                }
    });
    InputMethodManager imm = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the soft keyboard open so the field can be typed into at once.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }
  
  /**
   * Implemented in native code; called on the UI thread with the entered text.
   */
  public native void s4eReadStringHandleFinished( String result );
  
  public boolean s4eReadStringIsOpened()
  {
    return isOpened;
  }
  
  /**
   * Returns ERR_PARAM for a null message or text and ERR_ALREADY while a dialog is pending.
   * Otherwise it returns ERR_NONE at once, and the result arrives later through the native
   * callback.
   */
  public int s4eReadStringUtf8Async( final String message, final String text, final int flags)
  {
    Log.v(getClass().getName(), "s4eReadStringUtf8Async (" + message + ", " + text + ", " + flags + ")");
    if ((message == null) || (text == null)) {
      return ERR_PARAM;
    }
    if (isOpened) {
      return ERR_ALREADY;
    }
    // Set before the dialog is posted, so a second request before the UI thread runs gets
    // ERR_ALREADY; the volatile lets other threads read it through s4eReadStringIsOpened.
    isOpened = true;
    Game.getActivity().runOnUiThread( new Runnable()
        {
            public void run()
            {
                showAlertWithTextField(message, text, flags);
            }
        });
    return ERR_NONE;
  }
}
