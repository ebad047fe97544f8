package com.talrivel.widgets;

/**
 * A named widget holding the value of the effect param of the same name
 */
public interface FxWidget {

    /**
     * The name is the ID of the param the widget shows and sets.
     */
    String getName();

    void setValueListener(ValueListener listener);

    /**
     * Shows a value set elsewhere, without committing it
     */
    void setValue(String value);

    interface ValueListener {
        /**
         * Called after a commit, to keep the committed values
         */
        void saveValue();

        /**
         * Called before saveValue with the new value as a string.
         */
        void commitValue(FxWidget widget, String value);
    }
}
