/*
 * Pairs a milestone date with its label text, which same-day merging extends.
 */
package com.fenlatix.mylove;

class MLSpecialDate {

    MLDate date;
    String text;

    MLSpecialDate(MLDate _date, String _text) {
        date = _date;
        text = _text;
    }

    MLSpecialDate() {
        this(new MLDate(), "");
    }
}
