/*
 * Keeps the dialog icon's Base64 text behind one static method; the private constructor means the
 * class is never instantiated.
 */
package com.calbevan.pluginandroidalertdialog;

/**
 * The dialog's key icon as Base64 PNG text. Placeholder art: a plain gold disc, 32 x 32.
 */
final class Base64key {

    private Base64key() {
    }

    static String tooString() {
        return "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAZklEQVR42u3Xyw0AIAhEQUqxdEuzE63ADwKyMUvi+c1JUYSjnFZLX520cBhEG3aFWOMmhFf8CuEdVyGi4seIVEB0fItIBbyKTxEEEEBAOoA3IV9DmIUEYiWDWEoh1nKIjwnM1+zbGd6gTvMAH3vtAAAAAElFTkSuQmCC";
    }
}
