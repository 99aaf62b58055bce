/*
 * Callbacks a screen implements for the notes return, Twitter, edit and delete items.
 */
package com.syrefen.a001;

public interface actionMenuNotesListenerInterface {
    void actionMenuNotesReturn();
    void actionMenuNotesTwitter();
    void actionMenuNotesEdit();
    void actionMenuNotesDelete();
}
