/*
 * Declares a single callback that receives an int id when an implementer's selection changes.
 */
package de.obvatia.interfaces;

public interface CustomSpinnerInterface {
    public void onCSelectionChanged(int id);
}
